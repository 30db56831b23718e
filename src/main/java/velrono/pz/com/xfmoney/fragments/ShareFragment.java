/*
 * Builds a share screen with an auto-scrolling banner, one featured item, a grid of categories and
 * a share box whose text and link come from the server. onCreateView binds the views, setViews
 * wires listeners and adapters, and getData fires four independent requests. Each request's
 * success callback fills shared fields (mBannerDatas, mCategoryList, the share links and slogans)
 * and refreshes its part of the screen, while a failure leaves the earlier state in place. Tapping
 * the error view and pulling to refresh both re-run getData. Two text views act as a choice of
 * exactly one, and that choice picks which slogan and which share link are used.
 */
package velrono.pz.com.xfmoney.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.activities.ItemListActivity;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.entities.CategoryEntity;
import velrono.pz.com.xfmoney.net.BaseNetworkFragment;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.pulltorefresh.PullToRefreshBase;
import velrono.pz.com.xfmoney.pulltorefresh.PullToRefreshScrollView;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.widget.BannerAdapter;
import velrono.pz.com.xfmoney.widget.XFMoneyExpandableGridView;
import velrono.pz.com.xfmoney.widget.XFMoneyShareBoard;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareFragment extends BaseNetworkFragment {

	/**
	 * Keys looked up in the map returned by parseIndexSloganResult; the two share keys give links
	 * and the two slogan keys give default share texts.
	 */
	public static final String XFT_SHARE = "xft_share";
	public static final String FORU_SHARE = "foru_share";
	public static final String XFT_SLOGAN = "xft_slogan";
	public static final String FORU_SLOGAN = "foru_slogan";
	private CategoryAdapter mCategoryAdapter;
	/**
	 * Handed to BannerAdapter in setViews and only cleared and refilled in place, never
	 * reassigned.
	 */
	private ArrayList<CategoryEntity> mBannerDatas = new ArrayList<CategoryEntity>();
	/**
	 * Reassigned on every category response; CategoryAdapter reads this field on each call, so it
	 * picks up the new list.
	 */
	private ArrayList<CategoryEntity> mCategoryList = new ArrayList<CategoryEntity>();
	private ViewPager mBannerPager;
	private RelativeLayout mBannerIndicators;
	private TextView mXftCheckBox;
	private TextView mForuCheckBox;
	private TextView mForuTitle;
	private TextView mCateTitle;
	private String mForuShareUrl;
	private String mXftShareUrl;
	private ImageView mForuImage;
	private XFMoneyExpandableGridView mGridView;
	private BannerAdapter mBannerPagerAdapter;
	private EditText mShareContentEdit;
	private Button mShareButton;
	private String mForuSlogan;
	private String mXftSlogan;
	private PullToRefreshScrollView mScrollView;
	private View mErrorView;
	private View mEmptyView;
	private View mLoadingView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View shareView = LayoutInflater.from(getActivity()).inflate(R.layout.share_fragment_layout, null);

		mBannerPager = (ViewPager) shareView
				.findViewById(R.id.banner_view_pager);
		mBannerIndicators = (RelativeLayout) shareView
				.findViewById(R.id.indicators);

		mShareContentEdit = (EditText) shareView.findViewById(R.id.share_edit);
		mXftCheckBox = (TextView) shareView.findViewById(R.id.share_checkbox_xft);
		mForuCheckBox = (TextView) shareView.findViewById(R.id.share_checkbox_foru);
		mShareButton = (Button) shareView.findViewById(R.id.share_btn);

		mForuTitle = (TextView) shareView.findViewById(R.id.share_foru_title);
		mForuImage = (ImageView) shareView.findViewById(R.id.foru_image);
		mCateTitle = (TextView) shareView.findViewById(R.id.share_cate_title);

		mGridView = (XFMoneyExpandableGridView) shareView.findViewById(R.id.share_gridview);
		mErrorView = shareView.findViewById(R.id.share_error_view);
		// Retries all four requests at once.
		mErrorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getData();
			}
		});
		mEmptyView = shareView.findViewById(R.id.share_empty_view);
		mLoadingView = shareView.findViewById(R.id.share_loading);

		mScrollView = (PullToRefreshScrollView) shareView.findViewById(R.id.share_scrollview);
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getData();
			}
		});

		// Adapters and listeners are created before any request is issued; the category callback
		// calls mCategoryAdapter without a null check.
		setViews();

		getData();

		return shareView;
	}

	@Override
	public void onDestroyView() {
		// Stops the self-reposting banner loop, which would otherwise keep driving mBannerPager
		// after its view is gone.
		mBannerHandler.removeMessages(0);
		super.onDestroyView();
	}

	@Override
	protected View getErrorView() {
		return mErrorView;
	}

	@Override
	protected View getEmptyView() {
		return mEmptyView;
	}

	@Override
	protected View getLoadingView() {
		return mLoadingView;
	}

	@Override
	protected boolean isContentEmpty() {
		// Always reports the content as not empty.
		return false;
	}

	/**
	 * The four requests do not depend on each other, and their callbacks may arrive in any order.
	 */
	private void getData() {
		getBanner();
		getForuPart();
		getCategories();
		getIndexSlogan();
		// Runs as soon as the requests are issued, not when their responses arrive.
		mScrollView.onRefreshComplete();
	}

	private void setViews() {
		mBannerPager.setAdapter(mBannerPagerAdapter = new BannerAdapter(getActivity(), mBannerDatas));
		mBannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {

			}

			@Override
			public void onPageSelected(int position) {
				// The indicator row is the single child that getBanner puts in mBannerIndicators.
				// The page index keeps growing as the handler advances, so the modulo maps it to a
				// banner: with 3 banners, page 7 lights dot 1.
				LinearLayout indicatorLayout = (LinearLayout) mBannerIndicators.getChildAt(0);
				for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
					View child = indicatorLayout.getChildAt(i);
					child.setSelected(position % mBannerDatas.size() == i);
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
		// Starts the auto-scroll loop. The handler reposts itself every 3000 ms until the view is
		// destroyed.
		mBannerHandler.sendEmptyMessage(0);

		// Default text, shown until the slogan response replaces it.
		mShareContentEdit.setText("大家都偷偷收藏了这个，也推荐你看一下，一般人我不告诉他");
		mXftCheckBox.setOnClickListener(mCheckBoxListener);
		mForuCheckBox.setOnClickListener(mCheckBoxListener);
		// Starts on the Xft choice, so sharing uses mXftShareUrl and mXftSlogan until the other
		// box is tapped.
		mXftCheckBox.setSelected(true);

		mCategoryAdapter = new CategoryAdapter();
		mGridView.setAdapter(mCategoryAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Intent itemIntent = new Intent(getActivity(), ItemListActivity.class);
				// The grid position indexes mCategoryList directly, the same list
				// CategoryAdapter.getView draws from.
				itemIntent.putExtra(ItemListActivity.CATEGORY_ENTITY, mCategoryList.get(i));
				startActivity(itemIntent);
			}
		});

		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String shareUrl;
				String param = "u=" + PreferenceUtils.getUserId();
				if (mXftCheckBox.isSelected()) {
					// These links stay null until getIndexSlogan succeeds; pressing share earlier
					// does nothing.
					shareUrl = mXftShareUrl;
				} else {
					shareUrl = mForuShareUrl;
				}
				if (shareUrl == null) {
					return;
				}
				// Appends the user id as a query parameter: a link ending in path?a=1 becomes
				// path?a=1&u=42, and one ending in path becomes path?u=42.
				if (shareUrl.contains("?")) {
					shareUrl += "&" + param;
				} else {
					shareUrl += "?" + param;
				}
				// Whatever is in the edit box, a space, then the link with the user id.
				String shareText = mShareContentEdit.getText().toString() + " " + shareUrl;
				XFMoneyShareBoard shareBoard = new XFMoneyShareBoard(getActivity());
				shareBoard.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0, shareText, shareUrl);
			}
		});

		mForuImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The entity was stored as the image's tag by the featured-item response.
				CategoryEntity categoryEntity = (CategoryEntity) view.getTag();
				Intent itemIntent = new Intent(getActivity(), ItemListActivity.class);
				itemIntent.putExtra(ItemListActivity.CATEGORY_ENTITY, categoryEntity);
				startActivity(itemIntent);
			}
		});
	}

	private void getBanner() {
		NetworkHandler.getInstance().get(XFMoneyApi.getIndexBannerUrl(), new NetworkHandler.NetworkListener() {
			@Override
			public void networkSuccess(String response) {
				ArrayList<CategoryEntity> bannerList = XFMoneyApi
						.parseIndexBannerResult(response);
				// A null parse result keeps the previous banners and indicator row.
				if (bannerList != null) {
					mBannerDatas.clear();
					mBannerDatas.addAll(bannerList);
					if (mBannerPagerAdapter != null) {
						mBannerPagerAdapter.notifyDataSetChanged();
					}

					int indicatorSize = getResources()
							.getDimensionPixelSize(R.dimen.share_banner_indicator_size);

					int indicatorMargin = getResources()
							.getDimensionPixelSize(R.dimen.share_banner_indicator_margin);

					// Width of the dot row: n dots plus n-1 gaps. For example, 4 banners with 10
					// px dots and 6 px margins give 40 + 18 = 58 px, and the row is centred in the
					// parent.
					int totalWidth = mBannerDatas.size() * indicatorSize
							+ (mBannerDatas.size() - 1) * indicatorMargin;
					LinearLayout indicatorsView = new LinearLayout(getActivity());
					RelativeLayout.LayoutParams indicatorLP = new RelativeLayout.LayoutParams(
							totalWidth, LinearLayout.LayoutParams.MATCH_PARENT);
					indicatorLP.addRule(RelativeLayout.CENTER_IN_PARENT);
					indicatorsView.setLayoutParams(indicatorLP);
					indicatorsView.setOrientation(LinearLayout.HORIZONTAL);

					for (int i = 0; i < mBannerDatas.size(); i++) {
						ImageView indicatorImage = new ImageView(getActivity());
						LinearLayout.LayoutParams indiLP = new LinearLayout.LayoutParams(
								indicatorSize, indicatorSize);
						indiLP.gravity = Gravity.CENTER_VERTICAL;
						// The last dot gets no right margin, so the row's width matches totalWidth
						// exactly.
						if (i != mBannerDatas.size() - 1) {
							indiLP.setMargins(0, 0, indicatorMargin, 0);
						}
						indicatorImage.setLayoutParams(indiLP);
						indicatorImage.setImageResource(R.drawable.banner_indicator);
						// Lights the dot for the page currently shown, using the same modulo as
						// onPageSelected.
						indicatorImage.setSelected(i == mBannerPager
								.getCurrentItem() % mBannerDatas.size());
						indicatorImage.setScaleType(ImageView.ScaleType.FIT_XY);
						indicatorsView.addView(indicatorImage);
					}
					// Replaces the old row, so a refresh does not stack a second row of dots.
					mBannerIndicators.removeAllViews();
					mBannerIndicators.addView(indicatorsView);
				}
			}

			@Override
			public void networkFailure(VolleyError error) {

			}
		}, this, false);
	}

	private void getForuPart() {
		NetworkHandler.getInstance().get(XFMoneyApi.getIndexForuUrl(), new NetworkHandler.NetworkListener() {

			@Override
			public void networkSuccess(String response) {
				CategoryEntity entity = XFMoneyApi.parseForuPartResult(response);
				if (entity != null) {
					mForuTitle.setText(entity.title);
					NetworkHandler.getInstance().setImage(entity.imageUrl, mForuImage);
					// Kept as the tag so the image click handler can open this entity.
					mForuImage.setTag(entity);
				}
			}

			@Override
			public void networkFailure(VolleyError error) {

			}
		}, this, false);
	}


	private void getCategories() {
		NetworkHandler.getInstance().get(XFMoneyApi.getIndexCategoryUrl(), new NetworkHandler.NetworkListener() {
			@Override
			public void networkSuccess(String response) {
				mCategoryList = XFMoneyApi
						.parseIndexCategoryResult(response);
				// The first TYPE_TITLE entry becomes the grid's heading and is removed, so it is
				// not drawn as a cell. Breaking right after the remove handles only that one entry
				// and avoids stepping over the element that shifts into index i.
				for (int i = 0; i < mCategoryList.size(); i++) {
					CategoryEntity entity = mCategoryList.get(i);
					if (entity.type == CategoryEntity.CategoryEntityType.TYPE_TITLE) {
						mCateTitle.setText(entity.title);
						mCategoryList.remove(i);
						break;
					}
				}
				mCategoryAdapter.notifyDataSetChanged();
			}

			@Override
			public void networkFailure(VolleyError error) {

			}
		}, this, false);
	}


	private void getIndexSlogan() {
		NetworkHandler.getInstance().get(XFMoneyApi.getIndexSloganUrl(), new NetworkHandler.NetworkListener() {
			@Override
			public void networkSuccess(String response) {
				HashMap<String, String> map = XFMoneyApi
						.parseIndexSloganResult(response);
				// A key missing from the map leaves its field null; a null share link makes the
				// share button return without doing anything.
				mXftShareUrl = map.get(XFT_SHARE);
				mForuShareUrl = map.get(FORU_SHARE);
				mXftSlogan = map.get(XFT_SLOGAN);
				mForuSlogan = map.get(FORU_SLOGAN);
				// Refreshes the edit box with the slogan for whichever box is selected.
				setEditSlogan();
			}

			@Override
			public void networkFailure(VolleyError error) {

			}
		}, false);
	}

	/**
	 * Shared by both boxes. The tapped one becomes selected and the other is cleared, so exactly
	 * one stays selected; then the matching slogan is loaded.
	 */
	private View.OnClickListener mCheckBoxListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mXftCheckBox.setSelected(mXftCheckBox == view);
			mForuCheckBox.setSelected(mForuCheckBox == view);
			setEditSlogan();
		}
	};

	private void setEditSlogan() {
		// Overwrites whatever the user typed in the edit box.
		mShareContentEdit.setText(mXftCheckBox.isSelected() ? mXftSlogan
				: mForuSlogan);
	}

	/**
	 * Advances the banner by one animated page, then reposts itself 3000 ms later. With no banners
	 * yet, it skips the page change but keeps reposting, so scrolling starts once data arrives.
	 * setViews sends the first message, and onDestroyView removes the pending one.
	 */
	private Handler mBannerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mBannerDatas.size() > 0) {
				mBannerPager.setCurrentItem(mBannerPager.getCurrentItem() + 1,
						true);
			}
			sendEmptyMessageDelayed(0, 3000);
		}
	};

	/**
	 * Draws one grid cell per entry of mCategoryList, reading the field on each call.
	 */
	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCategoryList.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			CategoryHolder holder = null;
			// A new cell is inflated only when there is no recycled view; the holder caches its
			// two child views in the tag.
			if (convertView == null) {
				holder = new CategoryHolder();
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.share_category_grid_view, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.grid_image);
				holder.textView = (TextView) convertView.findViewById(R.id.grid_text);
				convertView.setTag(holder);
			} else {
				holder = (CategoryHolder) convertView.getTag();
			}

			CategoryEntity entity = mCategoryList.get(i);
			// Image and text are set on every bind, because a recycled cell still shows the
			// previous entry's content.
			NetworkHandler.getInstance().setImage(entity.imageUrl, holder.imageView);
			holder.textView.setText(entity.title);

			return convertView;
		}
	}

	private class CategoryHolder {
		public ImageView imageView;
		public TextView textView;
	}
}
