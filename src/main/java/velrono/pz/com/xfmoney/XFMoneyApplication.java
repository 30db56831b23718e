/*
 * Sets up the network layer and then shared preferences when the process starts, and only after
 * both starts a network lookup of the user id. When the system reports low memory it clears the
 * network cache.
 */
package velrono.pz.com.xfmoney;

import android.app.Application;

import velrono.pz.com.xfmoney.net.NetworkHandler;
import velrono.pz.com.xfmoney.net.utils.LogUtils;
import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

public class XFMoneyApplication extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkHandler.initNetworkHandler(this);
        PreferenceUtils.initSharedPreference(this);
        XFMoneyUtils.getUserIdFromNetwork(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.log("onLowMemory to clear cache");
        NetworkHandler.clearCache();
    }
}
