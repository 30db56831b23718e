/*
 * Shows one page in an embedded web view with back, forward, refresh and exit controls. The start
 * URL comes from a required intent extra, and onCreate throws if it is missing or empty. The web
 * view client keeps link navigation inside the view, shows a progress bar while a page loads,
 * cancels any load that reports an SSL error, and updates whether back and forward are enabled at
 * each page start and finish.
 */
package velrono.pz.com.xfmoney.activities;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.net.utils.LogUtils;
import velrono.pz.com.xfmoney.widget.PzWebView;

public class WebviewActivity extends BaseActivity {
    private PzWebView mWebView;
    private String mIndexUrl;
    private ImageView mBackView;
    private ImageView mForwardView;
    private ImageView mRefreshView;
    private ImageView mCloseView;
    private ProgressBar mLoading;

    public static final String WEBVIEW_URL = "webview_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIndexUrl = getIntent().getStringExtra(WEBVIEW_URL);
        // An empty extra is rejected before the layout is set, so the activity never shows a blank
        // page.
        if (TextUtils.isEmpty(mIndexUrl))
            throw new IllegalStateException("webview activity opened without valid url");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview_layout);
        mWebView = (PzWebView) findViewById(R.id.webView);
        // The client callbacks use mLoading and the buttons, which are looked up below; loadUrl
        // runs last in onCreate, after all of them are assigned.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String s) {
                LogUtils.log("webview shouldOverrideUrlLoading " + s);
                // Returning false lets the WebView load every URL itself instead of passing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogUtils.log("webview onPageStarted " + url);
                mLoading.setVisibility(View.VISIBLE);
                setButtonEnabled();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtils.log("webview onPageFinished " + url);
                mLoading.setVisibility(View.GONE);
                setButtonEnabled();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                LogUtils.log("webview onReceivedSslError");
                // Cancelling stops the load of a page whose certificate check failed.
                handler.cancel();
            }
        });
        mLoading = (ProgressBar) findViewById(R.id.webview_loading);
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mBackView = (ImageView) findViewById(R.id.btn_back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.goBack();
            }
        });
        mForwardView = (ImageView) findViewById(R.id.btn_forward);
        mForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.goForward();
            }
        });
        mRefreshView = (ImageView) findViewById(R.id.btn_refresh);
        mRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.reload();
            }
        });
        // This is the same btn_exit view found above, so this listener replaces the earlier one;
        // both finish the activity.
        mCloseView = (ImageView) findViewById(R.id.btn_exit);
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mWebView.loadUrl(mIndexUrl);
    }

    /**
     * Reads the web view's history so the back and forward buttons are enabled only when there is
     * a page to move to.
     */
    private void setButtonEnabled() {
        mBackView.setEnabled(mWebView.canGoBack());
        mForwardView.setEnabled(mWebView.canGoForward());
    }
}
