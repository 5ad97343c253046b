/*
 * Feeds message rows to a list through SimpleAdapter, which copies each row map's values into the
 * row's views by the paired keys and ids. getView adds a click handler on each row's user image.
 * The handler moves the map camera to that message, marks the row checked and tells the listener.
 * messages must line up with the row data by position, and the handler reads messages and
 * listview, so both must be set before a click.
 */
package jp.co.lorrivia.cocol.app.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Map;

import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.models.PrimaryMessage;

public class PrimaryMessageListAdapter extends SimpleAdapter {
    static final String DATA_KEY_USER_IMAGE_URI = "user_image_uri";
    static final String DATA_KEY_USER_NAME = "user_name";
    static final String DATA_KEY_COMMENTS = "comments";
    static final String DATA_ATTACH_IMAGE_URI = "attach_image_uri";
    static final String DATA_KEY_MESSAGE_TEXT = "message_text";
    static final String DATA_KEY_REMAIN_TIME_RATE = "remaining_time_rate";

    /**
     * FROM and TO pair by index, so an entry added to one needs its partner at the same index in
     * the other.
     */
    private static final String[] FROM = {
            DATA_KEY_USER_IMAGE_URI,
            DATA_KEY_USER_NAME,
            DATA_KEY_COMMENTS,
            DATA_ATTACH_IMAGE_URI,
            DATA_KEY_MESSAGE_TEXT,
            DATA_KEY_REMAIN_TIME_RATE
    };

    private static final int[] TO = {
            R.id.userImageView,
            R.id.userNameTextView,
            R.id.commentsTextView,
            R.id.attachImageView,
            R.id.messageTextView,
            R.id.lifeTimeView
    };

    private GoogleMap gMap;
    private List<PrimaryMessage> messages;
    private OnSelectedListener listener;
    private ListView listview;

    public interface OnSelectedListener {
        void OnSelected(int position);
    }

    /**
     * data holds one map per row, keyed by the DATA_KEY constants.
     */
    public PrimaryMessageListAdapter(Context context, List<? extends Map<String, ?>> data, int resource) {
        super(context, data, resource, FROM, TO);
    }

    public void setGoogleMap(GoogleMap gMap) {
        this.gMap = gMap;
    }

    public void setMessages(List<PrimaryMessage> messages) {
        this.messages = messages;
    }

    public void setListView(ListView listview) {
        this.listview = listview;
    }

    public void setSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ImageView userImage = (ImageView) view.findViewById(R.id.userImageView);
        // A fresh handler is attached on each call, so a recycled row view always carries its
        // current position.
        userImage.setOnClickListener(new UserImageClickListener(position));
        return view;
    }

    private class UserImageClickListener implements View.OnClickListener {
        private int position;

        public UserImageClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            PrimaryMessage message = messages.get(position);
            // Without a map the click does nothing at all: no row check and no listener call.
            if (gMap != null) {
                // Animates to the message's coordinates at zoom 15.
                CameraUpdate location = CameraUpdateFactory.newLatLngZoom(new LatLng(
                                message.messageLatitude, message.messageLongitude), 15);
                gMap.animateCamera(location);
                // This marks the tapped row in the list.
                listview.setItemChecked(position, true);
                if (listener != null) {
                    listener.OnSelected(position);
                }
            }
        }
    }
}
