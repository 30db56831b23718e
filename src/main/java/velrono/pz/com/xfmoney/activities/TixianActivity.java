/*
 * Screen for asking to withdraw an amount of money, checked against a withdrawable balance fetched
 * from the server. onCreate wires the views and calls getMoney, which stores the balance in
 * mAllMoney and shows it. The commit button checks the typed amount against mAllMoney, then sends
 * it with an AsyncUploadTask and reads the parsed reply as TX_SUCCESS, TX_ERROR or a message to
 * show as it is. Both requests go through showLoading, and a successful withdrawal fetches the
 * balance again.
 */
package velrono.pz.com.xfmoney.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.utils.AsyncUploadTask;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

public class TixianActivity extends BaseActivity {

    /**
     * Values that XFMoneyApi.parseTakeMoneyResult may return; the upload callback compares the
     * result to them to pick which alert to show.
     */
    public static final String TX_SUCCESS = "tx_success";
    public static final String TX_ERROR = "network_error";

    private TextView mAllMoneyText;
    private EditText mMoneyEdit;
    private Button mCommitButton;

    private View mLoading;

    /**
     * Balance from the last successful fetch. It is 0.0 until then, so any positive amount is
     * refused before the first fetch succeeds, and a failed fetch keeps the earlier value.
     */
    private double mAllMoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tixian_layout);

        ((TextView) findViewById(R.id.title_text)).setText("提现");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAllMoneyText = (TextView) findViewById(R.id.tixian_all_money);
        mMoneyEdit = (EditText) findViewById(R.id.tixian_money);
        mCommitButton = (Button) findViewById(R.id.tixian_commit);

        mLoading = findViewById(R.id.tixian_loading);

        mCommitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TextUtils.isEmpty(mMoneyEdit.getText().toString())) {
                    XFMoneyUtils.showAlertView(TixianActivity.this, "请输入提现金额");
                    return;
                }

                // Text that is no number, such as "." alone, is asked for again like an empty box.
                double money;
                try {
                    money = Double.valueOf(mMoneyEdit.getText().toString());
                } catch (NumberFormatException e) {
                    XFMoneyUtils.showAlertView(TixianActivity.this, "请输入提现金额");
                    return;
                }
                // Only the upper bound is checked, and strictly: with a balance of 50.5, typing
                // 50.5 passes and 60 is refused.
                if(money > mAllMoney) {
                    XFMoneyUtils.showAlertView(TixianActivity.this, "提现金额不能大于可提现金额");
                    return;
                }

                // Disabling the button here means it cannot be tapped again until one of the two
                // upload callbacks calls showLoading(false).
                showLoading(true);

                AsyncUploadTask uploadTask = new AsyncUploadTask(TixianActivity.this, XFMoneyApi.getTakeMoneyUrlWithMoney(money), null, new AsyncUploadTask.AsyncUploadListener() {
                    @Override
                    public void uploadSuccess(String res) {
                        showLoading(false);

                        String result = XFMoneyApi.parseTakeMoneyResult(res);

                        // An empty result or TX_ERROR counts as a network error. Any other text
                        // that is not TX_SUCCESS is taken to be a message from the server and
                        // shown unchanged.
                        if(TextUtils.isEmpty(result) || result.equals(TX_ERROR)) {
                            XFMoneyUtils.showAlertView(TixianActivity.this, "网络错误，请稍后再试");
                        } else if(result.equals(TX_SUCCESS)) {
                            XFMoneyUtils.showAlertView(TixianActivity.this, "恭喜您，申请成功");
                            // Fetches the new balance, which turns the loading state on again
                            // until that request ends.
                            getMoney();
                            mMoneyEdit.setText("");
                            mMoneyEdit.clearFocus();
                        } else {
                            XFMoneyUtils.showAlertView(TixianActivity.this, result);
                        }
                    }

                    @Override
                    public void uploadFailed() {
                        showLoading(false);

                        XFMoneyUtils.showAlertView(TixianActivity.this, "网络错误，请稍后再试");
                    }
                });

                uploadTask.execute();
            }
        });

        getMoney();
    }

    /**
     * Shared by the balance fetch and the withdrawal upload, so whichever request ends first hides
     * the spinner and enables the button again.
     */
    private void showLoading(boolean show) {
        mLoading.setVisibility(show ? View.VISIBLE : View.GONE);

        mCommitButton.setEnabled(!show);
    }

    private void getMoney() {
        showLoading(true);

        NetworkHandler.getInstance().get(XFMoneyApi.getUserMoneyUrl(), new NetworkHandler.NetworkListener() {
            @Override
            public void networkSuccess(String res) {
                showLoading(false);
                mAllMoney = XFMoneyApi.parseUserMoneyResult(res);
                // Plain double-to-string joining, so 12.5 shows as "12.5元" and 10 shows as
                // "10.0元".
                mAllMoneyText.setText(mAllMoney + "元");
            }

            @Override
            public void networkFailure(VolleyError error) {
                showLoading(false);
                XFMoneyUtils.showAlertView(TixianActivity.this, "网络错误，未能获取可提现金额，请稍后再试");
                // Only the label changes here, so later amounts are still checked against the old
                // mAllMoney.
                mAllMoneyText.setText("未获取");
            }
        }, true);
    }
}
