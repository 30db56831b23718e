/*
 * Shows a form of bank, payment and contact details plus an ID-photo image, in one of two modes
 * chosen by a boolean intent extra. In editable mode the user fills the fields and picks a photo
 * from the gallery or camera. The photo is written into a temp file and passed through the crop
 * screen. On commit every field is checked in order, then the fields and the JPEG-compressed
 * bitmap go out as one multipart upload, and a success reply stores the values and a review status
 * in preferences. In read-only mode the same fields are disabled and filled from those
 * preferences, the review status is shown as text and the stored image URL is loaded into the
 * image view. The bitmap, temp file and loading view are shared between the click handlers and
 * onActivityResult.
 */
package velrono.pz.com.xfmoney.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.cropimage.CropImage;
import velrono.pz.com.xfmoney.cropimage.InternalStorageContentProvider;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.net.utils.LogUtils;
import velrono.pz.com.xfmoney.utils.AsyncUploadTask;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class TxCardInfoActivity extends BaseActivity {
    private EditText mCardNum;
    private EditText mKaihuyinghang;
    private EditText mKaihuzhihang;
    private EditText mYinhangzhanghu;
    private EditText mZhifubaozhanghao;
    private EditText mZhifubaonicheng;
    private EditText mWeixinzhanghao;
    private EditText mEmailAddress;
    private EditText mPhoneNum;

    private ImageView mCardImage;

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, so the
     * three values must stay distinct.
     */
    private static final int SELECT_PICTURE = 0;
    private static final int SELECT_CAMERA = 1;
    private static final int CROP_PICTURE = 2;

    private Button mCommitButton;
    private Button mClearButton;
    private TextView mVerifyText;
    /**
     * Intent extra key for the mode; when the extra is absent the screen opens editable, since
     * getBooleanExtra defaults to true below.
     */
    public static final String TX_INFO_EDITABLE = "info_editable";
    /**
     * Review-status values saved with putShenheZt and read back in read-only mode; INFO_NO_INFO
     * has no switch case there, so it leaves the status text as the layout set it.
     */
    public static final int INFO_NO_INFO = 0;
    public static final int INFO_APPROVED = 1;
    public static final int INFO_REJECTED = 2;
    public static final int INFO_COMMITTING = 3;
    public static final String INFO_ERROR = "info_error";
    /**
     * A successful upload reply is recognised by this value followed by '@' and the stored image
     * URL.
     */
    public static final String INFO_SUCCESS = "info_success";

    /**
     * Set once in onCreate and never changed; only the editable branch wires the buttons, the
     * image picker, mFileTemp and mLoading.
     */
    private boolean mInfoEditable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mInfoEditable = intent.getBooleanExtra(TX_INFO_EDITABLE, true);
        // Must run before setContentView, because the framework rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tx_card_layout);
        ((TextView) findViewById(R.id.title_text)).setText("用户信息");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mCardNum = (EditText) findViewById(R.id.tx_info_card_num);
        mKaihuyinghang = (EditText) findViewById(R.id.tx_info_kaihuyh);
        mKaihuzhihang = (EditText) findViewById(R.id.tx_info_kaihuzhihang);
        mYinhangzhanghu = (EditText) findViewById(R.id.tx_info_yinhangzhanghu);
        mZhifubaozhanghao = (EditText) findViewById(R.id.tx_info_zhifubaozhanghao);
        mZhifubaonicheng = (EditText) findViewById(R.id.tx_info_zhifubaonicheng);
        mWeixinzhanghao = (EditText) findViewById(R.id.tx_info_weixinzhanghao);
        mEmailAddress = (EditText) findViewById(R.id.tx_info_email);
        mPhoneNum = (EditText) findViewById(R.id.tx_info_phone_num);

        mCardImage = (ImageView) findViewById(R.id.tx_info_add_image);

        if (mInfoEditable) {
            // In editable mode the review-status row is hidden; the read-only branch hides the
            // tips and buttons instead.
            findViewById(R.id.tx_info_shenhe_parent).setVisibility(View.GONE);
            mCommitButton = (Button) findViewById(R.id.tx_info_commit);
            mClearButton = (Button) findViewById(R.id.tx_info_clear);
            mClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCardNum.setText("");
                    mKaihuyinghang.setText("");
                    mKaihuzhihang.setText("");
                    mYinhangzhanghu.setText("");
                    mZhifubaozhanghao.setText("");
                    mZhifubaonicheng.setText("");
                    mWeixinzhanghao.setText("");
                    mEmailAddress.setText("");
                    mPhoneNum.setText("");
                    // Dropping the bitmap makes the commit check stop at the photo prompt until a
                    // new image has been cropped.
                    mBitmap = null;
                    mCardImage.setImageResource(R.drawable.add_image);
                }
            });
            mCommitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The checks run in field order and stop at the first failure, so only one
                    // alert appears; with both the card number and the email empty, only the
                    // card-number prompt is shown.
                    if (TextUtils.isEmpty(mCardNum.getText().toString())) {
                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "请输入银行卡号");
                    } else if (TextUtils.isEmpty(mKaihuyinghang.getText().toString())) {
                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "请输入开户银行");
                    } else if (TextUtils.isEmpty(mKaihuzhihang.getText().toString())) {
                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "请输入开户支行信息");
                    } else if (TextUtils.isEmpty(mYinhangzhanghu.getText().toString())) {
                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "请输入银行账户");
                    } else if (TextUtils.isEmpty(mZhifubaozhanghao.getText().toString())) {
                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "请输入支付宝账号");
                    } else if (TextUtils.isEmpty(mZhifubaonicheng.getText().toString())) {
                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "请输入支付宝昵称");
                    } else if (TextUtils.isEmpty(mWeixinzhanghao.getText().toString())) {
                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "请输入微信账号");
                    } else if (TextUtils.isEmpty(mEmailAddress.getText().toString())
                            || !XFMoneyUtils.isValidEmail(mEmailAddress.getText().toString())) {
                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "请输入正确的邮箱地址");
                    } else if (TextUtils.isEmpty(mPhoneNum.getText().toString())
                            || !XFMoneyUtils.isValidPhone(mPhoneNum.getText().toString())) {
                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "请输入正确的手机号码");
                    } else if (mBitmap == null) {
                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "请上传证件照");
                    } else {
                        // The seven bank, payment and account texts are URL-encoded as UTF-8
                        // before being added, while email and mobile are sent as typed. The
                        // checked UnsupportedEncodingException cannot occur for UTF-8, which every
                        // Java platform must support.
                        HashMap<String, String> params = new HashMap<String, String>();
                        try {
                            params.put("card_numb", URLEncoder.encode(mCardNum.getText().toString(), "UTF-8"));
                            params.put("card_name", URLEncoder.encode(mKaihuyinghang.getText().toString(), "UTF-8"));
                            params.put("card_address", URLEncoder.encode(mKaihuzhihang.getText().toString(), "UTF-8"));
                            params.put("card_username", URLEncoder.encode(mYinhangzhanghu.getText().toString(), "UTF-8"));
                            params.put("ali_account", URLEncoder.encode(mZhifubaozhanghao.getText().toString(), "UTF-8"));
                            params.put("ali_name", URLEncoder.encode(mZhifubaonicheng.getText().toString(), "UTF-8"));
                            params.put("weixin", URLEncoder.encode(mWeixinzhanghao.getText().toString(), "UTF-8"));
                            params.put("email", mEmailAddress.getText().toString());
                            params.put("mobile", mPhoneNum.getText().toString());
                            LogUtils.log("card info params : " + params);
                            // The overlay stays up for the whole upload; both listener callbacks
                            // hide it again.
                            showLoading(true);

                            AsyncUploadTask uploadTask = new AsyncUploadTask(TxCardInfoActivity.this,
                                    XFMoneyApi.getUploadInfoUrl(), params,
                                    new AsyncUploadTask.AsyncUploadListener() {
                                @Override
                                public void uploadSuccess(String jsonData) {
                                    showLoading(false);
                                    String commitResult = XFMoneyApi.parseUploadInfoResult(jsonData);
                                    // A reply counts as success only when the parsed result
                                    // contains the success marker and '@'. The text after the
                                    // first '@' becomes the image URL, so "info_success@img/1.jpg"
                                    // yields "img/1.jpg"; any other reply falls through to the
                                    // network-error alert.
                                    if (!TextUtils.isEmpty(commitResult) && commitResult.contains(INFO_SUCCESS + "@")) {
                                        String imageUrl = commitResult.substring(commitResult.indexOf("@") + 1);
                                        LogUtils.log("image url after info commit : " + imageUrl);
                                        // The values are read from the edit texts when the
                                        // callback runs, not captured at commit time, so they
                                        // reflect whatever the fields hold then.
                                        PreferenceUtils.putZhengjian(imageUrl);
                                        PreferenceUtils.putYinhangKahao(mCardNum.getText().toString());
                                        PreferenceUtils.putYinhangMc(mKaihuyinghang.getText().toString());
                                        PreferenceUtils.putZhihangMx(mKaihuzhihang.getText().toString());
                                        PreferenceUtils.putYinhangZh(mYinhangzhanghu.getText().toString());
                                        PreferenceUtils.putZhifubaoZh(mZhifubaozhanghao.getText().toString());
                                        PreferenceUtils.putZhifubaoNc(mZhifubaonicheng.getText().toString());
                                        PreferenceUtils.putWeixinZh(mWeixinzhanghao.getText().toString());
                                        PreferenceUtils.putYouxiangDz(mEmailAddress.getText().toString());
                                        PreferenceUtils.putShoujiHm(mPhoneNum.getText().toString());
                                        // Marking the info as committing makes the read-only mode
                                        // show the waiting-for-review text.
                                        PreferenceUtils.putShenheZt(INFO_COMMITTING);
                                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "提交成功，资料审核中",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The activity closes only when the user dismisses
                                                        // the success dialog, not as soon as the upload
                                                        // returns.
                                                        finish();
                                                    }
                                                }, false);
                                    } else {
                                        XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "网络错误，请稍后再试");
                                    }
                                }

                                @Override
                                public void uploadFailed() {
                                    showLoading(false);
                                    XFMoneyUtils.showAlertView(TxCardInfoActivity.this, "网络错误，请稍后再试");
                                }
                            });
                            // The cropped bitmap is re-encoded as JPEG at quality 100 in memory
                            // and attached as the "goods_img" file part; setFileParam has to come
                            // before execute so the part is included in the request.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            uploadTask.setFileParam("goods_img", "android.jpg", stream.toByteArray(), "image/jpeg");
                            uploadTask.execute();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // images
            String state = Environment.getExternalStorageState();
            // The temp photo goes to the external storage root when it is mounted, otherwise to
            // the app's internal files directory; takePicture makes the same check to pick a
            // matching output URI.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mFileTemp = new File(Environment.getExternalStorageDirectory(), NewUserInfoActivity.TEMP_PHOTO_FILE_NAME);
            } else {
                mFileTemp = new File(getFilesDir(), NewUserInfoActivity.TEMP_PHOTO_FILE_NAME);
            }
            mCardImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectPic();
                }
            });

            // loading
            mLoading = findViewById(R.id.tx_info_loading);
            // A transparent background makes the overlay show only its own content over the form.
            mLoading.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // Read-only mode: the inputs are disabled and filled from the values a successful
            // commit stored in preferences.
            findViewById(R.id.tx_info_tips).setVisibility(View.GONE);
            findViewById(R.id.tx_info_buttons).setVisibility(View.GONE);
            mVerifyText = (TextView) findViewById(R.id.tx_info_shenhestatus);
            mCardNum.setEnabled(false);
            mKaihuyinghang.setEnabled(false);
            mKaihuzhihang.setEnabled(false);
            mYinhangzhanghu.setEnabled(false);
            mZhifubaozhanghao.setEnabled(false);
            mZhifubaonicheng.setEnabled(false);
            mWeixinzhanghao.setEnabled(false);
            mEmailAddress.setEnabled(false);
            mPhoneNum.setEnabled(false);

            mCardNum.setText(PreferenceUtils.getYinhangKahao());
            mKaihuyinghang.setText(PreferenceUtils.getYinhangMc());
            mKaihuzhihang.setText(PreferenceUtils.getZhihangMx());
            mYinhangzhanghu.setText(PreferenceUtils.getYinhangZh());
            mZhifubaozhanghao.setText(PreferenceUtils.getZhifubaoZh());
            mZhifubaonicheng.setText(PreferenceUtils.getZhifubaoNc());
            mWeixinzhanghao.setText(PreferenceUtils.getWeixinZh());
            mEmailAddress.setText(PreferenceUtils.getYouxiangDz());
            mPhoneNum.setText(PreferenceUtils.getShoujiHm());
            // The status switch has no default text, so an unknown or INFO_NO_INFO value leaves
            // the status view unchanged.
            int status = PreferenceUtils.getShenheZt();
            switch (status) {
                case INFO_COMMITTING:
                    mVerifyText.setText("等待审核");
                    break;
                case INFO_APPROVED:
                    mVerifyText.setText("审核通过");
                    break;
                case INFO_REJECTED:
                    mVerifyText.setText("审核不通过");
                    break;
                default:
                    break;
            }
            // The placeholder stays visible until NetworkHandler loads the stored image URL into
            // the view.
            mCardImage.setImageResource(R.drawable.default_loading);
            NetworkHandler.getInstance().setImage(PreferenceUtils.getZhengjian(), mCardImage);
        }
    }

    /**
     * Toggles the overlay that only the editable branch assigns; it is called from the commit path
     * and its upload callbacks.
     */
    private void showLoading(boolean show) {
        mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoading.setFocusable(true);
        mLoading.setFocusableInTouchMode(true);
    }

    private Bitmap mBitmap;
    private File mFileTemp;
    private View mLoading;

    /**
     * The dialog item index picks the source: index 0 opens the gallery and any other index the
     * camera, so the order of itemClick must match that test.
     */
    private void showSelectPic() {
        final CharSequence itemClick[] = {
                getString(R.string.select_image_from_picture),
                getString(R.string.select_image_from_camera)
        };
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.select_image_from);
        dialog.setItems(itemClick, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    openGallery();
                } else {
                    takePicture();
                }
            }
        });
        dialog.create().show();
    }

    /**
     * The camera app writes its photo into mFileTemp through a file URI when external storage is
     * mounted, or through InternalStorageContentProvider's content URI otherwise. With no camera
     * app, the ActivityNotFoundException is caught and logged and the tap has no effect.
     */
    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri imageCaptureUri = null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                imageCaptureUri = Uri.fromFile(mFileTemp);
            } else {
                imageCaptureUri = InternalStorageContentProvider.CONTENT_URI;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, SELECT_CAMERA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PICTURE);
    }

    /**
     * The crop screen gets mFileTemp's path and a 1:1 aspect ratio; its result comes back under
     * CROP_PICTURE.
     */
    private void startCropImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, CROP_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results return here, before the super call, so no state changes.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case SELECT_CAMERA:
                // The camera has already written into mFileTemp, so cropping can start straight
                // away.
                startCropImage();
                break;
            case SELECT_PICTURE:
                try {
                    // The picked gallery image is copied into mFileTemp so the crop screen works
                    // on the same file as the camera path. Try-with-resources closes both streams
                    // before cropping starts, and any exception skips the crop.
                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
                        copyStream(inputStream, fileOutputStream);
                    }
                    startCropImage();
                } catch (Exception e) {
                }
                break;
            case CROP_PICTURE:
                // A null path is treated as no crop result; otherwise the bitmap is decoded from
                // mFileTemp rather than from the returned path.
                String path = data.getStringExtra("image-path");
                if (path == null) {
                    return;
                }
                mBitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
                mCardImage.setImageBitmap(mBitmap);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read each
     * time; neither stream is closed here.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
}
