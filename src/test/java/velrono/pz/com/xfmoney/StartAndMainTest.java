/*
 * Drives the app's launch and browsing screens under Robolectric: the splash delay and first-visit
 * flag that choose between navigation and the main window, tab switching and the double back press
 * in the main window, the about links that carry the user id, and the web view's toolbar buttons.
 * Each test starts or builds activities through AppTestBase helpers, lets time pass, then checks
 * the next started activity, view state or shadow counters.
 */
package velrono.pz.com.xfmoney;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import velrono.pz.com.xfmoney.activities.AboutActivity;
import velrono.pz.com.xfmoney.activities.MainActivity;
import velrono.pz.com.xfmoney.activities.NavigationActivity;
import velrono.pz.com.xfmoney.activities.SplashActivity;
import velrono.pz.com.xfmoney.activities.WebviewActivity;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.widget.PzWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and first visit, main window, about, in-app browser. */
public class StartAndMainTest extends AppTestBase {

    @Test
    public void firstVisitGoesThroughNavigationAndLaterStartsGoStraightToMain() {
        waitForProfile();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(1000);
        // One second passes and then the splash is recreated. Nothing has started 2900 ms later,
        // but 200 ms more brings navigation. So the hand-off delay counts from the recreated
        // activity and lies between 2900 and 3100 ms.
        splash.recreate();
        idle(2900);
        assertNull(nextStarted());
        idle(200);
        started(NavigationActivity.class);
        // Once it has handed off, the splash must be finishing.
        assertTrue(splash.get().isFinishing());

        NavigationActivity navigation = start(NavigationActivity.class, null);
        // The start button clears the first-visit flag and opens the main window.
        navigation.findViewById(R.id.navigation_start).performClick();
        assertFalse(PreferenceUtils.getFirstVisit());
        started(MainActivity.class);

        // With the flag cleared, a later splash goes straight to the main window after the same
        // wait, here 3100 ms.
        start(SplashActivity.class, null);
        idle(3100);
        started(MainActivity.class);
    }

    @Test
    public void mainWindowMovesBetweenTabsAndExitsOnSecondBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.share_view_pager);
        TextView title = (TextView) main.findViewById(R.id.title_text);
        LinearLayout menu = (LinearLayout) main.findViewById(R.id.bottom_menu);
        View back = main.findViewById(R.id.title_back);
        // Five pages; on page 0 the home title shows and the title back arrow is hidden.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("幸福推广", title.getText().toString());
        assertEquals(View.GONE, back.getVisibility());

        // The bottom-menu child index matches the pager page: child 2 selects page 2, retitles it
        // and moves the selected state off child 0.
        menu.getChildAt(2).performClick();
        idle(500);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("结算", title.getText().toString());
        assertTrue(menu.getChildAt(2).isSelected());
        assertFalse(menu.getChildAt(0).isSelected());
        // The title back arrow returns to page 0.
        back.performClick();
        idle(500);
        assertEquals(0, pager.getCurrentItem());

        // The right title item jumps to the last page, index 4.
        main.findViewById(R.id.title_right_item_id).performClick();
        idle(500);
        assertEquals(4, pager.getCurrentItem());
        assertEquals("个人中心", title.getText().toString());

        // MOVE_TO_TAB in a new intent switches tabs on an activity that is already running.
        controller.newIntent(new Intent().putExtra(MainActivity.MOVE_TO_TAB, 3));
        idle(500);
        assertEquals("联系我们", title.getText().toString());
        controller.newIntent(new Intent().putExtra(MainActivity.MOVE_TO_TAB, 4));
        idle(500);
        assertEquals(3, pager.getCurrentItem());

        // After recreation, views are looked up again from the new instance, because the earlier
        // references belong to the destroyed one.
        controller.recreate();
        MainActivity restored = controller.get();
        ((LinearLayout) restored.findViewById(R.id.bottom_menu)).getChildAt(2).performClick();
        idle(500);
        // On page 2, money_btn leads back to page 0.
        restored.findViewById(R.id.money_btn).performClick();
        idle(500);
        assertEquals(0, ((ViewPager) restored.findViewById(R.id.share_view_pager)).getCurrentItem());

        // Back is counted: the first press keeps the activity, the second finishes it.
        restored.onBackPressed();
        assertFalse(restored.isFinishing());
        restored.onBackPressed();
        assertTrue(restored.isFinishing());
        ViewGroup indicators = (ViewGroup) restored.findViewById(R.id.indicators);
        // The test waits for one banner indicator. The banner must then keep its current page for
        // 3000 ms after the activity is destroyed.
        waitFor(() -> indicators.getChildCount() == 1);
        ViewPager banner = (ViewPager) restored.findViewById(R.id.banner_view_pager);
        assertStillAfterDestroy(controller, banner::getCurrentItem, 3000);
    }

    @Test
    public void aboutLinksOpenTheBrowserWithTheUserId() {
        // The profile supplies user id 1001, which each link appends as u=1001.
        waitForProfile();
        AboutActivity about = start(AboutActivity.class, null);
        about.findViewById(R.id.about_link_xft).performClick();
        assertEquals("http://m.shop.example?u=1001", nextStarted().getStringExtra(WebviewActivity.WEBVIEW_URL));
        about.findViewById(R.id.about_link_foru).performClick();
        assertEquals("http://gifts.shop.example?u=1001", nextStarted().getStringExtra(WebviewActivity.WEBVIEW_URL));

        // The main window also holds an about_link_xft view, and it opens the same URL.
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.about_link_xft).performClick();
        assertEquals("http://m.shop.example?u=1001", nextStarted().getStringExtra(WebviewActivity.WEBVIEW_URL));
    }

    @Test
    public void browserLoadsTheUrlAndGoesBackForwardAndCloses() {
        WebviewActivity browser = start(WebviewActivity.class,
                new Intent().putExtra(WebviewActivity.WEBVIEW_URL, "http://m.shop.example?u=1001"));
        PzWebView web = (PzWebView) browser.findViewById(R.id.webView);
        assertEquals("http://m.shop.example?u=1001", shadowOf(web).getLastLoadedUrl());
        // Two history entries give the shadow web view something to go back over. After goBack the
        // shadow's history index has moved, so going forward becomes possible.
        shadowOf(web).pushEntryToHistory("http://m.shop.example?u=1001");
        shadowOf(web).pushEntryToHistory("http://m.shop.example/next");
        browser.findViewById(R.id.btn_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(web.canGoForward());
        browser.findViewById(R.id.btn_forward).performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        // Each toolbar button maps to one web view call, counted by the shadow.
        browser.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        browser.findViewById(R.id.btn_exit).performClick();
        assertTrue(browser.isFinishing());
    }
}
