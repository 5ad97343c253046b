/*
 * Shows the current user's own primary messages in a list and keeps it fresh while the screen is
 * in the foreground. onResume schedules one load after 200 ms and a repeating load every 20
 * seconds, and onPause cancels the repeating one. Each successful load builds a new adapter from
 * the server response and restores the previous scroll position. A tap opens the details screen
 * with the row's data, and a long press hands the row to LongClickHelper, which reloads the list
 * after a removal. Location updates are forwarded to the server only between attach in onResume
 * and detach in onPause, and analytics events are sent for taps, long presses, up and back.
 */
package jp.co.lorrivia.cocol.app.mymessage;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.AlertDialogHelper;
import jp.co.lorrivia.cocol.app.helper.CocolService;
import jp.co.lorrivia.cocol.app.helper.LocationManager;
import jp.co.lorrivia.cocol.app.helper.LongClickHelper;
import jp.co.lorrivia.cocol.app.helper.RESTManager;
import jp.co.lorrivia.cocol.app.home.PrimaryMessageListAdapter;
import jp.co.lorrivia.cocol.app.home.PrimaryMessageListViewBinder;
import jp.co.lorrivia.cocol.app.messagedetails.MessageDetailsActivity;
import jp.co.lorrivia.cocol.app.models.PrimaryMessage;
import jp.co.lorrivia.cocol.app.models.RESTPrimaryMessages;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyMessageActivity extends FragmentActivity implements LocationManager.Observer {
    /**
     * Looked up in onCreate; the click listeners are installed only when the layout provides this
     * view.
     */
    private ListView listViewMessage;
    /**
     * Created anew in each onResume and set to null in onPause, so it exists only while the
     * activity is resumed.
     */
    private Handler messageListUpdateHandler;
    /**
     * Stays null until the first successful load. The repeating refresh returns without reposting
     * itself while it is null, so if no load has succeeded by the first 20-second tick, polling
     * ends until the next onResume.
     */
    private PrimaryMessageListAdapter messageListAdapter;
    /**
     * Replaced as a whole by each response and also handed to the adapter.
     */
    private List<PrimaryMessage> messages;

    private long timeLastUpdate = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        listViewMessage = (ListView)findViewById(R.id.listView);
        if(listViewMessage != null) {
            initListViewMessage();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity for updateLocation callbacks until detach in onPause.
        LocationManager.INSTANCE.attach(this);

        // The first load runs 200 ms after resume on its own handler; onPause does not cancel it.
        Handler loadHandler = new Handler();
        loadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMessages();
            }
        }, 200);

        messageListUpdateHandler = new Handler();
        // After the first 20 s, each run reloads and then reposts itself for another 20,000 ms, so
        // loads repeat every 20 seconds until onPause clears the handler.
        messageListUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(messageListAdapter == null) return;
                loadMessages();
                messageListUpdateHandler.postDelayed(this, 20*1000);
            }
        }, 20*1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationManager.INSTANCE.detach(this);

        // A null token removes every pending runnable on this handler, which ends the polling
        // loop.
        messageListUpdateHandler.removeCallbacksAndMessages(null);
        messageListUpdateHandler = null;

    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Requests the messages for the stored user ID, passing the "user_id" key with it. Success
     * replaces the list contents, and failure shows a message chosen by the kind of error.
     */
    private void loadMessages() {
        CocolService service = RESTManager.INSTANCE.cocolService();
        String userId = UserPreference.INSTANCE.getUserID();
        service.getMyPrimaryMessages(
                "user_id",
                userId,
                new Callback<RESTPrimaryMessages>() {
                    @Override
                    public void success(RESTPrimaryMessages messages, Response response) {
                        // addMessages sets a new adapter, which resets scrolling, so the first
                        // visible row and the pixel offset of its top are saved beforehand. For
                        // example, row 5 with top -30 is shown again with row 5 scrolled 30 px up.
                        // When the list is empty there is nothing to restore.
                        boolean select = false;
                        int position = 0;
                        int y = 0;
                        if( listViewMessage.getCount() == 0 ){
                            select = true;
                        } else {
                            position = listViewMessage.getFirstVisiblePosition();
                            y = listViewMessage.getChildAt(0).getTop();
                        }

                        clearMessages();
                        addMessages(messages);
                        messageListAdapter.notifyDataSetChanged();

                        if(!select){
                            listViewMessage.setSelectionFromTop(position, y);
                        }
                    }
                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Timeouts get a toast, other network failures get a modal alert whose OK
                        // button dismisses it, and all other errors get a server-error toast.
                        if (retrofitError.isNetworkError()) {
                            if (retrofitError.getCause() instanceof SocketTimeoutException) {
                                Toast.makeText(MyMessageActivity.this, getString(R.string.timeout_error_simple_message), Toast.LENGTH_LONG).show();
                            } else {
                                AlertDialogHelper.showAlert(
                                        MyMessageActivity.this,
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
                            Toast.makeText(MyMessageActivity.this,
                                                getString(R.string.server_error_simple_message), Toast.LENGTH_LONG).show();
                        }
                        // The error is logged only when it carries a non-empty message.
                        if (retrofitError.getMessage() != null &&
                            !retrofitError.getMessage().isEmpty()) {
                            Log.e(getClass().toString(), retrofitError.getMessage());
                        }
                    }
                }
        );
    }

    private void clearMessages() {
        messages = null;
    }
    /**
     * Builds one row map per message with buildHashData, passing the response's limits value and
     * the localized comment label. It then installs a new adapter and binder each time instead of
     * updating the old adapter. The empty view is attached so that an empty result shows
     * R.id.empty_list.
     */
    private void addMessages(RESTPrimaryMessages receivedMessage) {

        int lifetimeLimits = receivedMessage.limits;
        messages = receivedMessage.primaryMessages;

        List<Map<String,Object>> data = new ArrayList<>(messages.size());
        for (PrimaryMessage m: messages) {
            Map<String, Object> map = m.buildHashData(lifetimeLimits, getString(R.string.comment));
            data.add(map);
        }
        messageListAdapter = new PrimaryMessageListAdapter(this, data, R.layout.list_message_summary);
        messageListAdapter.setViewBinder(new PrimaryMessageListViewBinder());
        messageListAdapter.setMessages(messages);
        listViewMessage.setAdapter(messageListAdapter);
        TextView t = (TextView) findViewById(R.id.empty_list);
        listViewMessage.setEmptyView(t);
    }

    private void initListViewMessage() {
        listViewMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                EasyTracker.getInstance(MyMessageActivity.this).send(
                    MapBuilder.createEvent("Message", "Show", null, null).build());
                // Rows are the maps built in addMessages, so the click handlers read them back
                // with getItemAtPosition.
                ListView lv = (ListView)parent;

                Intent intent = new Intent(MyMessageActivity.this, MessageDetailsActivity.class);
                @SuppressWarnings("unchecked")
                Map<String, Object> item = (Map<String, Object>)lv.getItemAtPosition(pos);
                // Converts the row's map into extras for the details screen.
                intent.putExtras(PrimaryMessage.buildItemBundle(item));
                startActivity(intent);
            }
        });
        listViewMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                ListView lv = (ListView)parent;

                @SuppressWarnings("unchecked")
                Map<String, Object> item = (Map<String, Object>)lv.getItemAtPosition(pos);
                // The same label goes to analytics and to LongClickHelper.
                String gaLabel = PrimaryMessage.gaLabelBuilder(item);
                EasyTracker.getInstance(MyMessageActivity.this).send(
                    MapBuilder
                         .createEvent("Message", "Prompt", gaLabel, null)
                         .build());
                // Passes the row's message_id and user_id with a null second argument. The list
                // reloads only when LongClickHelper reports a successful removal.
                LongClickHelper.onLongClicked(
                    (String)item.get("message_id"), null, (String)item.get("user_id"), gaLabel,
                    MyMessageActivity.this, new LongClickHelper.onLongClickedCompleteListener() {
                        @Override
                        public void onSuccessRemove() {
                            loadMessages();
                        }
                    }
                );
                // Returning true consumes the long press, so a normal click is not delivered as
                // well.
                return true;
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                EasyTracker.getInstance(this).send(
                    MapBuilder
                         .createEvent("MyMessage", "Cancel", null, null)
                         .build());
                // Up navigation returns to the parent activity declared for this one.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_UP of the back key is counted, so each press is logged once. The event is
        // still passed on, so back behaves as usual.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case (KeyEvent.KEYCODE_BACK):
                    EasyTracker.getInstance(this).send(
                        MapBuilder
                                .createEvent("MyMessage", "Back", null, null)
                                .build());
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void updateLocation(Location location) {
        // Each location callback asks LocationManager to send the user's location to the server.
        LocationManager.INSTANCE.updateUserLocationForServer();
    }
}
