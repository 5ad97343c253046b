/*
 * Drives the notification settings screen against the stub API server. The tests cover loading the
 * six switches from the user's config, saving each toggle back, and the offline dialog when the
 * load fails. They also cover answers that arrive only after the screen was stopped or destroyed.
 * For those, the test holds the server's monitor while it changes the lifecycle, so the request is
 * still open when the activity changes state.
 */
package jp.co.lorrivia.cocol.app.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import stubserver.StubApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTestBase {

    /**
     * Config field names in the order of the keys notification_1 to notification_6, so FLAGS[i] is
     * the field behind notification_(i+1).
     */
    private static final String[] FLAGS = {"commentNotify", "messageNotify", "messageTimeoutNotify",
            "commentTimeoutNotify", "reactionNotify", "reminderNotify"};

    @Test
    public void theSixSwitchesAreLoadedAndEachToggleIsSaved() throws Exception {
        String me = signedInUser();
        // The server holds one config after sign-in; its userId is checked at the end of the test.
        StubApiServer.UserConfig config = server.configs.values().iterator().next();
        set(config, "messageNotify", false);

        SettingActivity setting = start(SettingActivity.class, new Intent(app, SettingActivity.class));
        waitFor("the switches", () -> setting.getFragmentManager().findFragmentById(android.R.id.content) != null);
        // Gives pending main-thread work time to run after the fragment appears, so its checkboxes
        // hold the loaded values before they are read.
        advance(10);
        PreferenceFragment prefs = (PreferenceFragment) setting.getFragmentManager().findFragmentById(android.R.id.content);
        for (int i = 0; i < 6; i++) {
            CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference("notification_" + (i + 1));
            // For i = 1 (notification_2) the expected value is false, matching messageNotify set
            // off above; the other five expect true.
            assertEquals(i != 1, box.isChecked());
        }

        for (int i = 0; i < 6; i++) {
            CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference("notification_" + (i + 1));
            boolean wanted = !box.isChecked();
            // The listener is called directly, as a tap would call it, with the flipped value;
            // each save is awaited before the next toggle, so every flag is checked on its own.
            box.getOnPreferenceChangeListener().onPreferenceChange(box, wanted);
            // i changes between passes, so the lambda needs this fixed copy.
            final int flag = i;
            waitFor("the saved switch", () -> get(config, FLAGS[flag]).equals(wanted));
        }
        assertEquals(me, get(config, "userId"));
    }

    @Test
    public void aFailedLoadShowsTheDialog() throws Exception {
        signedInUser();
        // With the server stopped the load fails; the finally block restarts it even if the wait
        // throws, so later steps and tests have a server.
        server.stop();
        try {
            start(SettingActivity.class, new Intent(app, SettingActivity.class));
            waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            server.start();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.offline_error_simple_message), shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void anAnswerAfterTheScreenWasPutAwayStillShowsTheSwitches() throws Exception {
        signedInUser();
        ActivityController<SettingActivity> setting;
        // The stub server answers once the test lets go of it.
        synchronized (server) {
            setting = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
            // Pause, save state and stop all happen while the load is held, so its answer reaches
            // an activity that is already stopped.
            setting.pause().saveInstanceState(new Bundle()).stop();
        }
        waitFor("the switches", () -> setting.get().getFragmentManager().findFragmentById(android.R.id.content) != null);
        // The test has no assertion: it passes if the late answer and the restart that follows
        // raise nothing.
        setting.start().resume();
    }

    @Test
    public void aSaveThatFailsAfterTheScreenWasLeftEndsQuietly() throws Exception {
        signedInUser();
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup();
        waitFor("the switches", () -> setting.get().getFragmentManager().findFragmentById(android.R.id.content) != null);
        advance(10);
        PreferenceFragment prefs = (PreferenceFragment) setting.get().getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference("notification_1");
        Dialog progress;
        synchronized (server) {
            // No such config any more: the save fails.
            server.configs.clear();
            box.getOnPreferenceChangeListener().onPreferenceChange(box, false);
            // The progress dialog the save shows is captured before the activity goes away, so its
            // state can be checked afterwards.
            progress = ShadowDialog.getLatestDialog();
            setting.get().finish();
            // The activity is destroyed while the failing save is held, so the failure arrives
            // after the screen is gone.
            setting.pause().stop().destroy();
        }
        waitFor("the failed save", () -> !progress.isShowing());
        // The failure must close the progress dialog and must not show an error alert for the
        // finished screen.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
