/*
 * Drives the about screen and the two screens it opens under Robolectric, against the stub API
 * server shared through AppTestBase. Each test starts an activity, clicks a button and reads the
 * intent the click queued on the shadow activity, so a button is checked by the screen it would
 * start. The notice tests then start NoticeActivity from that intent and wait for its list, while
 * the loading test holds the server's monitor to keep a request pending. The terms test checks
 * that the viewer opened from about drops its accept button and navigates up.
 */
package jp.co.lorrivia.cocol.app.about;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.notice.NoticeActivity;
import jp.co.lorrivia.cocol.app.userpolicy.UserPolicyActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends AppTestBase {

    /**
     * Set by the tests that start the about screen; open() reads it, so it must be assigned before
     * open() is called.
     */
    private AboutActivity about;

    /**
     * Clicks the view with the given id on the about screen and returns the next intent started
     * from it, or null if the click started nothing, which would make the callers' getComponent()
     * throw.
     */
    private Intent open(int button) {
        about.findViewById(button).performClick();
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheNoticesAndTheTerms() throws Exception {
        signedInUser();
        about = start(AboutActivity.class, new Intent(app, AboutActivity.class));
        // Only the suffix is checked, so the label text before the version may change freely.
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().endsWith(" 9"));
        assertEquals(NoticeActivity.class.getName(), open(R.id.about_notice_button).getComponent().getClassName());
        assertEquals(UserPolicyActivity.class.getName(), open(R.id.about_user_policy_button).getComponent().getClassName());
    }

    @Test
    public void noticesAreListedNewestFirstWithTheirDateAndTime() throws Exception {
        signedInUser();
        about = start(AboutActivity.class, new Intent(app, AboutActivity.class));
        // The intent the button queued is handed to start(), so the notice screen runs with
        // exactly what about would send.
        NoticeActivity notices = start(NoticeActivity.class, open(R.id.about_notice_button));
        ListView list = notices.getListView();
        // The adapter is set only after the notices arrive from the server, so reading it earlier
        // would fail on null.
        waitFor("the notices", () -> list.getAdapter() != null);
        // Two notices are expected, and index 0 must be the newer one, which is what checks the
        // ordering.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) first.findViewById(android.R.id.text1)).getText().toString().startsWith("New avatars"));
        String date = ((TextView) first.findViewById(android.R.id.text2)).getText().toString();
        // The date text is passed as the failure message so it is shown in full; only parts of it
        // are matched, leaving the format around them free.
        assertTrue(date, date.contains("12/10/26") && date.contains(":30"));
    }

    @Test
    public void noticesLeftWhileLoadingEndTheirProgressAndTheNextScreenGetsItsOwn() throws Exception {
        Dialog first;
        // The stub server answers once the test lets go of it.
        synchronized (server) {
            // The screen is finished while its request is still unanswered, so its progress dialog
            // is the one still open.
            start(NoticeActivity.class, new Intent(app, NoticeActivity.class)).finish();
            first = ShadowDialog.getLatestDialog();
            assertTrue(first.isShowing());
        }
        // Once the lock is released the server answers, and the finished screen must still close
        // its own dialog.
        waitFor("the progress to end", () -> !first.isShowing());
        synchronized (server) {
            // A second start under the lock again holds back the answer, so its dialog is showing
            // while the first is already closed.
            start(NoticeActivity.class, new Intent(app, NoticeActivity.class));
            // A different object proves the new screen made its own dialog instead of reusing the
            // finished screen's.
            assertNotSame(first, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void theTermsViewerHasNoOkButtonAndGoesUpToAbout() throws Exception {
        // With the terms already accepted and no user signed in, the viewer opened from about is
        // expected to hide its OK button.
        UserPreference.INSTANCE.setUserPolicyPermitted(true);
        about = start(AboutActivity.class, new Intent(app, AboutActivity.class));
        UserPolicyActivity terms = start(UserPolicyActivity.class, open(R.id.about_user_policy_button));
        assertEquals(View.GONE, terms.findViewById(R.id.user_policy_ok).getVisibility());
        assertTrue(((TextView) terms.findViewById(R.id.user_policy_text)).getText().toString().contains("Article 1."));
        // The mask checks the home-as-up flag alone, whatever other display options are set.
        assertTrue((terms.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The parent intent names about, so the up arrow returns there.
        assertEquals(AboutActivity.class.getName(), terms.getParentActivityIntent().getComponent().getClassName());
    }
}
