/*
 * Tests the rules in the helper classes: when HomeActivity reloads messages and when
 * LocationManager sends the user's position on a new fix, how GCMUtil ties the stored registration
 * id to the app version, which screens PostedAfterHelper opens after posts, how AvatarManager
 * restores its id list and caches images, and ImageUtil's rotation for an unreadable file.
 * Location tests move the fix a set distance north and rewind the private timeLastUpdate field to
 * put each update on either side of the time limits. Negative checks use pause() to give wrongly
 * triggered work time to land before asserting nothing changed.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.BuildConfig;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.about.AboutActivity;
import jp.co.lorrivia.cocol.app.gcm.GCMUtil;
import jp.co.lorrivia.cocol.app.home.HomeActivity;
import jp.co.lorrivia.cocol.app.introduction.IntroductionActivity;
import jp.co.lorrivia.cocol.app.review.ReviewActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelperRulesTest extends AppTestBase {

    /**
     * Builds a fix with only latitude and longitude set, under a fixed provider name.
     */
    private static Location at(double latitude, double longitude) {
        Location l = new Location("gps");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }

    /** Metres north of LAT as degrees of latitude. */
    private static double north(double metres) {
        // For example north(500) is LAT plus about 0.0045 degrees, and north(15) LAT plus about
        // 0.000135.
        return LAT + metres / 111195.0;
    }

    /**
     * A real sleep lets background requests return, then the scheduler is advanced so their
     * results reach the main thread before the test asserts.
     */
    private static void pause() throws Exception {
        Thread.sleep(300);
        advance(10);
    }

    @Test
    public void homeReloadsOnAFixOnlyAfterTwentySecondsAndTenMetresOrAMinute() throws Exception {
        String me = signedInUser();
        fix(LAT, LNG);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ListView list = (ListView) home.findViewById(R.id.listView);
        waitFor("the first load", () -> list.getAdapter() != null);
        // Posted after the first load, so the list shows it only if a later fix causes a reload.
        postMessage(me, "Dai", 1, "new", LAT, LNG);

        // The fix is 500 m away but no time has passed since the first load, so no reload happens.
        home.updateLocation(at(north(500), LNG));
        pause();
        assertEquals(0, list.getAdapter().getCount());

        set(home, "timeLastUpdate", System.currentTimeMillis() - 30000);
        // With the last update 30 s back, a 5 m move is still under the distance limit.
        home.updateLocation(at(north(5), LNG));
        pause();
        assertEquals(0, list.getAdapter().getCount());
        // 15 m after 30 s passes both limits, so the list reloads with the one new message.
        home.updateLocation(at(north(15), LNG));
        waitFor("a reload after moving", () -> list.getAdapter().getCount() == 1);

        postMessage(me, "Dai", 1, "newer", LAT, LNG);
        set(home, "timeLastUpdate", System.currentTimeMillis() - 61000);
        // 61 s back passes the minute limit, so the reload happens even though the fix has not
        // moved since the last reload.
        home.updateLocation(at(north(15), LNG));
        waitFor("a reload after a minute", () -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void theServerHearsOfTheLocationOnlyAfterTwentySecondsAndTenMetresOrAMinute() throws Exception {
        String me = signedInUser();
        LocationManager lm = LocationManager.INSTANCE;
        // The stub server's record of this user; its latitude field shows what was last sent.
        Object user = server.users.get(me);

        lm.onLocationChanged(at(LAT, LNG));
        // The first fix is sent with no time or distance condition.
        lm.updateUserLocationForServer();
        waitFor("the first send", () -> get(user, "latitude") != null);

        // 500 m with no time passed is held back.
        lm.onLocationChanged(at(north(500), LNG));
        lm.updateUserLocationForServer();
        set(lm, "timeLastUpdate", System.currentTimeMillis() - 30000);
        lm.onLocationChanged(at(north(5), LNG));
        lm.updateUserLocationForServer();
        pause();
        // Still the first latitude: neither the 500 m fix nor the 5 m one after 30 s was sent.
        assertEquals(LAT, (Double) get(user, "latitude"), 1e-9);

        lm.onLocationChanged(at(north(15), LNG));
        lm.updateUserLocationForServer();
        // Compared with == because the server is expected to hold the same double that north(15)
        // produced.
        waitFor("a send after moving", () -> (Double) get(user, "latitude") == north(15));

        set(lm, "timeLastUpdate", System.currentTimeMillis() - 61000);
        // Only about 1 m from the last sent fix, so a send here comes from the minute alone.
        lm.onLocationChanged(at(north(16), LNG));
        lm.updateUserLocationForServer();
        waitFor("a send after a minute", () -> (Double) get(user, "latitude") == north(16));
    }

    @Test
    public void theStoredRegistrationIdCountsOnlyForThisVersion() {
        // With nothing stored the id is the empty string.
        assertEquals("", GCMUtil.getRegistrationId(app));
        UserPreference.INSTANCE.setRegistrationId("reg-1");
        // A registration saved under an older version code is treated as absent.
        UserPreference.INSTANCE.setRegisteredVersion(BuildConfig.VERSION_CODE - 1);
        assertEquals("", GCMUtil.getRegistrationId(app));
        UserPreference.INSTANCE.setRegisteredVersion(BuildConfig.VERSION_CODE);
        assertEquals("reg-1", GCMUtil.getRegistrationId(app));
    }

    /**
     * Posts the given number of times and collects every screen started along the way, draining
     * all queued intents after each post so none is lost.
     */
    private Set<String> screensAfterPosts(AboutActivity activity, int posts) {
        Set<String> opened = new HashSet<String>();
        for (int i = 0; i < posts; i++) {
            PostedAfterHelper.JumpPage(activity);
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                opened.add(next.getComponent().getClassName());
            }
        }
        return opened;
    }

    @Test
    public void afterAPostOnlyTheScreensNotYetDoneAreOffered() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        // The first post opens nothing, but sets the posted-or-commented flag checked next.
        assertTrue(screensAfterPosts(activity, 1).isEmpty());
        assertTrue(UserPreference.INSTANCE.isPostedOrCommented());

        Set<String> both = new HashSet<String>();
        both.add(IntroductionActivity.class.getName());
        both.add(ReviewActivity.class.getName());
        // 300 posts are enough for both screens to be offered at least once; which post triggers
        // each is not checked.
        assertEquals(both, screensAfterPosts(activity, 300));

        // Marking one screen done stops it being offered, leaving only the other.
        UserPreference.INSTANCE.setReviewed(true);
        assertEquals(java.util.Collections.singleton(IntroductionActivity.class.getName()), screensAfterPosts(activity, 300));
        UserPreference.INSTANCE.setReviewed(false);
        UserPreference.INSTANCE.setIntroduced(true);
        assertEquals(java.util.Collections.singleton(ReviewActivity.class.getName()), screensAfterPosts(activity, 300));
        UserPreference.INSTANCE.setReviewed(true);
        // With both done nothing opens, however many posts are made.
        assertTrue(screensAfterPosts(activity, 300).isEmpty());
    }

    @Test
    public void theAvatarListIsRestoredFromItsSavedFormAndAvatarsAreFetchedOnceByAvatarId() throws Exception {
        // No default avatars are known at first.
        assertEquals(0, AvatarManager.INSTANCE.getDefaultAvatars().length);
        set(AvatarManager.INSTANCE, "defaultAvatars", null);
        // The cached field was cleared above so the list is read again from preferences; the saved
        // form is comma separated with a trailing comma that the parse drops, so "3,7,12," gives
        // {3, 7, 12}.
        app.getSharedPreferences("Avatar", Context.MODE_PRIVATE).edit().putString("defaultAvatars", "3,7,12,").commit();
        assertArrayEquals(new int[] {3, 7, 12}, AvatarManager.INSTANCE.getDefaultAvatars());

        // An avatar URL is the avatarid scheme followed by the number.
        assertEquals("avatarid:5", AvatarManager.INSTANCE.urlStringWithAvatarID(5));
        final Bitmap[] got = new Bitmap[1];
        AvatarManager.AvatarManagerCallback callback = bitmap -> got[0] = bitmap;
        // An http URL and a non-numeric avatarid are both expected to be ignored, so the callback
        // is never called.
        AvatarManager.INSTANCE.getAvatarFromURL(Uri.parse("http://127.0.0.1/avatar_images/5"), callback);
        AvatarManager.INSTANCE.getAvatarFromURL(Uri.parse("avatarid:five"), callback);
        pause();
        assertNull(got[0]);

        // A well-formed avatarid URL fetches the image from the stub server and stores it in the
        // files directory as avatar-5.
        AvatarManager.INSTANCE.getAvatarFromURL(Uri.parse(AvatarManager.INSTANCE.urlStringWithAvatarID(5)), callback);
        waitFor("the avatar", () -> got[0] != null);
        assertEquals(64, got[0].getWidth());
        assertTrue(new File(app.getFilesDir(), "avatar-5").length() > 0);

        // Cached now: the next ask is answered at once, with the server gone.
        got[0] = null;
        // With the server stopped, any answer must come from the stored file.
        server.stop();
        try {
            AvatarManager.INSTANCE.getAvatarFromID(5, callback);
        } finally {
            server.start();
        }
        // No wait is made here, so the callback must have run before getAvatarFromID returned.
        assertNotNull(got[0]);
    }

    @Test
    public void aPhotoWhoseFileCantBeReadHasNoRotation() {
        // The file is never created, so the orientation falls back to 0.
        assertEquals(0, ImageUtil.getOrientation(app, Uri.fromFile(new File(app.getFilesDir(), "none.jpg"))));
    }
}
