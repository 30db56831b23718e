/*
 * Shows a contact screen with two tappable links whose text is built from small HTML strings.
 * Tapping either link opens WebviewActivity on the matching site, with the stored user id appended
 * as the u query parameter.
 */
package velrono.pz.com.xfmoney.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;

public class AboutActivity extends BaseActivity implements View.OnClickListener{

    private TextView mXftLink;
    private TextView mForuLink;

    /**
     * Html.fromHtml turns these strings into underlined blue text for display only; the address
     * that is actually opened is chosen separately in onClick.
     */
    private static final String XFT_TEXT = "示例商城：<u><font color='blue'>http://m.shop.example</font></u>";
    private static final String FORU_TEXT =
            "示例礼品站：<u><font color='blue'>http://gifts.shop\n        .example</font></u>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_layout);
        ((TextView)findViewById(R.id.title_text)).setText("联系我们");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mXftLink = (TextView)findViewById(R.id.about_link_xft);
        mXftLink.setOnClickListener(this);
        mXftLink.setText(Html.fromHtml(XFT_TEXT));

        mForuLink = (TextView)findViewById(R.id.about_link_foru);
        mForuLink.setOnClickListener(this);
        mForuLink.setText(Html.fromHtml(FORU_TEXT));
    }

    @Override
    public void onClick(View v) {
        String url;
        // Only the two link views register this listener, so any view other than the first link is
        // treated as the second.
        if (v == mXftLink){
            url = "http://m.shop.example";
        }else{
            url = "http://gifts.shop.example";
        }

        // The separator depends on whether a query string already exists. Neither address has one,
        // so each becomes the base address followed by ?u= and the stored id.
        if (url.contains("?")){
            url = url + "&u=" + PreferenceUtils.getUserId();
        }else{
            url = url + "?u=" + PreferenceUtils.getUserId();
        }
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra(WebviewActivity.WEBVIEW_URL, url);
        startActivity(intent);
    }
}
