/*
 * Covers first-run setup on HomeActivity once the terms are accepted: creating a user on the stub
 * server, registering the device for push and downloading the default avatars. Failure paths stop
 * the server or point the API at a missing path, then check the retry dialog, the error text, and
 * that a failed device registration is tried again on resume. startHome() steps through the
 * lifecycle by hand so the last-update time is set before setup starts. The last test shows the
 * Google Play services error fragment survives recreation.
 */
package jp.co.lorrivia.cocol.app.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.gcm.GCMUtil;
import jp.co.lorrivia.cocol.app.gcm.GooglePlayServiceUtil;
import jp.co.lorrivia.cocol.app.helper.AvatarManager;
import jp.co.lorrivia.cocol.app.helper.RESTManager;
import stubserver.StubApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountSetupTest extends AppTestBase {

    @Test
    public void acceptedTermsMakeTheUserCacheTheAvatarsAndRegisterForPush() throws Exception {
        UserPreference.INSTANCE.setUserPolicyPermitted(true);
        start(HomeActivity.class, new Intent(app, HomeActivity.class));

        // Both the server's device list and the stored registration id must be filled before the
        // device is read.
        waitFor("the device on the server", () -> !server.devices.isEmpty()
                && UserPreference.INSTANCE.getRegistrationId() != null);
        String userId = UserPreference.INSTANCE.getUserID();
        assertTrue(server.users.containsKey(userId));
        // One device is expected, so the first value is the one this setup registered.
        StubApiServer.Device device = server.devices.values().iterator().next();
        assertEquals(UserPreference.INSTANCE.getRegistrationId(), get(device, "token"));
        assertEquals(userId, get(device, "userId"));

        // The wait is on avatar-9; the loop below then checks every listed id has its file, nine
        // in all.
        waitFor("the avatar images", () -> new File(app.getFilesDir(), "avatar-9").length() > 0);
        int[] avatars = AvatarManager.INSTANCE.getDefaultAvatars();
        assertEquals(9, avatars.length);
        for (int n : avatars) {
            assertTrue(new File(app.getFilesDir(), "avatar-" + n).length() > 0);
        }
    }

    /**
     * Creating first and starting later lets the field be set between the two steps.
     */
    private ActivityController<HomeActivity> startHome() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).create();
        // Messages were just loaded: no failed load races the setup for the one error dialog.
        set(home.get(), "timeLastUpdate", System.currentTimeMillis());
        // Runs the remaining lifecycle steps through to a visible activity.
        return home.start().postCreate(null).resume().visible();
    }

    @Test
    public void aFailedSetupOffersARetryThatWorks() throws Exception {
        UserPreference.INSTANCE.setUserPolicyPermitted(true);
        // With the server down the user creation fails; it is restarted in finally so a failed
        // wait cannot leave it down for later tests.
        server.stop();
        try {
            startHome();
            waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            server.start();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Retrying with the server back up must create the user.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the user", () -> UserPreference.INSTANCE.getUserID() != null);
        assertNotNull(server.users.get(UserPreference.INSTANCE.getUserID()));
    }

    @Test
    public void aServerErrorInTheSetupShowsItsMessage() throws Exception {
        UserPreference.INSTANCE.setUserPolicyPermitted(true);
        // The server has no API under this path, and answers every call there with 404.
        String api = System.getProperty(RESTManager.WEBAPI_PROPERTY);
        // Only the /v1/ part of the URL changes, so the host still answers; the cached service is
        // dropped so the new property is read when it is built again.
        System.setProperty(RESTManager.WEBAPI_PROPERTY, api.replace("/v1/", "/none/"));
        set(RESTManager.INSTANCE, "cocolService", null);
        try {
            startHome();
            waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            // The URL is restored and the cached service dropped again so later tests build it
            // from the real path.
            System.setProperty(RESTManager.WEBAPI_PROPERTY, api);
            set(RESTManager.INSTANCE, "cocolService", null);
        }
        // The 404 answer must produce the create-user error text in the dialog.
        assertEquals(app.getString(R.string.create_user_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aFailedDeviceRegistrationIsMadeAgainOnTheNextResume() throws Exception {
        signedInUser();
        // Clearing the id makes the setup register the device again.
        UserPreference.INSTANCE.setRegistrationId(null);
        ActivityController<HomeActivity> home;
        server.stop();
        try {
            home = startHome();
            // The log is polled because the failure is reported from a background callback.
            waitFor("the failed device lookup", () -> ShadowLog.getLogsForTag("GCMUtil").stream()
                    .anyMatch(log -> log.msg.startsWith("getDevice onFailure")));
        } finally {
            server.start();
        }
        // Nothing was stored by the failed registration.
        assertEquals("", GCMUtil.getRegistrationId(app));

        // A pause and resume with the server back must register the device again.
        home.pause().resume();
        waitFor("the device on the server", () -> !server.devices.isEmpty()
                && UserPreference.INSTANCE.getRegistrationId() != null);
        assertEquals(UserPreference.INSTANCE.getRegistrationId(), get(server.devices.values().iterator().next(), "token"));
    }

    @Test
    public void thePlayServicesDialogOutlivesARotation() throws Exception {
        signedInUser();
        ActivityController<HomeActivity> home = startHome();
        GooglePlayServiceUtil.ErrorDialogFragment error = GooglePlayServiceUtil.getErrorDialogFragment();
        setStatic(GooglePlayServiceUtil.class, "errorFragment", null);
        // A plain dialog stands in for the Play services one, so the fragment has something to
        // show.
        error.setDialog(new AlertDialog.Builder(home.get()).setMessage("Google Play services").create());
        error.show(home.get().getSupportFragmentManager(), "GooglePlayServices error");
        // Lets the fragment transaction run before the activity is recreated.
        advance(10);
        home.recreate();
        // Being found by its tag after recreation shows the fragment manager restored it.
        assertTrue(home.get().getSupportFragmentManager().findFragmentByTag("GooglePlayServices error") != null);
    }
}
