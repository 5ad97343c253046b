/*
 * Lists the notices from the server, each row showing the notice text above its creation date and
 * time in the device's formats. loadNotices runs in onStart, so the notices are fetched again
 * whenever the activity becomes visible, with a progress dialog shown while the request is
 * pending. Success builds one string map per notice and installs a SimpleAdapter subclass that
 * restyles each row. Failure hides the dialog and shows a toast or an alert depending on the kind
 * of error.
 */
package jp.co.lorrivia.cocol.app.notice;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.helper.AlertDialogHelper;
import jp.co.lorrivia.cocol.app.helper.CocolService;
import jp.co.lorrivia.cocol.app.helper.ImageUtil;
import jp.co.lorrivia.cocol.app.helper.ProgressDialogHelper;
import jp.co.lorrivia.cocol.app.helper.RESTManager;
import jp.co.lorrivia.cocol.app.models.Notice;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NoticeActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list and each row both use the same background color, so the rows blend into the
        // list.
        getListView().setBackgroundResource(R.color.CoCoLBackground);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because this is called from onStart rather than onCreate, the notices reload each time
        // the user returns to this screen.
        loadNotices();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    private void loadNotices() {
        // Shown before the request and hidden first in both callbacks, so it covers exactly the
        // time the request is outstanding.
        ProgressDialogHelper.show(this);

        CocolService service = RESTManager.INSTANCE.cocolService();
        service.getNotices(new Callback<List<Notice>>() {
            @Override
            public void success(List<Notice> notices, Response response) {
                ProgressDialogHelper.hide(NoticeActivity.this); // サーバアクセス終了。ここまではダイアログが表示される

                List<Map<String, String>> data = new ArrayList<Map<String, String>>(notices.size());

                // Both formats follow the device's locale and its 12/24-hour setting, and the date
                // and time are joined with one space.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(NoticeActivity.this);
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(NoticeActivity.this);

                for (Notice notice: notices) {
                    Map<String, String> map = new HashMap<String, String>(2);
                    map.put("message", notice.noticeText);
                    String dateString = dateFormat.format(notice.createdAt) + " " +
                                                timeFormat.format(notice.createdAt);
                    map.put("date", dateString);
                    data.add(map);
                }
                // The keys "message" and "date" fill text1 and text2 of the built-in two-line
                // layout.
                SimpleAdapter adapter = new MySimpleAdapter(NoticeActivity.this,
                        data,
                        android.R.layout.simple_list_item_2,
                        new String[] {"message", "date"},
                        new int[] {   android.R.id.text1,  android.R.id.text2}
                   );
                setListAdapter(adapter);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ProgressDialogHelper.hide(NoticeActivity.this); // サーバアクセス終了。ここまではダイアログが表示される
                // Timeouts get a toast, other network failures get an alert dismissed by OK, and
                // all other errors get a server-error toast.
                if (retrofitError.isNetworkError()) {
                    if (retrofitError.getCause() instanceof SocketTimeoutException) {
                        Toast.makeText(NoticeActivity.this, getString(R.string.timeout_error_simple_message), Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialogHelper.showAlert(
                                NoticeActivity.this,
                                getString(R.string.error_dialog_title),
                                getString(R.string.offline_error_simple_message),
                                getString(R.string.ok),
                                false, true, null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        AlertDialogHelper.dismiss();
                                    }
                                });
                    }
                } else {
                    Toast.makeText(NoticeActivity.this,
                                        getString(R.string.server_error_simple_message), Toast.LENGTH_LONG).show();

                }
                if (retrofitError.getMessage() != null &&
                    !retrofitError.getMessage().isEmpty()) {
                    Log.e(getClass().toString(), retrofitError.getMessage());
                }
            }
        });
    }
    /**
     * Reuses SimpleAdapter's binding and only changes the styling of each row.
     */
    private class MySimpleAdapter extends SimpleAdapter {
        public MySimpleAdapter(Context context,
                               List<Map<String, String>> items,
                               int resource,
                               String[] from, int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Styling is applied on every call, after super has created or reused the row and
            // bound its text.
            View view = super.getView(position, convertView, parent);

            view.setBackgroundResource(R.color.CoCoLBackground);
            // 8 is converted to pixels by ImageUtil and used as the right and bottom padding. Left
            // and top are set to 0, which replaces the layout's own padding.
            int px = ImageUtil.getDipToPixel(NoticeActivity.this, 8);
            view.setPadding(0, 0, px, px);
            ((TextView)view.findViewById(android.R.id.text1)).setTextSize(14);

            return view;
        }
    }
}
