/*
 * Stand-in for the push service's registrar, which can't be had here: no device is registered, so
 * the registration id is always empty.
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

    public static String getRegistrationId(Context context) {
        // Always empty here; the real registrar returns the token once registered.
        return "";
    }
}
