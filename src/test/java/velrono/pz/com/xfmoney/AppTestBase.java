package velrono.pz.com.xfmoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import shop.ShopServer;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a fresh shop stand-in per test class. The device is the
 * one the stand-in's sample data knows (user 1001, balance 128.5, review status 1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestBase.Device.class)
public abstract class AppTestBase {
    public static final String DEVICE_ID = "robolectric-device";
    protected static ShopServer server;

    /** The app as installed on a device that has an ANDROID_ID. */
    public static class Device extends XFMoneyApplication {
        @Override
        public void onCreate() {
            // ANDROID_ID is written before super.onCreate, so anything that reads the device id
            // during startup already sees DEVICE_ID.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startServer() {
        // There is one server per test class, so tests in a class share whatever state it keeps.
        server = ShopServer.start(null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Stops the shop's server; the app's requests then meet a closed port. */
    protected static void serverDown() {
        int port = server.port();
        server.stop();
        // The proxy points at the freed port, so every plain-HTTP request fails with a refused
        // connection instead of resolving the hosts in its URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    protected static void serverUp() {
        server = ShopServer.start(null);
    }

    /** PreferenceUtils keeps the first application's preferences; each test gets its own. */
    @After
    public void forgetPreferences() throws Exception {
        // The field name must match PreferenceUtils' static field exactly. Nulling it keeps one
        // test's preferences from leaking into the next.
        Field field = PreferenceUtils.class.getDeclaredField("mSharedPreference");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Lets the main looper and the network run until done holds, failing after 10 s. */
    protected static void waitFor(BooleanSupplier done) {
        // The limit is wall-clock time. Each round moves the looper clock 50 ms, so one wait can
        // cover more looper time than 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(50);
        }
    }

    /** Lets the main looper run for ms of its clock, with the network answering in between. */
    protected static void idle(long ms) {
        // Runs tasks due within ms. The sleep then gives network threads time to post their
        // results, and idle() runs those without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the user id and the stored profile that the app fetches when it starts. */
    protected static void waitForProfile() {
        waitFor(() -> "1001".equals(PreferenceUtils.getUserId()) && PreferenceUtils.getShenheZt() == 1);
    }

    /** Destroys the screen; what shown reads must then stay the same for ms of the looper's clock. */
    protected static void assertStillAfterDestroy(ActivityController<?> screen, Supplier<Object> shown, long ms) {
        // The value is first read after destroy, so changes made during teardown itself do not
        // count. ms must exceed the period of any repeating task being checked.
        screen.pause().stop().destroy();
        Object before = shown.get();
        idle(ms);
        assertEquals(before, shown.get());
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Intent nextStarted() {
        // Returns null when nothing new was started; each call consumes one intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity the app started, which must be of the given type. */
    protected static Intent started(Class<?> type) {
        Intent intent = nextStarted();
        // Fails with a NullPointerException when no activity was started.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String alertMessage() {
        AlertDialog dialog = alert();
        // Null when no dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
