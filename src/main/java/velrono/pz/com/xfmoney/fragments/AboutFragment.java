/*
 * Shows the about screen with two underlined blue link labels rendered from HTML markup. Tapping
 * either label opens WebviewActivity at that link's address, with the current user id appended as
 * the u query parameter.
 */
package velrono.pz.com.xfmoney.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.activities.WebviewActivity;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;

/**
 * 关于界面。
 */
public class AboutFragment extends Fragment implements View.OnClickListener {
    private TextView mXftLink;
    private TextView mForuLink;

    /**
     * Html.fromHtml turns this markup into styled text; the label only displays the address, and
     * onClick opens its own literal copy.
     */
    private static final String XFT_TEXT = "示例商城：<u><font color='blue'>http://m.shop.example</font></u>";
    /**
     * The line break and spaces inside this label affect only how it is displayed; onClick uses a
     * separate literal address without them.
     */
    private static final String FORU_TEXT = "示例创意礼品站：<u><font color='blue'>http://gifts.shop\n        .example</font></u>";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.about_layout, null);
        // Hides the title_layout contained in about_layout while this layout is shown inside the
        // fragment.
        view.findViewById(R.id.title_layout).setVisibility(View.GONE);
        mXftLink = (TextView) view.findViewById(R.id.about_link_xft);
        mXftLink.setOnClickListener(this);
        mXftLink.setText(Html.fromHtml(XFT_TEXT));
        mForuLink = (TextView) view.findViewById(R.id.about_link_foru);
        mForuLink.setOnClickListener(this);
        mForuLink.setText(Html.fromHtml(FORU_TEXT));
        return view;
    }

    @Override
    public void onClick(View v) {
        String url ;
        // Any view other than mXftLink, including mForuLink, falls through to the second address.
        if (v == mXftLink) {
            url = "http://m.shop.example";
        } else {
            url = "http://gifts.shop.example";
        }

        if(url.contains("?")) {
            url += "&u=" + PreferenceUtils.getUserId();
        } else {
            url += "?u=" + PreferenceUtils.getUserId();
        }

        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra(WebviewActivity.WEBVIEW_URL, url);
        startActivity(intent);
    }
}
