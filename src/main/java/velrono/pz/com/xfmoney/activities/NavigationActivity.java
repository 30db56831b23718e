package velrono.pz.com.xfmoney.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;

/**
 * Shown on the first visit only: records the visit and opens MainActivity from its start button.
 */
public class NavigationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout root = new FrameLayout(this);
		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.img_xinshouyindao);
		image.setScaleType(ScaleType.FIT_CENTER);
		root.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		Button start = new Button(this);
		start.setId(R.id.navigation_start);
		start.setText("开始赚钱");
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferenceUtils.putFirstVisit(false);
				startActivity(new Intent(NavigationActivity.this, MainActivity.class));
				finish();
			}
		});
		root.addView(start, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(root);
	}
}
