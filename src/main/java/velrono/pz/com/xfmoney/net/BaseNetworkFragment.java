/*
 * Switches a fragment's loading, empty and error views to match a request's progress.
 * NetworkHandler calls setNetworkStatus with LOADING before a request and with DONE or FAILURE
 * from its callbacks. Each view is fetched once from a subclass hook, kept in a field, and from
 * then on only shown or hidden (VISIBLE or GONE). Every handled status touches all three views, so
 * a subclass must return non-null views from all three hooks before the first status change, or an
 * IllegalArgumentException is thrown.
 */
package velrono.pz.com.xfmoney.net;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 使用{@link NetworkHandler#get(String, NetworkHandler.NetworkListener, BaseNetworkFragment, boolean)}时，
 * 如果需要跟踪网络请求的过程（即加载中，成功，失败：{@link NetworkStatus#NETWORK_STATUS_LOADING}，
 * {@link NetworkStatus#NETWORK_STATUS_DONE}，
 * {@link NetworkStatus#NETWORK_STATUS_FAILURE}）
 * 可以将页面的fragment继承此类来达到跟踪网络请求的目的。通过{@link #setNetworkStatus}方法来设置当前的网络请求状态
 * 子类可以设置相应的loading,error,empty界面来显示当前请求状态的ui
 * 子类必须要设置empty时应显示的内容
 * 注意：如果返回null则会抛出IllegalArgumentException
 *
 */
public abstract class BaseNetworkFragment extends Fragment{
    private boolean networkUiViewAdded = false;
    private View loadingView;
    private View emptyView;
    private View errorView;

    /**
     * These hooks return null by default. Override each one, because each handled status shows or
     * hides all three views.
     */
    protected View getErrorView(){
        return null;
    }

    protected View getLoadingView(){
        return null;
    }

    protected View getEmptyView(){
        return null;
    }


    /**
     * Consulted only on DONE, after the listener has run, to decide whether the empty view shows.
     */
    protected abstract boolean isContentEmpty();

    private void showEmptyView(boolean show){
        // The view is resolved lazily and cached, so the hook runs once per fragment instance and
        // a view swapped in later is not picked up.
        if(emptyView == null){
            emptyView = getEmptyView();
            if(emptyView == null){
                throw new IllegalArgumentException("emptyview cannot be null");
            }
        }

        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showErrorView(boolean show){
        if(errorView == null){
            errorView = getErrorView();
            if(errorView == null){
                throw new IllegalArgumentException("errorview cannot be null");
            }
        }

        errorView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showLoadingView(boolean show){
        if(loadingView == null){
            loadingView = getLoadingView();
            if(loadingView == null){
                throw new IllegalArgumentException("loadingview cannot be null");
            }
        }

        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setNetworkStatus(NetworkStatus status){
        switch (status){
            case NETWORK_STATUS_LOADING:
                showLoadingView(true);
                showEmptyView(false);
                showErrorView(false);
                break;
            case NETWORK_STATUS_DONE:
                showLoadingView(false);
                showErrorView(false);
                //show empty view only when content is empty
                showEmptyView(isContentEmpty());
                break;
            case NETWORK_STATUS_FAILURE:
                showLoadingView(false);
                showEmptyView(false);
                showErrorView(true);
                break;
            default:
                break;
        }
    }
}
