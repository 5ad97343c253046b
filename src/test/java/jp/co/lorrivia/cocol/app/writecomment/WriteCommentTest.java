/*
 * Follows a comment from the message details screen to the server and back. A message is posted
 * for the user and Home lists it; tapping the row opens the details, whose comment action opens
 * the write screen. Posting there returns to the details, which reload and list the comment. The
 * details run through an ActivityController, so the same instance can be stopped, restarted and
 * handed the returning intent.
 */
package jp.co.lorrivia.cocol.app.writecomment;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.home.HomeActivity;
import jp.co.lorrivia.cocol.app.messagedetails.MessageDetailsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WriteCommentTest extends AppTestBase {

    @Test
    public void theDetailsItemOpensItAndThePostedCommentIsListedInTheDetails() throws Exception {
        String me = signedInUser();
        // Preferences are set before any screen starts; the stored name Dai is what the write
        // screen shows prefilled.
        UserPreference.INSTANCE.setPostedMessageOrComment(true);
        UserPreference.INSTANCE.setUserName("Dai");
        UserPreference.INSTANCE.setAvatarUrl("avatarid:6");
        String parent = postMessage(me, "Dai", 6, "parent", LAT, LNG);
        fix(LAT, LNG);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ListView rows = (ListView) home.findViewById(R.id.listView);
        waitFor("the row", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // performItemClick with the row's own view acts as a tap; Home then starts the details,
        // and nextStarted takes that intent.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ActivityController<MessageDetailsActivity> controller =
                Robolectric.buildActivity(MessageDetailsActivity.class, nextStarted(home, MessageDetailsActivity.class)).setup();
        MessageDetailsActivity details = controller.get();
        // The details count as ready once their commentListAdapter field is set.
        waitFor("the comments", () -> get(details, "commentListAdapter") != null);

        // The item that the details' action bar shows, tapped.
        advance(100);
        // The comment item sits in the action bar, so it is looked up from the window's decor view
        // rather than the content view.
        assertTrue(details.getWindow().getDecorView().findViewById(R.id.action_comment).performClick());
        Intent opened = nextStarted(details, WriteCommentActivity.class);
        assertEquals(parent, opened.getStringExtra("parent_message_id"));
        // Pausing and stopping the details matches them going to the background while the write
        // screen is on top.
        controller.pause().stop();
        WriteCommentActivity write = start(WriteCommentActivity.class, opened);
        advance(10);
        assertEquals("Dai", ((EditText) write.findViewById(R.id.comment_user_name)).getText().toString());
        ((EditText) write.findViewById(R.id.comment_message)).setText("a comment");
        shadowOf(write).clickMenuItem(R.id.action_do_comment);

        waitFor("the comment", () -> server.comments.size() == 1);
        Object c = server.comments.values().iterator().next();
        assertEquals(parent, get(c, "parentMessageId"));
        assertEquals("a comment", get(c, "messageText"));
        Intent back = nextStarted(write, MessageDetailsActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes the return reuse the existing details instance rather than
        // stack a second one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // singleTop: the details below get the intent and reload.
        controller.restart().newIntent(back).resume();
        ListView comments = (ListView) details.findViewById(R.id.comments_list);
        // Two rows are expected after the reload, and the new comment is the second of them.
        waitFor("the comment row", () -> comments.getAdapter().getCount() == 2);
        TextView listed = (TextView) comments.getAdapter().getView(1, null, comments).findViewById(R.id.comment_message_text);
        assertEquals("a comment", listed.getText().toString());
    }
}
