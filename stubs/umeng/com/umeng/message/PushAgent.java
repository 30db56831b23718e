/*
 * Stand-in for the push service's PushAgent, which can't be had here: MainActivity enables it and
 * reports the app start; no message is ever pushed.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent sInstance;
    private boolean mEnabled;

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    public void enable() {
        // Only sets a flag; the real agent registers the device for push.
        mEnabled = true;
    }

    public void onAppStart() {
    }
}
