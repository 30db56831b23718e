/*
 * Shows the beginner guide as HTML fetched from the server and rendered in a WebView inside a
 * pull-to-refresh container. getContent is the only fetch path, and it runs on creation, on
 * pull-down and when the error view is tapped. It shows the loading view, then on success parses
 * the response into mContent and renders it; on failure it shows the error view. showStateViews
 * decides which of the error, empty and loading overlays are visible around the page.
 */
package velrono.pz.com.xfmoney.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.volley.VolleyError;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.pulltorefresh.PullToRefreshBase;
import velrono.pz.com.xfmoney.pulltorefresh.PullToRefreshWebView;

public class GuideActivity extends BaseActivity{

    private PullToRefreshWebView mRefreshWebView;
    private WebView mWebView;
    private View mErrorView, mEmptyView, mLoadingView;

    private String mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_layout);
        ((TextView)findViewById(R.id.title_text)).setText("新手引导");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mRefreshWebView = (PullToRefreshWebView) findViewById(R.id.guide_webview);
        mRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                // The refresh indicator is completed as soon as the request is issued, not when
                // the response arrives. So it can disappear while the loading view is still
                // showing.
                getContent();
                refreshView.onRefreshComplete();
            }
        });
        mWebView = mRefreshWebView.getRefreshableView();
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Returning false lets this WebView load tapped links itself, so they stay inside the
        // screen and are not handed to another app.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        mErrorView = findViewById(R.id.guide_error_view);
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContent();
            }
        });
        mEmptyView = findViewById(R.id.guide_empty_view);
        mLoadingView = findViewById(R.id.guide_loading);

        getContent();
    }

    /**
     * Each flag controls one view. Passing all false hides every overlay, which the success path
     * does when content is present.
     */
    private void showStateViews(boolean error, boolean empty, boolean loading){
        mErrorView.setVisibility(error ? View.VISIBLE : View.GONE);
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void getContent(){
        // The loading view is shown on every fetch, including refreshes and error retries.
        showStateViews(false, false, true);
        NetworkHandler.getInstance().get(XFMoneyApi.getRookieGuideUrl(),
                new NetworkHandler.NetworkListener() {
                    @Override
                    public void networkSuccess(String response) {
                        mContent = XFMoneyApi.parseRookieGuideResult(response);
                        // The empty view is shown when the parsed content is null or empty, but
                        // loadDataWithBaseURL still runs with that value.
                        showStateViews(false, TextUtils.isEmpty(mContent), false);
                        // With a null base URL the HTML string itself is rendered as the page, so
                        // nothing is fetched by address.
                        mWebView.loadDataWithBaseURL(null, mContent, "text/html; charset=UTF-8", "UTF-8", null);
                    }

                    @Override
                    public void networkFailure(VolleyError error) {
                        // On failure the page rendered earlier stays in the WebView; only the
                        // overlay views change.
                        showStateViews(true, false, false);
                    }
                }, false);
    }

}
