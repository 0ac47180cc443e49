/*
 * A lazily created singleton over the system WifiManager, bound to the application context.
 * parseCode turns the receiver's QR text into a NetModel and records the peer's version.
 * connectToNewNetwork adds and joins that network, and isConnected checks the active Wi-Fi by
 * name. closeApDirect(true) saves the Wi-Fi and hotspot state once and stops the hotspot, and
 * resetApAndWifi restores that saved state once and clears it, so the restore only happens when
 * the save came first.
 */
package com.letv.euitransfer.flash.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.NetModel;
import com.letv.euitransfer.receive.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The sending phone's Wi-Fi: it joins the receiver's hotspot, and puts Wi-Fi and this phone's
 * own hotspot back as they were once the transfer ends.
 */
public class WifiAdmin {
    private static final String TAG = "WifiAdmin";
    /**
     * Cleared by destroy, after which getmInstance builds a new instance with nothing saved.
     */
    private static WifiAdmin mInstance;

    private final WifiManager mWifiManager;
    // 传输前的状态
    private boolean mStateSaved;
    private boolean mWifiWasOn;
    private boolean mApWasOn;

    private WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiAdmin getmInstance(Context context) {
        if (mInstance == null) {
            // The application context is used so the singleton does not keep the Activity that
            // first asked for it.
            mInstance = new WifiAdmin(context.getApplicationContext());
        }
        return mInstance;
    }

    public void destroy() {
        mInstance = null;
    }

    /**
     * The receiver's QR text: {"ssid","ip","port","pwd"[,"version"]}; null when it isn't that.
     */
    public NetModel parseCode(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // getString throws for any missing key, so the catch returns null; text that is not
            // JSON at all also ends there.
            NetModel model = new NetModel(obj.getString("ssid"), obj.getString("ip"), obj.getString("port"),
                    obj.getString("pwd"));
            // optString falls back to "1.0" when the code has no version field, and the version is
            // stored app-wide before the model is returned.
            TransferApplication.getInstance().setVersion(obj.optString("version", "1.0"));
            return model;
        } catch (JSONException e) {
            LogUtils.e(TAG, "not a receiver code: " + json);
            return null;
        }
    }

    public boolean startToScan() {
        return mWifiManager.startScan();
    }

    public List<ScanResult> getmWifiList() {
        // Scanning is asynchronous, so these are the last completed results and may come from
        // before startToScan's request.
        return mWifiManager.getScanResults();
    }

    public WifiInfo getCurrentWIfiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public boolean isWifiOpen() {
        return mWifiManager.isWifiEnabled();
    }

    public void openWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Joins a WPA2 network; true when the system took it.
     */
    public boolean connectToNewNetwork(String ssid, String pwd) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes text SSIDs and keys wrapped in double quotes; e.g. ssid MyAp
        // becomes "MyAp".
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + pwd + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int netId = mWifiManager.addNetwork(config);
        LogUtils.i(TAG, "join " + ssid + " as " + netId);
        // If addNetwork returns -1, the config was refused and enableNetwork and reconnect are
        // skipped; enableNetwork with true disables other configured networks so the phone
        // attaches to this one.
        return netId != -1 && mWifiManager.enableNetwork(netId, true) && mWifiManager.reconnect();
    }

    public boolean connectToNewNetwork(ScanResult result, String pwd) {
        // Only the scan result's SSID is used to build the configuration.
        return connectToNewNetwork(result.SSID, pwd);
    }

    /**
     * True when Wi-Fi is connected to the network of that name.
     */
    public static boolean isConnected(Context context, String ssid) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi info that is missing or not connected returns false before the SSID is read.
        if (info == null || !info.isConnected()) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The system reports the SSID in quotes, so they are stripped before comparing with the
        // plain name; another network's name returns false even while Wi-Fi is connected.
        return StringUtils.quotedToConvertString(wifiManager.getConnectionInfo().getSSID()).equals(ssid);
    }

    /**
     * Closes this phone's hotspot, keeping the Wi-Fi and hotspot state for resetApAndWifi.
     */
    public void closeApAndRemindStatus() {
        closeApDirect(true);
    }

    public void closeApDirect(boolean remindStatus) {
        // Only the first saving call after a restore records state, so a second call made after
        // the hotspot is already off keeps the original values.
        if (remindStatus && !mStateSaved) {
            mWifiWasOn = mWifiManager.isWifiEnabled();
            mApWasOn = mWifiManager.isWifiApEnabled();
            mStateSaved = true;
        }
        // With the hotspot already off, the call only has its saving effect.
        if (mWifiManager.isWifiApEnabled()) {
            mWifiManager.stopSoftAp();
        }
    }

    /**
     * Puts back the state kept by closeApAndRemindStatus.
     */
    public void resetApAndWifi() {
        if (!mStateSaved) {
            return;
        }
        // The flag is cleared before restoring, so a second call does nothing until state is saved
        // again.
        mStateSaved = false;
        mWifiManager.setWifiEnabled(mWifiWasOn);
        if (mApWasOn) {
            // startSoftAp(null) restarts the hotspot with its stored configuration.
            mWifiManager.startSoftAp(null);
        }
    }
}
