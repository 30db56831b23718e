/*
 * Shows a menu of six fixed rows in a ListView built in code. UserAdapter draws each row from its
 * position, and the click listener switches on the same positions, so rows 0 through 5 must stay
 * in step in both switches. Most rows open an activity. One row opens the share board with a
 * download message, one clears the network cache, and the profile row first checks a stored status
 * and may ask before opening an editable form.
 */
package velrono.pz.com.xfmoney.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.activities.AboutActivity;
import velrono.pz.com.xfmoney.activities.GuideActivity;
import velrono.pz.com.xfmoney.activities.NewUserInfoActivity;
import velrono.pz.com.xfmoney.activities.TixianRecordActivity;
import velrono.pz.com.xfmoney.net.BaseNetworkFragment;
import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;
import velrono.pz.com.xfmoney.widget.XFMoneyShareBoard;

public class UserFragment extends BaseNetworkFragment {
	/**
	 * Sets both the row count and which row is last (the one that gets the bottom line); a new row
	 * also needs a case in both switches.
	 */
	private static final int ITEM_COUNT = 6;
	private ListView mListView;
	private UserAdapter mUserAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ListView(getActivity());
		mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mListView.setVerticalScrollBarEnabled(false);
		mListView.setAdapter(mUserAdapter = new UserAdapter());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				switch (i) {
					case 0:
						startActivity(new Intent(getActivity(), TixianRecordActivity.class));
						break;
					case 1:
						// When the stored status equals INFO_NO_INFO, a dialog asks first, and
						// confirming opens NewUserInfoActivity with EDITABLE true. Otherwise the
						// activity opens with EDITABLE false. Cancelling does nothing.
						if (PreferenceUtils.getShenheZt() == NewUserInfoActivity.INFO_NO_INFO)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(getString(R.string.app_name));
							builder.setMessage("您尚未填写资料，请先去填写资料。要现在去填写资料吗？");
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent infoIntent = new Intent(getActivity(), NewUserInfoActivity.class);
									infoIntent.putExtra(NewUserInfoActivity.EDITABLE, true);
									startActivity(infoIntent);
								}
							});
							builder.setNegativeButton("取消", null);
							builder.show();
						} else {
							Intent infoIntent = new Intent(getActivity(), NewUserInfoActivity.class);
							infoIntent.putExtra(NewUserInfoActivity.EDITABLE, false);
							startActivity(infoIntent);
						}
						break;
					case 2:
						startActivity(new Intent(getActivity(), GuideActivity.class));
						break;
					case 3:
						String apkDownloadUrl = "http://apk.example/update/app.apk";
						// The share text is the message followed by the download link; the link is
						// also passed on its own.
						String content = "最好用的赚钱神器，快来下载吧！" + apkDownloadUrl;
						XFMoneyShareBoard shareBoard = new XFMoneyShareBoard(getActivity());
						shareBoard.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0, content, apkDownloadUrl);
						break;
					case 4:
						// Empties the NetworkHandler cache, then confirms with an alert.
						NetworkHandler.clearCache();
						XFMoneyUtils.showAlertView(getActivity(), "数据已清除");
						break;
					case 5:
						startActivity(new Intent(getActivity(), AboutActivity.class));
						break;
				}
			}
		});

		return mListView;
	}

	@Override
	protected boolean isContentEmpty() {
		// Always reports the content as not empty.
		return false;
	}

	private class UserAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return ITEM_COUNT;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			// A fresh row is inflated on every call and convertView is not reused, which is
			// workable for six rows.
			LinearLayout userItemView = (LinearLayout) LayoutInflater.from(getActivity())
					.inflate(R.layout.user_item_layout, null);

			ImageView imageView = (ImageView) userItemView.findViewById(R.id.user_image);
			TextView textView = (TextView) userItemView.findViewById(R.id.user_title);
			View bottomLine = userItemView.findViewById(R.id.user_bottom_line);

			switch (i) {
				case 0:
					imageView.setImageResource(R.drawable.img_tixian);
					textView.setText("提现记录");
					break;
				case 1:
					imageView.setImageResource(R.drawable.img_chakanziliao);
					textView.setText("查看资料");
					break;
				case 2:
					imageView.setImageResource(R.drawable.img_xinshouyindao);
					textView.setText("新手引导");
					break;
				case 3:
					imageView.setImageResource(R.drawable.img_zhuanfa);
					textView.setText("分享给好友");
					break;
				case 4:
					imageView.setImageResource(R.drawable.lajit);
					textView.setText("清除数据");
					break;
				case 5:
					imageView.setImageResource(R.drawable.img_guanyu);
					textView.setText("联系我们");
					break;
			}

			// Only the final row shows its bottom line.
			if (i == ITEM_COUNT - 1) {
				bottomLine.setVisibility(View.VISIBLE);
			} else {
				bottomLine.setVisibility(View.GONE);
			}

			return userItemView;
		}
	}
}
