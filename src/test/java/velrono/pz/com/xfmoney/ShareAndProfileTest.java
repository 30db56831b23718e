/*
 * Covers ShareActivity in both share modes with its share board, the editable and read-only
 * profile and card forms with their field checks, camera capture through the app's internal
 * content provider followed by a crop cancel, and the user centre list. share builds
 * ShareActivity, drains its loads task by task, then completes the lifecycle; board, press, submit
 * and select wrap the popup, alert and spinner steps the tests repeat. Native graphics mode lets
 * real bitmaps be written and decoded.
 */
package velrono.pz.com.xfmoney;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.locks.LockSupport;

import velrono.pz.com.xfmoney.activities.AboutActivity;
import velrono.pz.com.xfmoney.activities.GuideActivity;
import velrono.pz.com.xfmoney.activities.ItemListActivity;
import velrono.pz.com.xfmoney.activities.MainActivity;
import velrono.pz.com.xfmoney.activities.NewUserInfoActivity;
import velrono.pz.com.xfmoney.activities.ShareActivity;
import velrono.pz.com.xfmoney.activities.TixianRecordActivity;
import velrono.pz.com.xfmoney.activities.TxCardInfoActivity;
import velrono.pz.com.xfmoney.activities.WebviewActivity;
import velrono.pz.com.xfmoney.cropimage.CropImage;
import velrono.pz.com.xfmoney.cropimage.InternalStorageContentProvider;
import velrono.pz.com.xfmoney.entities.CategoryEntity;
import velrono.pz.com.xfmoney.entities.ItemEntity;
import velrono.pz.com.xfmoney.fragments.UserFragment;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.widget.RedTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share board, share one item, forms, camera and crop, user centre. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAndProfileTest extends AppTestBase {

    /** Runs the main looper one task at a time until the spinner hides; by then every load must have ended. */
    private static ActivityController<ShareActivity> share(Intent intent) {
        // Only create runs here, so the loads start and are drained before start, resume and
        // visible.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).create();
        ShareActivity activity = controller.get();
        View loading = activity.findViewById(R.id.share_loading);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // When the queue is empty it parks 5 ms so network replies can post their results; the
        // loop gives up after 10 s of wall time.
        while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                LockSupport.parkNanos(5000000);
            } else {
                looper.runOneTask();
            }
        }
        // Once the loop ends the spinner must be gone, the grid must hold 6 hot goods and the
        // slogan field must be filled.
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(6, ((GridView) activity.findViewById(R.id.share_gridview)).getAdapter().getCount());
        assertFalse(text(activity, R.id.share_edit).isEmpty());
        // The remaining lifecycle steps run only now, after every load has ended.
        return controller.start().postCreate(null).resume().visible();
    }

    /** The extras ItemListActivity passes. */
    private static Intent item(String type, String id, String title, String link) {
        // The link comes without u=, which the screen adds from the stored user id.
        ItemEntity entity = new ItemEntity();
        entity.id = id;
        entity.title = title;
        entity.shareUrl = link;
        entity.thumb = "http://app.shopsite.example/images/red.png";
        return new Intent().putExtra(ShareActivity.SHARE_TYPE, type).putExtra(ShareActivity.SHARE_ENTITY, entity);
    }

    /**
     * Clicks the opener and returns the latest popup, which must be showing.
     */
    private static PopupWindow board(View opener) {
        opener.performClick();
        PopupWindow board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(board.isShowing());
        return board;
    }

    /**
     * The board's buttons are its content's children in order, 0 share, 1 copy, 2 cancel, and
     * every press must dismiss it.
     */
    private static void press(PopupWindow board, int button) {
        ((ViewGroup) board.getContentView()).getChildAt(button).performClick();
        assertFalse(board.isShowing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Puts text into field (0: none), presses commit and returns the alert shown. */
    private static String submit(Activity form, int commit, int field, String value) {
        // A field of 0 presses commit alone, so a check can be repeated without changing any
        // input.
        if (field != 0) {
            ((TextView) form.findViewById(field)).setText(value);
        }
        form.findViewById(commit).performClick();
        // This is the latest alert's message, so a click that shows no new alert returns the
        // previous one.
        return alertMessage();
    }

    private static void select(Activity form, int spinner, int position) {
        // The property is set only around this one selection and cleared right after; idle then
        // lets the selection's follow-up work run.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        idle(100);
    }

    /** The board shares the slogan and link with u= to other apps, copies the link, or closes. */
    @Test
    public void shareBoardSendsCopiesAndCancels() {
        waitForProfile();
        // Good mode with an empty title; the share link gains &u=1001 from the profile.
        ShareActivity activity = share(item(ShareActivity.SHARE_GOOD, "101", "", "http://m.shop.example/goods.php?id=101")).get();
        View button = activity.findViewById(R.id.share_btn);
        String url = "http://m.shop.example/goods.php?id=101&u=1001";
        PopupWindow board = board(button);
        // Only the vertical gravity bits are compared, and they must place the board at the
        // bottom.
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) board.getContentView().getRootView()
                .getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
        // Share sends the screen's slogan plus the link through a chooser, copy puts the link
        // alone on the clipboard, and cancel starts nothing.
        press(board, 0);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("这款保温杯超值，推荐给你 " + url, send.getStringExtra(Intent.EXTRA_TEXT));

        press(board(button), 1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        press(board(button), 2);
        assertNull(nextStarted());
    }

    /** Category mode, then good mode through the hot goods grid; each screen's loops stop with it. */
    @Test
    public void shareItemInCategoryThenGoodMode() {
        waitForProfile();
        // Category mode for category 1: the good section is hidden, the header shows the category
        // title, the edit its slogan, and the banner has two dots.
        ActivityController<ShareActivity> cateScreen = share(item(ShareActivity.SHARE_CATE, "1", "居家百货", "http://m.shop.example/category.php?id=1"));
        ShareActivity cate = cateScreen.get();
        assertEquals(View.GONE, cate.findViewById(R.id.good_share).getVisibility());
        assertEquals("居家百货", text(cate, R.id.item_list_header_title));
        assertEquals("居家好物都在这里，快来看看吧", text(cate, R.id.share_edit));
        assertEquals(2, ((ViewGroup) ((ViewGroup) cate.findViewById(R.id.indicators)).getChildAt(0)).getChildCount());
        GridView grid = (GridView) cate.findViewById(R.id.share_gridview);
        // Builds row 2 of the hot goods grid; its thumb opens the good's page with u=1001 and its
        // share button opens ShareActivity in good mode.
        View row = grid.getAdapter().getView(2, null, grid);
        row.findViewById(R.id.hot_good_thumb).performClick();
        assertEquals("http://m.shop.example/goods.php?id=114&u=1001",
                nextStarted().getStringExtra(WebviewActivity.WEBVIEW_URL));
        row.findViewById(R.id.hot_good_share).performClick();
        Intent next = started(ShareActivity.class);
        assertEquals(ShareActivity.SHARE_GOOD, next.getStringExtra(ShareActivity.SHARE_TYPE));
        ViewPager banner = (ViewPager) cate.findViewById(R.id.banner_view_pager);
        // The banner's turning must stop with the screen: the page stays put for 3000 ms after
        // destroy.
        assertStillAfterDestroy(cateScreen, banner::getCurrentItem, 3000);

        // The intent from the row's share button is reused, so good mode shows the good from row
        // 2.
        ActivityController<ShareActivity> goodScreen = share(next);
        ShareActivity good = goodScreen.get();
        assertEquals(View.GONE, good.findViewById(R.id.cate_share).getVisibility());
        assertEquals("精选面膜", text(good, R.id.item_list_item_title));
        assertEquals("佣金8.79元", text(good, R.id.item_list_item_income));
        assertEquals("销量602", text(good, R.id.item_list_item_sale));
        // In this case the edit shows the app's default slogan.
        assertEquals(good.getString(R.string.default_slogan), text(good, R.id.share_edit));
        TextView search = (TextView) good.findViewById(R.id.search_edit);
        String hint = search.getHint().toString();
        // The hint is one of five turning words.
        assertTrue(hint.matches("保温杯|面膜|蓝牙耳机|收纳盒|香薰"));
        // An empty search sends the hint and a typed word sends itself; both open ItemListActivity
        // with a search category whose id is that word.
        for (String words : new String[] {"", "香薰"}) {
            search.setText(words);
            good.findViewById(R.id.search_icon_parent).performClick();
            CategoryEntity entity = (CategoryEntity) started(ItemListActivity.class).getSerializableExtra("category_entity");
            assertEquals(words.isEmpty() ? hint : words, entity.id);
            assertEquals("search", entity.style);
        }
        ViewGroup title = (ViewGroup) good.findViewById(R.id.title_layout);
        // The title bar's last child starts MainActivity on tab 3 and finishes this screen.
        title.getChildAt(title.getChildCount() - 1).performClick();
        assertEquals(3, nextStarted().getIntExtra(MainActivity.MOVE_TO_TAB, -1));
        assertTrue(good.isFinishing());
        // After destroy the hint must stop turning for 5000 ms.
        assertStillAfterDestroy(goodScreen, () -> search.getHint().toString(), 5000);
    }

    /** The editable form reports the first missing field in order; province and city come from citys.db. */
    @Test
    public void profileFormChecksFieldsInOrder() {
        NewUserInfoActivity form = start(NewUserInfoActivity.class, new Intent());
        int commit = R.id.user_info_commit;
        // Each step fills one field (0: none), commits and expects the alert for the first field
        // still wrong; a 10-digit mobile, an email without a dot in its domain and a card number
        // with a space are each refused.
        Object[][] steps = {
                {0, "", "请输入您的真实姓名"},
                {R.id.user_info_real_name, "李四", "请输入正确的手机号码"},
                {R.id.user_info_mobile, "1390013900", "请输入正确的手机号码"},
                {R.id.user_info_mobile, "13900139000", "请输入正确的邮箱地址"},
                {R.id.user_info_email, "lisi@example", "请输入正确的邮箱地址"},
                {R.id.user_info_email, "lisi@example.com", "请输入银行卡号"},
                {R.id.user_info_card_num, "6222 0202", "银行卡不能包含空格"},
                {R.id.user_info_card_num, "62220202", "请输入银行名称"},
                {R.id.user_info_bank_name, "建设银行", "请选择开户行所在地"},
        };
        for (Object[] step : steps) {
            assertEquals(step[2], submit(form, commit, (Integer) step[0], (String) step[1]));
        }
        // A RedTextView given null text shows a lone asterisk.
        RedTextView label = new RedTextView(form);
        label.setText(null);
        assertEquals("*", label.getText().toString());
        // The city spinner stays hidden until a province is chosen; province 3 is read from
        // citys.db along with its cities, with the expected city at position 1.
        View cityParent = form.findViewById(R.id.user_info_city_spinner_parent);
        assertEquals(View.GONE, cityParent.getVisibility());
        select(form, R.id.user_info_province_spinner, 3);
        assertEquals(View.VISIBLE, cityParent.getVisibility());
        Adapter cities = ((Spinner) form.findViewById(R.id.user_info_city_spinner)).getAdapter();
        assertEquals("河北省", ((Spinner) form.findViewById(R.id.user_info_province_spinner)).getSelectedItem());
        assertEquals("石家庄市", cities.getItem(1));
        // Province alone leads to the city alert, the city to the sub-branch alert, and the
        // sub-branch leaves only the photo missing.
        assertEquals("请选择开户行所在城市", submit(form, commit, 0, null));
        select(form, R.id.user_info_city_spinner, 1);
        assertEquals("请输入开户支行名称", submit(form, commit, 0, null));
        assertEquals("请选择证件照", submit(form, commit, R.id.user_info_subbank_name, "石家庄支行"));

        // The ali checkbox hides the card area and switches the checks to its two fields, again
        // ending at the photo; the weixin checkbox needs only its account.
        form.findViewById(R.id.user_info_checkbox_ali).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.user_info_card_area).getVisibility());
        assertEquals("请输入支付宝账户名称", submit(form, commit, 0, null));
        assertEquals("请输入支付宝验证姓名", submit(form, commit, R.id.user_info_ali_account, "lisi@alipay"));
        assertEquals("请选择证件照", submit(form, commit, R.id.user_info_ali_verify, "李四"));
        form.findViewById(R.id.user_info_checkbox_weixin).performClick();
        assertEquals("请输入微信账户名称", submit(form, commit, 0, null));
        assertEquals("请选择证件照", submit(form, commit, R.id.user_info_weixin_account, "lisi_wx"));
    }

    /** The card form checks every field in screen order; read-only shows the stored profile. */
    @Test
    public void cardFormChecksInOrderAndShowsStoredProfile() {
        TxCardInfoActivity form = start(TxCardInfoActivity.class, new Intent());
        // fields[i] filled with values[i] must produce alerts[i + 1], while alerts[0] is for the
        // empty form; the email with a plus sign is refused and the dotted one passes on to the
        // phone check, and a 3-digit phone is refused while the full one leaves only the photo.
        int[] fields = {R.id.tx_info_card_num, R.id.tx_info_kaihuyh, R.id.tx_info_kaihuzhihang,
                R.id.tx_info_yinhangzhanghu, R.id.tx_info_zhifubaozhanghao, R.id.tx_info_zhifubaonicheng,
                R.id.tx_info_weixinzhanghao, R.id.tx_info_email, R.id.tx_info_email, R.id.tx_info_phone_num,
                R.id.tx_info_phone_num};
        String[] values = {"62220202", "建设银行", "石家庄支行", "李四", "lisi@alipay", "李四", "lisi_wx",
                "zq+card@example.net", "zq.card@example.net", "139", "13900139000"};
        String[] alerts = {"请输入银行卡号", "请输入开户银行", "请输入开户支行信息", "请输入银行账户", "请输入支付宝账号",
                "请输入支付宝昵称", "请输入微信账号", "请输入正确的邮箱地址", "请输入正确的邮箱地址", "请输入正确的手机号码",
                "请输入正确的手机号码", "请上传证件照"};
        assertEquals(alerts[0], submit(form, R.id.tx_info_commit, 0, null));
        for (int i = 0; i < fields.length; i++) {
            assertEquals(alerts[i + 1], submit(form, R.id.tx_info_commit, fields[i], values[i]));
        }

        // Read-only mode shows the stored profile: the card number, disabled fields, the approved
        // label for review status 1 and hidden buttons.
        waitForProfile();
        TxCardInfoActivity view = start(TxCardInfoActivity.class,
                new Intent().putExtra(TxCardInfoActivity.TX_INFO_EDITABLE, false));
        assertEquals("6222020200112233445", text(view, R.id.tx_info_card_num));
        assertFalse(view.findViewById(R.id.tx_info_email).isEnabled());
        assertEquals("审核通过", text(view, R.id.tx_info_shenhestatus));
        assertEquals(View.GONE, view.findViewById(R.id.tx_info_buttons).getVisibility());
    }

    /** Without external storage the camera writes through the provider; crop cancel. */
    @Test
    public void cameraWritesThroughProviderAndCropCancels() throws Exception {
        NewUserInfoActivity form = start(NewUserInfoActivity.class, new Intent());
        form.findViewById(R.id.user_info_add_image).performClick();
        // Item 1 of the image choice is the camera; its output uri is the internal provider's, so
        // bytes written there land in the files dir under TEMP_PHOTO_FILE_NAME.
        shadowOf(alert()).clickOnItem(1);
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(InternalStorageContentProvider.CONTENT_URI, output);
        try (OutputStream out = form.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File temp = new File(form.getFilesDir(), NewUserInfoActivity.TEMP_PHOTO_FILE_NAME);
        assertTrue(temp.length() > 0);
        // A null result intent is enough: the form sends the temp file's path to the crop screen.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = started(CropImage.class);
        assertEquals(temp.getPath(), crop.getStringExtra("image-path"));
        CropImage cropper = start(CropImage.class, crop);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
        assertTrue(cropper.isFinishing());
    }

    /** The user centre's six rows, and the read-only profile form. */
    @Test
    public void userCentreRowsOpenTheirScreens() {
        waitForProfile();
        // The right title item shows the user centre fragment, whose root's first child is the
        // list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.title_right_item_id).performClick();
        idle(500);
        ListView list = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserFragment) {
                list = (ListView) ((ViewGroup) fragment.getView()).getChildAt(0);
            }
        }
        // Rows 0 to 5 open withdrawal records, the profile (read-only under status 1), the guide,
        // a popup, a data-cleared alert and the about screen.
        list.performItemClick(null, 0, 0);
        started(TixianRecordActivity.class);
        list.performItemClick(null, 1, 0);
        Intent info = started(NewUserInfoActivity.class);
        assertFalse(info.getBooleanExtra(NewUserInfoActivity.EDITABLE, true));
        NewUserInfoActivity view = start(NewUserInfoActivity.class, info);
        // The bank address joins province and city with a dot.
        assertEquals("广东省.广州市", text(view, R.id.user_info_bank_address));
        assertEquals("审核通过", text(view, R.id.user_info_review_status));
        assertEquals(View.GONE, view.findViewById(R.id.user_info_buttons).getVisibility());

        // Under status 0 the profile row alerts first and starts nothing; OK then opens the form
        // editable.
        PreferenceUtils.putShenheZt(0);
        list.performItemClick(null, 1, 0);
        assertNull(nextStarted());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(nextStarted().getBooleanExtra(NewUserInfoActivity.EDITABLE, false));
        list.performItemClick(null, 2, 0);
        started(GuideActivity.class);
        list.performItemClick(null, 3, 0);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        list.performItemClick(null, 4, 0);
        assertEquals("数据已清除", alertMessage());
        list.performItemClick(null, 5, 0);
        started(AboutActivity.class);
    }
}
