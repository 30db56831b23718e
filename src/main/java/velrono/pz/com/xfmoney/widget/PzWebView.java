/*
 * Configures a WebView once, at construction, for pages that run scripts and use DOM storage and
 * an app cache. Zoom works without on-screen buttons, and the cache policy is picked from the
 * connectivity at that moment. All four constructors store the context and then run init, which
 * all other setup relies on. Downloads are not handled in the view; their URL is passed to
 * XFMoneyUtils.assignToBrowser. The chrome client set last is remembered so that stopVideo can
 * close a full-screen custom view.
 */
package velrono.pz.com.xfmoney.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

import java.lang.reflect.Field;

public class PzWebView extends WebView implements DownloadListener {

    private ViewGroup mVideoParentView;
    private Context mContext;
    /**
     * Holds the most recently set chrome client, and is null until one is set.
     */
    private WebChromeClient mPzWebChromeClient;

    public PzWebView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public PzWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public PzWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    @SuppressLint("NewApi")
    public PzWebView(Context context, AttributeSet attrs, int defStyle,
                     boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        mContext = context;
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void init() {
        setDownloadListener(this);
        // The cache mode is decided only here, so later changes in connectivity do not update it.
        setCacheMode();
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setNeedInitialFocus(false);
        settings.setSupportMultipleWindows(false);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setSupportZoom(true);
        // Built-in zoom provides pinch gestures; the branch below hides the button overlay that
        // comes with it.
        settings.setBuiltInZoomControls(true);
        // From Honeycomb on, a setting hides the buttons; older versions need the reflection in
        // setZoomControlGone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        } else {
            setZoomControlGone(this);
        }
        settings.setAppCacheEnabled(true);
        // 8 * 1024 * 1024 = 8388608 bytes, an 8 MB ceiling for the app cache.
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setAppCachePath(mContext.getCacheDir().getAbsolutePath());

        settings.setDatabaseEnabled(true);

        // getDir creates the app-private databases directory if needed and returns it, so
        // setDatabasePath always gets a path that exists.
        String dir = mContext.getDir("databases", Context.MODE_PRIVATE)
                .getPath();
        settings.setDatabasePath(dir);

        if (mVideoParentView != null) {
            mPzWebChromeClient = new PzWebChromeClient(mContext,
                    mVideoParentView);
            setWebChromeClient(mPzWebChromeClient);
        }

        setWebViewClient(new PzWebViewClient());

    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        mPzWebChromeClient = client;
        super.setWebChromeClient(client);
    }

    public void stopVideo() {
        if (mPzWebChromeClient != null) {
            mPzWebChromeClient.onHideCustomView();
        }
    }

    private void setZoomControlGone(WebView webView) {
        Class<?> webViewClass = WebView.class;
        Field field;
        try {
            // Replaces WebView's private zoomButtonsController with one whose controls are GONE.
            // If the field is missing or cannot be accessed, the stack trace is printed and the
            // zoom buttons stay as they were.
            field = webViewClass.getDeclaredField("zoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController zoomButtonsController = new ZoomButtonsController(
                    webView);
            zoomButtonsController.getZoomControls().setVisibility(View.GONE);
            try {
                field.set(webView, zoomButtonsController);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    private void setCacheMode() {
        // With a connection, pages load normally. Without one, cached copies are used even if
        // expired, falling back to the network.
        if (XFMoneyUtils.isNetworkAvailable(mContext)) {
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        XFMoneyUtils.assignToBrowser(mContext, url);
    }

}
