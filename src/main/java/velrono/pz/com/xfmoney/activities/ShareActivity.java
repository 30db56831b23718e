/*
 * Lets the user promote either one goods item or a category, chosen by the SHARE_TYPE extra, and
 * onCreate shows only the area for that mode. getData then starts independent requests for hot
 * goods, a slogan, and either hot search words (goods mode) or banners (category mode). Each
 * request sets its own done flag, and showLoading hides the spinner once all requested parts have
 * answered. Two handlers repost themselves to rotate the search hint and auto-advance the banner,
 * and onDestroy stops both. Sharing, buying and thumbnail taps all append the user id to a share
 * URL.
 */
package velrono.pz.com.xfmoney.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.android.volley.VolleyError;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.entities.CategoryEntity;
import velrono.pz.com.xfmoney.entities.ItemEntity;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.net.NetworkHandler.NetworkListener;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;
import velrono.pz.com.xfmoney.widget.BannerAdapter;
import velrono.pz.com.xfmoney.widget.XFMoneyExpandableGridView;
import velrono.pz.com.xfmoney.widget.XFMoneyShareBoard;

import java.util.ArrayList;

public class ShareActivity extends BaseActivity {

	/**
	 * Only SHARE_GOOD is ever compared; any other non-empty type, including SHARE_CATE, opens
	 * category mode.
	 */
	public static final String SHARE_TYPE = "share_type";
	public static final String SHARE_CATE = "share_cate";
	public static final String SHARE_GOOD = "share_good";
	public static final String SHARE_ENTITY = "share_entity";

	/**
	 * Milliseconds between search-hint changes.
	 */
	private static final long HOT_WORDS_SPEED = 5000;

	private ItemEntity mEntity;
	private boolean mShouldShareGood;

	private ArrayList<ItemEntity> mHotGoods = new ArrayList<ItemEntity>();
	private ArrayList<String> mHotWords = new ArrayList<String>();
	/**
	 * Pre-incremented before use, so after a reset to 0 the first hint shown is word 1: with 3
	 * words the hints go 1, 2, 0, 1, …
	 */
	private int mCurrentHotWordIndex;

	private XFMoneyExpandableGridView mGridView;
	private HotGoodAdapter mHotGoodAdapter;

	private View mGoodArea;
	private View mCateArea;

	private EditText mSearchEdit;
	private EditText mSloganEdit;

	private Button mShareButton;

	private ProgressBar mLoading;
	/**
	 * Set false when a request starts and true on success or failure, so a failed request never
	 * leaves the spinner up.
	 */
	private boolean mGoodsDone;
	private boolean mSloganDone;
	private boolean mHotSearchDone;
	private boolean mBannerDone;

	// CATE
	private ViewPager mBannerPager;
	private BannerAdapter mBannerPagerAdapter;
	private RelativeLayout mBannerIndicators;
	/**
	 * This same list object is handed to BannerAdapter and is refilled in place by getBanner,
	 * never replaced.
	 */
	private ArrayList<CategoryEntity> mBannerDatas = new ArrayList<CategoryEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String shareType = getIntent().getStringExtra(SHARE_TYPE);
		mEntity = (ItemEntity) getIntent().getSerializableExtra(SHARE_ENTITY);
		// Both the type and the entity are required; the screen refuses to open without them.
		if (TextUtils.isEmpty(shareType) || mEntity == null) {
			throw new IllegalStateException(
					"open share activity withoout necessary datas");
		}
		mShouldShareGood = TextUtils.equals(shareType, SHARE_GOOD);

		// Must come before setContentView, as Android demands.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_activity_layout);

		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("幸福推广");

		findViewById(R.id.title_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		// A personal-page button is added to the right end of the title bar in code, not in the
		// layout.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.title_layout);
		ImageView image = new ImageView(this);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param.setMargins(0, 0,
				getResources()
						.getDimensionPixelSize(R.dimen.share_geren_margin_right),
				0);
		image.setLayoutParams(param);
		image.setImageResource(R.drawable.btn_geren);
		layout.addView(image);

		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// tab 3 is the personal tab
				XFMoneyUtils.backToMainWithTabIndex(ShareActivity.this, 3);
				// This screen is closed after the jump to the main screen.
				finish();
			}
		});

		mGridView = (XFMoneyExpandableGridView) findViewById(R.id.share_gridview);
		mGridView.setAdapter(mHotGoodAdapter = new HotGoodAdapter());
		mSloganEdit = (EditText) findViewById(R.id.share_edit);

		mGoodArea = findViewById(R.id.good_share);
		mCateArea = findViewById(R.id.cate_share);
		mGoodArea.setVisibility(mShouldShareGood ? View.VISIBLE : View.GONE);
		mCateArea.setVisibility(mShouldShareGood ? View.GONE : View.VISIBLE);

		mShareButton = (Button) findViewById(R.id.share_btn);
		mShareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user id joins the link as a u parameter: "a/b?id=5" becomes "a/b?id=5&u=42"
				// and "a/b" becomes "a/b?u=42". The shared text is then the slogan, a space, and
				// that link.
				String suffix = "u=" + PreferenceUtils.getUserId();
				String url = null;
				if (mEntity.shareUrl.contains("?")) {
					url = mEntity.shareUrl + "&" + suffix;
				} else {
					url = mEntity.shareUrl + "?" + suffix;
				}
				String shareContent = mSloganEdit.getText().toString() + " "
						+ url;
				XFMoneyShareBoard shareBoard = new XFMoneyShareBoard(
						ShareActivity.this);
				// The board is anchored to the whole window and slides in at the bottom.
				shareBoard.showAtLocation(getWindow().getDecorView(),
						Gravity.BOTTOM, 0, 0, shareContent, url);
			}
		});

		mLoading = (ProgressBar) findViewById(R.id.share_loading);

		if (mShouldShareGood) {
			ImageView imageView = (ImageView) findViewById(R.id.item_list_item_image);
			NetworkHandler.getInstance().setImage(mEntity.thumb, imageView);
			TextView itemTitle = (TextView) findViewById(R.id.item_list_item_title);
			itemTitle.setText(mEntity.title);
			TextView price = (TextView) findViewById(R.id.item_list_item_price);
			price.setText(mEntity.price);
			TextView income = (TextView) findViewById(R.id.item_list_item_income);
			income.setText("佣金" + mEntity.info + "元");
			TextView sale = (TextView) findViewById(R.id.item_list_item_sale);
			sale.setText("销量" + mEntity.sale);
			TextView tips = (TextView) findViewById(R.id.item_list_item_tip);
			tips.setText(mEntity.tips);
			Button buyButton = (Button) findViewById(R.id.item_list_item_btn_buy);
			// The shared goods reuse the list-item layout, so its buy button is moved under the
			// title and aligned to the right.
			RelativeLayout.LayoutParams params = (LayoutParams) buyButton
					.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.BELOW, R.id.item_list_item_title);
			params.setMargins(
					0,
					getResources().getDimensionPixelSize(
							R.dimen.item_list_item_btn_margin_top),
					getResources().getDimensionPixelSize(
							R.dimen.share_middle_horizontal_padding), 0);

			buyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ShareActivity.this,
							WebviewActivity.class);
					// Like the share button, the user id joins the link's query or starts one.
					intent.putExtra(WebviewActivity.WEBVIEW_URL,
							mEntity.shareUrl + (mEntity.shareUrl.contains("?") ? "&u=" : "?u=")
									+ PreferenceUtils.getUserId());
					startActivity(intent);
				}
			});
			// The row's own share button is hidden because this screen is already sharing that
			// item.
			findViewById(R.id.item_list_item_btn_share).setVisibility(
					View.GONE);

			mSearchEdit = (EditText) findViewById(R.id.search_edit);
			findViewById(R.id.search_icon_parent).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// An empty box falls back to the hint, which holds the rotating hot
							// word; if both are empty, nothing happens.
							String keyword = mSearchEdit.getText().toString();
							if (TextUtils.isEmpty(keyword)
									&& !TextUtils
											.isEmpty(mSearchEdit.getHint())) {
								keyword = mSearchEdit.getHint().toString();
							}
							if (!TextUtils.isEmpty(keyword)) {
								// The keyword is wrapped as a category with style "search", using
								// it as both id and title.
								CategoryEntity entity = new CategoryEntity();
								entity.id = keyword;
								entity.title = keyword;
								entity.style = "search";
								Intent intent = new Intent(ShareActivity.this,
										ItemListActivity.class);
								intent.putExtra(
										ItemListActivity.CATEGORY_ENTITY,
										entity);
								startActivity(intent);
							}
						}
					});
		} else {
			mBannerPager = (ViewPager) findViewById(R.id.banner_view_pager);
			mBannerIndicators = (RelativeLayout) findViewById(R.id.indicators);
			mBannerPager.setAdapter(mBannerPagerAdapter = new BannerAdapter(
					this, mBannerDatas));
			mBannerPager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					// The indicator container holds one LinearLayout built by getBanner. Pager
					// positions keep growing, so the modulo picks the dot: with 4 banners,
					// position 6 selects dot 2.
					LinearLayout brother = (LinearLayout) mBannerIndicators
							.getChildAt(0);
					for (int i = 0; i < brother.getChildCount(); i++) {
						View child = brother.getChildAt(i);
						child.setSelected(position % mBannerDatas.size() == i);
					}
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			// This starts the auto-advance loop, which reposts itself every 3 seconds until
			// onDestroy.
			mBannerHandler.sendEmptyMessage(0);

			// The category header shows the entity's title, tips and thumbnail, and its own share
			// control is hidden.
			ImageView imageView = (ImageView) findViewById(R.id.item_list_header_image);
			TextView titleCate = (TextView) findViewById(R.id.item_list_header_title);
			TextView tips = (TextView) findViewById(R.id.item_list_header_tip);
			findViewById(R.id.item_list_header_share).setVisibility(View.GONE);

			titleCate.setText(mEntity.title);
			tips.setText(mEntity.tips);
			NetworkHandler.getInstance().setImage(mEntity.thumb, imageView);
		}
		// This runs last because the network callbacks write into views found above.
		getData();
	}

	@Override
	protected void onDestroy() {
		// Both loops repost themselves, so they are stopped with the screen.
		mBannerHandler.removeMessages(0);
		mHotWordsHandler.removeMessages(0);
		super.onDestroy();
	}

	private void showLoading() {
		// Only one of the hot-search and banner requests is ever made, and the other flag stays
		// false, so either one counts. For example, in goods mode the spinner hides once goods,
		// slogan and hot search are all done.
		if (mGoodsDone && mSloganDone && (mHotSearchDone || mBannerDone)) {
			mLoading.setVisibility(View.GONE);
		} else {
			mLoading.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The flags start false, so the first showLoading call makes the spinner visible before any
	 * request begins.
	 */
	private void getData() {
		showLoading();
		getHotGoods();
		getSlogan();
		if (mShouldShareGood) {
			getHotSearch();
		} else {
			getBanner();
		}
	}

	private void getHotSearch() {
		mHotSearchDone = false;
		NetworkHandler.getInstance().get(XFMoneyApi.getHotSearchUrl(),
				new NetworkListener() {
					@Override
					public void networkSuccess(String response) {
						// The word list is replaced, the index is reset, and the loop is restarted
						// at once; the removeMessages call keeps a second copy of the loop from
						// running.
						mHotWords = XFMoneyApi.parseSearchHotWords(response);
						mCurrentHotWordIndex = 0;
						mHotWordsHandler.removeMessages(0);
						mHotWordsHandler.sendEmptyMessage(0);
						mHotSearchDone = true;
						showLoading();
					}

					@Override
					public void networkFailure(VolleyError error) {
						mHotSearchDone = true;
						showLoading();
					}
				}, false);
	}

	private void getHotGoods() {
		mGoodsDone = false;
		NetworkHandler.getInstance().get(XFMoneyApi.getHotGoodsUrl(),
				new NetworkListener() {
					@Override
					public void networkSuccess(String response) {
						// The list is cleared first so a reload never duplicates rows; a null
						// result leaves it empty, while a failure leaves the old rows in place.
						mHotGoods.clear();
						ArrayList<ItemEntity> result = XFMoneyApi
								.parseHotGoodsResult(response);
						if (result != null) {
							mHotGoods.addAll(result);
						}
						mHotGoodAdapter.notifyDataSetChanged();
						mGoodsDone = true;
						showLoading();
					}

					@Override
					public void networkFailure(VolleyError error) {
						mGoodsDone = true;
						showLoading();
					}
				}, false);
	}

	private void getSlogan() {
		mSloganDone = false;
		// The slogan is requested for this entity by appending its id as an extra query parameter.
		NetworkHandler.getInstance().get(
				XFMoneyApi.getOtherSloganUrl() + "&id=" + mEntity.id,
				new NetworkListener() {
					@Override
					public void networkSuccess(String response) {
						String text = XFMoneyApi.parseOtherSloganResult(response);
						// An empty slogan falls back to the default string; on failure the edit
						// box keeps whatever it had.
						if (TextUtils.isEmpty(text)) {
							text = getString(R.string.default_slogan);
						}
						mSloganEdit.setText(text);
						mSloganDone = true;
						showLoading();
					}

					@Override
					public void networkFailure(VolleyError error) {
						mSloganDone = true;
						showLoading();
					}
				}, false);
	}

	private void getBanner() {
		mBannerDone = false;
		NetworkHandler.getInstance().get(XFMoneyApi.getIndexBannerUrl(),
				new NetworkListener() {
					@Override
					public void networkSuccess(String response) {
						// Unlike the other requests, this one is marked done before parsing. A
						// null result keeps the previous banners and indicators.
						mBannerDone = true;
						showLoading();
						ArrayList<CategoryEntity> result = XFMoneyApi
								.parseIndexBannerResult(response);
						if (result != null) {
							mBannerDatas.clear();
							mBannerDatas.addAll(result);
							if (mBannerPagerAdapter != null) {
								mBannerPagerAdapter.notifyDataSetChanged();
							}
							int indicatorSize = getResources()
									.getDimensionPixelSize(
											R.dimen.share_banner_indicator_size);
							int indicatorMargin = getResources()
									.getDimensionPixelSize(
											R.dimen.share_banner_indicator_margin);
							// The row is exactly as wide as the dots plus the gaps between them: 3
							// dots of 10px with 5px margins gives 3*10 + 2*5 = 40px.
							int width = mBannerDatas.size() * indicatorSize
									+ (mBannerDatas.size() - 1)
									* indicatorMargin;
							LinearLayout linearLayout = new LinearLayout(
									ShareActivity.this);
							LayoutParams params = new RelativeLayout.LayoutParams(
									width, LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT);
							linearLayout.setLayoutParams(params);
							linearLayout.setOrientation(LinearLayout.HORIZONTAL);
							for (int i = 0; i < mBannerDatas.size(); i++) {
								ImageView imageView = new ImageView(
										ShareActivity.this);
								LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
										indicatorSize, indicatorSize);
								param.gravity = Gravity.CENTER_VERTICAL;
								// Only the gaps between dots get a right margin, so the last dot
								// gets none and the total matches the width computed above.
								if (i != (mBannerDatas.size() - 1)) {
									param.setMargins(0, 0, indicatorMargin, 0);
								}
								imageView.setLayoutParams(param);
								imageView
										.setImageResource(R.drawable.banner_indicator);
								// The dot for the current pager position, modulo the banner count,
								// starts out selected.
								imageView
										.setSelected(i == mBannerPager
												.getCurrentItem()
												% mBannerDatas.size());
								imageView
										.setScaleType(ImageView.ScaleType.FIT_XY);
								linearLayout.addView(imageView);
							}
							// The old indicator row is removed so that repeated loads do not stack
							// rows.
							mBannerIndicators.removeAllViews();
							mBannerIndicators.addView(linearLayout);
						}
					}

					@Override
					public void networkFailure(VolleyError error) {
						mBannerDone = true;
						showLoading();
					}
				}, false);
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private class HotGoodHolder {
		public ImageView thumb;
		public TextView title;
		public TextView price;
		public Button share;
	}

	/**
	 * Reads mHotGoods directly; getItem and getItemId return placeholders, so the rows depend only
	 * on getCount and getView.
	 */
	private class HotGoodAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mHotGoods.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HotGoodHolder holder = null;
			// A new row is inflated only when none is recycled; a recycled row brings back its
			// holder through the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ShareActivity.this).inflate(
						R.layout.hot_good_item, null);
				holder = new HotGoodHolder();
				holder.thumb = (ImageView) convertView
						.findViewById(R.id.hot_good_thumb);
				holder.title = (TextView) convertView
						.findViewById(R.id.hot_good_title);
				holder.price = (TextView) convertView
						.findViewById(R.id.hot_good_price);
				holder.share = (Button) convertView
						.findViewById(R.id.hot_good_share);
				convertView.setTag(holder);
			} else {
				holder = (HotGoodHolder) convertView.getTag();
			}
			final ItemEntity itemEntity = mHotGoods.get(position);
			holder.title.setText(itemEntity.title);
			holder.price.setText(itemEntity.price);
			NetworkHandler.getInstance().setImage(itemEntity.thumb,
					holder.thumb);
			// The listeners are rebound on every call because a recycled row now shows a different
			// item.
			holder.share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ShareActivity.this,
							ShareActivity.class);
					// A tapped item opens a new share screen for itself; category items get
					// SHARE_CATE and all others SHARE_GOOD.
					intent.putExtra(
							SHARE_TYPE,
							itemEntity.type == ItemEntity.ItemType.ITEM_CATE ? SHARE_CATE
									: SHARE_GOOD);
					intent.putExtra(SHARE_ENTITY, itemEntity);
					startActivity(intent);
				}
			});
			holder.thumb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShareActivity.this,
							WebviewActivity.class);
					// The same rule as the share button adds the user id as a u parameter to the
					// link.
					intent.putExtra(WebviewActivity.WEBVIEW_URL, itemEntity.shareUrl
							+ (itemEntity.shareUrl.contains("?") ? "&u=" : "?u=")
							+ PreferenceUtils.getUserId());
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Moves the pager forward by one page every 3 seconds and never wraps back, which is why the
	 * indicator logic takes the position modulo the count. The loop is started only in category
	 * mode.
	 */
	private Handler mBannerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mBannerDatas.size() > 0) {
				mBannerPager.setCurrentItem(mBannerPager.getCurrentItem() + 1,
						true);
			}

			// It reposts even while there are no banners, so paging begins as soon as data
			// arrives.
			sendEmptyMessageDelayed(0, 3000);
		}
	};

	/**
	 * Clearing pending messages first keeps only one hint loop alive, even when getHotSearch also
	 * sends a message.
	 */
	private Handler mHotWordsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			removeMessages(0);
			if (mHotWords.size() > 0) {
				// With 3 words and an index of 2, the index becomes 3 and 3 % 3 = 0, so the hints
				// cycle back to the first word.
				int index = (++mCurrentHotWordIndex) % mHotWords.size();
				mSearchEdit.setHint(mHotWords.get(index));
			}
			sendEmptyMessageDelayed(0, HOT_WORDS_SPEED);
		}
	};

}
