/*
 * Stores the app's user and account details in one private preferences file, through paired static
 * put and get methods. initSharedPreference must run first with the Application context; it opens
 * the file once, and every later call shares that single handle. Each put writes one key with
 * commit(), which blocks until the value is on disk, and ignores the returned success flag. Each
 * get reads the same key and returns a fallback for values never written.
 */
package velrono.pz.com.xfmoney.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    /**
     * Renaming this file name or any key constant below leaves values saved under the old name
     * unread. Each key must stay unique, or two settings will overwrite each other.
     */
    private static final String PREFERENCE_NAME = "xfmoney";
    private static final String USER_ID = "user_id";
    private static final String YINHANG_KAHAO = "yhkh";
    private static final String YINHANG_MC = "yhmc";
    private static final String ZHIHANG_MX = "zhmx";
    private static final String YINHANG_ZH = "yhzh";
    private static final String ZHIFUBAO_ZH = "zfbzh";
    private static final String ZHIFUBAO_NC = "zfbnc";
    private static final String WEIXIN_ZH = "wxzh";

    private static final String YOUXIANG_DZ = "yxdz";
    private static final String SHOUJI_HM = "sjhm";
    private static final String SHENHE_ZT = "shzt";
    private static final String ZHENGJIAN = "zjz";
    private static final String FIRST_VISIT = "first_visit";
    private static final String LAST_CHECK_TIME = "last_check_time";
    private static final String PROVINCE = "province";
    private static final String CITY = "city";
    private static final String TYPE = "type";

    /**
     * Stays null until initSharedPreference succeeds, so any put or get before then throws
     * NullPointerException.
     */
    private static SharedPreferences mSharedPreference;

    public static void initSharedPreference(Context context) {
        // A context that is not the Application is ignored without error, and the handle stays
        // null. A second call with an Application keeps the first handle.
        if (context instanceof Application) {
            if (mSharedPreference == null) {
                mSharedPreference = context.getSharedPreferences(
                        PREFERENCE_NAME, Context.MODE_PRIVATE);
            }
        }
    }

    public static void putUserId(String userId) {
        mSharedPreference.edit().putString(USER_ID, userId).commit();
    }

    public static String getUserId() {
        // Falls back to the string "0", not an empty string, so callers see "0" until an id is
        // saved.
        return mSharedPreference.getString(USER_ID, "0");
    }

    public static void putYinhangKahao(String kahao) {
        mSharedPreference.edit().putString(YINHANG_KAHAO, kahao).commit();
    }

    public static String getYinhangKahao() {
        // Returns the empty string when nothing has been saved, as every other string getter here
        // does except getUserId.
        return mSharedPreference.getString(YINHANG_KAHAO, "");
    }

    public static void putYinhangMc(String mc) {
        mSharedPreference.edit().putString(YINHANG_MC, mc).commit();
    }

    public static String getYinhangMc() {
        return mSharedPreference.getString(YINHANG_MC, "");
    }

    public static void putZhihangMx(String mx) {
        mSharedPreference.edit().putString(ZHIHANG_MX, mx).commit();
    }

    public static String getZhihangMx() {
        return mSharedPreference.getString(ZHIHANG_MX, "");
    }

    public static void putYinhangZh(String zh) {
        mSharedPreference.edit().putString(YINHANG_ZH, zh).commit();
    }

    public static String getYinhangZh() {
        return mSharedPreference.getString(YINHANG_ZH, "");
    }

    public static void putZhifubaoZh(String zh) {
        mSharedPreference.edit().putString(ZHIFUBAO_ZH, zh).commit();
    }

    public static String getZhifubaoZh() {
        return mSharedPreference.getString(ZHIFUBAO_ZH, "");
    }

    public static void putZhifubaoNc(String nc) {
        mSharedPreference.edit().putString(ZHIFUBAO_NC, nc).commit();
    }

    public static String getZhifubaoNc() {
        return mSharedPreference.getString(ZHIFUBAO_NC, "");
    }

    public static void putWeixinZh(String zh) {
        mSharedPreference.edit().putString(WEIXIN_ZH, zh).commit();
    }

    public static String getWeixinZh() {
        return mSharedPreference.getString(WEIXIN_ZH, "");
    }

    public static void putYouxiangDz(String dz) {
        mSharedPreference.edit().putString(YOUXIANG_DZ, dz).commit();
    }

    public static String getYouxiangDz() {
        return mSharedPreference.getString(YOUXIANG_DZ, "");
    }

    public static void putShoujiHm(String hm) {
        mSharedPreference.edit().putString(SHOUJI_HM, hm).commit();
    }

    public static String getShoujiHm() {
        return mSharedPreference.getString(SHOUJI_HM, "");
    }

    public static void putShenheZt(int zt) {
        // Stored as an int, so this key must only be read with getInt; reading it with getString
        // would throw ClassCastException.
        mSharedPreference.edit().putInt(SHENHE_ZT, zt).commit();
    }

    public static int getShenheZt() {
        // Returns 0 until a value is saved.
        return mSharedPreference.getInt(SHENHE_ZT, 0);
    }

    public static void putZhengjian(String zjz) {
        mSharedPreference.edit().putString(ZHENGJIAN, zjz).commit();
    }

    public static String getZhengjian() {
        return mSharedPreference.getString(ZHENGJIAN, "");
    }

    public static void putFirstVisit(boolean firstVisit) {
        mSharedPreference.edit().putBoolean(FIRST_VISIT, firstVisit).commit();
    }

    public static Boolean getFirstVisit() {
        // Defaults to true, so a fresh install counts as a first visit until putFirstVisit(false)
        // is called. The result is boxed into a Boolean.
        return mSharedPreference.getBoolean(FIRST_VISIT, true);
    }

    public static void putLastCheckTime(long time) {
        // Stored as a long; getLastCheckTime returns 0 until a value is saved.
        mSharedPreference.edit().putLong(LAST_CHECK_TIME, time).commit();
    }

    public static long getLastCheckTime() {
        return mSharedPreference.getLong(LAST_CHECK_TIME, 0);
    }

    public static void putProvince(String province) {
        mSharedPreference.edit().putString(PROVINCE, province).commit();
    }

    public static String getProvince() {
        return mSharedPreference.getString(PROVINCE, "");
    }

    public static void putCity(String city) {
        mSharedPreference.edit().putString(CITY, city).commit();
    }

    public static String getCity() {
        return mSharedPreference.getString(CITY, "");
    }

    public static void putInfoType(String type) {
        mSharedPreference.edit().putString(TYPE, type).commit();
    }

    public static String getInfoType() {
        return mSharedPreference.getString(TYPE, "");
    }

}
