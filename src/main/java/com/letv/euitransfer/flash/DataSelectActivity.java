/*
 * Lets the user pick which data categories to send and shows the selected item count and a
 * low-battery hint. It then joins the receiver's Wi-Fi network and opens SendProcessActivity. The
 * send button saves the selection and opens a QR scanner; the scanner's JSON result (ssid, ip,
 * port, pwd, optional version) is parsed on a worker thread, which also runs attachWifi's blocking
 * connect loop. Worker threads report back through myHanlder, which also receives APPDATA_CREATE
 * and ALL_DATA_OVER progress messages. SendService is started and bound in onCreate, and every
 * message sent to it carries this handler's Messenger as replyTo. The flags isCreateDataFile and
 * isLoadDataOver record whether the connection or the data load finishes last; whichever finishes
 * last starts the send.
 */
package com.letv.euitransfer.flash;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.LeBSheet.PermissionRequestDialog;
import com.letv.euitransfer.flash.config.SystemProvider;
import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.model.NetModel;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.euitransfer.flash.utils.PermUtils;
import com.letv.euitransfer.flash.utils.StringUtils;
import com.letv.euitransfer.flash.utils.UIHelper;
import com.letv.euitransfer.flash.utils.WifiAdmin;
import com.letv.euitransfer.flash.view.ItemGroupView;
import com.letv.euitransfer.flash.view.MyScrollView;
import com.letv.euitransfer.receive.BaseActionBarActivity;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.record.DeviceInfoHelper;
import com.letv.shared.widget.LeLoadingDialog;
import com.letv.tracker2.enums.EventType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class DataSelectActivity extends BaseActionBarActivity implements
        ItemGroupView.ItemListener {
    /**
     * Besides logging, this value is the payload of message 1, which is sent to the service as
     * soon as the binding connects.
     */
    private String TAG = "dataSelectActivity";
    /**
     * Eight rows in a fixed order. invalidateData writes counts into rows 3 to 7 by position, so
     * reordering the adds in onCreate puts counts on the wrong rows.
     */
    ArrayList<HolderItem> mdataList = new ArrayList<HolderItem>();
    ItemGroupView itemGroupView;
    private TextView selectLabel;
    private TextView batteryLabel;
    private MyScrollView scrollView;
    private Button button;
    private BatteryReceiver myReceiver;
    private LengthThread myLengthThread;
    /**
     * Set when onCreate has to ask for permissions. Nothing here clears it, so from then on every
     * onStart takes the full refreshData path instead of a plain notifiData.
     */
    private boolean isFirstToRequest = false;
    /**
     * True only between a connection success that found loading unfinished and the next toSendData
     * call.
     */
    private boolean isCreateDataFile = false;
    /**
     * Last progress value, from 0 to 95, kept so that MSG_CONNECT_SUCCESS can show it at once
     * without waiting for the next APPDATA_CREATE.
     */
    private int load_percent = 0;
    private DeviceInfoHelper helper = null;
    /**
     * Set when ALL_DATA_OVER arrives before the connection is up; MSG_CONNECT_SUCCESS then sends
     * straight away.
     */
    private boolean isLoadDataOver = false;
    public static final int MSG_TO_CONNECT_NET_TIME = 7;
    /**
     * Posted 200 ms after a scan result arrives. Success and failure both remove it, so a
     * connection that settles first never opens the dialog.
     */
    public static final int MSG_START_CONNECT = 160;
    public static final int MSG_END_CONNECT = 161;
    public static final int MSG_CONNECT_SUCCESS = 163;
    public static final int MSG_CONNECT_TIMEOUT = 164;
    public static final int MSG_CONNECT_FAIL = 165;
    public static final int REQUEST_PERMISSION_CODE = 1;
    /**
     * Wraps myHanlder and travels as replyTo, so anything the service sends back is handled on the
     * main thread.
     */
    private Messenger dataSelectMessager;
    /**
     * Null until onServiceConnected runs and again after a disconnect. sendMessage silently drops
     * anything sent while it is null, including the DATA_CHANGE from an onCreate refresh that runs
     * before binding completes.
     */
    private Messenger sendMessenger;
    private PermissionRequestDialog dialog;
    /**
     * Created without a Looper while the activity is being constructed, so it binds to the main
     * thread. Posts from LengthThread and from the scan-result thread therefore run their cases on
     * the UI thread.
     */
    private Handler myHanlder = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            //开始扫描
            case 3:
                toScanCode();
                break;
            // Posted by LengthThread with the summed count in arg1. A count of 0 disables and dims
            // the send button; any other count enables it.
            case 4:
                if (selectLabel != null) {
                    String fmt = getResources()
                            .getQuantityString(R.plurals.selected_data, msg.arg1, msg.arg1);
                    selectLabel.setText(StringUtils.formatMatchKeyWords("" + msg.arg1, fmt,
                            DataSelectActivity.this));
                    if (msg.arg1 == 0) {
                        button.setEnabled(false);
                        button.setAlpha(0.5f);
                    } else {
                        button.setAlpha(1f);
                        button.setEnabled(true);
                    }
                }
                break;
            //连接到新网络的加载等待时间
            case MSG_TO_CONNECT_NET_TIME:
                // arg1 is shown plus one, so an arg1 of 2 displays 3.
                int times = msg.arg1;
                setWatingContent(getString(R.string.le_connect_time_net, "" + (times + 1)));
                break;
            case Constants.APPDATA_CREATE:
                int cur = msg.arg1;
                int total = msg.arg2;
                // Integer percent of loaded items, truncated: cur 50 of total 200 gives 25.
                // Completion is capped at 95 so the dialog never shows 100% before ALL_DATA_OVER
                // arrives.
                load_percent = cur * 100 / total;
                if (load_percent == 100) {
                    load_percent = 95;
                }
                // Before the connection succeeds, the dialog keeps its connecting text, and
                // progress is only stored in load_percent.
                if (isCreateDataFile) {
                    setWatingContent(getString(R.string.le_wating_loaddata) + " " + load_percent
                            + "%");
                }
                break;
            // ALL_DATA_OVER (data loaded) and MSG_CONNECT_SUCCESS can arrive in either order, and
            // the second one starts the send. If the connection is already up, isCreateDataFile is
            // true and we send now. Otherwise isLoadDataOver records that loading finished.
            case Constants.ALL_DATA_OVER:
                if (isCreateDataFile) {
                    toSendData();
                } else {
                    isLoadDataOver = true;
                }
                Log.e(TAG, "alldataOver");
                break;
            case MSG_START_CONNECT:
                showLoadingDialog(getString(R.string.le_connect_net));
                break;
            case MSG_CONNECT_SUCCESS:
                // If MSG_START_CONNECT is still queued, the dialog is never created, and
                // setWatingContent below does nothing.
                removeMessages(MSG_START_CONNECT);
                if (isLoadDataOver) {
                    toSendData();
                } else {
                    // Load still running: from now on, APPDATA_CREATE updates the progress text
                    // and ALL_DATA_OVER triggers the send.
                    isCreateDataFile = true;
                    setWatingContent(getString(R.string.le_wating_loaddata) + " " + load_percent
                            + "%");
                }
                break;
            //连接网络失败
            case MSG_CONNECT_FAIL:
                // Dropping the pending start message keeps a dialog from appearing after the
                // failure toast.
                removeMessages(MSG_START_CONNECT);
                dismissLoadingDialog();
                UIHelper.showMessage(DataSelectActivity.this, R.string.le_connect_net_fail);
                break;
            default:
                break;
            }
        }
    };
    /**
     * Replaced by every showLoadingDialog call. Only the latest instance is dismissed or told
     * about onDestroy.
     */
    LeLoadingDialog leLoadingDialog;

    /**
     * Does nothing until showLoadingDialog has created a dialog.
     */
    public void setWatingContent(String text) {
        if (leLoadingDialog != null) {
            leLoadingDialog.setContentStr(text);
        }
    }

    private void toSendData() {
        // Cleared first so a later ALL_DATA_OVER cannot open SendProcessActivity a second time.
        isCreateDataFile = false;
        dismissLoadingDialog();
        Intent intent = new Intent(this, SendProcessActivity.class);
        startActivity(intent);
    }

    /**
     * Clears isConnect and myResult so each scan starts a fresh Wi-Fi attempt. It then opens the
     * scanner component explicitly with request code 2, which onActivityResult matches. The extras
     * pass a title, a button label and a target package and class. If the component cannot be
     * started, the exception is swallowed and the tap has no visible effect.
     */
    @SuppressLint("NewApi")
    private void toScanCode() {
        isConnect = false;
        myResult = null;
        try {
            Intent intent = new Intent();
            intent.putExtra("title_hit", getString(R.string.le_to_scan_label));
            intent.setAction("android.intent.action.GET_SCAN_RESULT");
            intent.putExtra("btn_label", getString(R.string.le_remind1_find));
            intent.putExtra("to_package", "com.letv.euitransfer");
            intent.putExtra("to_class", "com.letv.euitransfer.receive.InstallAssistActivity");
            intent.setComponent(new ComponentName("com.letv.euitransfer",
                    "com.letv.zxing.QRcodeActivity"));
            startActivityForResult(intent, 2);
        } catch (Exception ex) {

        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferApplication.getInstance().setSelectAll(true);
        setContentView(R.layout.activity_data);
        button = (Button) findViewById(R.id.button);
        // The button stays disabled until LengthThread reports a count above zero through message
        // 4.
        button.setEnabled(false);
        button.setAlpha(0.5f);
        selectLabel = (TextView) findViewById(R.id.select_size_label);
        batteryLabel = (TextView) findViewById(R.id.battery_label);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (itemGroupView != null) {
                        // The selection is saved before the scan starts, because the send that
                        // follows the connection depends on it.
                        itemGroupView.saveSelectList();
                    }
                    // The scan is not opened directly; message 3 reaches toScanCode 100 ms later
                    // through the handler.
                    myHanlder.sendEmptyMessageDelayed(3, 100);
                    uploadDeviceInfo();
                    LogUtils.i(TAG, "第三次记录设备型号完成");
                } catch (Exception e) {
                }
            }
        });

        scrollView = (MyScrollView) findViewById(R.id.flash_scrollview);
        // Row order matters: indexes 3 to 7 (pictures, videos, audio, apps, files) are filled by
        // invalidateData.
        mdataList.add(new HolderItem(Constants.MY_CONTACT_ID, getString(R.string.contacts_label),
                null, false, R.drawable.icon_contact, "contact"));
        mdataList.add(new HolderItem(Constants.MY_CALLS_ID, getString(R.string.calls_label),
                null, false, R.drawable.icon_calls, "calls"));
        mdataList.add(new HolderItem(Constants.MY_MSG_ID, getString(R.string.msg_label),
                null, false, R.drawable.icon_msg, "sms"));
        mdataList.add(new HolderItem(Constants.MY_IMG_ID, getString(R.string.img_label),
                null, true, R.drawable.icon_img, "picture"));
        mdataList.add(new HolderItem(Constants.MY_VIDEO_ID, getString(R.string.video_label),
                null, true, R.drawable.icon_video, "video"));
        mdataList.add(new HolderItem(Constants.MY_AUDIO_ID, getString(R.string.audio_label),
                null, true, R.drawable.icon_audio, "music"));
        mdataList.add(new HolderItem(Constants.MY_APPS_ID, getString(R.string.apps_label),
                null, true, R.drawable.icon_apps));
        mdataList.add(new HolderItem(Constants.MY_FILE_ID, getString(R.string.le_file_label),
                null, true, R.drawable.icon_file));
        itemGroupView = new ItemGroupView(this, mdataList);
        scrollView.addItemViewNoScroll(itemGroupView);
        // Created before initService so it already exists when onServiceConnected passes it as
        // replyTo.
        dataSelectMessager = new Messenger(myHanlder);
        initService();
        // Below API 23, permissions are granted at install time, so loading starts at once. From
        // API 23 on, only missing permissions are requested, and loading waits for
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = PermUtils.getNeedRequestPermissions(this);
            if (permissions.size() <= 0) {
                refreshData();
            } else {
                isFirstToRequest = true;
                String[] perms = permissions.toArray(new String[] {});
                requestPermissions(perms, REQUEST_PERMISSION_CODE);
            }
        } else {
            refreshData();
        }
    }

    /**
     * Builds a new helper on every click and runs the upload on its own thread, keeping the
     * network call off the main thread.
     */
    private void uploadDeviceInfo() {
        helper = new DeviceInfoHelper(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                helper.upLoadDevice("2", EventType.Click, DataSelectActivity.this);
            }
        }).start();

    }

    /**
     * The service is started and then bound, so it outlives the binding. onDestroy unbinds it and
     * stops it. Binding is asynchronous: sendMessenger stays null until onServiceConnected.
     */
    private void initService() {
        Log.e(TAG, "initService");
        Intent intent = new Intent(this, SendService.class);
        startService(intent);
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

    /**
     * Builds a Message with this screen's Messenger as replyTo. It does nothing while unbound, and
     * any exception from send is swallowed.
     */
    private void sendMessage(int what, Object obj) {

        try {
            if (sendMessenger != null) {
                Message msg = new Message();
                msg.what = what;
                msg.obj = obj;
                msg.replyTo = dataSelectMessager;
                sendMessenger.send(msg);
                LogUtils.e(TAG, "sendMessage:" + what);
            }
        } catch (Exception e) {

        }
    }

    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sendMessenger = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            sendMessenger = new Messenger(binder);
            sendMessage(1, TAG);

        }
    };

    /**
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so a sum of 0 means every permission
     * was granted. Results {0, -1, 0} sum to -1 and open the dialog. An empty result array sums to
     * 0 and counts as granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
        case REQUEST_PERMISSION_CODE: {
            int sum = 0;
            for (int i = 0; i < grantResults.length; i++) {
                sum += grantResults[i];
            }

            if (sum == PackageManager.PERMISSION_GRANTED) {
                itemGroupView.setIsSelect(true);
                refreshData();
            } else {
                // Lists only the permissions still missing. The dialog cannot be dismissed by
                // touch or back, and its button closes this screen. If the dialog cannot be built,
                // the screen finishes.
                List<String> permission = PermUtils.getNeedRequestPermissions(this);
                List<PermissionInfo> lists = PermUtils.getPermissionInfos(this, permission);
                try {
                    dialog = new PermissionRequestDialog(this, lists,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    DataSelectActivity.this.finish();
                                }
                            });
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.appear();
                } catch (Exception ex) {
                    finish();
                }
            }

        }

        }
    }

    /**
     * Clears the application's apps data, wires this screen as the item listener, and hooks count
     * changes to a new LengthThread. It then reloads the rows and tells the service DATA_CHANGE
     * with false.
     */
    private void refreshData() {
        Log.e(TAG, "refreshData");
        TransferApplication.getInstance().getAppsDatas().clear();
        itemGroupView.setItemListener(this);
        itemGroupView.notifiData();
        itemGroupView.setDataRefresh(new ItemGroupView.DataRefresh() {

            @Override
            public void doCountRefresh() {
                notifyDataLength();

            }
        });
        sendMessage(Constants.DATA_CHANGE, false);
    }

    /**
     * Recounts the rows on every start, for example after returning from PickDataActivity. If the
     * permission dialog is still up and every permission is now granted, for instance in system
     * settings, the dialog is dismissed and the data reloaded.
     */
    @Override
    public void onStart() {
        super.onStart();
        invalidateData();
        if (dialog != null && dialog.isShowing()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> lists = PermUtils.getNeedRequestPermissions(this);
                if (lists.size() <= 0) {
                    dialog.dismiss();
                    refreshData();
                }
            }
        } else {
            if (!isFirstToRequest) {
                itemGroupView.notifiData();
            } else {
                refreshData();
            }
        }

    }

    /**
     * Pictures are counted by FilesHelper.getImagesCount instead of the list size. The files row
     * adds documents, zips and apks, so 2 documents, 1 zip and 0 apks give 3. The service is then
     * told APPSELECT_CHANGE.
     */
    private void invalidateData() {
        TransferApplication app = (TransferApplication) getApplicationContext();
        mdataList.get(3).item_select = FilesHelper.getImagesCount(app.getImgLists());
        mdataList.get(4).item_select = app.getVideoLists().size();
        mdataList.get(5).item_select = app.getAudioLists().size();
        mdataList.get(6).item_select = app.getAppsLists().size();
        mdataList.get(7).item_select = app.getDocumentLists().size() + app.getZipLists().size()
                + app.getApkLists().size();
        sendMessage(Constants.APPSELECT_CHANGE, null);
    }

    /**
     * The old thread is only flagged, not interrupted. It may keep running, but it posts nothing
     * once cancelled. A fresh thread object is started each time.
     */
    @SuppressLint("NewApi")
    private void notifyDataLength() {
        if (myLengthThread != null) {
            myLengthThread.setCancel(true);
            myLengthThread = null;
        }
        myLengthThread = new LengthThread();
        try {
            myLengthThread.start();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * A deselect only recounts. A select opens PickDataActivity for that row position, and
     * REORDER_TO_FRONT brings back an existing instance instead of stacking a new one.
     */
    @Override
    public void onItemClickListener(View view, int position, boolean isSelect) {
        if (!isSelect) {
            notifyDataLength();
        } else {
            Intent intent = new Intent(this, PickDataActivity.class);
            intent.putExtra("ID", position);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Runs for every result: clears the cancel flag left by a previous attempt, drops the old
        // network and defaults the version to "1.0" until the scan supplies one.
        isConcelToSend = false;
        TransferApplication.getInstance().setMyNet(null);
        TransferApplication.getInstance().setVersion("1.0");
        // Only request code 2 from the scanner is handled here. Other codes still reset the state
        // above and then go to the superclass.
        if (requestCode == 2 && requestCode != 0) {
            // A worker thread is used because attachWifi polls with sleeps for up to about 50
            // seconds.
            new Thread() {

                @Override
                public void run() {
                    try {
                        Log.e(TAG, "result_back");
                        // If the scan was cancelled and data is null, or a required key is
                        // missing, the exception is swallowed: no dialog appears and nothing
                        // connects.
                        String result = data.getStringExtra("result");
                        JSONObject obj = new JSONObject(result);
                        String ssid = obj.getString("ssid");
                        String ip = obj.getString("ip");
                        String port = obj.getString("port");
                        String pwd = obj.getString("pwd");
                        try {
                            // A version is optional. Only when one is present does it replace the
                            // "1.0" default and notify the service.
                            if (obj.has("version")) {
                                String v = obj.getString("version");
                                TransferApplication.getInstance().setVersion(v);
                                sendMessage(Constants.SOCKET_VERSION_CHANGE, null);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                        }
                        NetModel myNet = new NetModel(ssid, ip, port, pwd);
                        // Drops a success still queued from an earlier attempt, so it cannot start
                        // a send for this new network.
                        myHanlder.removeMessages(MSG_CONNECT_SUCCESS);
                        myHanlder.sendEmptyMessageDelayed(MSG_START_CONNECT, 200);
                        // Stored before attachWifi runs, because WIFIReceiver reads the target
                        // SSID and password from the application.
                        TransferApplication.getInstance().setMyNet(myNet);
                        attachWifi(myNet);
                    } catch (Exception ex) {

                    }
                }

            }.start();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The dialog is non-cancelable: only success, failure or onDestroy removes it.
     */
    private void showLoadingDialog(String text) {
        leLoadingDialog = new LeLoadingDialog(this, 0, Gravity.TOP);
        leLoadingDialog.setCanceledOnTouchOutside(false);
        leLoadingDialog.setCancelable(false);
        leLoadingDialog.setContentStr(text);
        leLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (leLoadingDialog != null && leLoadingDialog.isShowing()) {
            leLoadingDialog.dismiss();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The battery receiver is registered on every resume and unregistered in onPause. The
        // screen is kept on only while the screen is in front.
        initReceiver();
        initWifiRecevier();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void initWifiRecevier() {

    }

    private WIFIReceiver mWifiReceiver;

    @Override
    protected void onPause() {
        try {
            // Wrapped in try because unregistering a receiver that was never registered throws
            // IllegalArgumentException.
            unregisterReceiver(myReceiver);
        } catch (Exception ex) {
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    /**
     * Acts on one scan-results broadcast per attempt: it sets isConnect first, so later broadcasts
     * skip the lookup. A network whose SSID matches is joined through its ScanResult. If nothing
     * matches, it joins by SSID alone. With several matches, each one triggers a connect, and
     * myResult keeps the last.
     */
    private class WIFIReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                if (!isConnect && toConnect) {
                    isConnect = true;
                    try {
                        List<ScanResult> results = WifiAdmin.getmInstance(context)
                                .getmWifiList();
                        NetModel model = TransferApplication.getInstance().getMyNet();
                        Log.e(TAG, "results:" + results.size());
                        if (model != null) {
                            for (ScanResult result : results) {
                                if (result.SSID.equals(model.getSSID())) {
                                    myResult = result;
                                    WifiAdmin.getmInstance(context).connectToNewNetwork(
                                            myResult, model.getPWD());
                                }
                            }
                            if (myResult == null) {
                                WifiAdmin.getmInstance(context).connectToNewNetwork(
                                        model.getSSID(), model.getPWD());
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        }
    }

    /**
     * Last scan result whose SSID matched the target network. It is cleared at each new scan.
     */
    ScanResult myResult = null;

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once. Level 8
     * of scale 100 gives 8, below 10, so the warning shows. Charging clears the label. Otherwise,
     * at 10 or more, the label is left as it was. Any exception is swallowed.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int current = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);
                int total = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);
                int percent = current * 100 / total;

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    batteryLabel.setText("");
                    break;
                default:
                    if (percent < 10) {
                        batteryLabel.setText(context.getString(R.string.le_barrety_toast));
                    }

                    break;
                }

            } catch (Exception ex) {

            }
        }

    }

    private void initReceiver() {
        try {
            IntentFilter myIntentFilter = new IntentFilter();

            myIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // The receiver object is reused across resumes; only the registration is renewed.
            if (myReceiver == null) {
                myReceiver = new BatteryReceiver();
            }
            registerReceiver(myReceiver, myIntentFilter);
        } catch (Exception ex) {

        }

    }

    /**
     * Runs on the scan-result thread and blocks it. It closes any hotspot and turns Wi-Fi on. If
     * the current SSID, with quotes stripped, already matches, success is posted after 500 ms.
     * Otherwise it polls every 500 ms until connected, until times passes 100 (about 50 s) or
     * until onDestroy sets isConcelToSend.
     */
    private void attachWifi(NetModel model) {
        if (model == null) {
            myHanlder.sendEmptyMessage(MSG_CONNECT_FAIL);
        } else {
            sendMessage(Constants.SOCKET_VERSION_CHANGE, null);
            WifiAdmin.getmInstance(this).closeApAndRemindStatus();
            WifiAdmin.getmInstance(this).openWifi();
            WifiInfo ap = WifiAdmin.getmInstance(this).getCurrentWIfiInfo();
            if (!StringUtils.quotedToConvertString(ap.getSSID()).equals(model.getSSID())) {
                int times = 0;
                isConnect = true;
                // toConnect is true only while the loop runs, which is when WIFIReceiver may act.
                toConnect = true;
                Log.e(TAG, "attachWifi");
                int TIME_OUT = 100;

                int time_scan = 15;
                while (!WifiAdmin.getmInstance(this).isConnected(this, model.getSSID())) {
                    if (times > TIME_OUT || isConcelToSend) {
                        break;
                    }
                    if (times >= 5 && !isConnect) {
                        isConnect = true;
                    }

                    // While isConnect is true, connectToNewNetwork is retried at times 0, 15, 30
                    // and so on up to 90: seven tries inside the timeout.
                    if (isConnect && times % time_scan == 0) {
                        WifiAdmin.getmInstance(this).connectToNewNetwork(model.getSSID(),
                                model.getPWD());
                    }
                    try {
                        Thread.sleep(500);
                        times++;
                    } catch (Exception e) {

                    }
                }

                toConnect = false;
                // Only running past TIME_OUT reports failure; a loop left because the screen is
                // destroyed posts nothing. The success message is delayed 500 ms, which is after
                // MSG_START_CONNECT's 200 ms.
                if (times > TIME_OUT) {
                    myHanlder.sendEmptyMessage(MSG_CONNECT_FAIL);
                } else if (!isConcelToSend) {
                    myHanlder.sendEmptyMessageDelayed(MSG_CONNECT_SUCCESS, 500);
                }
            } else {
                myHanlder.sendEmptyMessageDelayed(MSG_CONNECT_SUCCESS, 500);
            }
        }
    }

    /**
     * Counts the selected items off the main thread and posts the total as arg1 of message 4. The
     * cancel flag is checked only inside the image and category loops and before posting.
     */
    public class LengthThread extends Thread {
        private boolean isRunning = false;
        private boolean isCancel;

        public boolean isCancel() {
            return isCancel;
        }

        public void setCancel(boolean isCancel) {
            this.isCancel = isCancel;
        }

        public void run() {
            isRunning = true;
            int dataLength = 0;
            try {
                TransferApplication app = TransferApplication.getInstance();
                // Provider objects, videos, audio, documents, zips and apks add their list sizes.
                // Each image adds its getMSize value, and each category row adds its item_total,
                // each cast to int.
                dataLength = dataLength + app.getProviderObjList().size();
                // Holds the image list's monitor while iterating, so the loop runs in turn with
                // any code that locks the same list.
                synchronized (app.getImgLists()) {
                    if (app.getImgLists() != null && app.getImgLists().size() > 0) {
                        for (FileItem item : app.getImgLists()) {
                            if (isCancel) {
                                break;
                            }
                            if (item != null) {
                                dataLength = (int) (dataLength + item.getMSize());
                            }
                        }
                    }
                }
                dataLength = dataLength + app.getVideoLists().size();
                dataLength = dataLength + app.getAudioLists().size();

                dataLength = dataLength + app.getDocumentLists().size();
                dataLength = dataLength + app.getZipLists().size();
                dataLength = dataLength + app.getApkLists().size();
                // Adds the larger of the selected-apps and apps-list sizes. Selected 5 with a list
                // of 3 adds 5; equal sizes add the list size.
                if (app.getAppsDatasSelect().size() <= app.getAppsLists().size()) {
                    dataLength = dataLength + app.getAppsLists().size();
                } else {
                    dataLength = dataLength + app.getAppsDatasSelect().size();
                }
                List<HolderItem> list = app.getCategoryDataList();
                for (HolderItem item : list) {
                    if (isCancel) {
                        break;
                    }

                    if (item != null) {
                        dataLength = (int) (dataLength + item.item_total);
                    }
                }

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            isRunning = false;
            // A cancelled thread's partial count would land after its successor's total.
            if (!isCancel) {
                myHanlder.obtainMessage(4, dataLength, 0).sendToTarget();
            }

        }

        @SuppressLint("NewApi")
        public synchronized void start() {
            if (!isRunning) {
                isCancel = false;
                super.start();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (leLoadingDialog != null) {
            leLoadingDialog.onDismissDialog4DestroyContext();
        }
        isConcelToSend = true;

        if (myLengthThread != null) {
            myLengthThread.setCancel(true);
            myLengthThread = null;
        }
        // Unbinds the connection made in onCreate, then stops the service started in initService.
        unbindService(conn);
        stopService(new Intent(this, SendService.class));
        // Both singletons are released as the screen ends.
        WifiAdmin.getmInstance(this).destroy();
        if (itemGroupView != null) {
            itemGroupView.destroy();
            itemGroupView = null;
        }
        SystemProvider.getmInstance(this).destroy();
        super.onDestroy();
    }

    /**
     * Set in onDestroy and cleared at each scan result. attachWifi checks it in its loop and again
     * before posting success.
     */
    private boolean isConcelToSend = false;
    /**
     * Gates the once-per-attempt lookup in WIFIReceiver. toScanCode clears it, attachWifi sets it,
     * and the receiver sets it again after acting.
     */
    private boolean isConnect = true;
    private boolean toConnect = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
