package velrono.pz.com.xfmoney.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import velrono.pz.com.xfmoney.activities.MainActivity;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.net.NetworkHandler;

public class XFMoneyUtils {
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    /**
     * Stores the id the server gives this device, then reloads the stored profile (review status)
     * without the cache.
     */
    public static void getUserIdFromNetwork(final Context context) {
        NetworkHandler.getInstance().get(XFMoneyApi.getRetriveUidUrl(), new NetworkHandler.NetworkListener() {
            @Override
            public void networkSuccess(String response) {
                String uid = XFMoneyApi.parseRetriveUidResult(response);
                if (TextUtils.isEmpty(uid)) {
                    return;
                }
                PreferenceUtils.putUserId(uid);
                NetworkHandler.getInstance().get(XFMoneyApi.getInfoUrl(), new NetworkHandler.NetworkListener() {
                    @Override
                    public void networkSuccess(String response) {
                        XFMoneyApi.parseInfoResult(context, response);
                    }

                    @Override
                    public void networkFailure(VolleyError volleyError) {
                    }
                }, true);
            }

            @Override
            public void networkFailure(VolleyError volleyError) {
            }
        }, true);
    }

    public static String getMetaDataValue(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.get(name) != null) {
                return metaData.get(name).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void assignToBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showAlertView(Context context, String message) {
        showAlertView(context, message, null, false);
    }

    /**
     * listener runs on OK; withCancel adds a cancel button that only closes the alert.
     */
    public static void showAlertView(Context context, String message,
                                     DialogInterface.OnClickListener listener, boolean withCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("提示").setMessage(message).setPositiveButton("确定", listener);
        if (withCancel) {
            builder.setNegativeButton("取消", null);
        }
        builder.show();
    }

    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    public static boolean isValidEmail(String email) {
        return email != null && email.matches("[\\w.-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static void backToMainWithTabIndex(Activity activity, int index) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(MainActivity.MOVE_TO_TAB, index);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * At most once a day. Reply: {"msg":"0x000","info":{"version_code":2,"download_url":"..","notes":".."}}
     */
    public static void checkUpdate(final Activity activity) {
        if (System.currentTimeMillis() - PreferenceUtils.getLastCheckTime() < ONE_DAY) {
            return;
        }
        NetworkHandler.getInstance().get(XFMoneyApi.getCheckUpdateUrl(activity), new NetworkHandler.NetworkListener() {
            @Override
            public void networkSuccess(String response) {
                PreferenceUtils.putLastCheckTime(System.currentTimeMillis());
                try {
                    JSONObject root = new JSONObject(response);
                    if (!"0x000".equals(root.optString("msg"))) {
                        return;
                    }
                    JSONObject info = root.getJSONObject("info");
                    int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    if (info.optInt("version_code") <= current || activity.isFinishing()) {
                        return;
                    }
                    final String url = info.optString("download_url");
                    new AlertDialog.Builder(activity).setTitle("发现新版本").setMessage(info.optString("notes"))
                            .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    assignToBrowser(activity, url);
                                }
                            }).setNegativeButton("取消", null).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void networkFailure(VolleyError volleyError) {
            }
        }, true);
    }
}
