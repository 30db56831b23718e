/*
 * A product list for one category, with search and a rotating hot-word hint. onCreate reads the
 * CategoryEntity extra, builds the list URL and loads the first page along with the hot words.
 * getListItems is the single loader: pull-to-refresh, the title refresh icon, a tap on the error
 * view and a search all restart it at page 0, and scrolling to the end fetches the next page. The
 * activity owns the rows in mDatas, and ItemAdapter reads them directly. mHotWordsHandler reposts
 * itself every five seconds to swap the search hint until onDestroy clears its queue.
 */
package velrono.pz.com.xfmoney.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.entities.CategoryEntity;
import velrono.pz.com.xfmoney.entities.ItemEntity;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.net.utils.LogUtils;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.widget.AutoListView;

import java.util.ArrayList;

public class ItemListActivity extends BaseActivity {
    /**
     * Intent extra key for the CategoryEntity; onCreate throws if the extra is missing.
     */
    public static final String CATEGORY_ENTITY = "category_entity";
    /**
     * Milliseconds between hint changes.
     */
    private static final long HOT_WORDS_SPEED = 5000;
    private RelativeLayout mTitleLayout;
    private ImageView mBackImage;
    private TextView mTitleText;

    private EditText mSearchEdit;
    private AutoListView mListView;
    /**
     * Rows shown by ItemAdapter; only a successful refresh clears them, and pages are appended in
     * arrival order.
     */
    private ArrayList<ItemEntity> mDatas = new ArrayList<ItemEntity>();
    private ItemAdapter mItemAdapter;
    /**
     * Page number the next load-more request asks for; it starts at 0 and success sets it to the
     * fetched page plus one.
     */
    private int mPage = 0;

    /**
     * Base listing URL: the category on create, replaced by a search URL once the user searches,
     * so later pages follow the search; getListItems appends "&num=" and the page to it.
     */
    private String mIndexUrl;

    // state views
    private View mErrorView;
    private View mEmptyView;
    private View mLoadingView;

    private ArrayList<String> mHotWords = new ArrayList<String>();
    /**
     * Grows on every tick and is reduced modulo the list size only when it is read.
     */
    private int mCurrentHotWordIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any view is set up, so a bad launch fails at once rather than showing an
        // empty screen.
        CategoryEntity entity = (CategoryEntity) getIntent().getSerializableExtra(CATEGORY_ENTITY);
        if (entity == null) {
            throw new IllegalStateException("itemlistactivity opened without a valid category entity");
        }
        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.item_list_layout);
        mIndexUrl = XFMoneyApi.getContentApiUrl(entity.style, entity.id);
        mListView = (AutoListView) findViewById(R.id.item_list);
        mItemAdapter = new ItemAdapter();
        mListView.setAdapter(mItemAdapter);
        // Pull-to-refresh reloads page 0; reaching the end loads mPage (see the listeners below).
        mListView.setOnRefreshListener(mListRefreshListener);
        mListView.setOnLoadListener(mListLoadListener);

        mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        mTitleText = (TextView) mTitleLayout.findViewById(R.id.title_text);
        mTitleText.setText(entity.title);

        mBackImage = (ImageView) mTitleLayout.findViewById(R.id.title_back);
        mSearchEdit = (EditText) findViewById(R.id.search_edit);

        mErrorView = findViewById(R.id.item_list_error);
        // Tapping the full-screen error view retries from page 0.
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListItems(true);
            }
        });

        mEmptyView = findViewById(R.id.item_list_empty);
        mLoadingView = findViewById(R.id.item_list_loading);
        // setupViews and addTitleRightItem need the views found above, and getDatas comes last
        // because its callbacks write to those views.
        setupViews();
        addTitleRightItem();
        getDatas();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending tick so the self-rescheduling hint loop stops with the activity.
        mHotWordsHandler.removeMessages(0);
        super.onDestroy();
    }

    private void setupViews() {
        mBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.search_icon_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty box falls back to the hot word shown as the hint; with neither, the tap
                // does nothing.
                String keyword = mSearchEdit.getText().toString();
                if (TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(mSearchEdit.getHint())) {
                    keyword = mSearchEdit.getHint().toString();
                }
                if (!TextUtils.isEmpty(keyword)) {
                    mTitleText.setText(keyword);
                    // Swaps the listing for search results and restarts at page 0, so later
                    // load-more requests page through the search.
                    mIndexUrl = XFMoneyApi.getContentApiUrl("search", keyword);
                    getListItems(true);
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows sit at raw positions 1..size (the header is 0), so the bound lets the last
                // row at size through and refuses the footer at size + 1.
                if (mDatas == null || i < 0 || i > mDatas.size()) {
                    return;
                }
                // Shifts past the header row; raw position 0 maps to -1 and is clamped, so it
                // opens the first row.
                i = i - 1;
                if (i < 0) i = 0;
                final ItemEntity entity = mDatas.get(i);
                Intent shareIntent = new Intent(ItemListActivity.this, ShareActivity.class);
                // The share screen gets the same type the adapter uses for this row's layout.
                if (entity.type == ItemEntity.ItemType.ITEM_CATE) {
                    shareIntent.putExtra(ShareActivity.SHARE_TYPE, ShareActivity.SHARE_CATE);
                } else {
                    shareIntent.putExtra(ShareActivity.SHARE_TYPE, ShareActivity.SHARE_GOOD);
                }
                shareIntent.putExtra(ShareActivity.SHARE_ENTITY, entity);
                startActivity(shareIntent);
            }
        });
    }

    /**
     * The hot-word and list requests run independently; neither waits for the other.
     */
    private void getDatas() {
        getHotSearch();
        getListItems(false);
    }

    private void getHotSearch() {
        final String url = XFMoneyApi.getHotSearchUrl();
        NetworkHandler.getInstance().get(url, new NetworkHandler.NetworkListener() {
            @Override
            public void networkSuccess(String result) {
                // A new word list restarts the index and replaces any pending tick with one that
                // fires at once, so there is only ever one chain of ticks.
                mHotWords = XFMoneyApi.parseSearchHotWords(result);
                mCurrentHotWordIndex = 0;
                mHotWordsHandler.removeMessages(0);
                mHotWordsHandler.sendEmptyMessage(0);
            }

            @Override
            public void networkFailure(VolleyError error) {

            }
        }, false);
    }

    /**
     * Self-rescheduling loop that changes the hint every HOT_WORDS_SPEED ms, and keeps ticking
     * even while the list is empty, until onDestroy. The index is pre-incremented, so with words
     * [a,b,c] the first hint shown is b, then c, then a.
     */
    private Handler mHotWordsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clears duplicates so a restart from getHotSearch cannot leave two chains running.
            this.removeMessages(0);
            if (mHotWords.size() > 0) {
                int index = ++mCurrentHotWordIndex % mHotWords.size();
                mSearchEdit.setHint(mHotWords.get(index));
            }
            this.sendEmptyMessageDelayed(0, HOT_WORDS_SPEED);
        }
    };

    /**
     * Each flag sets its view on its own; passing all false hides every overlay and leaves the
     * list visible.
     */
    private void showStateViews(boolean errorShown, boolean emptyShown, boolean loadingShown) {
        mErrorView.setVisibility(errorShown ? View.VISIBLE : View.GONE);
        mEmptyView.setVisibility(emptyShown ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility(loadingShown ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches page mPage and appends it. With refresh, it restarts at page 0 and the old rows are
     * replaced only once the response arrives, so a failed refresh keeps the old rows and mPage.
     */
    private void getListItems(final boolean refresh) {
        // Captured here so the callback uses the page that was requested even if mPage changes
        // meanwhile.
        final int page = refresh ? 0 : mPage;
        // The loading overlay covers the screen for any refresh, and for any load while the list
        // has no rows.
        if (refresh) {
            showStateViews(false, false, true);
        }
        if (mDatas.size() == 0) {
            showStateViews(false, false, true);
        }
        // Example: after two loaded pages mPage is 2, so load-more asks for num=2 and success sets
        // mPage to 3, while a refresh asks for num=0 and sets mPage to 1.
        NetworkHandler.getInstance().get(mIndexUrl + "&num=" + page, new NetworkHandler.NetworkListener() {
            @Override
            public void networkSuccess(String result) {
                showStateViews(false, false, false);
                ArrayList<ItemEntity> moreItems = XFMoneyApi.parseItemListResult(result);
                // Set before the rows are merged, and set even when the page comes back empty.
                mPage = page + 1;
                int listsize = 0;
                if (refresh) {
                    mListView.onRefreshComplete();
                    // Old rows are cleared only here, after a good response, so the screen does
                    // not blank while the refresh is in flight.
                    mDatas.clear();
                } else {
                    mListView.onLoadComplete();
                }
                if (moreItems != null) {
                    // listsize counts only this page, and stays 0 when parsing gives null.
                    listsize = moreItems.size();
                    mDatas.addAll(moreItems);
                }
                // The empty view appears only when no rows remain after merging, such as a refresh
                // that returns nothing.
                if (mDatas.size() == 0) {
                    showStateViews(false, true, false);
                }
                mListView.setResultSize(listsize);
                mItemAdapter.notifyDataSetChanged();
            }

            @Override
            public void networkFailure(VolleyError error) {
                // The full-screen error is used only when there is nothing to show. Otherwise the
                // loading overlay goes and the list's own error state (errorOccured) reports it.
                showStateViews(mDatas.size() == 0, false, false);
                // The list's pending refresh or load state is closed in either case, so it can
                // take another request.
                if (refresh) {
                    mListView.onRefreshComplete();
                } else {
                    mListView.onLoadComplete();
                }
                mListView.errorOccured();
            }
        }, refresh);
    }

    /**
     * Pull-to-refresh restarts the listing from page 0.
     */
    private AutoListView.OnRefreshListener mListRefreshListener = new AutoListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getListItems(true);
        }
    };

    /**
     * Scroll-to-end loads the page held in mPage and appends it.
     */
    private AutoListView.OnLoadListener mListLoadListener = new AutoListView.OnLoadListener() {
        @Override
        public void onLoad() {
            getListItems(false);
        }
    };

    /**
     * Adds a refresh icon at the right of the title bar; a tap runs the same page-0 reload as
     * pull-to-refresh.
     */
    private void addTitleRightItem() {
        ImageView refreshImage = new ImageView(this);
        RelativeLayout.LayoutParams refreshImageParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        refreshImageParam.addRule(RelativeLayout.CENTER_VERTICAL);
        refreshImageParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        refreshImageParam.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.share_geren_margin_right), 0);
        refreshImage.setLayoutParams(refreshImageParam);
        refreshImage.setImageResource(R.drawable.btn_shuaxian);
        mTitleLayout.addView(refreshImage);
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListItems(true);
                LogUtils.log("refresh clicked");
            }
        });
    }

    /**
     * Renders mDatas in two layouts, a product row and a category card; with getViewTypeCount at
     * 2, ListView hands back for reuse only views made for the same type.
     */
    private class ItemAdapter extends BaseAdapter {
        private static final int TYPE_GOOD = 0;
        private static final int TYPE_CATE = 1;

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ItemEntity item = mDatas.get(position);
            if (item.type == ItemEntity.ItemType.ITEM_CATE) {
                return TYPE_CATE;
            }
            if (item.type == ItemEntity.ItemType.ITEM_GOOD) {
                return TYPE_GOOD;
            }
            // Any other type gets BaseAdapter's default of 0, so it is drawn with the product
            // layout.
            return super.getItemViewType(position);
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            int type = getItemViewType(i);
            switch (type) {
                case TYPE_GOOD:
                    ItemHolder holder = null;
                    if (view == null) {
                        view = LayoutInflater.from(ItemListActivity.this).inflate(R.layout.item_list_item, null);
                        holder = new ItemHolder();
                        holder.imageView = (ImageView) view.findViewById(R.id.item_list_item_image);
                        holder.title = (TextView) view.findViewById(R.id.item_list_item_title);
                        holder.price = (TextView) view.findViewById(R.id.item_list_item_price);
                        holder.income = (TextView) view.findViewById(R.id.item_list_item_income);
                        holder.sale = (TextView) view.findViewById(R.id.item_list_item_sale);
                        holder.tips = (TextView) view.findViewById(R.id.item_list_item_tip);
                        holder.buyButton = (Button) view.findViewById(R.id.item_list_item_btn_buy);
                        holder.shareButton = (Button) view.findViewById(R.id.item_list_item_btn_share);
                        view.setTag(holder);
                    } else {
                        holder = (ItemHolder) view.getTag();
                    }
                    final ItemEntity entity = mDatas.get(i);
                    holder.title.setText(entity.title);
                    NetworkHandler.getInstance().setImage(entity.thumb, holder.imageView);
                    holder.price.setText(entity.price);
                    holder.sale.setText("销量" + entity.sale);
                    holder.tips.setText(entity.tips);
                    holder.income.setText("佣金" + entity.info + "元");
                    // Listeners are replaced on every bind because the view is reused, and each
                    // captures this row's entity.
                    holder.buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent webIntent = new Intent(ItemListActivity.this, WebviewActivity.class);
                            // Adds the user id as the query parameter u, using "&" when shareUrl
                            // already has a query and "?" when it has none.
                            webIntent.putExtra(WebviewActivity.WEBVIEW_URL, entity.shareUrl
                                    + (entity.shareUrl.contains("?") ? "&u=" : "?u=") + PreferenceUtils.getUserId());
                            startActivity(webIntent);
                        }
                    });
                    holder.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent shareIntent = new Intent(ItemListActivity.this, ShareActivity.class);
                            shareIntent.putExtra(ShareActivity.SHARE_TYPE, ShareActivity.SHARE_GOOD);
                            shareIntent.putExtra(ShareActivity.SHARE_ENTITY, entity);
                            startActivity(shareIntent);
                        }
                    });
                    break;
                case TYPE_CATE:
                    CateHolder cateHolder = null;
                    if (view == null) {
                        view = LayoutInflater.from(ItemListActivity.this).inflate(R.layout.item_list_header_layout, null);
                        cateHolder = new CateHolder();
                        cateHolder.imageView = (ImageView) view.findViewById(R.id.item_list_header_image);
                        cateHolder.title = (TextView) view.findViewById(R.id.item_list_header_title);
                        cateHolder.tips = (TextView) view.findViewById(R.id.item_list_header_tip);
                        cateHolder.shareButton = (Button) view.findViewById(R.id.item_list_header_share);
                        view.setTag(cateHolder);
                    } else {
                        cateHolder = (CateHolder) view.getTag();
                    }
                    final ItemEntity cateEntity = mDatas.get(i);
                    cateHolder.title.setText(cateEntity.title);
                    cateHolder.tips.setText(cateEntity.tips);
                    NetworkHandler.getInstance().setImage(cateEntity.thumb, cateHolder.imageView);
                    cateHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent shareIntent = new Intent(ItemListActivity.this, ShareActivity.class);
                            shareIntent.putExtra(ShareActivity.SHARE_TYPE, ShareActivity.SHARE_CATE);
                            shareIntent.putExtra(ShareActivity.SHARE_ENTITY, cateEntity);
                            startActivity(shareIntent);
                        }
                    });
                    break;
                default:
            }
            return view;
        }
    }

    /**
     * Holds a product row's child views, found once at inflation and stored in the view's tag.
     */
    private class ItemHolder {
        public ImageView imageView;
        public TextView title;
        public TextView income;
        public TextView price;
        public TextView sale;
        public TextView tips;
        public Button buyButton, shareButton;
    }

    /**
     * Holds a category card's child views, stored in the tag like ItemHolder.
     */
    private class CateHolder {
        public ImageView imageView;
        public TextView title;
        public TextView tips;
        public Button shareButton;
    }
}
