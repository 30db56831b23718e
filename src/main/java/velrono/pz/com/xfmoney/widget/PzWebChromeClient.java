/*
 * Shows a page's full-screen custom view by adding it over the whole parent and removes it again
 * on hide. Only one view is held at a time, and its callback is kept until hide so the page learns
 * the view is gone.
 */
package velrono.pz.com.xfmoney.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's custom (full-screen video) view in the given parent and removes it on hide.
 */
public class PzWebChromeClient extends WebChromeClient {

    private ViewGroup mParent;
    private View mCustomView;
    private CustomViewCallback mCallback;

    public PzWebChromeClient(Context context, ViewGroup parent) {
        mParent = parent;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show while one view is up is refused at once by telling the new callback its
        // view is already hidden.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCallback = callback;
        mParent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        mParent.removeView(mCustomView);
        mCustomView = null;
        mCallback.onCustomViewHidden();
        mCallback = null;
    }
}
