/*
 * Tests the app's services below the screens, against a server reached through NetworkHandler.
 * Covered are the once-a-day update prompt, the withdraw form's local and server checks, and the
 * Cookie header. Also covered are which URLs go to Volley's disk cache and how that cache is
 * cleared, the bitmap disk cache, refetching the user on connectivity broadcasts, and the phone,
 * email and alert helpers. Asynchronous answers are awaited with waitFor or answerQueued, which
 * relies on earlier queued requests being answered before one sent later. serverDown and serverUp
 * toggle the server for the cache test.
 */
package velrono.pz.com.xfmoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.StringRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import velrono.pz.com.xfmoney.activities.MainActivity;
import velrono.pz.com.xfmoney.activities.TixianActivity;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.net.BitmapLruCache;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.net.SessionHandler;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Update check, withdraw, network layer, network change, and the alert and validation rules. */
public class UtilsAndNetworkTest extends AppTestBase {

    /** Sends one more request and waits for its answer, so the requests queued before it are answered too. */
    private static void answerQueued() {
        // A one-element array lets the anonymous listener set a flag the method can read, because
        // captured locals must be effectively final.
        final boolean[] answered = {false};
        NetworkHandler.getInstance().get(XFMoneyApi.getRookieGuideUrl(), new NetworkHandler.NetworkListener() {
            @Override
            public void networkSuccess(String response) {
                answered[0] = true;
            }

            @Override
            public void networkFailure(VolleyError volleyError) {
                // A failure also counts as answered, so a refused request still ends the wait
                // instead of stalling it.
                answered[0] = true;
            }
        }, false);
        waitFor(() -> answered[0]);
        idle(100);
    }

    /** A newer version shows the dialog whose download opens the browser; a second start that day asks nothing. */
    @Test
    public void updateCheckOffersTheNewVersionOnceADay() {
        // Taken before the start, so a last-check time at or after it shows that this start saved
        // a new check time.
        long before = System.currentTimeMillis();
        start(MainActivity.class, null);
        // The dialog is recognised by its release-notes text once the version answer arrives.
        waitFor(() -> "修复已知问题，提升稳定性".equals(alertMessage()));
        AlertDialog dialog = alert();
        assertTrue(PreferenceUtils.getLastCheckTime() >= before);
        // The positive button opens an ACTION_VIEW intent on the APK URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://updates.appsite.example/update/xfmoney-1.1.apk"), browser.getData());

        // A second start on the same day. After its queued requests are answered, the newest alert
        // is still the first dialog, so no second prompt was shown.
        start(MainActivity.class, null);
        answerQueued();
        assertSame(dialog, alert());
    }

    /** Balance shown; empty, too large, unreadable and server-refused amounts alerted; a valid draw succeeds and reloads the balance. */
    @Test
    public void withdrawChecksTheAmountAndSubmitsTheDraw() {
        waitForProfile();
        TixianActivity tixian = start(TixianActivity.class, null);
        TextView balance = (TextView) tixian.findViewById(R.id.tixian_all_money);
        EditText amount = (EditText) tixian.findViewById(R.id.tixian_money);
        View commit = tixian.findViewById(R.id.tixian_commit);
        // The balance label is filled from the server as the amount followed by 元.
        waitFor(() -> "128.5元".equals(balance.getText().toString()));

        // An empty amount is alerted at once, without a request.
        commit.performClick();
        assertEquals("请输入提现金额", alertMessage());
        // 128.6 exceeds the 128.5 balance by 0.1 and is refused locally.
        amount.setText("128.6");
        commit.performClick();
        assertEquals("提现金额不能大于可提现金额", alertMessage());
        // A lone dot cannot be read as a number and gets the same message as empty input.
        amount.setText(".");
        commit.performClick();
        assertEquals("请输入提现金额", alertMessage());
        // Zero passes the local checks, so its refusal comes back from the server and has to be
        // awaited.
        amount.setText("0");
        commit.performClick();
        waitFor(() -> "提现金额必须大于0".equals(alertMessage()));

        amount.setText("28.5");
        commit.performClick();
        // The button is disabled as soon as the draw is sent and is enabled again only after the
        // balance reloads.
        assertFalse(commit.isEnabled());
        waitFor(() -> "恭喜您，申请成功".equals(alertMessage()));
        assertEquals("", amount.getText().toString());
        // The balance reloads to 128.5 − 28.5 = 100.0.
        waitFor(() -> "100.0元".equals(balance.getText().toString()));
        assertTrue(commit.isEnabled());
    }

    /** The Cookie header carries device_id, u_id and from=android, after any cookie already there. */
    @Test
    public void cookieCarriesDeviceUserAndFrom() {
        waitForProfile();
        Application app = RuntimeEnvironment.getApplication();
        // Pairs are joined by semicolons with no spaces. DEVICE_ID comes from the base class and
        // u_id 1001 from the fetched profile.
        String cookie = "device_id=" + DEVICE_ID + ";u_id=1001;from=android";
        assertEquals(cookie, SessionHandler.addHeader(app, Collections.<String, String>emptyMap()).get("Cookie"));
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Cookie", "a=1");
        // An existing Cookie value is kept in front, joined by one semicolon.
        assertEquals("a=1;" + cookie, SessionHandler.addHeader(app, headers).get("Cookie"));
    }

    /** The per-URL cache rule. */
    @Test
    public void cacheRuleFollowsTheUrl() {
        // Content search URLs are cached. The uid, money and income URLs are not, even with extra
        // query parameters. An unrelated URL is cached and an empty string is not.
        assertTrue(XFMoneyApi.shouldCacheUrl(XFMoneyApi.getContentApiUrl("search", "鞋")));
        assertFalse(XFMoneyApi.shouldCacheUrl(XFMoneyApi.getRetriveUidUrl()));
        assertFalse(XFMoneyApi.shouldCacheUrl(XFMoneyApi.getUserMoneyUrl()));
        assertFalse(XFMoneyApi.shouldCacheUrl(XFMoneyApi.getIncomeDetailUrl() + "&num=1"));
        assertTrue(XFMoneyApi.shouldCacheUrl("http://other.example/page"));
        assertFalse(XFMoneyApi.shouldCacheUrl(""));
    }

    /** A cached answer is stored on disk, a get without the cache removes it (the server is down, so the answer
     * is not stored again), and low memory clears the cache. */
    @Test
    public void lowMemoryClearsTheCache() {
        answerQueued();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "volley");
        // DiskBasedCache maps a cache key to a file name deterministically. So a fresh instance
        // over the same folder finds the file the app's cache wrote for this URL's GET request.
        File entry = new DiskBasedCache(dir).getFileForKey(
                new StringRequest(XFMoneyApi.getRookieGuideUrl(), null, null).getCacheKey());
        assertTrue(entry.exists());
        serverDown();
        // This get removes the stored entry, and with the server down no new answer can write it
        // back before the check.
        NetworkHandler.getInstance().get(XFMoneyApi.getRookieGuideUrl(), null, true);
        assertFalse(entry.exists());
        serverUp();
        // With the server back up, the entry is stored again, so low memory has something to
        // clear.
        answerQueued();
        RuntimeEnvironment.getApplication().onLowMemory();
        // onLowMemory empties the whole volley folder, not only this entry.
        assertEquals(0, dir.list().length);
    }

    /** With external storage an image that memory no longer holds comes back from disk. */
    @Test
    public void imageCacheReadsBackFromDisk() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // USING_DISK_CACHE is a private static switch. It is set by reflection so the disk path
        // runs along with the mounted external-storage state.
        Field diskOn = BitmapLruCache.class.getDeclaredField("USING_DISK_CACHE");
        diskOn.setAccessible(true);
        diskOn.set(null, true);
        // A 4x3 red bitmap; pixel (3, 2) is its bottom-right corner.
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        String dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images").getPath();
        BitmapLruCache cache = new BitmapLruCache(1024 * 1024, dir);
        cache.putBitmap("http://app.shopsite.example/images/red.png", red);
        // clear(false) leaves the memory cache without this bitmap, so the next get has to read it
        // from disk.
        cache.clear(false);
        Bitmap back = cache.getBitmap("http://app.shopsite.example/images/red.png");
        assertEquals(4, back.getWidth());
        assertEquals(Color.RED, back.getPixel(3, 2));
    }

    /** A connectivity broadcast fetches the user id and profile again, only with a network. */
    @Test
    public void networkChangeFetchesTheUserAgain() {
        waitForProfile();
        // User id "0" and shenhe state 0 are written so that a later refetch shows up as a changed
        // user id.
        PreferenceUtils.putUserId("0");
        PreferenceUtils.putShenheZt(0);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the broadcast must leave the user id at "0".
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        answerQueued();
        assertEquals("0", PreferenceUtils.getUserId());

        // Restoring the network makes the same broadcast fetch the user id and profile again.
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForProfile();
    }

    /** Rule: phone and email validation. */
    @Test
    public void phoneAndEmailValidation() {
        // Eleven digits starting with 1 pass. Ten or twelve digits, a leading 2, a letter or null
        // fail.
        assertTrue(XFMoneyUtils.isValidPhone("13800138000"));
        assertFalse(XFMoneyUtils.isValidPhone("1380013800"));
        assertFalse(XFMoneyUtils.isValidPhone("138001380001"));
        assertFalse(XFMoneyUtils.isValidPhone("23800138000"));
        assertFalse(XFMoneyUtils.isValidPhone("1380013800a"));
        assertFalse(XFMoneyUtils.isValidPhone(null));
        // Dots and hyphens are allowed in the local part but a plus is not. The domain needs a
        // dot, the address needs an @ and no spaces, and null is false.
        assertTrue(XFMoneyUtils.isValidEmail("zhang.san-1@mail.example.com"));
        assertFalse(XFMoneyUtils.isValidEmail("zq+card@example.net"));
        assertFalse(XFMoneyUtils.isValidEmail("zhangsan@example"));
        assertFalse(XFMoneyUtils.isValidEmail("zhangsan.example.com"));
        assertFalse(XFMoneyUtils.isValidEmail("zhang san@example.com"));
        assertFalse(XFMoneyUtils.isValidEmail(null));
    }

    /** Rule: showAlertView with OK only, or with OK running the listener and an optional cancel. */
    @Test
    public void alertViewButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The two-argument form shows only OK.
        XFMoneyUtils.showAlertView(activity, "one");
        assertEquals("one", alertMessage());
        assertEquals(View.VISIBLE, alert().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, alert().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        final int[] clicks = {0};
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks[0]++;
            }
        };
        // true adds the cancel button, and OK runs the listener once.
        XFMoneyUtils.showAlertView(activity, "two", listener, true);
        assertEquals(View.VISIBLE, alert().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, clicks[0]);
        // false keeps only OK while still taking the listener.
        XFMoneyUtils.showAlertView(activity, "three", listener, false);
        assertEquals(View.GONE, alert().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
