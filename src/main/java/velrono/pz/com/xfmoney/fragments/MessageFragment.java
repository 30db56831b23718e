/*
 * Shows a paged message list in an AutoListView with pull-to-refresh and load-more. getDatas
 * requests one page: a refresh replaces mDatas with the response, and a load-more appends to it.
 * showStateViews toggles the loading, error and empty views here, and it does so only while the
 * list holds nothing. Tapping a row opens MessageActivity with that MessageEntity.
 */
package velrono.pz.com.xfmoney.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.activities.MessageActivity;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.entities.MessageEntity;
import velrono.pz.com.xfmoney.net.BaseNetworkFragment;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.widget.AutoListView;

import java.util.ArrayList;

/**
 * 消息页面。
 */
public class MessageFragment extends BaseNetworkFragment{
    private MessageAdapter mMessageAdapter;

    private AutoListView mListView;
    /**
     * The adapter reads this list directly, so each change in networkSuccess ends with
     * notifyDataSetChanged.
     */
    private ArrayList<MessageEntity> mDatas = new ArrayList<MessageEntity>();

    private View mLoadingView;
    private View mErrorView;
    private View mEmptyView;

    /**
     * Next page for load-more; it starts at 0 and is set to one past the page that last succeeded.
     */
    private int mPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.message_fragment_layout, null);
        mListView = (AutoListView) view.findViewById(R.id.message_list);
        mMessageAdapter = new MessageAdapter();
        mListView.setAdapter(mMessageAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions sit one ahead of mDatas, so position 1 is the first message; the
                // bounds check ignores position 0 and any row past the data.
                int place = position - 1;
                if(place >= 0 && place < mDatas.size()) {
                    Intent i = new Intent(getActivity(), MessageActivity.class);
                    i.putExtra(MessageActivity.MESSAGE_ENTITY, mDatas.get(position - 1));
                    startActivity(i);
                }
            }
        });
        mListView.setOnRefreshListener(mListRefreshListener);
        mListView.setOnLoadListener(mListLoadListener);
        mErrorView = view.findViewById(R.id.message_error_view);
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying from the error view starts over at page 0.
                getDatas(true);
            }
        });
        mEmptyView = view.findViewById(R.id.message_empty_view);
        mLoadingView = view.findViewById(R.id.message_loading);
        // The first load counts as a refresh, so it requests page 0.
        getDatas(true);
        return view;
    }

    /**
     * 设置网络相关View显示或者隐藏。
     *
     * @param err   error view show
     * @param empty empty view show
     * @param load  load view show
     */
    private void showStateViews(boolean err, boolean empty, boolean load) {
        mErrorView.setVisibility(err ? View.VISIBLE : View.GONE);
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility(load ? View.VISIBLE : View.GONE);
    }

    /**
     * 获取信息。
     * @param isOnRefresh 是否刚刚刷新
     */
    private void getDatas(final boolean isOnRefresh) {
        // A refresh asks for the first page, and mPage moves only after a successful response,
        // so a failed refresh keeps the next page for load-more.
        final int page = isOnRefresh ? 0 : mPage;
        // The loading view appears only for an empty list, so messages already shown stay visible
        // during a refresh or a load-more.
        if(mDatas.size() == 0) {
            showStateViews(false, false, true);
        }
        NetworkHandler.getInstance().get(XFMoneyApi.getMessageApiUrl() + "&num=" + page,
                new NetworkHandler.NetworkListener() {
                    @Override
                    public void networkSuccess(String result) {
                        showStateViews(false, false, false);
                        ArrayList<MessageEntity> list = XFMoneyApi.parseMessageApiResult(result);
                        // For example, a successful load-more of page 2 sets mPage to 3, and a
                        // successful refresh sets it to 1.
                        mPage = page + 1;
                        int resultSize = 0;
                        if (isOnRefresh) {
                            mListView.onRefreshComplete();
                            // Clearing only after the response keeps the old messages on screen
                            // while a refresh runs, and a failed refresh leaves them untouched.
                            mDatas.clear();
                        } else {
                            mListView.onLoadComplete();
                        }
                        if(list != null) {
                            // resultSize is this page's count, not the total; it stays 0 when
                            // parsing returns null, and that is the value passed to setResultSize.
                            resultSize =list.size();
                            mDatas.addAll(list);
                        }
                        // The empty view shows when a refresh returns nothing, or when the list
                        // was empty and this page added nothing.
                        if (mDatas.size() == 0) {
                            showStateViews(false, true, false);
                        }
                        mListView.setResultSize(resultSize);
                        mMessageAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void networkFailure(VolleyError error) {
                        // The error view appears only in place of an empty list; with messages
                        // loaded, the failure goes only to errorOccured.
                        if(mDatas.size() == 0) {
                            showStateViews(true, false, false);
                        }
                        // Ends whichever indicator this request belongs to, matching the
                        // isOnRefresh branch in networkSuccess.
                        if (isOnRefresh) {
                            mListView.onRefreshComplete();
                        } else {
                            mListView.onLoadComplete();
                        }
                        mListView.errorOccured();
                    }
                }, isOnRefresh);
    }

    /**
     * 消息列表适配器。
     */
    private class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDatas.size();
        }

        /**
         * getItem returns null and getItemId returns 0; the click listener reads mDatas itself
         * instead.
         */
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
            MessageHolder holder;
            if(convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.message_item_layout, null);
                holder = new MessageHolder();
                holder.messageDate = (TextView) convertView.findViewById(R.id.message_item_date);
                holder.messageInfo = (TextView) convertView.findViewById(R.id.message_item_info);
                holder.messageTitle = (TextView) convertView.findViewById(R.id.message_item_title);
                holder.messageBottomLine = convertView.findViewById(R.id.message_item_bottom_line);
                convertView.setTag(holder);
            } else {
                holder = (MessageHolder) convertView.getTag();
            }
            // 底部最后一个显示横线
            if(position != mDatas.size() - 1) {
                // Only the last row shows the bottom divider, and both branches are needed because
                // recycled rows keep their earlier visibility.
                holder.messageBottomLine.setVisibility(View.GONE);
            } else {
                holder.messageBottomLine.setVisibility(View.VISIBLE);
            }
            MessageEntity entity = mDatas.get(position);
            holder.messageTitle.setText(entity.title);
            holder.messageDate.setText(entity.date);
            holder.messageInfo.setText(entity.info);
            return convertView;
        }
    }

    /**
     * Kept in each row's view tag, so a recycled row reuses these references instead of calling
     * findViewById again.
     */
    private class MessageHolder {
        public TextView messageTitle;
        public TextView messageInfo;
        public TextView messageDate;
        public View messageBottomLine;
    }

    /**
     * Pull-to-refresh reloads from page 0 and replaces the list.
     */
    private AutoListView.OnRefreshListener mListRefreshListener = new AutoListView.OnRefreshListener(){
        @Override
        public void onRefresh() {
            getDatas(true);
        }
    };

    /**
     * Load-more requests page mPage and appends the result.
     */
    private AutoListView.OnLoadListener mListLoadListener = new AutoListView.OnLoadListener(){
        @Override
        public void onLoad() {
            getDatas(false);
        }
    };

    @Override
    protected boolean isContentEmpty() {
        // Both null and no messages count as empty.
        return mDatas == null || mDatas.size() <= 0;
    }
}
