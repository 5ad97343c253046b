package jp.co.lorrivia.cocol.app.writecomment;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.messagedetails.MessageDetailsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WriteCommentTest extends AppTestBase {

    @Test
    public void aCommentIsPostedUnderItsParentAndTheDetailsReturn() throws Exception {
        String me = signedInUser();
        UserPreference.INSTANCE.setPostedMessageOrComment(true);
        UserPreference.INSTANCE.setUserName("Dai");
        UserPreference.INSTANCE.setAvatarUrl("avatarid:6");
        String parent = postMessage(me, "Dai", 6, "parent", LAT, LNG);
        fix(LAT + 0.001, LNG);
        WriteCommentActivity write = start(WriteCommentActivity.class,
                new Intent(app, WriteCommentActivity.class).putExtra("parent_message_id", parent));
        advance(10);
        assertEquals("Dai", ((EditText) write.findViewById(R.id.comment_user_name)).getText().toString());
        ((EditText) write.findViewById(R.id.comment_message)).setText("a comment");
        shadowOf(write).clickMenuItem(R.id.action_do_comment);

        waitFor("the comment", () -> server.comments.size() == 1);
        Object c = server.comments.values().iterator().next();
        assertEquals(parent, get(c, "parentMessageId"));
        assertEquals("a comment", get(c, "messageText"));
        assertEquals(1, (int) (Integer) get(server.messages.get(parent), "comments"));
        Intent details = nextStarted(write, MessageDetailsActivity.class);
        assertTrue((details.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
