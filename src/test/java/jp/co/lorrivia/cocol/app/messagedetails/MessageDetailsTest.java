/*
 * Covers the message details screen, reached as the app reaches it. A message by another user is
 * posted to the local API server, Home loads it from a location fix, and a click on its row yields
 * the intent that builds the details activity. The fields are filled by messageByOther and then
 * openFromHome, and every test relies on that order. The comments list holds the message itself as
 * row 0 and one row per comment after it, so the message's views are found through that list.
 * Polling and image loads are driven by advancing the scheduler and waiting on conditions.
 */
package jp.co.lorrivia.cocol.app.messagedetails;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.AnimatingRelativeLayout;
import jp.co.lorrivia.cocol.app.helper.BitmapCache;
import jp.co.lorrivia.cocol.app.helper.ProgressDialogHelper;
import jp.co.lorrivia.cocol.app.home.HomeActivity;
import stubserver.StubApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageDetailsTest extends AppTestBase {

    private String me;
    private String other;
    private String messageId;
    private ActivityController<MessageDetailsActivity> controller;
    private MessageDetailsActivity details;

    /**
     * Creates the signed-in user and a second user, then posts a message by the second. The text
     * is form-encoded, so "hello+there" is stored as "hello there". With an image, a 60 by 40 blue
     * JPEG is served by the server, and the message's attachImageUrl points at the server's port.
     */
    private void messageByOther(boolean withImage) throws Exception {
        me = signedInUser();
        other = json("POST", "users", "").get("userId").getAsString();
        messageId = postMessage(other, "Aki", 2, "hello+there", LAT, LNG);
        if (withImage) {
            Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLUE);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            server.images.put(messageId, jpeg.toByteArray());
            set(server.messages.get(messageId), "attachImageUrl",
                    "http://127.0.0.1:" + server.getPort() + "/v1/attach_images/" + messageId);
        }
    }

    /**
     * Posts a comment as userId, always named Ben with avatar avatarid:3; the text goes into the
     * form body as it is.
     */
    private void comment(String userId, String text) throws Exception {
        http("POST", "secondary_messages", "user_id=" + userId + "&user_name=Ben&user_image_url=avatarid:3"
                + "&parent_message_id=" + messageId + "&message_text=" + text);
    }

    /** Opens the details from the message's row on Home, as the app does. */
    private void openFromHome() throws Exception {
        // Needs messageByOther first and exactly one row on Home. The details activity is built by
        // a controller from the intent Home started, so tests can later pause it, resume it or
        // hand it a new intent.
        fix(LAT, LNG);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ListView list = (ListView) home.findViewById(R.id.listView);
        waitFor("the row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        controller = Robolectric.buildActivity(MessageDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        details = controller.get();
        waitFor("the comments", () -> get(details, "commentListAdapter") != null);
    }

    private ListView comments() {
        return (ListView) details.findViewById(R.id.comments_list);
    }

    /**
     * Searches the comments list's views, so the id must belong to a row that is laid out, such as
     * the message row.
     */
    private String text(int id) {
        return ((TextView) comments().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheMessageItsImageAndItsCommentsAndPollsForMore() throws Exception {
        messageByOther(true);
        comment(other, "first");
        openFromHome();

        // One comment gives two adapter rows, the message plus the comment; a fresh message shows
        // 100 percent of its lifetime left.
        assertEquals("Aki", details.getActionBar().getTitle());
        assertEquals("hello there", text(R.id.message_text));
        assertEquals(details.getString(R.string.lifetime_title) + " 100%", text(R.id.lifetime_text));
        assertEquals("1" + details.getString(R.string.comment), text(R.id.comment_count_text));
        assertEquals(2, comments().getAdapter().getCount());
        // The marker list is read by field name from the map fragment's GoogleMap.
        GoogleMap map = ((SupportMapFragment) details.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        waitFor("the marker", () -> ((List<?>) get(map, "markers")).size() == 1);

        ImageView attached = (ImageView) comments().findViewById(R.id.attach_image);
        waitFor("the attached image", () -> attached.getDrawable() != null);
        // The image cache counts bytes.
        assertEquals(((BitmapDrawable) attached.getDrawable()).getBitmap().getByteCount(),
                ((LruCache<?, ?>) get(BitmapCache.INSTANCE, "lruCache")).size());
        // Tapping the attached image opens ImageScreenActivity, which must load the same image
        // full screen.
        attached.performClick();
        Intent full = shadowOf(details).getNextStartedActivity();
        assertEquals(ImageScreenActivity.class.getName(), full.getComponent().getClassName());
        ImageScreenActivity screen = start(ImageScreenActivity.class, full);
        ImageView image = (ImageView) screen.findViewById(R.id.image_screen);
        waitFor("the full-screen image", () -> image.getDrawable() != null);

        // A comment added on the server must appear once 20 s of scheduler time pass. The list
        // then grows to three rows, the new-comment toast shows and the count reads 2.
        comment(other, "second");
        advance(20000);
        waitFor("the new comment", () -> comments().getAdapter().getCount() == 3);
        assertEquals(details.getString(R.string.new_comment), latestToast());
        assertEquals("2" + details.getString(R.string.comment), text(R.id.comment_count_text));
    }

    @Test
    public void theLifetimeBarIsSizedByTheTimeLeft() throws Exception {
        messageByOther(false);
        // Half of the lifetime is gone.
        Object m = server.messages.get(messageId);
        // LIMITS * 500 ms is half of LIMITS seconds. Both createdMillis and the UTC createdAt
        // string are set so that the server's record and the parsed time agree.
        long created = System.currentTimeMillis() - StubApiServer.LIMITS * 500L;
        set(m, "createdMillis", created);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        set(m, "createdAt", format.format(new java.util.Date(created)));
        openFromHome();

        // With 50 percent left, the filled bar must be half the track's width by integer division,
        // e.g. a 301 px track gives 150; advance(2000) first lets the layout that sizes it run.
        assertEquals(details.getString(R.string.lifetime_title) + " 50%", text(R.id.lifetime_text));
        advance(2000);
        int track = comments().findViewById(R.id.lifetime_progress_bg).getWidth();
        assertTrue(track > 0);
        assertEquals(track / 2, comments().findViewById(R.id.lifetime_progress).getLayoutParams().width);
    }

    @Test
    public void anAttachmentThatIsNoImageEndsItsSpinner() throws Exception {
        messageByOther(false);
        // The attachment URL serves bytes that do not decode as an image; the spinner must still
        // turn INVISIBLE, and the image must get no click listener.
        server.images.put(messageId, "no image".getBytes());
        set(server.messages.get(messageId), "attachImageUrl",
                "http://127.0.0.1:" + server.getPort() + "/v1/attach_images/" + messageId);
        openFromHome();
        View spinner = comments().findViewById(R.id.attach_image_progress);
        waitFor("the load's end", () -> spinner.getVisibility() == View.INVISIBLE);
        assertFalse(comments().findViewById(R.id.attach_image).hasOnClickListeners());
    }

    @Test
    public void aFailedLoadOnReturnEndsTheProgress() throws Exception {
        messageByOther(false);
        openFromHome();
        // Resuming with the server stopped makes the load on resume fail. The test waits for both
        // an alert and a hidden progress dialog, and the server is restarted in finally.
        controller.pause();
        server.stop();
        try {
            controller.resume();
            waitFor("the failed load", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ProgressDialogHelper.isHidden(details));
        } finally {
            server.start();
        }
    }

    @Test
    public void aDeletedMessageClosesTheScreen() throws Exception {
        messageByOther(false);
        openFromHome();
        // The message is deleted on the server; the next poll, within 20 s, must close the screen
        // with the not-found toast.
        http("DELETE", "primary_messages/" + messageId, null);
        advance(20000);
        waitFor("the screen to close", details::isFinishing);
        assertEquals(details.getString(R.string.message_not_found), latestToast());
    }

    @Test
    public void theInlineEditorPostsAComment() throws Exception {
        messageByOther(false);
        // The stored comment must carry this preference avatar and the signed-in user's id,
        // whatever name is typed.
        UserPreference.INSTANCE.setAvatarUrl("avatarid:4");
        openFromHome();
        AnimatingRelativeLayout editor = (AnimatingRelativeLayout) details.findViewById(R.id.commentView);
        assertTrue(!editor.isVisible());

        // The write button swaps the bottom bar for the inline editor. Sending asks for
        // confirmation, and confirming must post the comment, hide the editor and start
        // MessageDetailsActivity again.
        details.findViewById(R.id.write_comment_button).performClick();
        assertTrue(editor.isVisible());
        assertTrue(!((AnimatingRelativeLayout) details.findViewById(R.id.bottomView)).isVisible());
        ((EditText) details.findViewById(R.id.comment_user_name)).setText("Dai");
        ((EditText) details.findViewById(R.id.comment_message)).setText("nice");
        details.findViewById(R.id.id_comment_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the comment on the server", () -> server.comments.size() == 1);
        Object stored = server.comments.values().iterator().next();
        assertEquals(me, get(stored, "userId"));
        assertEquals("avatarid:4", get(stored, "userImageUrl"));
        Intent again = nextStarted(details, MessageDetailsActivity.class);
        assertTrue(!editor.isVisible());

        // singleTop: the running screen gets the intent and reloads.
        controller.pause().newIntent(again).resume();
        waitFor("the comment row", () -> comments().getAdapter().getCount() == 2);
        assertEquals("1" + details.getString(R.string.comment), text(R.id.comment_count_text));
    }

    @SuppressWarnings("unchecked")
    private void longPressComment(int position) {
        ListView list = comments();
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    @Test
    public void ownCommentsAreDeletedAndOthersReported() throws Exception {
        messageByOther(false);
        // Mine is posted first, so the rows are the message, then mine at 1 and the other user's
        // at 2.
        comment(me, "mine");
        comment(other, "rude");
        openFromHome();

        // A long press on my own comment offers removal; confirming deletes it on the server and
        // lowers the message's comment count to 1.
        longPressComment(1);
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(R.string.dialog_title_remove), shadowOf(remove).getTitle().toString());
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the list without it", () -> comments().getAdapter().getCount() == 2);
        assertEquals(1, server.comments.size());
        assertEquals(1, (int) (Integer) get(server.messages.get(messageId), "comments"));

        // After the removal, position 1 holds the other user's comment, which offers a report
        // instead; the report names the comment type, the parent message and the comment's author.
        longPressComment(1);
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(R.string.dialog_title_report), shadowOf(report).getTitle().toString());
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the report", () -> !server.reports.isEmpty());
        Map<String, String> filed = server.reports.get(0);
        assertEquals("secondary_message", filed.get("content_type"));
        assertEquals(messageId, filed.get("parent_id"));
        assertEquals(other, filed.get("user_id"));

        // A long press on the text of another user's message reports the message itself, keyed by
        // content_id.
        comments().findViewById(R.id.message_text).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the second report", () -> server.reports.size() == 2);
        assertEquals("primary_message", server.reports.get(1).get("content_type"));
        assertEquals(messageId, server.reports.get(1).get("content_id"));
    }
}
