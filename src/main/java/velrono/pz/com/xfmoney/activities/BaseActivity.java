package velrono.pz.com.xfmoney.activities;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * Common base of the app's screens; like MainActivity it reports resume and pause to the
 * analytics agent.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
