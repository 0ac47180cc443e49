/*
 * Shows a QR code that lets a sending device reach this device's ReceiveService, either over the
 * Wi-Fi network it is already on or over a hotspot the user chooses to open. With Wi-Fi connected
 * at creation the service is started and bound at once; otherwise confirming the hotspot dialog
 * starts the access point and a WAIT_HOTSPOT message polls every 1.5 s until it is up, then
 * HOTSPOT_START does the same start and bind. On connection the activity sends SETUP_BIND with its
 * own Messenger as replyTo, so messages coming back run through handleMessage on the same Handler.
 * A WAIT message stores the ReceiveInfo, settles write permission if needed and ends in
 * PERM_REQ_CODE, which opens ProgressActivity. A battery receiver, active between onResume and
 * onPause, shows a warning below 10% when not charging.
 */
package com.letv.euitransfer.receive;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PermissionInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.receive.data.ReceiveInfo;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.PermissionUtils;
import com.letv.euitransfer.receive.util.Utils;
import com.letv.euitransfer.receive.wifi.WifiAdmin;
import com.letv.shared.widget.LeBottomSheet;
import com.letv.shared.widget.LeLoadingView;
import com.letv.shared.widget.LeNeverPermissionRequestDialog;

import java.util.ArrayList;

/**
 * Implements Handler.Callback so one Handler carries both the activity's own hotspot polling
 * messages and the messages delivered through wifiMessenger.
 */
public class WifiServerActivity extends ScreenOnActivity implements Handler.Callback {
    private Intent intent;
    public static final String TAG = "WifiServerActivity";
    private ImageView ws_code;
    private TextView wifi_tips, connect_state, no_wifi, low_power;
    /**
     * Set from the return of bindService and again in onServiceConnected; onDestroy unbinds only
     * when it is true.
     */
    private boolean isServiceBound = false;
    private WifiAdmin wifiAdmin;
    /**
     * WAIT_HOTSPOT and HOTSPOT_START share one switch with the Consts message codes and
     * PERM_REQ_CODE, so their values must stay distinct from those.
     */
    private static final int WAIT_HOTSPOT = 0x00;
    private static final int HOTSPOT_START = 0xf0;
    private static final long WAIT_INTERVAL = 1500; // 单位ms
    private Handler mHandler;
    /**
     * rMessenger wraps the service binder for sending; wifiMessenger wraps mHandler and goes out
     * as replyTo so answers land in handleMessage.
     */
    private Messenger rMessenger, wifiMessenger;
    /**
     * Recorded by the WAIT_HOTSPOT poll; SETUP_BIND reads it to choose between hotspot credentials
     * and the current Wi-Fi network's details.
     */
    private boolean isWifiApEnabled = false;
    private ReceiveInfo receiveInfo;
    /**
     * Used both as the runtime permission request code and as the handler message that opens
     * ProgressActivity.
     */
    private final static int PERM_REQ_CODE = 16;
    private ArrayList<PermissionInfo> permissionInfos;
    private LeNeverPermissionRequestDialog leNeverPermissionRequestDialog = null;
    private LeLoadingView leLoadingView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_server_layout);
        intent = new Intent(this, ReceiveService.class);

        ws_code = (ImageView) findViewById(R.id.addr_zx_code);
        connect_state = (TextView) findViewById(R.id.connect_state);
        no_wifi = (TextView) findViewById(R.id.no_wifi_action);
        wifi_tips = (TextView) findViewById(R.id.wifi_tips_one);
        low_power = (TextView) findViewById(R.id.batteryLow);
        leLoadingView = (LeLoadingView) findViewById(R.id.le_zx_wifi_loading);

        no_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHotspotDialog();
            }
        });

        mHandler = new Handler(this);
        wifiMessenger = new Messenger(mHandler);
        wifiAdmin = WifiAdmin.getInstance(this);
        // Connected Wi-Fi lets the service start at once; otherwise nothing starts until the user
        // taps no_wifi and confirms a hotspot.
        if (WifiAdmin.getInstance(this).isWifiConnected(this)) {
            no_wifi.setVisibility(View.INVISIBLE);
            no_wifi.setClickable(false);
            showConnectState(wifiAdmin.getWifiSSID());
            // Starting as well as binding keeps the service alive after the unbind in onDestroy;
            // it is stopped explicitly on back press, failure or storage overflow.
            startService(intent);
            LogUtils.i(TAG, " start service ");
            isServiceBound = bindService(intent, conn, BIND_AUTO_CREATE);
            LogUtils.i(TAG, " bind service ");
        } else {
            connect_state.setText(getString(R.string.state_unconnected));
            no_wifi.setVisibility(View.VISIBLE);
        }
    }


    /**
     * add WifiHotspot loading
     */
    private void startLoadingAnim() {
        leLoadingView.setVisibility(View.VISIBLE);
        leLoadingView.appearAnim();
    }

    private void stopLoadingAnim() {
        leLoadingView.setVisibility(View.INVISIBLE);
        leLoadingView.disappearAnim(null);
    }

    private IntentFilter power_filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after registering.
        registerReceiver(powerReceiver, power_filter);
        // If the never-ask dialog is still up on return and write permission has been granted
        // meanwhile, the dialog is dismissed and the flow continues as after a grant.
        if (null != leNeverPermissionRequestDialog && leNeverPermissionRequestDialog.isShowing()) {
            if (PermissionUtils.isWritePermissionGranted(this)) {
                leNeverPermissionRequestDialog.disappear();
                mHandler.sendEmptyMessage(PERM_REQ_CODE);
            }
        }
    }

    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING) {
                    low_power.setVisibility(View.INVISIBLE);
                } else {
                    int level = intent.getExtras().getInt("level");// 获得当前电量
                    int scale = intent.getExtras().getInt("scale");// 获得最大电量
                    // Integer percent: level 7 of scale 100 gives 7 and shows the warning, level
                    // 45 of scale 50 gives 90 and hides it; a scale of 0 throws and the catch
                    // leaves the view as it was.
                    int percent = level * 100 / scale;
                    if (percent < 10) {
                        low_power.setVisibility(View.VISIBLE);
                    } else {
                        low_power.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which this catch absorbs.
            unregisterReceiver(powerReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds whenever bindService made a binding, connected or not.
        if (conn != null && isServiceBound) {
            unbindService(conn);
        }
        // Drops any pending WAIT_HOTSPOT poll so it cannot run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        rMessenger = null;
        wifiMessenger = null;
    }

    private void showConnectState(String ssid) {
        connect_state.setText(ssid);
        connect_state.setTextColor(getResources().getColor(R.color.le_action_bar_color));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Consts.MSG.FILE_LIST: // file list
                LogUtils.i(TAG, " wifi FILE_LIST ");
                break;
            case Consts.MSG.WAIT: // waiting, carries the receive info
                LogUtils.i(TAG, " wifi WAIT ");
                receiveInfo = (ReceiveInfo) msg.obj;
                // Every branch ends in PERM_REQ_CODE; when a request is shown,
                // onRequestPermissionsResult posts it once the user answers.
                if (Utils.isNeedCheckWritePermission(receiveInfo)) {
                    checkWritePermission();
                } else {
                    mHandler.sendEmptyMessage(PERM_REQ_CODE);
                }
                break;
            case HOTSPOT_START:
                // The access point is up: the UI switches to the hotspot name and the service is
                // started and bound as on the Wi-Fi path.
                stopLoadingAnim();
                wifi_tips.setText(getString(R.string.wifi_tip_hotspot));
                showConnectState(wifiAdmin.getmSSID());
                startService(intent);
                isServiceBound = bindService(new Intent(this, ReceiveService.class), conn, BIND_AUTO_CREATE);
                LogUtils.i(TAG, "  HOTSPOT_START  ");
                break;
            case WAIT_HOTSPOT:
                isWifiApEnabled = wifiAdmin.isWifiApEnabled();
                if (isWifiApEnabled) { // 热点可用
                    mHandler.sendEmptyMessage(HOTSPOT_START);
                    // Mobile data is turned off once the hotspot is running.
                    wifiAdmin.setMobileData(false);
                    LogUtils.i(TAG, "  start hotspot successful  ");
                } else {
                    LogUtils.i(TAG, "  WAIT_HOTSPOT  ");
                    // Re-posts itself every 1500 ms until the access point reports enabled or the
                    // queue is cleared by back press or onDestroy.
                    mHandler.sendEmptyMessageDelayed(WAIT_HOTSPOT, WAIT_INTERVAL);
                }
                break;
            case Consts.MSG.SETUP_BIND: // show the server info as a QR code
                if (wifiAdmin != null) {
                    String strcode;
                    // The hotspot payload carries the hotspot SSID, the fixed Consts.HOTSPOT_IP
                    // and the hotspot password; the Wi-Fi payload carries the network SSID, this
                    // device's current IP and an empty password. Both use Consts.PORT.
                    if (isWifiApEnabled) { // 如果现在热点可用
                        strcode = Utils.createServerInfoJson(wifiAdmin.getmSSID(), Consts.HOTSPOT_IP,
                                "" + Consts.PORT, wifiAdmin.getmPasswd());
                        no_wifi.setVisibility(View.INVISIBLE);
                    } else {
                        strcode = Utils.createServerInfoJson(wifiAdmin.getWifiSSID(), wifiAdmin.GetIpAddress(),
                                "" + Consts.PORT, "");
                    }
                    LogUtils.i(TAG,strcode);
                    // Renders the JSON text as a QR code into ws_code for the sender to scan.
                    Utils.createQRImage(this, ws_code, strcode);
                } else {
                    no_wifi.setVisibility(View.INVISIBLE);
                    Utils.showToast(this, getString(R.string.network_exception));
                }
                break;
            case Consts.MSG.FAIL: // transfer failed
                LogUtils.i(TAG, " wifi FAIL --->> " + msg.obj);
                Utils.showToast(this, getString(R.string.transfer_fail));
                // The service is stopped before leaving so no receive work continues after the
                // failure.
                stopService(intent);
                backCancel();
                break;
            case Consts.SSMSG.CONNECT_OK: // connected
                LogUtils.i(TAG, " wifi CONNECT_OK ");
                break;
            case Consts.SSMSG.OVER_SIZE: // not enough storage
                Utils.showToast(this, getString(R.string.no_more_memory));
                stopService(intent);
                LogUtils.i(TAG, " wifi OVER_SIZE stopService ");
                backCancel();
                break;
            case PERM_REQ_CODE:
                startProgress();
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well after this callback.
        return false;
    }

    private ServiceConnection conn = new ServiceConnection() {
        // Sends SETUP_BIND with wifiMessenger as replyTo and TAG as obj, giving the service a
        // channel back into handleMessage.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtils.i(TAG, " wifi onServiceConnected __" + componentName.getShortClassName());
            isServiceBound = true;
            rMessenger = new Messenger(iBinder);
            Message message = Message.obtain();
            message.what = Consts.MSG.SETUP_BIND;
            message.replyTo = wifiMessenger;
            message.obj = TAG;
            try {
                rMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogUtils.e(TAG, "  messenger send to service exception");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the messenger is dropped; isServiceBound stays true so onDestroy still unbinds.
            rMessenger = null;
        }
    };

    @Override
    public void onBackPressed() {
        // Pending polls are cleared first so a late WAIT_HOTSPOT cannot act while the network is
        // reset and the service stopped.
        mHandler.removeCallbacksAndMessages(null);
        resetNet();
        stopService(intent);
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void resetNet() {
        wifiAdmin.updateWifiAndApInLast();
    }


    private void checkWritePermission() {
        if (PermissionUtils.isWritePermissionGranted(this)) {
            mHandler.sendEmptyMessage(PERM_REQ_CODE);
        } else {
            if (PermissionUtils.isShowRequestDialog(this, PermissionUtils.WRITES_PERMISSION)) {
            }
            ActivityCompat.requestPermissions(this, PermissionUtils.WRITES_PERMISSION, PERM_REQ_CODE);
        }
    }

    private void startProgress() {
        Intent intent = new Intent(this, ProgressActivity.class);
        intent.putExtra("ReceiveInfo", receiveInfo);
        startActivityForResult(intent, CHAIN_REQ_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so any denial makes the sum
        // nonzero; results {0, -1} sum to -1.
        int sum = 0;
        if (requestCode == PERM_REQ_CODE) {
            for (int gr : grantResults) {
                sum += gr;
            }
            if (sum != 0) {
                addDenied();
            }
            // The flow goes on to ProgressActivity whether or not the permission was granted.
            mHandler.sendEmptyMessage(PERM_REQ_CODE);
        }
    }

    private void addDenied() {
        ArrayList<String> denied = new ArrayList<String>();
        denied.add("contact");
        denied.add("calls");
    }

    private void showHotspotDialog() {
        final LeBottomSheet bottomSheet = new LeBottomSheet(WifiServerActivity.this);
        bottomSheet.setStyle(5, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Wi-Fi is closed before the access point starts with a generated SSID and
                        // password; the loading animation runs until the poll sees the hotspot
                        // come up.
                        wifiAdmin.closeWifi();
                        wifiAdmin.startWifiAp(Utils.createApSsid(), Utils.createApPassword());
                        startLoadingAnim();
                        mHandler.sendEmptyMessage(WAIT_HOTSPOT);
                        // Disabling no_wifi keeps a second tap from starting another hotspot while
                        // the first is pending.
                        no_wifi.setEnabled(false);
                        bottomSheet.disappear();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheet.disappear();
                    }
                }, null, new String[]{getString(android.R.string.ok), getString(android.R.string.cancel)},
                getString(R.string.confirm_open_hotspot_title),
                getString(R.string.confirm_open_hotspot_tip), null,
                getResources().getColor(R.color.le_action_bar_color), false);
        bottomSheet.appear();
    }
}
