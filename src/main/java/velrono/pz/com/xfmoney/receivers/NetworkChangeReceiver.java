/*
 * Fetches the user id from the network each time a broadcast arrives, but only while a network is
 * reported available.
 */
package velrono.pz.com.xfmoney.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (XFMoneyUtils.isNetworkAvailable(context)) {
			XFMoneyUtils.getUserIdFromNetwork(context);
		}
	}

}
