/*
 * The start: a stand-in for the Android host, which can't be had here. Under Robolectric it
 * creates the app from its manifest as a device does (the Application, then the launcher
 * activity), lets the main looper run, starts each activity the app asks for, taps the first-visit
 * start button as a new user would, prints each screen reached and writes a PNG of it under
 * target/screens. The shop's server is the stand-in of stubs/java/shop (-Dshop.data=FILE for own data).
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import shop.ShopServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static ShopServer sServer;
    private int mScreens;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = ShopServer.start(System.getProperty("shop.data"));
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Intent next = launch;
        Activity activity = null;
        while (next != null) {
            // Each activity the app starts is created, started and resumed here, but the one
            // before it is never paused or stopped, unlike on a device, where starting a new
            // activity pauses the old one.
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            run(Duration.ofSeconds(4));
            screen(activity);
            View start = activity.findViewById(velrono.pz.com.xfmoney.R.id.navigation_start);
            if (start != null) {
                System.out.println("tap: " + ((android.widget.TextView) start).getText());
                start.performClick();
            }
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    /** Lets the main looper run for the given time, with the network answering in between. */
    private static void run(Duration time) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + time.toMillis();
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private void screen(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++mScreens, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
