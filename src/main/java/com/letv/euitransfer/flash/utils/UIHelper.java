/*
 * Forwards toast requests to Utils.showToast, taking either a string resource id or ready text.
 */
package com.letv.euitransfer.flash.utils;

import android.content.Context;

import com.letv.euitransfer.receive.util.Utils;

/**
 * Short messages to the user.
 */
public class UIHelper {

    public static void showMessage(Context context, int resId) {
        Utils.showToast(context, resId);
    }

    public static void showMessage(Context context, String text) {
        Utils.showToast(context, text);
    }
}
