/*
 * Exercises Home's nearby list and map against the local API server with a faked location fix.
 * Messages are posted to the server and a fix is set. The tests then wait for Home's adapter, its
 * private marker lists and the avatar files in the files directory to reach the expected state,
 * reading private fields by name. A later fix reloads only once the throttle on timeLastUpdate
 * lets it through. A disabled location service must lead to a hint toast, an empty view and an
 * alert.
 */
package jp.co.lorrivia.cocol.app.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class NearbyMessagesTest extends AppTestBase {

    @Test
    public void aFixListsTheMessagesAroundAndMarksThemOnTheMap() throws Exception {
        String me = signedInUser();
        String other = json("POST", "users", "").get("userId").getAsString();
        // Two messages lie 0.001 degree from the fix and one a whole degree of latitude away; only
        // the near two must become rows, while the test expects two entries in markers and one in
        // extMarkers.
        String first = postMessage(other, "Aki", 2, "first", LAT + 0.001, LNG);
        // A comment on the first message, which later shows as the comment count on its row.
        http("POST", "secondary_messages", "user_id=" + me + "&parent_message_id=" + first + "&message_text=hi");
        set(server.messages.get(first), "attachImageUrl", "http://127.0.0.1/v1/attach_images/" + first);
        postMessage(other, "Ben", 3, "second", LAT, LNG + 0.001);
        postMessage(other, "Far", 4, "far away", LAT + 1, LNG);
        fix(LAT, LNG);

        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ListView list = (ListView) home.findViewById(R.id.listView);
        waitFor("the rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        waitFor("the markers", () -> ((List<?>) get(home, "markers")).size() == 2
                && get(home, "extMarkers") != null && ((List<?>) get(home, "extMarkers")).size() == 1);
        assertNotNull(get(home, "withInCircle"));

        // Row 0 is Ben's message, posted later, with no attachment, so its image view is gone; row
        // 1 is Aki's, with one comment and an attachment URL.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ben", ((TextView) row.findViewById(R.id.userNameTextView)).getText().toString());
        assertEquals("second", ((TextView) row.findViewById(R.id.messageTextView)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.attachImageView).getVisibility());
        View withMore = list.getAdapter().getView(1, null, list);
        assertEquals("1" + home.getString(R.string.comment),
                ((TextView) withMore.findViewById(R.id.commentsTextView)).getText().toString());
        assertEquals(View.VISIBLE, withMore.findViewById(R.id.attachImageView).getVisibility());
        ImageView avatar = (ImageView) withMore.findViewById(R.id.userImageView);
        // Avatars load asynchronously, so the test waits for the drawable rather than checking at
        // once.
        waitFor("the row's avatar", () -> avatar.getDrawable() != null);

        // Home must also send the fix to the server as the user's location, matched to within 1e-9
        // degree.
        waitFor("the location on the server", () -> server.users.get(me) != null
                && get(server.users.get(me), "latitude") != null);
        assertEquals(LAT, (Double) get(server.users.get(me), "latitude"), 1e-9);

        // A later fix that passes the throttle loads the new message and tells of it.
        postMessage(other, "Cho", 5, "newer", LAT, LNG);
        set(home, "timeLastUpdate", 0L);
        // A fresh fix 0.0002 degree away; with the throttle reset just above, Home must reload to
        // three rows and show the new-message toast.
        fix(LAT + 0.0002, LNG);
        waitFor("the new row", () -> list.getAdapter().getCount() == 3);
        assertEquals(home.getString(R.string.new_message), latestToast());
    }

    @Test
    public void anEmptyAreaShowsTheHintAndNoLocationAlertsAndUsesTheDefaultPoint() throws Exception {
        signedInUser();
        android.location.LocationManager lm =
                (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With the location service off, Home gets no fix but must still load a list. That list
        // stays empty and shows the circle hint toast, its empty view and the location-disabled
        // alert.
        org.robolectric.Shadows.shadowOf(lm).setLocationEnabled(false);

        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ListView list = (ListView) home.findViewById(R.id.listView);
        waitFor("the empty list", () -> list.getAdapter() != null);
        assertEquals(home.getString(R.string.circle_message), latestToast());
        assertEquals(home.findViewById(R.id.empty_list), list.getEmptyView());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(home.getString(R.string.location_service_disabled_title),
                org.robolectric.Shadows.shadowOf(alert).getTitle().toString());
    }

    @Test
    public void aRecycledRowKeepsTheAvatarOfItsNewMessage() throws Exception {
        signedInUser();
        String other = json("POST", "users", "").get("userId").getAsString();
        postMessage(other, "Aki", 1, "older", LAT, LNG);
        postMessage(other, "Ben", 2, "newer", LAT, LNG);
        fix(LAT, LNG);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ListView list = (ListView) home.findViewById(R.id.listView);
        // Waits for both rows and for an avatar file on disk, so the avatars are stored before one
        // of them is removed.
        waitFor("the rows and the avatars", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && new File(app.getFilesDir(), "avatar-9").length() > 0);

        // Ben's avatar is cached, Aki's is fetched again: the row is reused before it comes.
        assertTrue(new File(app.getFilesDir(), "avatar-1").delete());
        // The row view is first bound to position 1, Aki's message, whose avatar must now be
        // fetched again. Rebinding the same view to position 0, Ben's, whose avatar is on disk,
        // must leave Ben's avatar shown after Aki's late fetch ends and 100 ms of scheduler time
        // pass.
        View row = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(0, row, list);
        waitFor("Aki's avatar", () -> new File(app.getFilesDir(), "avatar-1").length() > 0);
        advance(100);
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.userImageView)).getDrawable()).getBitmap();
        // Compared pixel by pixel against Ben's stored file, avatar-2.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(new File(app.getFilesDir(), "avatar-2").getPath())));
    }
}
