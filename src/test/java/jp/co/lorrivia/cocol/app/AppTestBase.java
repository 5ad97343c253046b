/*
 * Base for Robolectric tests that drive the app's activities against a stub HTTP API. A static
 * block starts one server for the whole JVM and points RESTManager's endpoint property at it.
 * Before each test, resetProcessState wipes the server's collections and uses reflection to put
 * the app's enum singletons and static holders back to their starting values. After each test,
 * letNextApplicationStart drains late Retrofit replies from the main looper. Subclasses act as the
 * device through signedInUser, fix, start, waitFor and nextStarted, and as another client of the
 * same server through http, json and postMessage.
 */
package jp.co.lorrivia.cocol.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import jp.co.lorrivia.cocol.app.helper.AlertDialogHelper;
import jp.co.lorrivia.cocol.app.helper.AvatarManager;
import jp.co.lorrivia.cocol.app.helper.LocationManager;
import jp.co.lorrivia.cocol.app.helper.ProgressDialogHelper;
import jp.co.lorrivia.cocol.app.helper.RESTManager;
import stubserver.StubApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stub API server, started once in-process on a free
 * port and reached through RESTManager's setting. The app's singletons live as long as the
 * process, so each test points them at its own Application and starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final double LAT = 35.48184;
    protected static final double LNG = 139.930234;

    /**
     * One instance is shared by every test class in the JVM; each test empties its data rather
     * than restarting it.
     */
    protected static final StubApiServer server = new StubApiServer(0);

    static {
        // The stub server is stopped and started again by some tests: the JVM's HttpURLConnection
        // would reuse connections that the stopped server closed, and fails a PUT on them.
        System.setProperty("http.keepAlive", "false");
        try {
            // A failed start becomes an error during class initialization, so no test of any
            // subclass runs.
            server.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Set only after start, because the port is known only then. It must also be set before
        // any test, because RESTManager reads the property once, on its first cocolService call.
        System.setProperty(RESTManager.WEBAPI_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/v1/");
    }

    protected Application app;

    @Before
    public void resetProcessState() throws Exception {
        // The Application that Robolectric made for this test; the singletons below are rebound to
        // it.
        app = RuntimeEnvironment.getApplication();
        // Cleared while holding the server's monitor, so code that synchronizes on the server
        // never sees a half-cleared state.
        synchronized (server) {
            server.users.clear();
            server.messages.clear();
            server.comments.clear();
            server.images.clear();
            server.devices.clear();
            server.configs.clear();
            server.unlocked.clear();
            server.reports.clear();
        }
        set(UserPreference.INSTANCE, "preferences", app.getSharedPreferences("User", Context.MODE_PRIVATE));
        // The preferences field was just pointed at this Application's "User" file, so these
        // writes land there. They return every stored value to its start: IDs and names null,
        // registered version 0, first launch true, and all other flags false.
        UserPreference.INSTANCE.setUserID(null);
        UserPreference.INSTANCE.setUserName(null);
        UserPreference.INSTANCE.setAvatarUrl(null);
        UserPreference.INSTANCE.setUserPolicyPermitted(false);
        UserPreference.INSTANCE.setRegistrationId(null);
        UserPreference.INSTANCE.setRegisteredVersion(0);
        UserPreference.INSTANCE.setPostedOrCommented(false);
        UserPreference.INSTANCE.setReviewed(false);
        UserPreference.INSTANCE.setIntroduced(false);
        UserPreference.INSTANCE.setFirstLaunch(true);
        UserPreference.INSTANCE.setPostedMessageOrComment(false);
        // LocationManager gets a new LocationClient bound to this Application, with the manager
        // itself as both callback arguments, an empty observer list, and no last location or
        // update time. AvatarManager's default avatars and BitmapCache's cache are dropped as
        // well.
        LocationManager lm = LocationManager.INSTANCE;
        set(lm, "locationClient", new LocationClient(app, lm, lm));
        ((java.util.List<?>) get(lm, "observers")).clear();
        set(lm, "locationLastSubject", null);
        set(lm, "locationServerLastUpdate", null);
        set(lm, "timeLastUpdate", 0L);
        set(AvatarManager.INSTANCE, "defaultAvatars", null);
        set(jp.co.lorrivia.cocol.app.helper.BitmapCache.INSTANCE, "lruCache", null);
        // The static dialog and GCM holders are nulled, so no object built during an earlier test
        // is reused.
        setStatic(ProgressDialogHelper.class, "pd", null);
        setStatic(AlertDialogHelper.class, "dlg", null);
        setStatic(jp.co.lorrivia.cocol.app.gcm.GCMUtil.class, "gcm", null);
    }

    @After
    public void letNextApplicationStart() throws Exception {
        // Retrofit answers on the main looper from its own threads: let what this test started
        // finish here, so that no answer lands in the next test.
        long end = System.currentTimeMillis() + 5000;
        // The loop ends once the looper has stayed idle for 500 ms, or after 5 s in all. E.g.
        // drains at 0 ms and 300 ms end it at about 800 ms.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                try {
                    // Runs every message queued so far on the main looper.
                    shadowOf(Looper.getMainLooper()).idle();
                } catch (RuntimeException late) {
                    // an answer for a screen this test no longer looks at
                }
                // Each drain restarts the quiet span, since the callbacks just run may have posted
                // more work.
                quietSince = System.currentTimeMillis();
            }
            // Gives Retrofit's background threads time to post their replies.
            Thread.sleep(20);
        }
        // CocolApplication refuses a second onCreate in one process; each test has its own.
        setStatic(CocolApplication.class, "instance", null);
    }

    // --- reflection on the app's own state ---

    protected static Object get(Object target, String name) {
        try {
            // Reflective failures, including a missing field, become AssertionError, so the test
            // fails at this call.
            return findField(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void set(Object target, String name, Object value) throws Exception {
        // Unlike get, this lets failures propagate as they are; callers declare throws Exception.
        findField(target.getClass(), name).set(target, value);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // A null target makes the access static.
        findField(type, name).set(null, value);
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        // Walks from the given class up to Object, so a field declared in a superclass is found
        // from a subclass. setAccessible then opens private fields.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    // --- time and waiting ---

    /** Runs the main looper until the condition holds: Retrofit answers there from its threads. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives the condition up to 10 s, checking it about every 10 ms after draining the looper.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A null result counts as not yet, the same as false.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (NullPointerException notYet) {
                // what the condition reads is not there yet
            }
            Thread.sleep(10);
        }
        // fail throws AssertionError with the description of what never happened.
        fail("timed out waiting for " + what);
    }

    protected static void advance(long millis) {
        // Moves the shadow looper's clock forward by millis and runs every task that falls due.
        // E.g. advance(1000) fires a post delayed by 800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next screen started, passing over those started for a result. */
    protected static Intent nextStarted(Activity from, Class<?> type) throws Exception {
        // A one-element array, because the lambda can only write through an effectively final
        // reference.
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent next;
            // Each call removes an intent from the shadow's queue. Intents skipped here, including
            // those with no component such as a chooser, are gone for later calls.
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // --- the device ---

    protected void fix(double latitude, double longitude) {
        // A GPS fix stamped with the current time. simulateLocation hands it to the shadow of the
        // system LocationManager, which passes it to the registered listeners.
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        android.location.LocationManager lm =
                (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
    }

    /** A user who accepted the terms, made on the server as the app makes one. */
    protected String signedInUser() throws Exception {
        // Creates the user through the stub API, as another client would; the server's JSON reply
        // supplies the userId.
        String userId = json("POST", "users", "").get("userId").getAsString();
        UserPreference.INSTANCE.setUserPolicyPermitted(true);
        UserPreference.INSTANCE.setFirstLaunch(false);
        UserPreference.INSTANCE.setUserID(userId);
        // A registration ID and this build's VERSION_CODE are stored together, so the saved
        // registration matches the running version.
        UserPreference.INSTANCE.setRegistrationId("registered");
        UserPreference.INSTANCE.setRegisteredVersion(BuildConfig.VERSION_CODE);
        return userId;
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup runs the activity through create, start, post-create and resume, and makes it
        // visible.
        return controller.setup().get();
    }

    // --- the stub server, as another client would use it ---

    protected static String http(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/v1/" + path).openConnection();
        c.setRequestMethod(method);
        // GET never sends a body, and a null form sends none for any method.
        if (form != null && !"GET".equals(method)) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = c.getOutputStream();
            os.write(form.getBytes(StandardCharsets.UTF_8));
            os.close();
        }
        // Statuses of 400 and above are read from the error stream, so their body is returned
        // instead of getInputStream throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // A null stream gives an empty string.
        while (in != null && (n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    protected static JsonObject json(String method, String path, String form) throws Exception {
        // Expects the reply body to be a JSON object.
        return new Gson().fromJson(http(method, path, form), JsonObject.class);
    }

    /** A message posted by another user of the app at the given point. */
    protected static String postMessage(String userId, String name, int avatar, String text,
            double latitude, double longitude) throws Exception {
        // Form values are sent unencoded. The user's position is set to the message's own, and
        // hidden_location is false. E.g. avatar 3 is sent as user_image_url=avatarid:3.
        return json("POST", "primary_messages", "user_id=" + userId + "&user_name=" + name
                + "&user_image_url=avatarid:" + avatar + "&message_text=" + text
                + "&message_latitude=" + latitude + "&message_longitude=" + longitude
                + "&user_latitude=" + latitude + "&user_longitude=" + longitude + "&hidden_location=false")
                .get("messageId").getAsString();
    }
}
