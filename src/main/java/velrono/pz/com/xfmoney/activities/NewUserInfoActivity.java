/*
 * Shows a user profile form in one of two modes chosen by the EDITABLE intent extra. The editable
 * mode checks name, phone, email, one payout method and an ID photo, then uploads them. The
 * read-only mode fills the form from PreferenceUtils and shows a review status. In editable mode
 * the photo comes from the gallery or camera, is written to a file, cropped by CropImage and
 * decoded into mBitmap, driven by the request codes in onActivityResult. On a success reply the
 * commit stores every field and the returned image URL in PreferenceUtils, marks the review as
 * pending and reopens this activity read-only, which reads those stored values back, including the
 * payout type code.
 */
package velrono.pz.com.xfmoney.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.cropimage.CropImage;
import velrono.pz.com.xfmoney.cropimage.InternalStorageContentProvider;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.net.utils.LogUtils;
import velrono.pz.com.xfmoney.utils.AsyncUploadTask;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyDatabase;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;
import velrono.pz.com.xfmoney.widget.RedTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Several view fields are assigned only in editable mode: the checkboxes, the spinners, the
 * buttons and mLoading. The listeners that use them are wired only in that mode, so read-only code
 * paths must not touch them.
 */
public class NewUserInfoActivity extends Activity {

	/**
	 * Review status codes are stored with PreferenceUtils.putShenheZt and mapped to status text in
	 * onCreate. A successful commit stores INFO_COMMITTING.
	 */
	public static final int INFO_NO_INFO = 0;
	public static final int INFO_APPROVED = 1;
	public static final int INFO_REJECTED = 2;
	public static final int INFO_COMMITTING = 3;

	// intent extra: true shows the editable form and its buttons,
	// false shows the stored info read-only
	public static final String EDITABLE = "info_editable";

	public static final String INFO_ERROR = "info_error";
	/**
	 * The parsed upload reply must contain this marker followed by '@' for a commit to count as
	 * successful.
	 */
	public static final String INFO_SUCCESS = "info_success";

	private EditText mRealName;
	private EditText mPhoneNum;
	private EditText mEmail;

	// bank card
	private EditText mCardNum;
	private EditText mBankName;
	private EditText mSubBankName;
	// ali pay
	private EditText mAliAccount;
	private EditText mAliVerifyName;
	// weixin
	private EditText mWeiXinAccount;

	/**
	 * Name of the camera output file; onCreate places it on external storage when that is mounted,
	 * else in the app's files directory.
	 */
	public final static String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	/**
	 * Payout method codes are sent as the "type" parameter and stored with putInfoType. Read-only
	 * mode compares the stored code to these to pick which area to show.
	 */
	private final static String TYPE_BANK = "0";
	private final static String TYPE_ALI = "1";
	private final static String TYPE_WEIXIN = "2";

	/**
	 * Camera target used by takePicture and the crop step; assigned only in editable mode.
	 */
	private File mFileTemp;
	/**
	 * Copy of the picked gallery image, replaced by a new file on each pick through
	 * generateGalleryFile.
	 */
	private File mGalleryFile;
	/**
	 * Cropped photo to upload. Null means no photo is chosen, which blocks a commit.
	 */
	private Bitmap mBitmap;
	private ImageView mAddImage;

	private Button mCommitButton;
	private Button mClearButton;

	/**
	 * Checks fields in a fixed order: name, phone, email, then the fields of the selected payout
	 * method, and last the photo. It stops at the first failure with an alert, so nothing is sent
	 * until every check passes.
	 */
	private View.OnClickListener mCommitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// URLEncoder.encode with a charset name declares UnsupportedEncodingException, so the
			// body runs inside this try.
			try {
				String realName = mRealName.getText().toString().trim();
				if (TextUtils.isEmpty(realName)) {
					XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请输入您的真实姓名");
					return;
				}
				String phoneNum = mPhoneNum.getText().toString().trim();
				if (TextUtils.isEmpty(phoneNum) || !XFMoneyUtils.isValidPhone(phoneNum)) {
					XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请输入正确的手机号码");
					return;
				}
				String email = mEmail.getText().toString().trim();
				if (TextUtils.isEmpty(email) || !XFMoneyUtils.isValidEmail(email)) {
					XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请输入正确的邮箱地址");
					return;
				}
				// Field values are URL-encoded before going into the map, while the keys and the
				// type code go in as they are.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("email", URLEncoder.encode(email, "UTF-8"));
				params.put("mobile", URLEncoder.encode(phoneNum, "UTF-8"));
				params.put("card_username", URLEncoder.encode(realName, "UTF-8"));

				String cardNum = mCardNum.getText().toString().trim();
				String bankName = mBankName.getText().toString().trim();
				String subBankName = mSubBankName.getText().toString().trim();
				String aliAccount = mAliAccount.getText().toString().trim();
				String aliVerifyName = mAliVerifyName.getText().toString().trim();
				String weiXinAccount = mWeiXinAccount.getText().toString().trim();

				// mCheckBoxListener keeps exactly one method selected, and onCreate selects bank
				// first, so exactly one branch runs and "type" is set.
				if (mBankCheckBox.isSelected()) {
					if (TextUtils.isEmpty(cardNum)) {
						XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请输入银行卡号");
						return;
					}
					// Trimming removes only outer spaces, so this rejects inner ones: "6222 0201"
					// fails while " 62220201 " passes.
					if (cardNum.contains(" ")) {
						XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "银行卡不能包含空格");
						return;
					}
					if (TextUtils.isEmpty(bankName)) {
						XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请输入银行名称");
						return;
					}

					// The spinner listeners set mProvince and mCity to empty when the hint row is
					// selected, so this catches an unchosen location.
					if (TextUtils.isEmpty(mProvince)) {
						XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请选择开户行所在地");
						return;
					}

					if (TextUtils.isEmpty(mCity)) {
						XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请选择开户行所在城市");
						return;
					}

					if (TextUtils.isEmpty(subBankName)) {
						XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请输入开户支行名称");
						return;
					}
					params.put("type", TYPE_BANK);
					params.put("card_numb", URLEncoder.encode(cardNum, "UTF-8"));
					params.put("card_name", URLEncoder.encode(bankName, "UTF-8"));
					params.put("card_address", URLEncoder.encode(subBankName, "UTF-8"));
					params.put("province", URLEncoder.encode(mProvince, "UTF-8"));
					params.put("city", URLEncoder.encode(mCity, "UTF-8"));
				} else if (mAliCheckBox.isSelected()) {
					if (TextUtils.isEmpty(aliAccount)) {
						XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请输入支付宝账户名称");
						return;
					}

					if (TextUtils.isEmpty(aliVerifyName)) {
						XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请输入支付宝验证姓名");
						return;
					}
					params.put("type", TYPE_ALI);
					params.put("ali_account", URLEncoder.encode(aliAccount, "UTF-8"));
					params.put("ali_name", URLEncoder.encode(aliVerifyName, "UTF-8"));
				} else if (mWeixinCheckBox.isSelected()) {
					if (TextUtils.isEmpty(weiXinAccount)) {
						XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请输入微信账户名称");
						return;
					}
					params.put("type", TYPE_WEIXIN);
					params.put("weixin", URLEncoder.encode(weiXinAccount, "UTF-8"));
				}

				LogUtils.log("user info params " + params);

				// The photo is checked after the payout fields, so a missing photo is reported
				// only once everything else is valid.
				if (mBitmap == null) {
					XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "请选择证件照");
					return;
				}
				// The listener runs after the upload, and both callbacks hide the loading overlay
				// shown below.
				AsyncUploadTask uploadTask = new AsyncUploadTask(NewUserInfoActivity.this, XFMoneyApi.getUploadInfoUrl(),
						params, new AsyncUploadTask.AsyncUploadListener() {

					@Override
					public void uploadSuccess(String result) {
						showLoading(false);
						// The parsed text doubles as the error message: anything lacking the
						// success marker is shown to the user as it is.
						String uploadResult = XFMoneyApi.parseUploadInfoResult(result);
						if (TextUtils.isEmpty(uploadResult) || !uploadResult.contains(INFO_SUCCESS + "@")) {
							XFMoneyUtils.showAlertView(NewUserInfoActivity.this, uploadResult);
							return;
						}

						// Takes everything after the first '@'. For example,
						// "info_success@img/a.jpg" has '@' at index 12, so the URL is "img/a.jpg".
						String imgUrl = uploadResult.substring(uploadResult.indexOf("@") + 1);
						LogUtils.log("image url after info commit : " + imgUrl);
						// Stores the values captured at submit time for every method's fields, not
						// only the chosen one. mCity and mProvince are read from the fields when
						// the reply arrives, and read-only mode reads all of these back.
						PreferenceUtils.putZhengjian(imgUrl);
						PreferenceUtils.putYinhangKahao(cardNum);
						PreferenceUtils.putYinhangMc(bankName);
						PreferenceUtils.putZhihangMx(subBankName);
						PreferenceUtils.putYinhangZh(realName);
						PreferenceUtils.putZhifubaoZh(aliAccount);
						PreferenceUtils.putZhifubaoNc(aliVerifyName);
						PreferenceUtils.putWeixinZh(weiXinAccount);
						PreferenceUtils.putYouxiangDz(email);
						PreferenceUtils.putShoujiHm(phoneNum);
						PreferenceUtils.putCity(mCity);
						PreferenceUtils.putProvince(mProvince);
						// The pending status makes the read-only view show the waiting text.
						PreferenceUtils.putShenheZt(INFO_COMMITTING);
						PreferenceUtils.putInfoType(params.get("type"));

						// The dialog button closes this form and opens a new read-only instance,
						// which then shows the values just stored.
						XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "提交成功，资料审核中", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
								Intent intent = new Intent(NewUserInfoActivity.this, NewUserInfoActivity.class);
								intent.putExtra(EDITABLE, false);
								startActivity(intent);
							}
						}, false);
					}

					@Override
					public void uploadFailed() {
						showLoading(false);
						XFMoneyUtils.showAlertView(NewUserInfoActivity.this, "网络错误，请稍后再试");
					}
				});

				// Compresses the photo at JPEG quality 100 into memory and attaches the bytes as
				// the goods_img file part. The overlay is shown before execute, so touches are
				// blocked during the upload.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				uploadTask.setFileParam("goods_img", "android.jpg", baos.toByteArray(), "image/jpeg");
				showLoading(true);
				uploadTask.execute();

			} catch (Exception e) {
			}
		}
	};

	/**
	 * Resets the text fields and the photo, recycling the bitmap before dropping the reference.
	 * Setting the province spinner to position 0 makes its listener clear mProvince and hide the
	 * city spinner. The selected payout method is kept.
	 */
	private View.OnClickListener mClearListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mRealName.setText("");
			mPhoneNum.setText("");
			mEmail.setText("");
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			mAddImage.setImageResource(R.drawable.add_image);

			mCardNum.setText("");
			mBankName.setText("");
			mSubBankName.setText("");
			mProvinceSpinner.setSelection(0);
			mAliAccount.setText("");
			mAliVerifyName.setText("");
			mWeiXinAccount.setText("");

		}
	};

	/**
	 * Acts as a radio group: the clicked view becomes the only selected box and only its area
	 * stays visible. Clicking the selected box again keeps it selected.
	 */
	private View.OnClickListener mCheckBoxListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mBankCheckBox.setSelected(v == mBankCheckBox);
			mBankArea.setVisibility(mBankCheckBox.isSelected() ? View.VISIBLE : View.GONE);
			mAliCheckBox.setSelected(v == mAliCheckBox);
			mAliArea.setVisibility(mAliCheckBox.isSelected() ? View.VISIBLE : View.GONE);
			mWeixinCheckBox.setSelected(v == mWeixinCheckBox);
			mWeixinArea.setVisibility(mWeixinCheckBox.isSelected() ? View.VISIBLE : View.GONE);
		}
	};

	private View mBankCheckBox;
	private View mAliCheckBox;
	private View mWeixinCheckBox;
	private View mBankArea;
	private View mAliArea;
	private View mWeixinArea;

	/**
	 * Province and city text from the spinners; empty when the hint row at position 0 is selected.
	 */
	private Spinner mProvinceSpinner;
	private String mProvince;
	private Spinner mCitySpinner;
	private String mCity;
	private View mCitySpinnerParent;

	/**
	 * Overlay shown during an upload; assigned only in editable mode.
	 */
	private View mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Throws at once when there is no intent, since the mode is read from it.
		if (getIntent() == null) {
			throw new IllegalArgumentException("user info activity needs valid intent");
		}

		// A missing extra defaults to the editable form.
		boolean editable = getIntent().getBooleanExtra(EDITABLE, true);
		// Set before setContentView inflates the layout.
		RedTextView.setAddRedOrNot (editable);
		
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_userinfo_layout);
		((TextView) findViewById(R.id.title_text)).setText("用户资料");
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mRealName = (EditText) findViewById(R.id.user_info_real_name);
		mPhoneNum = (EditText) findViewById(R.id.user_info_mobile);
		mEmail = (EditText) findViewById(R.id.user_info_email);
		mAddImage = (ImageView) findViewById(R.id.user_info_add_image);
		// Editable mode starts with no photo. The camera file goes on external storage only when
		// that is mounted.
		if (editable) {
			mBitmap = null;
			mAddImage.setImageResource(R.drawable.add_image);

			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				mFileTemp = new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
			} else {
				mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
			}

			mAddImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSelectPic();
				}
			});
		} else {
			// Read-only mode fills and disables the common fields from stored preferences, loads
			// the stored photo URL into the image and hides the method checkboxes. The image gets
			// no click listener in this mode.
			mRealName.setText(PreferenceUtils.getYinhangZh());
			mRealName.setEnabled(false);
			mPhoneNum.setText(PreferenceUtils.getShoujiHm());
			mPhoneNum.setEnabled(false);
			mEmail.setText(PreferenceUtils.getYouxiangDz());
			mEmail.setEnabled(false);

			mAddImage.setImageResource(R.drawable.default_loading);
			NetworkHandler.getInstance().setImage(PreferenceUtils.getZhengjian(), mAddImage);

			findViewById(R.id.user_info_checkbox_parent).setVisibility(View.GONE);
		}

		mBankArea = findViewById(R.id.user_info_card_area);
		mAliArea = findViewById(R.id.user_info_ali_area);
		mWeixinArea = findViewById(R.id.user_info_weixin_area);

		if (editable) {
			mBankCheckBox = findViewById(R.id.user_info_checkbox_card);
			mBankCheckBox.setOnClickListener(mCheckBoxListener);

			mAliCheckBox = findViewById(R.id.user_info_checkbox_ali);
			mAliCheckBox.setOnClickListener(mCheckBoxListener);
			
			mWeixinCheckBox = findViewById(R.id.user_info_checkbox_weixin);
			mWeixinCheckBox.setOnClickListener(mCheckBoxListener);

			// The listener is already attached, so this click runs it: bank starts selected and
			// the other areas are hidden.
			mBankCheckBox.performClick();
			
			mCardNum = (EditText) findViewById(R.id.user_info_card_num);
			mBankName = (EditText) findViewById(R.id.user_info_bank_name);
			mSubBankName = (EditText) findViewById(R.id.user_info_subbank_name);

			// The combined address row is used only in read-only mode; here the spinners take its
			// place.
			findViewById(R.id.user_info_bank_address_parent).setVisibility(View.GONE);

			mCitySpinnerParent = findViewById(R.id.user_info_city_spinner_parent);

			mProvinceSpinner = (Spinner) findViewById(R.id.user_info_province_spinner);
			// Position 0 is a hint row, so real provinces start at position 1.
			ArrayList<String> pros = new XFMoneyDatabase(this).getProvinces();
			pros.add(0, "点击选择省份");
			mProvinceSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.spinner_item_layout, pros));
			mProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// ArrayAdapter uses the position as the item id, so id 0 is the hint and a
					// province at id n maps to database index n - 1. For example, the first real
					// province, id 1, loads getCitys(0). Each choice builds a fresh city adapter
					// with its own hint row.
					if (id != 0) {
						mProvince = ((TextView) view).getText().toString();
						mCitySpinnerParent.setVisibility(View.VISIBLE);
						ArrayList<String> citys = new XFMoneyDatabase(NewUserInfoActivity.this).getCitys(id - 1);
						citys.add(0, "点击选择城市");
						mCitySpinner.setAdapter(new ArrayAdapter<String>(NewUserInfoActivity.this, R.layout.spinner_item_layout, citys));
					} else {
						mProvince = "";
						mCitySpinnerParent.setVisibility(View.GONE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			mCitySpinner = (Spinner) findViewById(R.id.user_info_city_spinner);
			mCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Same id rule as the province spinner: the hint row at id 0 gives an empty
					// city.
					mCity = id == 0 ? "" : ((TextView) view).getText().toString();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			mAliAccount = (EditText) findViewById(R.id.user_info_ali_account);
			mAliVerifyName = (EditText) findViewById(R.id.user_info_ali_verify);

			mWeiXinAccount = (EditText) findViewById(R.id.user_info_weixin_account);


			mCommitButton = (Button) findViewById(R.id.user_info_commit);
			mCommitButton.setOnClickListener(mCommitListener);
			mClearButton = (Button) findViewById(R.id.user_info_clear);
			mClearButton.setOnClickListener(mClearListener);

			mLoading = findViewById(R.id.user_info_loading);
			// swallow touches while the loading overlay is shown
			mLoading.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		} else {

			// The stored type code picks which payout area to show, and each branch finds, fills
			// and disables only that area's fields.
			String type = PreferenceUtils.getInfoType();
			if (TYPE_BANK.equals(type)) {
				mBankArea.setVisibility(View.VISIBLE);
				mAliArea.setVisibility(View.GONE);
				mWeixinArea.setVisibility(View.GONE);

				mCardNum = (EditText) findViewById(R.id.user_info_card_num);
				mCardNum.setText(PreferenceUtils.getYinhangKahao());
				mCardNum.setEnabled(false);
				mBankName = (EditText) findViewById(R.id.user_info_bank_name);
				mBankName.setText(PreferenceUtils.getYinhangMc());
				mBankName.setEnabled(false);
				mSubBankName = (EditText) findViewById(R.id.user_info_subbank_name);
				mSubBankName.setText(PreferenceUtils.getZhihangMx());
				mSubBankName.setEnabled(false);

				findViewById(R.id.user_info_province_spinner_parent).setVisibility(View.GONE);
				findViewById(R.id.user_info_city_spinner_parent).setVisibility(View.GONE);
				findViewById(R.id.user_info_bank_address_parent).setVisibility(View.VISIBLE);
				EditText address = (EditText) findViewById(R.id.user_info_bank_address);
				// Province and city are joined with a dot, for example "A.B", in one disabled
				// field in place of the spinners.
				address.setText(PreferenceUtils.getProvince() + "." + PreferenceUtils.getCity());
				address.setEnabled(false);
			} else if (TYPE_ALI.equals(type)) {
				mAliArea.setVisibility(View.VISIBLE);
				mBankArea.setVisibility(View.GONE);
				mWeixinArea.setVisibility(View.GONE);

				mAliAccount = (EditText) findViewById(R.id.user_info_ali_account);
				mAliAccount.setText(PreferenceUtils.getZhifubaoZh());
				mAliAccount.setEnabled(false);
				mAliVerifyName = (EditText) findViewById(R.id.user_info_ali_verify);
				mAliVerifyName.setText(PreferenceUtils.getZhifubaoNc());
				mAliVerifyName.setEnabled(false);
			} else if(TYPE_WEIXIN.equals(type)) {
				mWeixinArea.setVisibility(View.VISIBLE);
				mBankArea.setVisibility(View.GONE);
				mAliArea.setVisibility(View.GONE);
				
				mWeiXinAccount = (EditText) findViewById(R.id.user_info_weixin_account);
				mWeiXinAccount.setText(PreferenceUtils.getWeixinZh());
				mWeiXinAccount.setEnabled(false);
			}
		}

		// Editable mode shows the commit and clear buttons; read-only mode replaces them with the
		// review status row.
		if (editable) {
			findViewById(R.id.user_info_review_parent).setVisibility(View.GONE);
			findViewById(R.id.user_info_buttons).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.user_info_review_parent).setVisibility(View.VISIBLE);
			findViewById(R.id.user_info_buttons).setVisibility(View.GONE);

			TextView review = (TextView) findViewById(R.id.user_info_review_status);
			int status = PreferenceUtils.getShenheZt();
			// INFO_NO_INFO and any unknown value leave the status text as the layout sets it.
			switch (status) {
			case INFO_NO_INFO:
				break;
			case INFO_APPROVED:
				review.setText("审核通过");
				break;
			case INFO_REJECTED:
				review.setText("审核不通过");
				break;
			case INFO_COMMITTING:
				review.setText("等待审核");
				break;
			}
		}
	}

	/**
	 * Reached only from the commit listener, which is set only in editable mode, where mLoading is
	 * assigned.
	 */
	private void showLoading(boolean show) {
		mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Request codes that onActivityResult switches on; the gallery and camera results both lead to
	 * the crop request.
	 */
	private static final int SELECT_PICTURE = 0;
	private static final int SELECT_CAMERA = 1;
	private static final int CROP_PICTURE = 2;

	/**
	 * Item 0 opens the gallery and any other item opens the camera.
	 */
	private void showSelectPic() {
		CharSequence[] items = { getString(R.string.select_image_from_picture),
			getString(R.string.select_image_from_camera) };
		new AlertDialog.Builder(this).setTitle(R.string.select_image_from)
			.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						openGallery();
					} else {
						takePicture();
					}
				}
			}).create().show();
	}

	/**
	 * Asks the camera to write to mFileTemp when external storage is mounted, else to the internal
	 * content provider URI. The SELECT_CAMERA result then crops from mFileTemp's path. If no
	 * camera app is found, the exception is printed and nothing starts.
	 */
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			Uri imageCaptureUri;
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

	/**
	 * The picked image comes back as a content URI, which onActivityResult copies to a file before
	 * cropping.
	 */
	private void openGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, SELECT_PICTURE);
	}

	/**
	 * 
	 * @param isCameraPicture
	 *            -- the source of this picture, true if the picture is taken
	 *            from camera
	 */
	private void startCropImage(boolean isCameraPicture) {
		// Crops at a 1:1 aspect ratio with scaling. The source path depends on where the image
		// came from, so mGalleryFile must be set before a gallery crop.
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", isCameraPicture ? mFileTemp.getPath() : mGalleryFile.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, CROP_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK returns here, leaving the current photo unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case SELECT_PICTURE:
			try {
				// A new file is made for each pick, and both streams close when the try block
				// ends, before the crop reads the file. Any failure is logged and no crop starts.
				generateGalleryFile();
				try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
						FileOutputStream fileOutputStream = new FileOutputStream(mGalleryFile)) {
					copyStream(inputStream, fileOutputStream);
				}

				startCropImage(false);

			} catch (Exception e) {
				Log.e("select picture", e.toString());
			}

			break;
		case SELECT_CAMERA:
			startCropImage(true);
			break;
		case CROP_PICTURE:
			// CropImage returns the path of the cropped file; a missing path leaves the photo
			// unchanged.
			String path = data.getStringExtra("image-path");
			if (path == null) {
				return;
			}
			mBitmap = BitmapFactory.decodeFile(path);
			mAddImage.setImageBitmap(mBitmap);
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies until read returns -1, writing only the bytes read each time; for example, 2500 bytes
	 * go as 1024, 1024 and 452. Neither stream is closed here, since the caller owns them.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while (true) {
			bytesRead = input.read(buffer);
			if (bytesRead == -1) {
				break;
			}
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Names the file by the current time in milliseconds and stores it in mGalleryFile, on
	 * external storage when mounted, else in the app's files directory. The file itself is created
	 * only when something is written to it.
	 */
	private void generateGalleryFile() {
		String fileName = System.currentTimeMillis() + ".jpg";
		File galleryFile;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			galleryFile = new File(Environment.getExternalStorageDirectory(), fileName);
		} else {
			galleryFile = new File(getFilesDir(), fileName);
		}
		mGalleryFile = galleryFile;
	}
}
