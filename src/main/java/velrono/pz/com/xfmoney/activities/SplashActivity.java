package velrono.pz.com.xfmoney.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;

public class SplashActivity extends BaseActivity {

	/**
	 * Routes first visits to NavigationActivity and all others to MainActivity. It then finishes,
	 * so back never returns to the splash.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (PreferenceUtils.getFirstVisit()) {
				SplashActivity.this.startActivity(new Intent(SplashActivity.this, NavigationActivity.class));
			} else {
				SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
			}
			SplashActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView image = new ImageView(this);
		image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		image.setImageResource(R.drawable.loading);
		image.setScaleType(ScaleType.FIT_XY);
		setContentView(image);
		// Holds the full-screen splash image for 3000 ms before routing.
		mHandler.sendMessageDelayed(Message.obtain(), 3000);
	}

	/**
	 * A recreated splash schedules its own routing, so this instance's pending one is dropped.
	 */
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Left empty so back is ignored and the splash cannot be closed before routing runs.
	 */
	@Override
	public void onBackPressed() {
	}

}
