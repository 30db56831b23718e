/*
 * Builds the Cookie header sent with every NetworkHandler request from XFMoneyUtils.getDeviceId
 * and PreferenceUtils.getUserId, appending it to any cookie already in the headers.
 */
package velrono.pz.com.xfmoney.net;

import android.content.Context;

import velrono.pz.com.xfmoney.utils.PreferenceUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 向http请求中添加必要的cookie
 */
public class SessionHandler {
    private final static String COOKIE_KEY = "Cookie";

    private static String generateCookie(Context context){
        StringBuilder cookie = new StringBuilder();
        String SEMICOLON = ";";
        // The result looks like device_id=<id>;u_id=<user id>;from=android and is built fresh on
        // each call.
        cookie.append("device_id=").append(XFMoneyUtils.getDeviceId(context)).append(SEMICOLON);
        cookie.append("u_id=").append(PreferenceUtils.getUserId()).append(SEMICOLON);
        cookie.append("from=android");
        return cookie.toString();
    }


    /**
     * 向http请求中添加必要的cookie
     * @param currentHeaders ；可以传null，如果不能空，则在原有的基础上添加
     * @return 添加了cookie的header
     */
    public static Map<String, String> addHeader(Context context, Map<String, String> currentHeaders){
        // Any empty map is replaced, which also covers Volley's immutable default; a non-empty map
        // is changed in place and returned.
        if(currentHeaders == null || currentHeaders.equals(Collections.emptyMap())){
            currentHeaders = new HashMap<>();
        }
        String cookie = "";
        if(currentHeaders.containsKey(COOKIE_KEY)){
            // An existing cookie a=1 becomes a=1;device_id=… after the append below.
            cookie = currentHeaders.get(COOKIE_KEY) + ";";
        }

        cookie += SessionHandler.generateCookie(context);

        currentHeaders.put(COOKIE_KEY, cookie);
        return currentHeaders;
    }

    public static String getCookie(Context context){
        return generateCookie(context);
    }
}
