/*
 * Sends messages at error level under one fixed tag, unless logging has been switched off for the
 * whole app.
 */
package velrono.pz.com.xfmoney.net.utils;

import android.util.Log;

public class LogUtils {
    private static String LOG_TAG = "XFMoney";
    private static boolean mShowLog = true;

    public static void showLog(boolean show) {
        mShowLog = show;
    }

    public static void log(String msg) {
        if (mShowLog) {
            Log.e(LOG_TAG, msg);
        }
    }

}
