package velrono.pz.com.xfmoney.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-to-refresh header row at position 0 and a footer that asks for the next
 * page when it comes into view.
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {
    private TextView mHeaderText;
    private TextView mFooter;
    private int mRefreshHeight;
    private float mDownY = -1;
    private boolean mRefreshing;
    private boolean mLoading;
    private boolean mHasMore = true;
    private boolean mError;
    private OnRefreshListener mRefreshListener;
    private OnLoadListener mLoadListener;

    public AutoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshHeight = (int) (50 * getResources().getDisplayMetrics().density);
        // The text sits in a wrapper so its height (0 when idle) is exactly what the row shows.
        LinearLayout header = new LinearLayout(context);
        mHeaderText = new TextView(context);
        mHeaderText.setGravity(Gravity.CENTER);
        header.addView(mHeaderText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setMinHeight(mRefreshHeight);
        mFooter.setText("加载更多");
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mError = false;
                load();
            }
        });
        addFooterView(mFooter, null, false);
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mLoadListener = listener;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        setHeader(0, "下拉刷新");
    }

    public void onLoadComplete() {
        mLoading = false;
        mFooter.setText(mHasMore ? "加载更多" : "没有更多了");
    }

    /** A page of 0 rows ends loading; any other size allows the next page. */
    public void setResultSize(int size) {
        mHasMore = size > 0;
        mError = false;
        mFooter.setText(mHasMore ? "加载更多" : "没有更多了");
    }

    /** Shows the failure; scrolling the footer away and back, or tapping it, tries again. */
    public void errorOccured() {
        mError = true;
        mFooter.setText("加载失败，点击重试");
    }

    private void setHeader(int height, String text) {
        mHeaderText.getLayoutParams().height = height;
        mHeaderText.setText(text);
        mHeaderText.requestLayout();
    }

    private void load() {
        if (mLoadListener == null || mLoading || mRefreshing || !mHasMore || mError) {
            return;
        }
        mLoading = true;
        mFooter.setText("正在加载...");
        mLoadListener.onLoad();
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A row may take the down event, so the pull's start is noted here too.
        if (!mRefreshing && ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = isAtTop() ? ev.getY() : -1;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mRefreshing) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = isAtTop() ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDownY < 0 && isAtTop()) {
                        mDownY = ev.getY();
                    }
                    if (mDownY >= 0) {
                        int pull = (int) Math.max(0, (ev.getY() - mDownY) / 2);
                        setHeader(pull, pull >= mRefreshHeight ? "松开刷新" : "下拉刷新");
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDownY >= 0 && mRefreshListener != null
                            && ev.getAction() == MotionEvent.ACTION_UP
                            && (ev.getY() - mDownY) / 2 >= mRefreshHeight) {
                        mRefreshing = true;
                        setHeader(mRefreshHeight, "正在刷新...");
                        mRefreshListener.onRefresh();
                    } else {
                        setHeader(0, "下拉刷新");
                    }
                    mDownY = -1;
                    break;
                default:
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean hasRows = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
        if (!hasRows || firstVisibleItem + visibleItemCount < totalItemCount) {
            // The footer is out of view, so the next time it shows may retry after an error.
            if (mError) {
                mError = false;
                mFooter.setText(mHasMore ? "加载更多" : "没有更多了");
            }
            return;
        }
        load();
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
