/*
 * Shows the account tab: the user's balance, the two newest income and order records, and buttons
 * to withdraw, see all income, and go share. Balance and records come from two separate GET
 * requests through NetworkHandler, started when the view is created, on every resume, and on
 * pull-to-refresh. Only the record request also passes this fragment, which supplies the loading,
 * error and empty views and isContentEmpty to BaseNetworkFragment. Sharing is forwarded to an
 * AccountEventListener that the host sets, and withdrawal is gated by the review status stored in
 * PreferenceUtils.
 */
package velrono.pz.com.xfmoney.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.activities.IncomeDetailActivity;
import velrono.pz.com.xfmoney.activities.NewUserInfoActivity;
import velrono.pz.com.xfmoney.activities.TixianActivity;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.entities.AccountEntity;
import velrono.pz.com.xfmoney.net.BaseNetworkFragment;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.pulltorefresh.PullToRefreshBase;
import velrono.pz.com.xfmoney.pulltorefresh.PullToRefreshScrollView;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

import java.util.ArrayList;

/**
 * 账户页面。
 */
public class AccountFragment extends BaseNetworkFragment {
    /**
     * fragment 和activity沟通的监听器。
     */
    public interface AccountEventListener {
        /**
         * 去分享按钮被点击
         */
        public void goShareClicked();
    }

    /**
     * Null until setAccountListener is called; while it is null, the share button does nothing.
     */
    private AccountEventListener mListener;

    /**
     * Last parsed balance; it stays 0.0 until a balance response arrives.
     */
    private double mUserMoney;

    private TextView mTakeMoneyButton;
    private TextView mSeeMoreButton;
    private Button mGoShareButton;
    private TextView mAccountMoneyText;
    private View mLoadingView;
    private View mErrorView;
    private View mEmptyView;
    private LinearLayout mIncomeDetailFirst;
    private LinearLayout mIncomeDetailSecond;

    private PullToRefreshScrollView mScrollView;

    /**
     * Starts empty and is replaced by each parse of the income response; isContentEmpty and
     * networkSuccess both treat null like an empty list.
     */
    private ArrayList<AccountEntity> mIncomeArray = new ArrayList<AccountEntity>();

    @Override
    protected boolean isContentEmpty() {
        // Both null and zero records count as empty.
        return mIncomeArray == null || mIncomeArray.size() <= 0;
    }

    /**
     * 设置监听器。
     *
     * @param li 监听器
     */
    public void setAccountListener(AccountEventListener li) {
        this.mListener = li;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.account_fragment_layout, null);
        mTakeMoneyButton = (TextView) view.findViewById(R.id.take_money);
        mTakeMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases by review status: approved opens withdrawal, committing shows a
                // waiting notice, and any other value asks whether to open NewUserInfoActivity
                // with EDITABLE set to true.
                int status = PreferenceUtils.getShenheZt();
                if(status == NewUserInfoActivity.INFO_APPROVED) {
                    startActivity(new Intent(getActivity(), TixianActivity.class));
                }  else if(status == NewUserInfoActivity.INFO_COMMITTING) {
                    XFMoneyUtils.showAlertView(getActivity(), "您的资料正在审核中，审核通过后才可以提现哟。");
                } else {
                    XFMoneyUtils.showAlertView(getActivity(), "您还没有填写您的"
                            + "资料，要现在去填写吗？", new DialogInterface.OnClickListener
                            () {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent i=new Intent(getActivity(), NewUserInfoActivity.class);
                            i.putExtra(NewUserInfoActivity.EDITABLE, true);
                            startActivity(i);
                        }
                    }, true);
                }
            }
        });
        mSeeMoreButton = (TextView) view.findViewById(R.id.more_btn);
        mSeeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), IncomeDetailActivity.class));
            }
        });
        mGoShareButton = (Button) view.findViewById(R.id.money_btn);
        mGoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.goShareClicked();
                }
            }
        });
        mIncomeDetailFirst = (LinearLayout) view.findViewById(R.id.income_item_0);
        mIncomeDetailSecond = (LinearLayout) view.findViewById(R.id.income_item_1);
        mAccountMoneyText = (TextView) view.findViewById(R.id.account_money);
        // 状态View的初始化
        mErrorView = view.findViewById(R.id.account_error_view);
        // Tapping the error view retries only the income records, not the balance.
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getIncomeDetails();
            }
        });
        mEmptyView = view.findViewById(R.id.account_empty_view);
        mLoadingView = view.findViewById(R.id.account_loading);
        // PullToRefresh初始化
        mScrollView = (PullToRefreshScrollView) view.findViewById(R.id.account_scroll);
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Reloads both the balance and the records, but onRefreshComplete runs right after
                // the requests start, not when their responses arrive.
                getMoney();
                getIncomeDetails();
                refreshView.onRefreshComplete();
            }
        });
        // Loads the records once at view creation; onResume then calls refreshData, which requests
        // them again together with the balance.
        getIncomeDetails();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the balance and records reload after the user
        // comes back from withdrawal or the income details.
        refreshData();
    }

    /**
     * 设置收益和订单的显示view。
     *
     * @param v     父view
     * @param bean  信息实体
     */
    private void setIncomeDetailViews(View v, AccountEntity bean) {
        // Finds each child view by id inside the given row, so each row layout must contain all
        // eight ids. The income value appears twice, as the estimated income and as the commission
        // line, and the thumbnail loads through NetworkHandler.
        TextView status = (TextView) v.findViewById(R.id.income_item_status);
        TextView date = (TextView) v.findViewById(R.id.income_item_date);
        TextView title = (TextView) v.findViewById(R.id.income_item_title);
        TextView price = (TextView) v.findViewById(R.id.income_item_price);
        TextView income = (TextView) v.findViewById(R.id.income_item_income);
        TextView info = (TextView) v.findViewById(R.id.income_item_info);
        TextView orderSn = (TextView) v.findViewById(R.id.income_item_order_no);
        ImageView image = (ImageView) v.findViewById(R.id.income_item_image);
        status.setText(bean.status);
        date.setText(bean.date);
        title.setText(bean.title);
        price.setText(bean.price);
        income.setText("预估收益" + bean.income + "元");
        info.setText("佣金" + bean.income + "元");
        orderSn.setText("订单号：" + bean.orderSn);
        NetworkHandler.getInstance().setImage(bean.thumb, image);
    }

    /**
     * 刷新数据。
     */
    public void refreshData() {
        getMoney();
        getIncomeDetails();
    }

    @Override
    protected View getErrorView() {
        return mErrorView;
    }

    @Override
    protected View getEmptyView() {
        return mEmptyView;
    }

    @Override
    protected View getLoadingView() {
        return mLoadingView;
    }

    /**
     * 获取收益和订单信息。
     */
    private void getIncomeDetails() {
        NetworkHandler.getInstance().get(XFMoneyApi.getIncomeDetailUrl() + "&type=1",
                new NetworkHandler.NetworkListener() {
                    @Override
                    public void networkSuccess(String result) {
                        mIncomeArray = XFMoneyApi.parseIncomeDetailResult(result);
                        // Only the first two parsed records are shown. For example, one record
                        // shows the first row and hides the second, and zero or null hides both.
                        if (mIncomeArray != null && mIncomeArray.size() > 0) {
                            mIncomeDetailFirst.setVisibility(View.VISIBLE);
                            setIncomeDetailViews(mIncomeDetailFirst, mIncomeArray.get(0));
                            if (mIncomeArray.size() > 1) {
                                mIncomeDetailSecond.setVisibility(View.VISIBLE);
                                setIncomeDetailViews(mIncomeDetailSecond, mIncomeArray.get(1));
                            } else {
                                mIncomeDetailSecond.setVisibility(View.GONE);
                            }
                        } else {
                            mIncomeDetailFirst.setVisibility(View.GONE);
                            mIncomeDetailSecond.setVisibility(View.GONE);
                        }
                    }

                    // Failure changes nothing here, so the rows keep whatever the last success
                    // showed.
                    @Override
                    public void networkFailure(VolleyError error) {
                    }
                }, this, true);
    }

    /**
     * 获取用户的余额。
     */
    private void getMoney() {
        // Unlike the record request, this passes no fragment, so its outcome only changes the
        // balance text.
        NetworkHandler.getInstance().get(XFMoneyApi.getUserMoneyUrl(),
                new NetworkHandler.NetworkListener() {
                    @Override
                    public void networkSuccess(String result) {
                        mUserMoney = XFMoneyApi.parseUserMoneyResult(result);
                        // Concatenation prints the double in Java's default form; for example, a
                        // parsed 10 shows as 10.0元 and 12.5 shows as 12.5元.
                        mAccountMoneyText.setText(mUserMoney + "元");
                    }

                    @Override
                    public void networkFailure(VolleyError error) {
                        // On failure the label reads 未获取, while mUserMoney keeps its last value.
                        mAccountMoneyText.setText("未获取");
                    }
                }, true);
    }
}
