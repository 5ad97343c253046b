/*
 * Checks the two actions that unlock avatars: the review button sends the user to the app's store
 * listing, and the introduce button opens a share chooser. Each test signs a user in, starts the
 * screen and clicks its button, then reads the intent Robolectric recorded. It then checks the
 * flag saved in UserPreference and waits for the server to record the unlock before querying the
 * user's avatars over HTTP.
 */
package jp.co.lorrivia.cocol.app.review;

import android.content.Intent;

import org.junit.Test;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.introduction.IntroductionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviewAndIntroductionTest extends AppTestBase {

    @Test
    public void aReviewOpensTheStoreIsRememberedAndUnlocksAvatars() throws Exception {
        String me = signedInUser();
        ReviewActivity review = start(ReviewActivity.class, new Intent(app, ReviewActivity.class));
        review.findViewById(R.id.review_button).performClick();

        Intent store = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.co.lorrivia.cocol.app", store.getDataString());
        assertTrue(UserPreference.INSTANCE.isReviewed());
        assertTrue(review.isFinishing());
        // The unlock reaches the server asynchronously, so the test polls for it instead of
        // checking right after the click.
        waitFor("the review on the server", () -> server.unlocked.containsKey(me));
        String avatars = http("GET", "avatars?user_id=" + me, null);
        // A review unlocks avatars 7 and 8 and nothing more; avatar 9 is the introduction's
        // reward, which the second test checks.
        assertTrue(avatars.contains("\"avatarNumber\":7") && avatars.contains("\"avatarNumber\":8"));
        assertFalse(avatars.contains("\"avatarNumber\":9"));
    }

    @Test
    public void anIntroductionSharesTheAppIsRememberedAndUnlocksAvatars() throws Exception {
        String me = signedInUser();
        IntroductionActivity introduction = start(IntroductionActivity.class, new Intent(app, IntroductionActivity.class));
        introduction.findViewById(R.id.introduce_button).performClick();

        Intent chooser = shadowOf(introduction).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and the store id is looked for
        // in that inner intent's text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=jp.co.lorrivia.cocol.app"));
        assertTrue(UserPreference.INSTANCE.isIntroduced());
        waitFor("the introduction on the server", () -> server.unlocked.containsKey(me));
        assertTrue(http("GET", "avatars?user_id=" + me, null).contains("\"avatarNumber\":9"));
    }
}
