/*
 * Wraps android.util.Log for the app. Every call is gated by the DEBUG flag, and the two-argument
 * forms build the tag from a fixed app-wide prefix, a slash and the caller's tag.
 */
package com.letv.euitransfer.receive.util;

import android.util.Log;

public class LogUtils {

    private static final String LOG_TAG = "FastTransfer";
    /**
     * Set to true here, so every wrapper below passes its message on to Log.
     */
    private static boolean DEBUG = true;

    public static void i(String TAG, String info){
        if (DEBUG) Log.i(LOG_TAG+"/"+TAG, info);
    }
    public static void i(String msg){
        if (DEBUG) Log.i(LOG_TAG, msg);
    }

    public static void v(String TAG, String info){
        if (DEBUG) Log.v(LOG_TAG+"/"+TAG, info);
    }
    public static void v(String msg){
        if (DEBUG) Log.v(LOG_TAG, msg);
    }

    public static void e(String TAG, String info){
        if (DEBUG) Log.e(LOG_TAG+"/"+TAG, info);
    }
    public static void e(String msg){
        if (DEBUG) Log.e(LOG_TAG, msg);
    }

    public static void w(String TAG, String info){
        if (DEBUG) Log.w(LOG_TAG+"/"+TAG, info);
    }
    public static void w(String msg){
        if (DEBUG) Log.w(LOG_TAG, msg);
    }

    public static void wtf(String msg){
        if (DEBUG) Log.wtf(LOG_TAG, msg);
    }
    public static void wtf(String TAG, String msg){
        if (DEBUG) Log.wtf(LOG_TAG+"/"+TAG, msg);
    }
}
