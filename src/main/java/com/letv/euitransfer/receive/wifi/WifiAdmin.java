package com.letv.euitransfer.receive.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.letv.euitransfer.flash.utils.StringUtils;
import com.letv.euitransfer.receive.util.LogUtils;

/**
 * The receiving phone's radio: it runs the hotspot the sender joins, and puts Wi-Fi, hotspot
 * and mobile data back as they were once the transfer ends. The hotspot calls are system calls
 * of WifiManager.
 */
public class WifiAdmin {
    private static final String TAG = "WifiAdmin";
    private static WifiAdmin mInstance;

    private final WifiManager mWifiManager;
    private final TelephonyManager mTelephonyManager;
    private String mSSID;
    private String mPasswd;
    // 传输前的状态
    private boolean mStateSaved;
    private boolean mWifiWasOn;
    private boolean mApWasOn;
    private boolean mDataWasOn;

    private WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static synchronized WifiAdmin getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WifiAdmin(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Wi-Fi on; a running hotspot is closed first, as both can't run at once.
     */
    public void openWifi() {
        closeWifiAp();
        openWifiDirect();
    }

    public void openWifiDirect() {
        mWifiManager.setWifiEnabled(true);
    }

    public void closeWifi() {
        mWifiManager.setWifiEnabled(false);
    }

    /**
     * Starts a WPA2 hotspot with these credentials; Wi-Fi goes off for it.
     */
    public boolean startWifiAp(String ssid, String pwd) {
        mSSID = ssid;
        mPasswd = pwd;
        closeWifi();
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = pwd;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
        mWifiManager.setWifiApConfiguration(config);
        boolean started = mWifiManager.startSoftAp(config);
        LogUtils.i(TAG, "start ap " + ssid + " : " + started);
        return started;
    }

    public boolean isWifiApEnabled() {
        return mWifiManager.isWifiApEnabled();
    }

    public void closeWifiAp() {
        if (isWifiApEnabled()) {
            mWifiManager.stopSoftAp();
        }
    }

    /**
     * remindStatus keeps the Wi-Fi, hotspot and mobile-data state, for updateWifiAndApInLast.
     */
    public void closeWifiAp(boolean remindStatus) {
        if (remindStatus && !mStateSaved) {
            mWifiWasOn = mWifiManager.isWifiEnabled();
            mApWasOn = isWifiApEnabled();
            mDataWasOn = isMobileDataOn();
            mStateSaved = true;
        }
        closeWifiAp();
    }

    /**
     * Puts back the state kept by closeWifiAp(true).
     */
    public void updateWifiAndApInLast() {
        if (!mStateSaved) {
            return;
        }
        mStateSaved = false;
        if (!mApWasOn) {
            closeWifiAp();
        }
        mWifiManager.setWifiEnabled(mWifiWasOn);
        setMobileData(mDataWasOn);
    }

    public String getmSSID() {
        return mSSID;
    }

    public String getmPasswd() {
        return mPasswd;
    }

    /**
     * Mobile data on or off, where the system lets this app do it.
     */
    public void setMobileData(boolean enable) {
        try {
            mTelephonyManager.setDataEnabled(enable);
        } catch (SecurityException e) {
            LogUtils.e(TAG, "set mobile data: " + e);
        }
    }

    private boolean isMobileDataOn() {
        try {
            return mTelephonyManager.isDataEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public String getWifiSSID() {
        return StringUtils.quotedToConvertString(mWifiManager.getConnectionInfo().getSSID());
    }

    /**
     * The Wi-Fi address in dotted form.
     */
    public String GetIpAddress() {
        int ip = mWifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
