/*
 * Reports whether a network is usable by asking the connectivity service for the active network.
 */
package com.letv.zxing.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断网络连接
 */
public class NetWorkUtils {

    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkConnected(Context mContext) {
        if (mContext != null) {
            ConnectivityManager mCM = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, so that case falls
            // through to false.
            NetworkInfo mNetworkInfo = mCM.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

}
