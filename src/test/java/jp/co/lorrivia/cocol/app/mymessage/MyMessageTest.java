/*
 * Covers the user's own messages: the my-messages list, and deleting an own message from that
 * list, from Home and from its details screen. All data lives on the local API server. A deletion
 * is checked by the message leaving the server's message map. A deletion from the details screen
 * reaches Home through a new intent carrying the REFRESH extra.
 */
package jp.co.lorrivia.cocol.app.mymessage;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.home.HomeActivity;
import jp.co.lorrivia.cocol.app.messagedetails.MessageDetailsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyMessageTest extends AppTestBase {

    @Test
    public void listsOwnMessagesOpensThemAndDeletesThem() throws Exception {
        String me = signedInUser();
        String other = json("POST", "users", "").get("userId").getAsString();
        // The newer own message is five degrees away and the other user's lies at the fix; the
        // list must still show exactly the two own messages.
        String old = postMessage(me, "Dai", 1, "older", LAT, LNG);
        String recent = postMessage(me, "Dai", 1, "newer", LAT + 5, LNG);
        postMessage(other, "Aki", 2, "not mine", LAT, LNG);

        MyMessageActivity mine = start(MyMessageActivity.class, new Intent(app, MyMessageActivity.class));
        // Runs 300 ms of pending scheduler work before the list is checked.
        advance(300);
        ListView list = (ListView) mine.findViewById(R.id.listView);
        waitFor("my rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Row 0 is the newer message; clicking it opens details with that id in the message_id
        // extra.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent details = shadowOf(mine).getNextStartedActivity();
        assertEquals(MessageDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(recent, details.getStringExtra("message_id"));

        // A long press on row 1, the older message, then confirm: it must go from the server, and
        // the list drops to one row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the list without it", () -> list.getAdapter().getCount() == 1);
        assertFalse(server.messages.containsKey(old));
    }

    @Test
    public void anOwnMessageIsDeletedFromHomeAndHomeReloads() throws Exception {
        String me = signedInUser();
        String mine = postMessage(me, "Dai", 1, "mine", LAT, LNG);
        fix(LAT, LNG);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ListView list = (ListView) home.findViewById(R.id.listView);
        waitFor("the row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // On Home, a long press on an own message offers deletion rather than a report. The
        // server's reports stay empty, and the emptied list shows the circle hint toast.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the empty list", () -> list.getAdapter().getCount() == 0);
        assertFalse(server.messages.containsKey(mine));
        assertEquals(home.getString(R.string.circle_message), latestToast());
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void anOwnMessageDeletedFromItsDetailsRefreshesHome() throws Exception {
        String me = signedInUser();
        String mine = postMessage(me, "Dai", 1, "mine", LAT, LNG);
        String other = json("POST", "users", "").get("userId").getAsString();
        postMessage(other, "Aki", 2, "stays", LAT, LNG);
        fix(LAT, LNG);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ListView list = (ListView) home.findViewById(R.id.listView);
        waitFor("the rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The own message was posted first and is row 1 here. Long-pressing its text on the
        // details screen and confirming must delete it and start Home with REFRESH set to true.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        MessageDetailsActivity details = start(MessageDetailsActivity.class, nextStarted(home, MessageDetailsActivity.class));
        assertEquals(mine, details.getIntent().getStringExtra("message_id"));
        details.findViewById(R.id.message_text).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent refresh = nextStarted(details, HomeActivity.class);
        assertTrue(refresh.getBooleanExtra("REFRESH", false));
        assertFalse(server.messages.containsKey(mine));
        // Home started with that intent must reload and show only the other user's message.
        HomeActivity again = start(HomeActivity.class, refresh);
        ListView rows = (ListView) again.findViewById(R.id.listView);
        waitFor("the refreshed list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
    }
}
