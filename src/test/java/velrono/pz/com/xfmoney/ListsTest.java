/*
 * Drives the main tabs and the list screens against the test shop server, checking what each page
 * shows, paging through the footer, pull-to-refresh and the screen each tap opens. Shared helpers
 * do the work: main builds MainActivity on one tab, rows, footer and firstTitle read the adapter
 * around its header and footer, more clicks the footer and waits, pull fakes a drag, and
 * failedPull refreshes with the server stopped and restarts it afterwards. Several tests wait for
 * the profile first, since the user id and review status shape the links and branches they check.
 */
package velrono.pz.com.xfmoney;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import velrono.pz.com.xfmoney.activities.GuideActivity;
import velrono.pz.com.xfmoney.activities.IncomeDetailActivity;
import velrono.pz.com.xfmoney.activities.ItemListActivity;
import velrono.pz.com.xfmoney.activities.MainActivity;
import velrono.pz.com.xfmoney.activities.MessageActivity;
import velrono.pz.com.xfmoney.activities.NewUserInfoActivity;
import velrono.pz.com.xfmoney.activities.ShareActivity;
import velrono.pz.com.xfmoney.activities.TixianActivity;
import velrono.pz.com.xfmoney.activities.TixianRecordActivity;
import velrono.pz.com.xfmoney.activities.WebviewActivity;
import velrono.pz.com.xfmoney.entities.CategoryEntity;
import velrono.pz.com.xfmoney.entities.ItemEntity;
import velrono.pz.com.xfmoney.pulltorefresh.PullToRefreshWebView;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share home, goods list, messages, account, income details, withdrawal records, guide. */
public class ListsTest extends AppTestBase {
    /**
     * Slogan the share edit shows for the default target; waiting for it tells the test the links
     * have loaded.
     */
    private static final String XFT = "大家都偷偷收藏了示例商城，也推荐你看一下";
    /**
     * Slogan after switching to the second target; the text the board sends also starts with it.
     */
    private static final String FORU = "大家都偷偷收藏了示例创意礼品站，也推荐你看一下";

    /** Pulls need the touch mode of a touch screen: out of it a list selects its first row and hides the header. */
    @Before
    public void touchScreen() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /** Share home shares nothing before its links arrive, fills from the server, opens categories, shares the
     * chosen target and refreshes. */
    @Test
    public void shareHomeFillsOpensCategoriesSharesAndRefreshes() {
        // The profile must be stored first, since the shared link carries u=1001.
        waitForProfile();
        // With the server stopped the links never arrive, so the next share click must open no
        // popup.
        serverDown();
        main(0).findViewById(R.id.share_btn).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // Restarted before a fresh MainActivity is built, whose own loads then succeed.
        serverUp();
        MainActivity main = main(0);
        GridView grid = main.findViewById(R.id.share_gridview);
        TextView foru = main.findViewById(R.id.share_foru_title);
        ViewGroup indicators = main.findViewById(R.id.indicators);
        EditText edit = main.findViewById(R.id.share_edit);
        // Waits for all the loads together: four category cells, the second target's title, one
        // group of banner dots and the default slogan.
        waitFor(() -> grid.getCount() == 4 && foru.length() > 0 && indicators.getChildCount() == 1 && XFT.equals(text(edit)));
        assertEquals("热门分类", text(main.findViewById(R.id.share_cate_title)));
        assertEquals("情趣礼品", text(foru));
        ViewPager banner = main.findViewById(R.id.banner_view_pager);
        ViewGroup dots = (ViewGroup) indicators.getChildAt(0);
        assertEquals(2, dots.getChildCount());
        // The expected page is one past the current one: after 3000 ms of looper time the pager
        // must have moved exactly one step, and of the two dots only the one at page % 2 is
        // selected, e.g. current 0 gives page 1, so dot 1 is on and dot 0 off.
        int page = banner.getCurrentItem() + 1;
        idle(3000);
        assertEquals(page, banner.getCurrentItem());
        assertTrue(dots.getChildAt(page % 2).isSelected() && !dots.getChildAt((page + 1) % 2).isSelected());

        // Cell 1 of the category grid opens its own category list, and the second target's image
        // opens category 4.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals("美妆个护", category(started(ItemListActivity.class)).title);
        main.findViewById(R.id.foru_image).performClick();
        assertEquals("4", category(started(ItemListActivity.class)).id);

        // Checking the second target swaps the edit to its slogan, and the board's first button
        // then sends that slogan followed by its link with u=1001.
        main.findViewById(R.id.share_checkbox_foru).performClick();
        assertEquals(FORU, text(edit));
        main.findViewById(R.id.share_btn).performClick();
        PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(board.isShowing());
        ((ViewGroup) board.getContentView()).getChildAt(0).performClick();
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FORU + " http://gifts.shop.example?u=1001", send.getStringExtra(Intent.EXTRA_TEXT));

        // Clearing the edit first means the slogan can only come back through a successful refresh
        // of the scroll view.
        edit.setText("");
        pull(main.findViewById(R.id.share_scrollview));
        waitFor(() -> FORU.equals(text(edit)));
    }

    /** A category pages to its end past a failed pull, rows open ShareActivity, buy opens the browser, refresh and
     * both searches reload, and the hint stops turning with the screen. */
    @Test
    public void goodsListPagesOpensRowsRefreshesAndSearches() {
        waitForProfile();
        // A category entity as ItemListActivity takes it; this category holds 15 goods, 10 on the
        // first page and 5 on the second.
        CategoryEntity home = new CategoryEntity();
        home.id = "1";
        home.style = "category";
        home.title = "居家百货";
        ActivityController<ItemListActivity> controller = Robolectric.buildActivity(ItemListActivity.class,
                new Intent().putExtra(ItemListActivity.CATEGORY_ENTITY, home)).setup();
        ItemListActivity items = controller.get();
        ListView list = items.findViewById(R.id.item_list);
        // rows leaves out the header and footer, so 10 means one full first page.
        waitFor(() -> rows(list) == 10);
        // A failed refresh must keep all 10 rows and leave the loading view hidden.
        failedPull(list);
        assertEquals(View.GONE, items.findViewById(R.id.item_list_loading).getVisibility());
        // The first footer click brings 5 more rows for 15; the second finds no more, keeps 15 and
        // switches the footer to its end text.
        more(list, 15);
        more(list, 15);
        assertEquals("没有更多了", text(footer(list)));

        // Position 0 is the header, so position 1 is the first good, which starts a share with
        // type share_cate; 15 is the last good and opens ShareActivity with its entity; 16 is the
        // footer and starts nothing.
        list.performItemClick(null, 1, 0);
        assertEquals("share_cate", nextStarted().getStringExtra("share_type"));
        list.performItemClick(null, 15, 0);
        Intent share = started(ShareActivity.class);
        assertEquals("精选床单", ((ItemEntity) share.getSerializableExtra("share_entity")).title);
        list.performItemClick(null, 16, 0);
        assertNull(nextStarted());
        // Scrolls row 3 into view so its buy button exists as a child; the child index is the
        // position minus the first visible position.
        list.setSelection(3);
        idle(100);
        list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.item_list_item_btn_buy).performClick();
        // The buy link is the good's page with u=1001 appended, passed as the web view url extra.
        assertEquals("http://m.shop.example/goods.php?id=101&u=1001", nextStarted().getStringExtra(WebviewActivity.WEBVIEW_URL));

        ViewGroup title = items.findViewById(R.id.title_layout);
        // The title bar's last child reloads the list back to a single page of 10.
        title.getChildAt(title.getChildCount() - 1).performClick();
        waitFor(() -> rows(list) == 10);

        EditText search = items.findViewById(R.id.search_edit);
        search.setText("台灯");
        items.findViewById(R.id.search_icon_parent).performClick();
        // A keyword search narrows the list to one row and puts the keyword in the title.
        waitFor(() -> rows(list) == 1 && "精选台灯".equals(firstTitle(list)));
        assertEquals("台灯", text(items.findViewById(R.id.title_text)));
        // With the search field empty the hint itself is searched and becomes the title.
        search.setText("");
        String hint = search.getHint().toString();
        items.findViewById(R.id.search_icon_parent).performClick();
        assertEquals(hint, text(items.findViewById(R.id.title_text)));
        waitFor(() -> rows(list) > 0 && firstTitle(list).contains(hint));
        // The hint turns while the screen lives; once the screen is destroyed it must stay the
        // same for 5000 ms of looper time.
        assertStillAfterDestroy(controller, () -> search.getHint().toString(), 5000);
    }

    /** Messages page 10, 3, end, a failed pull keeps the page, and a tap opens the message. */
    @Test
    public void messagesPageAndOpen() {
        // Tab 1 holds 13 messages, 10 on the first page and 3 on the second.
        MainActivity main = main(1);
        ListView list = main.findViewById(R.id.message_list);
        waitFor(() -> rows(list) == 10);
        failedPull(list);
        more(list, 13);
        more(list, 13);
        assertEquals("没有更多了", text(footer(list)));
        // Position 1 is the first row, message 13; the started intent is replayed into a real
        // MessageActivity to check its title, date and HTML body.
        list.performItemClick(list.getChildAt(1), 1, 0);
        MessageActivity message = start(MessageActivity.class, nextStarted());
        assertEquals("系统消息13", text(message.findViewById(R.id.message_activity_title)));
        assertEquals("2015-03-13 10:36", text(message.findViewById(R.id.message_activity_date)));
        WebView web = message.findViewById(R.id.message_webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("第13条消息"));
    }

    /** Account shows balance and newest income, and its buttons follow the review status. */
    @Test
    public void accountShowsBalanceIncomeAndWithdrawBranches() {
        waitForProfile();
        MainActivity main = main(2);
        View first = main.findViewById(R.id.income_item_0);
        // Waits for the balance and the first income row; rows 0 and 1 show the two newest income
        // entries.
        waitFor(() -> "128.5元".equals(text(main.findViewById(R.id.account_money)))
                && "精选爽肤水".equals(text(first.findViewById(R.id.income_item_title))));
        assertEquals("精选防晒霜", text(main.findViewById(R.id.income_item_1).findViewById(R.id.income_item_title)));
        View take = main.findViewById(R.id.take_money);
        // With review status 1 from the profile, withdrawal opens at once; status 3 only shows the
        // pending alert and starts nothing, and status 0 asks to fill in the profile, whose
        // positive button opens the form editable.
        take.performClick();
        started(TixianActivity.class);
        PreferenceUtils.putShenheZt(3);
        take.performClick();
        assertEquals("您的资料正在审核中，审核通过后才可以提现哟。", alertMessage());
        assertNull(nextStarted());
        PreferenceUtils.putShenheZt(0);
        take.performClick();
        assertEquals("您还没有填写您的资料，要现在去填写吗？", alertMessage());
        alert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The dialog's button click is handled through the main looper, so the looper must run
        // before the form intent can be read.
        idle(100);
        Intent form = started(NewUserInfoActivity.class);
        assertTrue(form.getBooleanExtra("info_editable", false));
        main.findViewById(R.id.more_btn).performClick();
        started(IncomeDetailActivity.class);
        // money_btn brings the pager back to tab 0.
        main.findViewById(R.id.money_btn).performClick();
        idle(500);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.share_view_pager)).getCurrentItem());
    }

    /** Income details page 14 rows, a failed pull keeps the page, and go-make-money returns to tab 0. */
    @Test
    public void incomeDetailsPageAndGoMakeMoney() {
        waitForProfile();
        // Started with no intent, so no filter extras are given.
        IncomeDetailActivity income = start(IncomeDetailActivity.class, null);
        ListView list = income.findViewById(R.id.listview);
        waitFor(() -> rows(list) == 10);
        failedPull(list);
        // 14 entries come back, 10 then 4, and the second footer click shows the end text.
        more(list, 14);
        more(list, 14);
        assertEquals("没有更多了", text(footer(list)));
        // Go-make-money starts MainActivity with MOVE_TO_TAB 0 and finishes the details screen.
        income.findViewById(R.id.income_money_btn).performClick();
        Intent back = started(MainActivity.class);
        assertEquals(0, back.getIntExtra(MainActivity.MOVE_TO_TAB, -1));
        assertTrue(income.isFinishing());
    }

    /** The filter checks its dates, then opens a list of that status and range. */
    @Test
    public void incomeFilterChecksDatesAndOpensFilteredList() {
        waitForProfile();
        IncomeDetailActivity income = start(IncomeDetailActivity.class, null);
        View look = income.findViewById(R.id.income_detail_look_btn);
        // With no dates, look alerts for the start date; with the start date only, for the end
        // date; with both on 2015-03-01 it alerts that the start must come before the end, and
        // nothing starts.
        look.performClick();
        assertEquals("请选择起始日期", alertMessage());
        pickDate(income, R.id.income_detail_start_date, 1);
        look.performClick();
        assertEquals("请选择结束日期", alertMessage());
        pickDate(income, R.id.income_detail_end_date, 1);
        look.performClick();
        assertEquals("起始日期必须小于结束日期", alertMessage());
        assertNull(nextStarted());

        // In the status dialog, choosing unsettled and OK puts that label on the status field.
        income.findViewById(R.id.income_detail_status).performClick();
        Dialog status = ShadowDialog.getLatestDialog();
        status.findViewById(R.id.status_unsettled).performClick();
        status.findViewById(R.id.income_select_ok).performClick();
        assertEquals("未结算", text(income.findViewById(R.id.income_detail_status)));
        // End date 31 gives 2015-3-1 to 2015-3-31; the url carries status=1 for unsettled and
        // writes month and day without leading zeros.
        pickDate(income, R.id.income_detail_end_date, 31);
        look.performClick();
        Intent filtered = nextStarted();
        assertTrue(filtered.getStringExtra(IncomeDetailActivity.INCOME_DETAIL_URL)
                .endsWith("sale.php?action=list&status=1&start_date=2015-3-1&end_date=2015-3-31"));
        // The filtered url, opened in a new details screen, yields 4 rows.
        ListView list = start(IncomeDetailActivity.class, filtered).findViewById(R.id.listview);
        waitFor(() -> rows(list) == 4);
    }

    /** Withdrawal records page 10, 2, end, and a pull refreshes to the first page; a failed pull keeps the page. */
    @Test
    public void withdrawalRecordsPageAndRefresh() {
        waitForProfile();
        ListView list = start(TixianRecordActivity.class, null).findViewById(R.id.listview);
        waitFor(() -> rows(list) == 10);
        // 12 records come back, 10 then 2; after reaching the end a pull returns the list to one
        // page of 10.
        failedPull(list);
        more(list, 12);
        more(list, 12);
        assertEquals("没有更多了", text(footer(list)));
        pull(list);
        waitFor(() -> rows(list) == 10);
    }

    /** The guide shows the server's HTML, and its error view retries. */
    @Test
    public void guideLoadsAndRetriesAfterError() {
        // Stopping the server before start makes the first load fail and show the error view.
        serverDown();
        GuideActivity guide = start(GuideActivity.class, null);
        View error = guide.findViewById(R.id.guide_error_view);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        serverUp();
        // Tapping the error view retries; on success the HTML is loaded and the error view hidden.
        error.performClick();
        WebView web = ((PullToRefreshWebView) guide.findViewById(R.id.guide_webview)).getRefreshableView();
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("新手引导"));
        assertEquals(View.GONE, error.getVisibility());
    }

    private static MainActivity main(int tab) {
        PreferenceUtils.putLastCheckTime(System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) main.findViewById(R.id.bottom_menu)).getChildAt(tab).performClick();
        // Half a second of looper time lets the tab switch and its fragment settle before the
        // caller reads views.
        idle(500);
        return main;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static CategoryEntity category(Intent intent) {
        return (CategoryEntity) intent.getSerializableExtra(ItemListActivity.CATEGORY_ENTITY);
    }

    /**
     * Each list here has a header at position 0 and a footer at the end, so rows is the count
     * minus two, e.g. count 12 gives 10 rows.
     */
    private static int rows(ListView list) {
        return list.getCount() - 2;
    }

    private static String firstTitle(ListView list) {
        // Position 1 is the first data row, right after the header.
        return text(list.getAdapter().getView(1, null, list).findViewById(R.id.item_list_item_title));
    }

    private static View footer(ListView list) {
        // A freshly built view for the last adapter position shows the footer's current text.
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    private static void more(ListView list, int rows) {
        // The footer text starts with the in-progress prefix while a page loads, so the wait ends
        // once the load finishes, whether or not it succeeded.
        footer(list).performClick();
        waitFor(() -> !text(footer(list)).startsWith("正在"));
        assertEquals(rows, rows(list));
    }

    private static void pull(View view) {
        // All events share one timestamp; y goes 10, 100, 250 and lifts at 250 while x stays 10, a
        // 240-pixel downward drag that starts a refresh.
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_UP, 250}};
        for (int[] move : moves) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 10, move[1], 0));
        }
    }

    /** Pulls the list with the server down and waits for the refresh to fail. */
    private static void failedPull(ListView list) {
        serverDown();
        pull(list);
        // The header's first child holds the refresh text, which must read as refreshing right
        // after the pull.
        View header = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        assertEquals("正在刷新...", text(header));
        // Waits until the header leaves the in-progress text, meaning the refresh has failed.
        waitFor(() -> !text(header).startsWith("正在"));
        // Restarted before the row check so the caller's next steps reach the server; the failed
        // refresh must have kept 10 rows.
        serverUp();
        assertEquals(10, rows(list));
    }

    private static void pickDate(Activity activity, int id, int day) {
        activity.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2015, 2, day);
        dialog.findViewById(R.id.date_picker_ok).performClick();
    }
}
