package velrono.pz.com.xfmoney.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps a scrollable view under a header that a pull down, while the view is scrolled to the top,
 * opens; releasing past the threshold calls the OnRefreshListener.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private T mRefreshableView;
    private TextView mHeader;
    private int mRefreshHeight;
    private int mTouchSlop;
    private float mDownY = -1;
    private boolean mRefreshing;
    private OnRefreshListener<T> mOnRefreshListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mRefreshHeight = (int) (50 * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        mRefreshableView = createRefreshableView(context, attrs);
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        setHeader(0, "下拉刷新");
    }

    private void setHeader(int height, String text) {
        mHeader.getLayoutParams().height = height;
        mHeader.setText(text);
        mHeader.requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mRefreshing) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = mRefreshableView.getScrollY() == 0 ? ev.getY() : -1;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Takes the gesture over only for a downward drag that starts at the top.
            return mDownY >= 0 && ev.getY() - mDownY > mTouchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mRefreshableView.getScrollY() == 0 ? ev.getY() : -1;
                return mDownY >= 0;
            case MotionEvent.ACTION_MOVE:
                if (mDownY >= 0) {
                    int pull = (int) Math.max(0, (ev.getY() - mDownY) / 2);
                    setHeader(pull, pull >= mRefreshHeight ? "松开刷新" : "下拉刷新");
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDownY >= 0 && mOnRefreshListener != null
                        && ev.getAction() == MotionEvent.ACTION_UP
                        && (ev.getY() - mDownY) / 2 >= mRefreshHeight) {
                    mRefreshing = true;
                    setHeader(mRefreshHeight, "正在刷新...");
                    mOnRefreshListener.onRefresh(this);
                } else {
                    setHeader(0, "下拉刷新");
                }
                mDownY = -1;
                return true;
            default:
        }
        return super.onTouchEvent(ev);
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }
}
