package jp.co.lorrivia.cocol.app.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.AvatarManager;
import stubserver.StubApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AccountSetupTest extends AppTestBase {

    @Test
    public void acceptedTermsMakeTheUserCacheTheAvatarsAndRegisterForPush() throws Exception {
        UserPreference.INSTANCE.setUserPolicyPermitted(true);
        start(HomeActivity.class, new Intent(app, HomeActivity.class));

        waitFor("the device on the server", () -> !server.devices.isEmpty()
                && UserPreference.INSTANCE.getRegistrationId() != null);
        String userId = UserPreference.INSTANCE.getUserID();
        assertTrue(server.users.containsKey(userId));
        StubApiServer.Device device = server.devices.values().iterator().next();
        assertEquals(UserPreference.INSTANCE.getRegistrationId(), get(device, "token"));
        assertEquals(userId, get(device, "userId"));

        waitFor("the avatar images", () -> new File(app.getFilesDir(), "avatar-9").length() > 0);
        int[] avatars = AvatarManager.INSTANCE.getDefaultAvatars();
        assertEquals(9, avatars.length);
        for (int n : avatars) {
            assertTrue(new File(app.getFilesDir(), "avatar-" + n).length() > 0);
        }
    }

    @Test
    public void aFailedSetupOffersARetryThatWorks() throws Exception {
        UserPreference.INSTANCE.setUserPolicyPermitted(true);
        server.stop();
        try {
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).create();
            // Messages were just loaded: no failed load races the setup for the one error dialog.
            set(home.get(), "timeLastUpdate", System.currentTimeMillis());
            home.start().postCreate(null).resume().visible();
            waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            server.start();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the user", () -> UserPreference.INSTANCE.getUserID() != null);
        assertNotNull(server.users.get(UserPreference.INSTANCE.getUserID()));
    }
}
