/*
 * The main screen: a five-page ViewPager of fragments with a bottom tab menu, a title bar that
 * changes with the page, and a press-back-twice exit. Selecting a page, whether by swipe, tab tap,
 * the title's user icon or an incoming intent, ends in onPageSelected. That method syncs tab
 * highlights, the title, the back arrow and the account refresh. PageFragmentAdapter keeps the
 * fragments in fields so the activity can reach the account fragment. onCreate also starts push
 * messaging and an update check.
 */
package velrono.pz.com.xfmoney.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.fragments.AboutFragment;
import velrono.pz.com.xfmoney.fragments.AccountFragment;
import velrono.pz.com.xfmoney.fragments.MessageFragment;
import velrono.pz.com.xfmoney.fragments.ShareFragment;
import velrono.pz.com.xfmoney.fragments.UserFragment;
import velrono.pz.com.xfmoney.net.utils.LogUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

public class MainActivity extends FragmentActivity {
    private ViewPager mViewPager;
    private PageFragmentAdapter mPageAdapter;
    private ShareFragment mShareFragment;
    private MessageFragment mMessageFragment;
    private AccountFragment mAccountFragment;
    private AboutFragment mAboutFragment;
    private UserFragment mUserFragment;

    private LinearLayout mBottomMenu;
    protected RelativeLayout mTitleLayout;

    protected ImageView mBackImage;
    protected TextView mTitleText;
    /**
     * Back presses counted within the current window; mHandler resets it to 0.
     */
    private int mBackClickCount;
    /**
     * Milliseconds a second back press has to arrive in to exit.
     */
    private static final long BACK_CLICK_GAP = 2000;

    /**
     * Intent extra holding the page to show when the activity receives a new intent.
     */
    public static final String MOVE_TO_TAB = "move_to_tab";

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session calls, paired between onResume and onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        mBackImage = (ImageView) findViewById(R.id.title_back);
        // Page 0 is home, so the back arrow is hidden there; elsewhere it returns to page 0.
        mBackImage.setVisibility(View.GONE);
        mBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(0, true);
            }
        });
        mTitleText = (TextView) findViewById(R.id.title_text);
        mViewPager = (ViewPager) findViewById(R.id.share_view_pager);
        mPageAdapter = new PageFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // nothing
            }

            @Override
            public void onPageSelected(int i) {
                // Highlights the tab whose index matches the page; page 4 has its own title but no
                // tab is highlighted for it unless the menu has a fifth child.
                for (int j = 0; j < mBottomMenu.getChildCount(); j++) {
                    View child = mBottomMenu.getChildAt(j);
                    child.setSelected(i == j);
                }
                changeTitleBasedOnPosition(i);
                // Re-fetches account data each time page 2 is shown.
                if (i == 2 && mAccountFragment != null) {
                    mAccountFragment.refreshData();
                }
                mBackImage.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // nothing
            }
        });
        // With five pages and a limit of 4, every page is kept alive from any position, so the
        // cached fragments keep their views.
        mViewPager.setOffscreenPageLimit(4);
        mBottomMenu = (LinearLayout) findViewById(R.id.bottom_menu);
        for (int i = 0; i < mBottomMenu.getChildCount(); i++) {
            View child = mBottomMenu.getChildAt(i);
            child.setOnClickListener(mBottomMenuClickListener);
            child.setSelected(false);
        }
        // Selecting the page that is already current fires no onPageSelected, so the tab highlight
        // and the title are set by hand below.
        mViewPager.setCurrentItem(0);
        mBottomMenu.getChildAt(0).setSelected(true);
        changeTitleBasedOnPosition(0);
        PushAgent pushAgent = PushAgent.getInstance(this);

        // Push messaging is enabled before onAppStart, and the registration id is logged.
        pushAgent.enable();
        pushAgent.onAppStart();

        String deviceToken = UmengRegistrar.getRegistrationId(this);
        LogUtils.log("token : " + deviceToken);

        XFMoneyUtils.checkUpdate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        // Values outside 0 to 3, including the -1 default for a missing extra, are ignored, so a
        // new intent cannot open page 4.
        int tab = intent.getIntExtra(MOVE_TO_TAB, -1);
        LogUtils.log("onNewIntent : " + tab);
        if (tab >= 0 && tab < 4) {
            mViewPager.setCurrentItem(tab, true);
        }
    }

    @Override
    public void onBackPressed() {
        // First press: count 1, a reset is scheduled for 2000 ms later and a toast is shown. A
        // second press before the reset makes the count 2 and exits.
        mBackClickCount++;
        if (mBackClickCount == 2) {
            finish();
        } else {
            mHandler.sendEmptyMessageDelayed(0, BACK_CLICK_GAP);
            Toast.makeText(this, "再次点击back键退出应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fires BACK_CLICK_GAP after a first back press and restarts the count.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBackClickCount = 0;
        }
    };

    private void changeTitleBasedOnPosition(int position) {
        // Removes the right-hand icon left by an earlier page 0, found by its id, so it appears
        // only on page 0 and never twice.
        View previousImage = mTitleLayout.findViewById(R.id.title_right_item_id);
        if (previousImage != null) {
            mTitleLayout.removeView(previousImage);
        }
        switch (position) {
            case 0:
                mTitleText.setText("幸福推广");
                ImageView userImage = new ImageView(this);
                RelativeLayout.LayoutParams userImageParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                userImageParam.addRule(RelativeLayout.CENTER_VERTICAL);
                userImageParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                userImageParam.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.share_geren_margin_right), 0);
                userImage.setLayoutParams(userImageParam);
                userImage.setId(R.id.title_right_item_id);
                userImage.setImageResource(R.drawable.btn_geren);
                mTitleLayout.addView(userImage);
                userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The user icon is the way this screen offers to reach page 4.
                        mViewPager.setCurrentItem(4);
                    }
                });

                break;
            case 1:
                mTitleText.setText("消息");
                break;
            case 2:
                mTitleText.setText("结算");
                break;
            case 3:
                mTitleText.setText("联系我们");
                break;
            case 4:
                mTitleText.setText("个人中心");
                break;
        }
    }


    private View.OnClickListener mBottomMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finds the index of the tapped child and highlights only that child.
            int index = 0;
            for (int i = 0; i < mBottomMenu.getChildCount(); i++) {
                View child = mBottomMenu.getChildAt(i);
                child.setSelected(child == view);
                if (child == view) {
                    index = i;
                }
            }
            // Tapping the current tab does nothing; otherwise onPageSelected handles the title and
            // the rest.
            if (index != mViewPager.getCurrentItem()) {
                mViewPager.setCurrentItem(index, true);
            }
        }
    };

    private class PageFragmentAdapter extends FragmentPagerAdapter {
        public PageFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Fragments are cached in fields so that MainActivity can call into them, such as
         * refreshData on the account tab. After a restore, FragmentPagerAdapter reuses its own
         * instances and may not call this, so instantiateItem takes the account tab's.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (mShareFragment == null) {
                        mShareFragment = new ShareFragment();
                    }
                    fragment = mShareFragment;
                    break;
                case 1:
                    if (mMessageFragment == null) {
                        mMessageFragment = new MessageFragment();
                    }
                    fragment = mMessageFragment;
                    break;
                case 2:
                    if (mAccountFragment == null) {
                        mAccountFragment = new AccountFragment();
                        mAccountFragment.setAccountListener(mAccountGoShareListener);
                    }
                    fragment = mAccountFragment;
                    break;
                case 3:
                    if (mAboutFragment == null) {
                        mAboutFragment = new AboutFragment();
                    }
                    fragment = mAboutFragment;
                    break;
                case 4:
                    if (mUserFragment == null) {
                        mUserFragment = new UserFragment();
                    }
                    fragment = mUserFragment;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a restored fragment instead of calling getItem, so the
            // field and its listener are reset to whatever it returns for page 2.
            Object fragment = super.instantiateItem(container, position);
            if (position == 2) {
                mAccountFragment = (AccountFragment) fragment;
                mAccountFragment.setAccountListener(mAccountGoShareListener);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Five pages: share, message, account, about and user, in that order.
            return 5;
        }
    }

    /**
     * The account page's go-share action brings the user back to page 0.
     */
    private AccountFragment.AccountEventListener mAccountGoShareListener = new AccountFragment.AccountEventListener() {
        @Override
        public void goShareClicked() {
            mViewPager.setCurrentItem(0, true);
        }
    };
}
