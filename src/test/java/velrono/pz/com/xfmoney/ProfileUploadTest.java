/*
 * Fills the editable profile form, picks a gallery image, runs it through the crop screen and
 * submits, then checks the read-only form and the values the app stores when it fetches the
 * profile again. The submit changes the server's profile, so this test runs in its own class and
 * gets its own server.
 */
package velrono.pz.com.xfmoney;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import velrono.pz.com.xfmoney.activities.NewUserInfoActivity;
import velrono.pz.com.xfmoney.cropimage.CropImage;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile upload and crop; the upload changes the stand-in's profile, hence a class of its own. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileUploadTest extends AppTestBase {

    /**
     * Sets a field's text directly rather than through key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** A gallery photo is cropped square, uploaded with the fields, stored and shown read-only. */
    @Test
    public void galleryPhotoIsCroppedUploadedAndShownReadOnly() throws Exception {
        // The user id must be known before the upload can be sent.
        waitForProfile();
        NewUserInfoActivity form = start(NewUserInfoActivity.class, new Intent());
        type(form, R.id.user_info_real_name, "王五");
        type(form, R.id.user_info_mobile, "13700137000");
        type(form, R.id.user_info_email, "wang.5@example.com");
        form.findViewById(R.id.user_info_checkbox_weixin).performClick();
        // Spaces and an ampersand in the account show the value survives upload and return
        // unchanged.
        type(form, R.id.user_info_weixin_account, "wang wu&5");
        form.findViewById(R.id.user_info_add_image).performClick();
        // Item 0 of the image choice alert is the gallery, which starts a pick for any image type.
        shadowOf(alert()).clickOnItem(0);
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A 300×200 PNG written to the cache dir is returned as the pick result.
        File picked = new File(form.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = nextStarted();
        CropImage cropper = start(CropImage.class, crop);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        String path = cropped.getStringExtra("image-path");
        assertEquals(crop.getStringExtra("image-path"), path);
        Bitmap square = BitmapFactory.decodeFile(path);
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());
        // Handing the crop result back to the form makes that image the photo to upload.
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, cropped);

        form.findViewById(R.id.user_info_commit).performClick();
        // A successful submit stores review status 3 and info type 2; OK finishes the form and
        // opens it again read-only.
        waitFor(() -> "提交成功，资料审核中".equals(alertMessage()));
        assertEquals(3, PreferenceUtils.getShenheZt());
        assertEquals("2", PreferenceUtils.getInfoType());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(form.isFinishing());
        Intent again = nextStarted();
        assertFalse(again.getBooleanExtra(NewUserInfoActivity.EDITABLE, true));

        NewUserInfoActivity view = start(NewUserInfoActivity.class, again);
        assertEquals("wang wu&5", ((TextView) view.findViewById(R.id.user_info_weixin_account)).getText().toString());
        // With the weixin option chosen the bank card area stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.user_info_card_area).getVisibility());
        assertEquals("等待审核", ((TextView) view.findViewById(R.id.user_info_review_status)).getText().toString());
        ImageView photo = (ImageView) view.findViewById(R.id.user_info_add_image);
        // The photo arrives from the server asynchronously; the wait ends once a 200-pixel-wide
        // bitmap is shown.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 200);

        // Clearing the email and status and fetching again shows the stored fields come from the
        // server's updated profile: status 3, the uploaded email and weixin account, info type 2,
        // and the real name stored under the YinhangZh key.
        PreferenceUtils.putYouxiangDz("");
        PreferenceUtils.putShenheZt(0);
        XFMoneyUtils.getUserIdFromNetwork(view);
        waitFor(() -> PreferenceUtils.getShenheZt() == 3);
        assertEquals("wang.5@example.com", PreferenceUtils.getYouxiangDz());
        assertEquals("王五", PreferenceUtils.getYinhangZh());
        assertEquals("wang wu&5", PreferenceUtils.getWeixinZh());
        assertEquals("2", PreferenceUtils.getInfoType());
    }
}
