/*
 * Paged list of withdrawal records shown in an AutoListView. Pull-to-refresh and load-more both
 * call getData, which fetches one page by number. On success it replaces or adds to mDatas and
 * tells the list how many rows the page held; on failure it ends the list's indicator and calls
 * errorOccured. The error, empty and loading views appear only while mDatas is empty, and tapping
 * the error view retries with a refresh. TixianAdapter reads mDatas directly, so every change to
 * it is followed by notifyDataSetChanged.
 */
package velrono.pz.com.xfmoney.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.entities.TixianEntity;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.widget.AutoListView;

import java.util.ArrayList;

public class TixianRecordActivity extends BaseActivity {

    private AutoListView mListView;
    private TixianAdapter mTixianAdapter;
    /**
     * Backing list for the adapter. Only the success callback changes it, so rows already shown
     * stay while a request runs and after it fails.
     */
    private ArrayList<TixianEntity> mDatas = new ArrayList<TixianEntity>();

    private View mErrorView;
    private View mEmptyView;
    private View mLoadingView;

    /**
     * Zero-based index of the next page to load. It becomes one past the page of each successful
     * response, including an empty one, so a successful refresh sets it to 1.
     */
    private int mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tixian_record_layout);

        ((TextView) findViewById(R.id.title_text)).setText("提现记录");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView = (AutoListView) findViewById(R.id.listview);
        mListView.setAdapter(mTixianAdapter = new TixianAdapter());

        mListView.setOnRefreshListener(mListRefreshListener);
        mListView.setOnLoadListener(mListLoadListener);

        mErrorView = findViewById(R.id.tx_record_error);
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData(true);
            }
        });

        mEmptyView = findViewById(R.id.tx_record_empty);

        mLoadingView = findViewById(R.id.tx_record_loading);

        getData(true);
    }

    private void getData(final boolean refresh) {
        // A refresh asks for page 0 but moves mPage only on success, so a failed refresh over
        // listed rows leaves load-more on the next page.
        final int page = refresh ? 0 : mPage;

        // The full-screen loading view is used only when there are no rows. A refresh or load over
        // existing rows relies on the list's own indicator instead.
        if(mDatas.size() == 0) {
            showStateViews(false, false, true);
        }

        // The page number goes in the "num" parameter. After pages 0 and 1 load, mPage is 2 and
        // the next load-more asks for "&num=2".
        String url = XFMoneyApi.getTxRecordApiUrl() + "&num=" + page;
        NetworkHandler.getInstance().get(url, new NetworkHandler.NetworkListener() {
            @Override
            public void networkSuccess(String res) {
                // Hides all three state views first, then shows the empty view again below if the
                // list is still empty after merging.
                showStateViews(false, false, false);

                ArrayList<TixianEntity> datas = XFMoneyApi.parseTxRecordResult(res);

                // Advancing here, before the refresh check, means a refresh of page 0 leaves the
                // next load-more asking for page 1.
                mPage = page + 1;

                if(refresh) {
                    mListView.onRefreshComplete();
                    // The old rows are cleared only once the refresh reply has arrived, so they
                    // stay on screen while it loads.
                    mDatas.clear();
                } else {
                    mListView.onLoadComplete();
                }

                // The row count of this page alone, not the total, is what setResultSize gets. A
                // null parse result counts as zero rows.
                int resultNum = 0;
                if(datas != null) {
                    resultNum = datas.size();
                    mDatas.addAll(datas);
                }

                if(mDatas.size() == 0) {
                    showStateViews(false, true, false);
                }

                mListView.setResultSize(resultNum);

                mTixianAdapter.notifyDataSetChanged();

            }

            @Override
            public void networkFailure(VolleyError error) {

                // When rows are already listed, a failure keeps them and shows no error view. Only
                // the list's own error state is set.
                if(mDatas.size() == 0) {
                    showStateViews(true, false, false);
                }

                if(refresh) {
                    mListView.onRefreshComplete();
                } else {
                    mListView.onLoadComplete();
                }

                mListView.errorOccured();
            }
        }, true);
    }

    /**
     * Initialised as fields when the instance is built, so both listeners exist by the time
     * onCreate registers them.
     */
    private AutoListView.OnRefreshListener mListRefreshListener = new AutoListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getData(true);
        }
    };

    private AutoListView.OnLoadListener mListLoadListener = new AutoListView.OnLoadListener() {
        @Override
        public void onLoad() {
            getData(false);
        }
    };

    /**
     * getItem and getItemId return fixed values. getView fetches the entity from mDatas by
     * position itself.
     */
    private class TixianAdapter extends BaseAdapter {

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
        public View getView(int pos, View reuseView, ViewGroup parent) {
            // Holder pattern: the item layout is inflated and its TextViews are looked up once per
            // new row view, then found again through the view's tag when the row is reused.
            TixianHolder holder = null;
            if(reuseView == null) {
                reuseView = LayoutInflater.from(TixianRecordActivity.this).inflate(R.layout.tixian_item_layout, null);
                holder = new TixianHolder();
                holder.tixianDate = (TextView) reuseView.findViewById(R.id.tixian_item_date);
                holder.tixianMoney = (TextView) reuseView.findViewById(R.id.tixian_item_money);
                holder.tixianTitle = (TextView) reuseView.findViewById(R.id.tixian_item_title);
                reuseView.setTag(holder);
            } else {
                holder = (TixianHolder) reuseView.getTag();
            }

            TixianEntity entity = mDatas.get(pos);
            holder.tixianDate.setText(entity.date);
            // The "+" prefix is added to every amount, whatever the record's status.
            holder.tixianMoney.setText("+" + entity.money);
            holder.tixianTitle.setText(entity.status);

            return reuseView;
        }
    }

    private class TixianHolder {
        public TextView tixianDate;
        public TextView tixianMoney;
        public TextView tixianTitle;
    }

    /**
     * Each flag sets one view on its own, so any mix can show, and passing all false hides all
     * three.
     */
    private void showStateViews(boolean error, boolean empty, boolean loading) {
        mErrorView.setVisibility(error ? View.VISIBLE : View.GONE);
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
