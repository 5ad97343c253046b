/*
 * Drives the first-run consent flow through Robolectric. Home is built from the launcher intent
 * and shows a first-use overlay, then starts the terms screen for a result whose code decides
 * whether Home stays open. The terms screen accepts OK only after the user has touched the text
 * and the text is either scrolled to its end or fits the screen. Results are handed back between
 * pause and resume on the Home controller. UserPreference.INSTANCE carries the first-launch and
 * permission flags the tests check.
 */
package jp.co.lorrivia.cocol.app.home;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.userpolicy.UserPolicyActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchAndConsentTest extends AppTestBase {

    /**
     * Builds whichever activity the manifest marks as launcher; the unchecked cast assumes it is
     * HomeActivity, and setup() takes it through create, start and resume.
     */
    private ActivityController<HomeActivity> launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<HomeActivity> type = (Class<HomeActivity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(type, launcher).setup();
    }

    @Test
    public void firstLaunchShowsTheOverlayAndAcceptingTheTermsIsRemembered() throws Exception {
        ActivityController<HomeActivity> controller = launch();
        HomeActivity home = controller.get();

        View firstLayer = home.findViewById(R.id.first_layer);
        assertEquals(View.VISIBLE, firstLayer.getVisibility());
        firstLayer.performClick();
        assertEquals(View.GONE, firstLayer.getVisibility());
        assertFalse(UserPreference.INSTANCE.isFirstLaunch());

        // Home has started the terms screen for a result; that intent is used both to build the
        // terms activity and later to route the result back to Home.
        ShadowActivity.IntentForResult terms = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(UserPolicyActivity.class.getName(), terms.intent.getComponent().getClassName());
        UserPolicyActivity policy = start(UserPolicyActivity.class, terms.intent);
        Button ok = (Button) policy.findViewById(R.id.user_policy_ok);

        // Pressing OK before any scroll must only show the read-the-agreement toast and leave the
        // screen open.
        ok.performClick();
        assertEquals(policy.getString(R.string.read_agreement), latestToast());
        assertFalse(policy.isFinishing());

        ScrollView scroll = (ScrollView) policy.findViewById(R.id.user_policy_text_scroll);
        long now = SystemClock.uptimeMillis();
        // A touch down comes first, then a scroll to the content's full height. ViewTreeObserver's
        // scroll-changed dispatch is hidden and is not run by scrollTo without a draw pass, so it
        // is invoked by reflection to let the screen's listeners see the scroll.
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        java.lang.reflect.Method dispatch = android.view.ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
        ok.performClick();
        assertTrue(policy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());

        // The result is delivered while Home is paused, as on return from the terms screen;
        // RESULT_OK must record the permission and keep Home open.
        controller.pause();
        shadowOf(home).receiveResult(terms.intent, Activity.RESULT_OK, null);
        controller.resume();
        assertTrue(UserPreference.INSTANCE.isUserPolicyPermitted());
        assertFalse(home.isFinishing());
    }

    /**
     * The qualifier gives a 1000 by 3000 dp screen, large enough that the terms text fits, which
     * the first assertion checks; a touch alone, with no scroll, must then let OK finish with
     * RESULT_OK.
     */
    @Test
    @Config(qualifiers = "w1000dp-h3000dp")
    public void termsThatFitTheScreenAreAcceptedAfterATouch() throws Exception {
        UserPolicyActivity policy = start(UserPolicyActivity.class, new Intent(app, UserPolicyActivity.class));
        ScrollView scroll = (ScrollView) policy.findViewById(R.id.user_policy_text_scroll);
        assertTrue(scroll.getChildAt(0).getHeight() <= scroll.getHeight());
        long now = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        policy.findViewById(R.id.user_policy_ok).performClick();
        assertTrue(policy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
    }

    @Test
    public void backOnTheTermsClosesTheApp() throws Exception {
        ActivityController<HomeActivity> controller = launch();
        HomeActivity home = controller.get();
        ShadowActivity.IntentForResult terms = shadowOf(home).getNextStartedActivityForResult();

        // Cancelling the terms, as the back key does, must make Home finish and leave the
        // permission unset.
        controller.pause();
        shadowOf(home).receiveResult(terms.intent, Activity.RESULT_CANCELED, null);
        controller.resume();

        assertTrue(home.isFinishing());
        assertFalse(UserPreference.INSTANCE.isUserPolicyPermitted());
    }
}
