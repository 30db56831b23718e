/*
 * Returning false lets the same WebView load every link that is clicked, instead of handing it to
 * another app.
 */
package velrono.pz.com.xfmoney.widget;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PzWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
