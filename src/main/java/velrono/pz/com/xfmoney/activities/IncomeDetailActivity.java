/*
 * Shows a paged list of income records fetched from the server, with pull-to-refresh and load-more
 * that AutoListView triggers through getIncomeDetails. The rows live in mDatas, which the adapter
 * reads directly. The next page number lives in mPage and advances only on a successful response.
 * A status picker and two date pickers build a filter, and the look-up button checks the dates
 * before starting a new instance of this same activity with the filtered URL. That instance reads
 * the URL from its intent in onCreate before its first fetch. The error, empty and loading views
 * overlay the list depending on whether any rows are held.
 */
package velrono.pz.com.xfmoney.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.entities.AccountEntity;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.net.utils.LogUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;
import velrono.pz.com.xfmoney.widget.AutoListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class IncomeDetailActivity extends BaseActivity{

    private ArrayList<AccountEntity> mDatas = new ArrayList<AccountEntity>();
    private AutoListView mListView;
    private AccountAdapter mAccountAdapter;
    private View mErrorView, mEmptyView, mLoadingView;

    private TextView mStatusText;
    private TextView mStartDate, mEndDate;
    private Button goMakeMoney, mLookUpButton;

    /**
     * Page to request on the next load-more. It starts at 0 and is set to one past the page that
     * last loaded successfully.
     */
    private int mPage;
    /**
     * Filtered query URL passed in by the look-up button. When it is absent, the unfiltered income
     * URL is used.
     */
    private String mIncomeDetailUrl;

    /**
     * Maps each status label to the code sent as the status parameter. The look-up reads the label
     * currently shown in mStatusText, so a label missing from this map yields a null code.
     */
    private static HashMap<String, String> mStatusMap  = new HashMap<String, String>();

    static{
        mStatusMap.put("全部", "0");
        mStatusMap.put("未结算", "1");
        mStatusMap.put("已结算", "2");
    }

    /**
     * Intent extra key that carries a prebuilt filtered query URL into this activity.
     */
    public static final String INCOME_DETAIL_URL = "income_detail_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.income_detail_layout);
        ((TextView)findViewById(R.id.title_text)).setText("收入明细");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mListView = (AutoListView) findViewById(R.id.listview);
        mListView.setAdapter(mAccountAdapter = new AccountAdapter());
        mListView.setOnRefreshListener(mListRefreshListener);
        mListView.setOnLoadListener(mListLoadListener);

        mStatusText = (TextView)findViewById(R.id.income_detail_status);
        // The default label is the first map key, so an unchanged filter sends status code 0.
        mStatusText.setText("全部");
        mStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(IncomeDetailActivity.this);
                // The dialog closes only through OK or back; a touch outside it is ignored.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);
                final View view = LayoutInflater.from(IncomeDetailActivity.this).inflate(
                        R.layout.income_status_layout, null);
                final RadioGroup group = (RadioGroup)view.findViewById(R.id.status_radio_group);
                view.findViewById(R.id.income_select_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checked button's text becomes the shown label, which the look-up
                        // handler later maps through mStatusMap.
                        int id = group.getCheckedRadioButtonId();
                        RadioButton button = (RadioButton)view.findViewById(id);
                        mStatusText.setText(button.getText());
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(view);
                dialog.setTitle("请选择状态");
                dialog.show();
            }
        });

        mErrorView = findViewById(R.id.income_detail_error);
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the error view retries from page 0.
                getIncomeDetails(true);
            }
        });
        mEmptyView = findViewById(R.id.income_detail_empty);
        mLoadingView = findViewById(R.id.income_detail_loading);

        mStartDate = (TextView)findViewById(R.id.income_detail_start_date);
        mStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(true);
            }
        });
        mEndDate = (TextView)findViewById(R.id.income_detail_end_date);
        mEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(false);
            }
        });

        mLookUpButton = (Button)findViewById(R.id.income_detail_look_btn);
        mLookUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String start = mStartDate.getText().toString();
                String end = mEndDate.getText().toString();
                if (TextUtils.isEmpty(start)){
                    showAlertDialog("请选择起始日期");
                }else if (TextUtils.isEmpty(end)){
                    showAlertDialog("请选择结束日期");
                }else{
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        long startTime = format.parse(start).getTime();
                        long endTime = format.parse(end).getTime();
                        // Both dates are parsed with one pattern, so their millisecond values
                        // compare directly. The end must be strictly later, so picking the same
                        // day for both is rejected.
                        if (endTime <= startTime){
                            showAlertDialog("起始日期必须小于结束日期");
                            return;
                        }
                        // The filter is appended with '&', so the base income URL must already
                        // carry a query string. The result goes to a new instance of this activity
                        // rather than reloading this one.
                        String url = String.format("%s&status=%s&start_date=%s&end_date=%s",
                                XFMoneyApi.getIncomeDetailUrl(),
                                mStatusMap.get(mStatusText.getText()), start, end);
                        LogUtils.log("url : " + url);
                        Intent intent = new Intent(IncomeDetailActivity.this,
                                IncomeDetailActivity.class);
                        intent.putExtra(IncomeDetailActivity.INCOME_DETAIL_URL, url);
                        startActivity(intent);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        goMakeMoney = (Button)findViewById(R.id.income_money_btn);
        goMakeMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the main screen on tab 0 and closes this screen.
                XFMoneyUtils.backToMainWithTabIndex(IncomeDetailActivity.this, 0);
                finish();
            }
        });

        // Null for the first, unfiltered instance; set only when the look-up button launched this
        // one.
        mIncomeDetailUrl = getIntent().getStringExtra(INCOME_DETAIL_URL);
        getIncomeDetails(true);
    }

    private void showAlertDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("确定", null);
        builder.show();
    }

    private void showDatePicker(final boolean startDate){
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        final View view = LayoutInflater.from(this).inflate(R.layout.date_picker_layout, null);
        final DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The picker opens on today's date. No change listener is set, so the chosen date is read
        // only when OK is tapped.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                null);

        final Button button = (Button)view.findViewById(R.id.date_picker_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are zero-based, hence the +1. Fields are not zero-padded, so
                // month index 2 and day 5 give year-3-5, which the yyyy-MM-dd parser in the
                // look-up handler still reads.
                String date = datePicker.getYear() + "-" + (datePicker.getMonth() + 1) + "-" +
                        datePicker.getDayOfMonth();
                if (startDate){
                    mStartDate.setText(date);
                }else{
                    mEndDate.setText(date);
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setTitle("请选择日期");
        dialog.show();
    }

    private void showStateViews(boolean error, boolean empty, boolean loading){
        mErrorView.setVisibility(error ? View.VISIBLE : View.GONE);
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void getIncomeDetails(final boolean refresh){
        // A refresh restarts paging at page 0. The old rows, and mPage, stay until the response
        // arrives and replaces them.
        final int page = refresh ? 0 : mPage;
        // The loading view appears only when the list is empty, so refreshes and load-more over
        // existing rows leave the list visible.
        if (mDatas.size() == 0){
            showStateViews(false, false, true);
        }
        // The page number is appended with '&', so both the stored and the default URL must
        // already contain a query string. For example, a load-more after pages 0 and 1 have loaded
        // sends num=2.
        NetworkHandler.getInstance().get((TextUtils.isEmpty(mIncomeDetailUrl) ?
                XFMoneyApi.getIncomeDetailUrl() : mIncomeDetailUrl) + "&num=" +
                page, new NetworkHandler.NetworkListener() {
            @Override
            public void networkSuccess(String response) {
                showStateViews(false, false, false);
                ArrayList<AccountEntity> result = XFMoneyApi.parseIncomeDetailResult(response);
                int count = 0;
                // After a refresh, which fetches page 0, this becomes 1. After a load-more it
                // becomes the page just fetched plus one.
                mPage = page + 1;
                if (refresh){
                    mListView.onRefreshComplete();
                    // On a refresh that returns a null result, the list is still cleared and then
                    // falls through to the empty view below.
                    mDatas.clear();
                }else{
                    mListView.onLoadComplete();
                }
                if (null != result){
                    count = result.size();
                    mDatas.addAll(result);
                }
                if (mDatas.size() == 0){
                    showStateViews(false, true, false);
                }
                // Passes only this page's row count, which is zero when parsing returned null, not
                // the total held in mDatas.
                mListView.setResultSize(count);
                mAccountAdapter.notifyDataSetChanged();
            }

            @Override
            public void networkFailure(VolleyError error) {
                // When rows are already shown, a failure keeps them; the error overlay appears
                // only when nothing is held.
                if (mDatas.size() == 0){
                    showStateViews(true, false, false);
                }
                // Ends whichever list action started this request, so that its indicator stops.
                if (refresh){
                    mListView.onRefreshComplete();
                }else{
                    mListView.onLoadComplete();
                }
                mListView.errorOccured();
            }
        }, refresh);
    }

    private AutoListView.OnRefreshListener mListRefreshListener = new AutoListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pull-down restarts paging from page 0.
            getIncomeDetails(true);
        }
    };

    private AutoListView.OnLoadListener mListLoadListener = new AutoListView.OnLoadListener() {
        @Override
        public void onLoad() {
            // Reaching the end of the list requests page mPage.
            getIncomeDetails(false);
        }
    };

    /**
     * Reads rows directly from mDatas, so each change to that list must be followed by
     * notifyDataSetChanged, as the network callbacks do.
     */
    private class AccountAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccountHolder holder;
            // A new row inflates the layout once and stores its child views in a holder kept as
            // the view's tag; a recycled row reuses that holder.
            if (null == convertView){
                convertView = LayoutInflater.from(IncomeDetailActivity.this).inflate(R.layout.income_item_layout, null);
                holder = new AccountHolder();
                holder.status = (TextView)convertView.findViewById(R.id.income_item_status);
                holder.date = (TextView)convertView.findViewById(R.id.income_item_date);
                holder.title = (TextView)convertView.findViewById(R.id.income_item_title);
                holder.price = (TextView)convertView.findViewById(R.id.income_item_price);
                holder.income = (TextView)convertView.findViewById(R.id.income_item_income);
                holder.info = (TextView)convertView.findViewById(R.id.income_item_info);
                holder.orderSn = (TextView)convertView.findViewById(R.id.income_item_order_no);
                holder.thumb = (ImageView)convertView.findViewById(R.id.income_item_image);
                convertView.setTag(holder);
            }else{
                holder = (AccountHolder) convertView.getTag();
            }
            AccountEntity entity = mDatas.get(position);
            holder.status.setText(entity.status);
            holder.date.setText(entity.date);
            holder.title.setText(entity.title);
            holder.price.setText(entity.price);
            holder.income.setText("预估收益" + entity.income + "元");
            holder.info.setText("佣金" + entity.income + "元");
            holder.orderSn.setText(entity.orderSn);
            // Thumbnail loading is passed to NetworkHandler with the row's recycled ImageView.
            NetworkHandler.getInstance().setImage(entity.thumb, holder.thumb);
            return convertView;
        }
    }

    /**
     * Per-row cache of child views, so findViewById runs only when a row is first inflated.
     */
    private class AccountHolder{
        public TextView title, status, date,
                price, income, info, orderSn;
        public ImageView thumb;
    }
}
