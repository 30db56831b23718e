/*
 * Stand-in for the analytics service's MobclickAgent, which can't be had here: the screens report
 * resume and pause to it, and it only keeps the name of the screen last resumed.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    private static String sResumed;

    public static void onResume(Context context) {
        // Only keeps the name; the real agent records usage statistics.
        sResumed = context.getClass().getName();
    }

    public static void onPause(Context context) {
        sResumed = null;
    }
}
