/*
 * Exercises posting a message from the write screen. Each test signs in, may set a device fix,
 * opens the screen from Home's button, posts through the action_cocol menu item and reads the
 * message the stub server stored. The helpers share the write field, so openFromHome must run
 * first. postItem reads the activity's post menu item, chooseAvatar completes the picker round
 * trip, and posted waits for the single stored message. Cases cover avatar and text requirements
 * with the location agreement, a tapped map point with a hidden location, a camera photo sent as
 * multipart, and the alert when there is no fix.
 */
package jp.co.lorrivia.cocol.app.writemessage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.home.HomeActivity;
import stubserver.StubApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostMessageTest extends AppTestBase {

    /**
     * Set by openFromHome; every helper below reads it.
     */
    private WriteMessageActivity write;

    /** Opens the screen from Home's write button, as the app does. */
    private void openFromHome() throws Exception {
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        advance(10);
        home.findViewById(R.id.write_message_button).performClick();
        // Home's click only records the intent under Robolectric, so the write screen is started
        // by hand from that intent.
        write = start(WriteMessageActivity.class, shadowOf(home).getNextStartedActivity());
        advance(10);
    }

    private MenuItem postItem() {
        // A short advance lets pending work run first, so the item's enabled state reflects the
        // latest input.
        advance(10);
        return (MenuItem) get(write, "menuItemPost");
    }

    private void chooseAvatar(int avatar) {
        write.findViewById(R.id.button).performClick();
        // The picker is never run: the test checks that SelectAvatarActivity was asked for a
        // result, then feeds back RESULT_OK with the chosen number under avatarid.
        ShadowActivity.IntentForResult select = shadowOf(write).getNextStartedActivityForResult();
        assertEquals(SelectAvatarActivity.class.getName(), select.intent.getComponent().getClassName());
        shadowOf(write).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putExtra("avatarid", avatar));
    }

    private StubApiServer.PrimaryMessage posted() throws Exception {
        // Waits for exactly one stored message, so each test may post only once before calling
        // this.
        waitFor("the posted message", () -> server.messages.size() == 1);
        return server.messages.values().iterator().next();
    }

    @Test
    public void aPostAtTheFixNeedsAnAvatarAndTextAndIsRemembered() throws Exception {
        String me = signedInUser();
        fix(LAT, LNG);
        openFromHome();
        ((EditText) write.findViewById(R.id.editTextName)).setText("Dai");
        ((EditText) write.findViewById(R.id.editTextMessage)).setText("hello");
        // Name and text alone leave posting disabled; choosing an avatar is what enables it.
        assertFalse(postItem().isEnabled());
        chooseAvatar(3);
        assertTrue(postItem().isEnabled());

        // With no earlier post recorded, posting first asks for the location agreement, and its
        // positive button carries the post out; the other tests set isPostedMessageOrComment to go
        // straight through.
        shadowOf(write).clickMenuItem(R.id.action_cocol);
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(write.getString(R.string.location_agreement_message), shadowOf(agreement).getMessage().toString());
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        StubApiServer.PrimaryMessage m = posted();
        assertEquals(me, get(m, "userId"));
        assertEquals("hello", get(m, "messageText"));
        // Avatar 3 from the picker is sent as the image url avatarid:3.
        assertEquals("avatarid:3", get(m, "userImageUrl"));
        assertEquals(LAT, (Double) get(m, "messageLatitude"), 1e-9);
        // The location switch was left alone, so the location is not hidden.
        assertEquals(false, get(m, "hiddenLocation"));

        Intent home = nextStarted(write, HomeActivity.class);
        // Home is started again with REFRESH true, and the name, avatar and posted flag are kept
        // in UserPreference for the next post.
        assertTrue(home.getBooleanExtra("REFRESH", false));
        assertEquals("Dai", UserPreference.INSTANCE.getUserName());
        assertEquals("avatarid:3", UserPreference.INSTANCE.getAvatarUrl());
        assertTrue(UserPreference.INSTANCE.isPostedMessageOrComment());
    }

    @Test
    public void aTappedPointAndAHiddenLocationArePosted() throws Exception {
        signedInUser();
        // An earlier post and a stored avatar let this post go through with no agreement and no
        // picker.
        UserPreference.INSTANCE.setPostedMessageOrComment(true);
        UserPreference.INSTANCE.setAvatarUrl("avatarid:1");
        fix(LAT, LNG);
        openFromHome();
        ((EditText) write.findViewById(R.id.editTextMessage)).setText("over there");
        // A map tap offset from the fix by 0.002 and 0.003 degrees becomes the message's position
        // instead of the fix.
        write.onMapClick(new LatLng(LAT + 0.002, LNG + 0.003));
        ((ToggleButton) write.findViewById(R.id.locationSwitch)).setChecked(false);
        shadowOf(write).clickMenuItem(R.id.action_cocol);

        StubApiServer.PrimaryMessage m = posted();
        assertEquals(LAT + 0.002, (Double) get(m, "messageLatitude"), 1e-9);
        assertEquals(LNG + 0.003, (Double) get(m, "messageLongitude"), 1e-9);
        assertEquals(true, get(m, "hiddenLocation"));
    }

    @Test
    public void aPhotoFromTheCameraIsPostedAsMultipart() throws Exception {
        signedInUser();
        UserPreference.INSTANCE.setPostedMessageOrComment(true);
        UserPreference.INSTANCE.setAvatarUrl("avatarid:1");
        fix(LAT, LNG);
        openFromHome();
        ((EditText) write.findViewById(R.id.editTextMessage)).setText("look");

        // The attach button offers a choice; item 0 is the camera, which the IMAGE_CAPTURE action
        // then confirms.
        write.findViewById(R.id.attachImageButton).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(write).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera app writes its photo where the app asked it to.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is a 40 by 30 red bitmap written as JPEG at quality 90 to the uri the app
        // passed in EXTRA_OUTPUT.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        OutputStream out = app.getContentResolver().openOutputStream(output);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // With EXTRA_OUTPUT the image is already in the file, so the result carries no data
        // intent.
        shadowOf(write).receiveResult(camera.intent, Activity.RESULT_OK, null);

        shadowOf(write).clickMenuItem(R.id.action_cocol);
        StubApiServer.PrimaryMessage m = posted();
        byte[] image = server.images.get(get(m, "messageId"));
        assertNotNull(image);
        // Every JPEG opens with 0xFF 0xD8, so the server received the encoded image, stored under
        // the message id.
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);
        // The stored attachment url points back at the server's own port under /v1/.
        assertTrue(((String) get(m, "attachImageUrl")).startsWith("http://127.0.0.1:" + server.getPort() + "/v1/"));
    }

    @Test
    public void withoutAFixThePostShowsTheLocationAlert() throws Exception {
        signedInUser();
        UserPreference.INSTANCE.setPostedMessageOrComment(true);
        UserPreference.INSTANCE.setAvatarUrl("avatarid:1");
        openFromHome();
        ShadowDialog.reset();
        ((EditText) write.findViewById(R.id.editTextMessage)).setText("where am I");
        shadowOf(write).clickMenuItem(R.id.action_cocol);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // With no fix the post raises the location-disabled alert instead of posting, and after a
        // wait the server still has no message.
        assertEquals(write.getString(R.string.location_service_disabled_title), shadowOf(alert).getTitle().toString());
        advance(100);
        assertTrue(server.messages.isEmpty());

        // A tapped point serves while no fix has come.
        write.onMapClick(new LatLng(LAT, LNG));
        shadowOf(write).clickMenuItem(R.id.action_cocol);
        assertEquals(LAT, (Double) get(posted(), "messageLatitude"), 1e-9);
    }
}
