/*
 * Checks how API failures reach the user. The first case is an unreachable server while the notice
 * screen loads. The second feeds timeout and HTTP 500 errors straight into the message details
 * screen's Retrofit failure callback. Each case must end in its own dialog or toast string.
 */
package jp.co.lorrivia.cocol.app.messagedetails;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.SocketTimeoutException;
import java.util.Collections;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.models.PrimaryMessage;
import jp.co.lorrivia.cocol.app.notice.NoticeActivity;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ErrorPathsTest extends AppTestBase {

    @Test
    public void anUnreachableServerShowsTheOfflineDialog() throws Exception {
        // The server is stopped so the notice screen's load fails; it is restarted in finally so
        // it is up again even when the wait times out.
        server.stop();
        try {
            start(NoticeActivity.class, new Intent(app, NoticeActivity.class));
            waitFor("the offline dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            server.start();
        }
        assertEquals(app.getString(R.string.offline_error_simple_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aTimeoutAndAServerErrorEachGetTheirToast() throws Exception {
        String me = signedInUser();
        String id = postMessage(me, "Dai", 1, "hi", LAT, LNG);
        // A message built by hand from the server's id, owner and creation time, and turned into
        // the same bundle a list row passes on, with a 3600 s lifetime and no comment suffix.
        PrimaryMessage m = new PrimaryMessage();
        m.messageId = id;
        m.userId = me;
        m.createdAt = (String) get(server.messages.get(id), "createdAt");
        Intent intent = new Intent(app, MessageDetailsActivity.class)
                .putExtras(PrimaryMessage.buildItemBundle(m.buildHashData(3600, "")));
        MessageDetailsActivity details = start(MessageDetailsActivity.class, intent);
        waitFor("the comments", () -> get(details, "commentListAdapter") != null);

        // failure is called directly. A network error wrapping SocketTimeoutException must give
        // the timeout toast, an HTTP 500 must give the server-error toast, and the screen stays
        // open.
        details.failure(RetrofitError.networkError("http://127.0.0.1/v1/secondary_messages",
                new SocketTimeoutException()));
        assertEquals(app.getString(R.string.timeout_error_simple_message), latestToast());

        Response error = new Response("http://127.0.0.1/v1/secondary_messages", 500, "Server Error",
                Collections.<Header>emptyList(), null);
        details.failure(RetrofitError.httpError(error.getUrl(), error, null, null));
        assertEquals(app.getString(R.string.server_error_simple_message), latestToast());
        assertFalse(details.isFinishing());
    }
}
