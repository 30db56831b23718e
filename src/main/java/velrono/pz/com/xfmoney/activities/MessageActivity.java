/*
 * Shows one message passed in through the intent: its title and date go into text views and its
 * HTML body is drawn in a WebView, with a back control in the title bar that closes the screen.
 * All of the work happens once in onCreate.
 */
package velrono.pz.com.xfmoney.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.entities.MessageEntity;
import velrono.pz.com.xfmoney.net.utils.LogUtils;

public class MessageActivity extends BaseActivity {

	public static final String MESSAGE_ENTITY = "message_entity";

	private MessageEntity mEntity;

	private WebView mWebview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must put a MessageEntity under MESSAGE_ENTITY; without it the screen cannot
		// show anything.
		mEntity = (MessageEntity) getIntent().getSerializableExtra(
				MESSAGE_ENTITY);
		if (mEntity == null) {
			throw new IllegalStateException(
					"message activity opened without a valid message entity");
		}
		// Android requires window features to be requested before setContentView adds content, so
		// this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_activity_layout);
		((TextView) findViewById(R.id.title_text)).setText("消息");
		findViewById(R.id.title_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		((TextView) findViewById(R.id.message_activity_title))
				.setText(mEntity.title);
		((TextView) findViewById(R.id.message_activity_date))
				.setText(mEntity.date);
		mWebview = (WebView) findViewById(R.id.message_webview);
		mWebview.setVerticalScrollBarEnabled(false);
		mWebview.setHorizontalScrollBarEnabled(false);
		// SINGLE_COLUMN fits the message body to the view's width, and the scroll bars above are
		// hidden.
		mWebview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets this WebView load tapped links itself rather than passing
				// them to another app.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				LogUtils.log("onPageStarted " + url);
			}
		});
		// The body is rendered from the string itself, not fetched; the charset in the MIME type
		// keeps the Chinese text readable.
		mWebview.loadDataWithBaseURL(null, mEntity.content, "text/html; charset=UTF-8",
				"UTF-8", null);
		LogUtils.log(mEntity.content);
	}

}
