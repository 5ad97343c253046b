/*
 * Checks how the home screen's list, map markers, bottom bar and menu lead to one another.
 * homeWithTwoMessages() creates a second user who posts one message north and one east of the fix,
 * then waits for both markers; tests read private fields such as markers, selectedMarker and
 * googleMap through get() to see the map's state. Each navigation is checked through the intent
 * the action queued on the shadow activity.
 */
package jp.co.lorrivia.cocol.app.home;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.about.AboutActivity;
import jp.co.lorrivia.cocol.app.helper.AnimatingRelativeLayout;
import jp.co.lorrivia.cocol.app.introduction.IntroductionActivity;
import jp.co.lorrivia.cocol.app.messagedetails.MessageDetailsActivity;
import jp.co.lorrivia.cocol.app.mymessage.MyMessageActivity;
import jp.co.lorrivia.cocol.app.review.ReviewActivity;
import jp.co.lorrivia.cocol.app.setting.SettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeNavigationTest extends AppTestBase {

    private HomeActivity home;
    private ListView list;

    private void homeWithTwoMessages() throws Exception {
        signedInUser();
        // A second user is created so the messages come from someone other than the signed-in
        // user.
        String other = json("POST", "users", "").get("userId").getAsString();
        // 0.01 degrees north and 0.01 east of the fix, so the two markers sit at different spots.
        postMessage(other, "Aki", 2, "north", LAT + 0.01, LNG);
        postMessage(other, "Ben", 3, "east", LAT, LNG + 0.01);
        fix(LAT, LNG);
        home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        list = (ListView) home.findViewById(R.id.listView);
        // Markers appear only after the messages load, so the wait is on the markers list.
        waitFor("the markers", () -> ((List<?>) get(home, "markers")).size() == 2);
        // Advances the scheduler so pending UI work has run before the tests act.
        advance(300);
    }

    /**
     * Returns the class of the next queued screen, and throws if nothing was started.
     */
    private String startedScreen() {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rowsAvatarsAndMarkersLeadToEachOther() throws Exception {
        homeWithTwoMessages();
        GoogleMap map = (GoogleMap) get(home, "googleMap");

        // A row's avatar moves the map to its message and highlights its marker.
        list.getAdapter().getView(1, null, list).findViewById(R.id.userImageView).performClick();
        CameraPosition camera = map.getCameraPosition();
        assertEquals(LAT + 0.01, camera.target.latitude, 1e-9);
        assertEquals(1, list.getCheckedItemPosition());
        // A marker's snippet holds the message id, which messageText() looks up on the stub
        // server.
        Marker selected = (Marker) get(home, "selectedMarker");
        assertEquals("north", messageText(selected.getSnippet()));
        for (Marker m : (List<Marker>) get(home, "markers")) {
            // The selected marker is fully opaque and every other one is faded to 0.25.
            assertEquals(m == selected ? 1f : 0.25f, (Float) get(m, "alpha"), 0);
        }

        // A marker tap selects its row.
        Marker other = ((List<Marker>) get(home, "markers")).get(0) == selected
                ? ((List<Marker>) get(home, "markers")).get(1) : ((List<Marker>) get(home, "markers")).get(0);
        ((GoogleMap.OnMarkerClickListener) get(map, "onMarkerClickListener")).onMarkerClick(other);
        // The listener is called directly with the unselected marker, then the scheduler advanced
        // so the row selection takes effect.
        advance(10);
        assertEquals("east", messageText(other.getSnippet()));
        // The east message is row 0, so the checked row follows the tapped marker.
        assertEquals(0, list.getCheckedItemPosition());

        // The my-location button goes back to the fix.
        home.findViewById(R.id.my_location_button).performClick();
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        // The button also resets the zoom to 13.
        assertEquals(13f, map.getCameraPosition().zoom, 0);

        // A row tap opens its details.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Row 0 is the east message, and its text is passed on as an extra.
        assertEquals("east", details.getStringExtra("message_text"));
    }

    /**
     * Looks up the stored text of a message on the stub server by its id.
     */
    private String messageText(String messageId) {
        return (String) get(server.messages.get(messageId), "messageText");
    }

    @Test
    public void scrollingHidesAndShowsTheBottomBar() throws Exception {
        homeWithTwoMessages();
        AnimatingRelativeLayout bottom = (AnimatingRelativeLayout) home.findViewById(R.id.bottomView);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) get(list, "mOnScrollListener");
        // The arguments are first visible item, visible count and total: showing only item 1 of 2
        // means the list scrolled down, which hides the bar.
        scroll.onScroll(list, 1, 1, 2);
        assertFalse(bottom.isVisible());
        // Back at the top with both rows visible, the bar shows again.
        scroll.onScroll(list, 0, 2, 2);
        assertTrue(bottom.isVisible());
    }

    @Test
    public void theMenuOpensEachScreen() throws Exception {
        signedInUser();
        home = start(HomeActivity.class, new Intent(app, HomeActivity.class));

        // Clearing the log leaves only the menu key's tracking event for the check below.
        ShadowLog.clear();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The key press is tracked with action Open and label KeyEvent.
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").toString().contains("&ea=Open, &el=KeyEvent"));

        // The home icon opens the same screen as my_message.
        int[] items = {R.id.my_message, R.id.settings, R.id.review, R.id.about, R.id.introduction, android.R.id.home};
        Class<?>[] screens = {MyMessageActivity.class, SettingActivity.class, ReviewActivity.class,
                AboutActivity.class, IntroductionActivity.class, MyMessageActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns true only when the activity handled the item.
            assertTrue(shadowOf(home).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), startedScreen());
        }
    }
}
