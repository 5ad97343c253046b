/*
 * Checks push messages end to end: a GCM receive broadcast is sent, the service it starts is run
 * by hand, and the notification it posts is read back from the notification manager's shadow. The
 * first test walks each known category through push() and checks title, text, ticker, vibration,
 * light, auto-cancel and the tap intent, then shows that an unknown category or an empty bundle
 * yields no notification. The second feeds the tap intent to HomeActivity and follows it to the
 * message screen, or to a toast when the message is not on the stub server.
 */
package jp.co.lorrivia.cocol.app.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.home.HomeActivity;
import jp.co.lorrivia.cocol.app.messagedetails.MessageDetailsActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationTest extends AppTestBase {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push as the device delivers it: the receiver, then the service it starts. */
    private Notification push(String category, String messageId) {
        // The category names this app's package so the broadcast reaches the app's receiver; the
        // extras carry the payload fields the service reads.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("category", category)
                .putExtra("body", "body of " + category)
                .putExtra("message_id", messageId);
        // Sent ordered, as GCM delivers it; the receiver is expected to start the service rather
        // than post anything itself.
        app.sendOrderedBroadcast(push, null);
        // Advances the scheduler so the broadcast is delivered before the started service is read.
        advance(10);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run an IntentService by itself, so the service is built and its
        // handler called directly on the intent the receiver started.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        // Every notification is looked up under the app-name string id, so this returns the latest
        // one, or null when none was posted.
        return shadowOf(notifications()).getNotification(R.string.app_name);
    }

    @Test
    public void eachCategoryPostsItsNotificationAndAnUnknownOnePostsNone() throws Exception {
        // The last entry is a named constant paired with notif_5_title, so the two arrays match by
        // index, not by number.
        String[] categories = {"1", "2", "3", "4", "6", NotificationFactory.TYPE_POST_COMMENT_ON_MY_COMMENT};
        int[] titles = {R.string.notif_1_title, R.string.notif_2_title, R.string.notif_3_title,
                R.string.notif_4_title, R.string.notif_6_title, R.string.notif_5_title};
        for (int i = 0; i < categories.length; i++) {
            Notification n = push(categories[i], "msg-42");
            assertEquals(app.getString(titles[i]), n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("body of " + categories[i], n.extras.getString(Notification.EXTRA_TEXT));
            // The ticker joins title and body with ": ", e.g. the category 1 title followed by ":
            // body of 1".
            assertEquals(app.getString(titles[i]) + ": body of " + categories[i], n.tickerText.toString());
            assertArrayEquals(new long[] {0, 200, 100, 200, 200, 200}, n.vibrate);
            assertEquals(0xffffa500, n.ledARGB);
            assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(categories[i], tap.getStringExtra(HomeActivity.INTENT_KEY_NOTIFICATION_TYPE));
            // Category 6 is left out of the message id check; the others must carry the id through
            // to HomeActivity.
            if (!"6".equals(categories[i])) {
                assertEquals("msg-42", tap.getStringExtra(HomeActivity.INTENT_KEY_MESSAGE_ID));
            }
        }

        // Clearing first ensures the null below comes from this push posting nothing, not from an
        // older notification being gone.
        notifications().cancelAll();
        // A plain "5" category posts no notification.
        assertNull(push("5", "msg-42"));
        Bundle none = new Bundle();
        // A bundle with no category gives null straight from the factory.
        assertNull(NotificationFactory.getNotification(none, app));
    }

    @Test
    public void tappingOpensHomeThenTheMessageOrSaysItIsGone() throws Exception {
        String me = signedInUser();
        // The message is posted by the signed-in user so the tap can find it on the stub server.
        String messageId = postMessage(me, "Dai", 1, "commented", LAT, LNG);
        Notification n = push("1", messageId);

        // Home is started with the notification's saved tap intent, just as a tap would deliver
        // it.
        HomeActivity home = start(HomeActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        Intent details = nextStarted(home, MessageDetailsActivity.class);
        assertEquals(messageId, details.getStringExtra("message_id"));
        // Only the presence of the remaining-time rate is checked, since its value depends on
        // timing.
        assertNotNull(details.getStringExtra("remaining_time_rate"));

        // "msg-gone" is never posted, so the server has no such message.
        n = push("3", "msg-gone");
        HomeActivity again = start(HomeActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        // The toast appears only after the lookup fails, so it is polled for instead of read at
        // once.
        waitFor("the toast", () -> again.getString(R.string.message_not_found).equals(latestToast()));
    }
}
