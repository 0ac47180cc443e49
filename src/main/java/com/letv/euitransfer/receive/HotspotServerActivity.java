package com.letv.euitransfer.receive;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.receive.data.ReceiveInfo;
import com.letv.euitransfer.receive.service.NewReceiveService;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.Utils;
import com.letv.euitransfer.receive.wifi.WifiAdmin;
import com.letv.shared.widget.LeBottomSheet;
import com.letv.shared.widget.LeLoadingView;

/**
 * Receiving screen. It opens a Wi-Fi hotspot, starts and binds NewReceiveService, and shows the
 * SSID, IP, port and password as a QR code for the sender.
 */
public class HotspotServerActivity extends ScreenOnActivity implements Handler.Callback {

    public static final String TAG = "HotspotServerActivity";
    public static final String WRITE_SETTINGS_ACTION = "android.settings.action.MANAGE_WRITE_SETTINGS";
    private final static long WAIT_INTERVAL = 1500;
    private final static int WAIT_HOTSPOT = 0;
    /**
     * Private handler codes that share one switch with Consts.MSG and Consts.SSMSG. They must not
     * equal any of those values.
     */
    private final static int HOTSPOT_START = 240;
    private WifiAdmin wifiAdmin;
    private ImageView ws_code;
    private Intent intent;
    private Handler mHandler;
    private Messenger hotspotMessenger, serviceMessenger;
    private boolean isServiceBound = false;
    private ReceiveInfo receiveInfo;
    private TextView low_pw,le_install_btn;
    private LeLoadingView leLoadingView;
    private IntentFilter power_filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                // While the device is charging the low-battery note is always hidden, whatever the
                // level.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    low_pw.setVisibility(View.INVISIBLE);
                } else {
                    int current = intent.getExtras().getInt("level");// 获得当前电量
                    int total = intent.getExtras().getInt("scale");// 获得总电量
                    // Example: level 7 of scale 100 gives 7, which shows the note because it is
                    // below 10. Integer division rounds down. Missing extras or a scale of 0
                    // throws, and the catch absorbs it.
                    int percent = current * 100 / total;
                    if (percent < 10) {
                        low_pw.setVisibility(View.VISIBLE);
                    } else {
                        low_pw.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is given this activity's Messenger as replyTo, so it can post status
            // codes back to handleMessage.
            serviceMessenger = new Messenger(service);
            Message msg = Message.obtain();
            msg.what = Consts.MSG.SETUP_BIND;
            msg.replyTo = hotspotMessenger;
            msg.obj = TAG;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogUtils.e(TAG, "  messenger send to service exception");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };
    private LeBottomSheet writeSettingsDialog;
    private View.OnClickListener myListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view == le_install_btn){
                Intent intent = new Intent(HotspotServerActivity.this,InstallAssistActivity.class);
                intent.putExtra("action_type", 1);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotspot_layout);
        mHandler = new Handler(this);
        hotspotMessenger = new Messenger(mHandler);
        intent = new Intent(this, NewReceiveService.class);
        low_pw = (TextView) findViewById(R.id.hp_batteryLow);
        ws_code = (ImageView) findViewById(R.id.zxhp_code);
        leLoadingView = (LeLoadingView) findViewById(R.id.le_zx_loading);
        le_install_btn = (TextView)findViewById(R.id.le_install_app);
        le_install_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        le_install_btn.setOnClickListener(myListener);

        wifiAdmin = WifiAdmin.getInstance(this);

        // Starting the access point needs the write-settings permission. Without it, the dialog
        // sends the user to the system screen, and onResume tries again.
        if (Utils.canWriteSettings(this)) {
            openHotspot();
        } else {
            showSettingDialog();
        }
    }

    private void openHotspot() {
        LogUtils.i(" can write settings : true");
        new Thread() {

            @Override
            public void run() {
                // Polling starts from this background thread, but the handler runs on the main
                // thread, so the loading view is only touched there.
                mHandler.sendEmptyMessage(WAIT_HOTSPOT);
                // close existing Ap if need, open hotspot
                wifiAdmin.closeWifiAp(true);
                // Any running access point is closed first, then a new one is started with
                // generated credentials. Both calls stay off the main thread.
                wifiAdmin.startWifiAp(Utils.createApSsid(), Utils.createApPassword());
            }

        }.start();
    }

    private void openWriteSettings() {
        LogUtils.i(" can write settings : false");
        Intent intent = new Intent(WRITE_SETTINGS_ACTION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void showSettingDialog() {
        writeSettingsDialog = new LeBottomSheet(this);
        writeSettingsDialog.setCanceledOnTouchOutside(false);
        writeSettingsDialog.setStyle(5, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openWriteSettings();
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                writeSettingsDialog.disappear();
                backCancel();
            }
        }, null, new String[] { getString(R.string.le_to_open), getString(R.string.le_btn_concel) }, null,
                getString(R.string.le_open_hots_settings), null, getResources().getColor(R.color.le_action_bar_color),
                false);
        writeSettingsDialog.appear();
    }

    private void startLoadingAnim() {
        if (leLoadingView.getVisibility() != View.VISIBLE) {
            leLoadingView.setVisibility(View.VISIBLE);
            leLoadingView.appearAnim();
        }
    }

    private void stopLoadingAnim() {
        leLoadingView.setVisibility(View.INVISIBLE);
        leLoadingView.disappearAnim(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("test", "onResume");
        registerReceiver(powerReceiver, power_filter);
        // On return from the settings screen, if the permission is now granted while the dialog is
        // still showing, the dialog is dismissed and the hotspot opened.
        if (writeSettingsDialog != null && writeSettingsDialog.isShowing()) {
            if (Utils.canWriteSettings(this)) {
                try {
                    writeSettingsDialog.disappear();
                } catch (Exception e) {
                }
                openHotspot();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The catch absorbs the error thrown when the receiver is not registered at this
            // point.
            unregisterReceiver(powerReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        // Checks every 1.5 s until the access point reports enabled. There is no retry limit; only
        // removeCallbacksAndMessages in onBackPressed or onDestroy stops it.
        case WAIT_HOTSPOT:
            startLoadingAnim();
            boolean hotSpotStart = wifiAdmin.isWifiApEnabled();
            if (hotSpotStart) {
                LogUtils.i(TAG, "  start hotspot successful  ");
                mHandler.sendEmptyMessage(HOTSPOT_START);
                // Mobile data is switched off once the hotspot is up.
                wifiAdmin.setMobileData(false);
            } else {
                LogUtils.i(TAG, "  WAIT_HOTSPOT  ");
                mHandler.sendEmptyMessageDelayed(WAIT_HOTSPOT, WAIT_INTERVAL);
            }
            break;
        case HOTSPOT_START:
            stopLoadingAnim();
            // send messenger to service, and then service reply info
            startService(intent);
            isServiceBound = bindService(intent, conn, Context.BIND_AUTO_CREATE);
            LogUtils.i(TAG, "  HOTSPOT_START  ");
            break;
        case Consts.MSG.SETUP_BIND:
            if (wifiAdmin != null) {
                // QR payload: JSON with the hotspot SSID, fixed IP, port and password.
                String code = Utils.createServerInfoJson(wifiAdmin.getmSSID(), Consts.HOTSPOT_IP,
                        String.valueOf(Consts.PORT), wifiAdmin.getmPasswd());
                LogUtils.i(TAG, code);
                Utils.createQRImage(this, ws_code, code);
            } else {
                ws_code.setEnabled(false);
                Utils.showToast(this, getString(R.string.network_exception));
            }
            break;
        case Consts.MSG.FILE_LIST:
            LogUtils.i(TAG, " wifi FILE_LIST ");

            break;
        case Consts.MSG.FAIL:
            LogUtils.i(TAG, "  FAIL  ");
            Utils.showToast(this, getString(R.string.transfer_fail));
            this.stopService(intent);
            backCancel();
            break;
        case Consts.MSG.WAIT:
            LogUtils.i(TAG, " wifi WAIT ");
            stopLoadingAnim();
            // WAIT carries the ReceiveInfo in msg.obj, which is passed on to ProgressActivity.
            receiveInfo = (ReceiveInfo) msg.obj;
            startProgress();
            break;
        case Consts.SSMSG.CONNECT_OK:
            startLoadingAnim();
            LogUtils.i(TAG, "  CONNECT_OK  ");
            break;
        case Consts.SSMSG.OVER_SIZE:
            Utils.showToast(this, getString(R.string.no_more_memory));
            this.stopService(intent);
            LogUtils.i(TAG, "  OVER_SIZE stopService  ");
            backCancel();
            break;
        case Consts.MSG.FILE_ERROR_RECEIVED:
            Utils.showToast(this, getString(R.string.le_data_type_fail));
            this.stopService(intent);
            stopLoadingAnim();
            finish();
            break;
        default:
            break;
        }
        return false;
    }

    private void startProgress() {
        Intent i = new Intent(this, ProgressActivity.class);
        i.putExtra(Consts.RECEIVE_INFO, receiveInfo);
        startActivityForResult(i, CHAIN_REQ_CODE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.e(TAG, "onDestroy");
        stopService(intent);
        // Unbinds whenever bindService made a binding, connected or not.
        if (isServiceBound) {
            unbindService(conn);
        }
        // Restores the earlier Wi-Fi and access point state. Failures are ignored.
        resetNet();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Drops pending WAIT_HOTSPOT polls so they don't run after the user leaves.
        mHandler.removeCallbacksAndMessages(null);
        LogUtils.i(TAG, " onBackPressed  closeWifiAp  openWifi ");
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void resetNet() {
        try {
            TransferApplication.getInstance().updateLastWifiAndAp();
        } catch (Exception e) {
        }
    }

    @Override
    protected void finalize() throws Throwable {
        LogUtils.i(TAG, "finalize");
        super.finalize();
    }
}
