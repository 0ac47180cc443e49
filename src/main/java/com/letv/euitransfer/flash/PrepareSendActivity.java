/*
 * Screen where the user picks categories of phone data to send, sees the selected item count and a
 * low-battery warning, then scans a QR code and joins the Wi-Fi network it encodes before opening
 * the send progress screen. On start, permissions are checked, and loading then begins:
 * LoadDataTask builds the category list while three threads back up contacts, messages and the
 * call log, each posting MSG_CREATE_FILE when it ends. Tapping send posts MSG_OPEN_SCAN, which
 * opens the scanner; its result starts ConnectTask, which polls until the device is on the network
 * and then posts MSG_CONNECT_SUCCESS. Every UI change goes through mHandler on the main thread,
 * while worker threads share state only through these messages, the application's lists and the
 * isConnect, toConnect and myResult fields.
 */
package com.letv.euitransfer.flash;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PermissionInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.LeBSheet.PermissionRequestDialog;
import com.letv.euitransfer.flash.adapter.PrepareAdapter;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.model.NetModel;
import com.letv.euitransfer.flash.model.SendItem;
import com.letv.euitransfer.flash.tcp.SendServer;
import com.letv.euitransfer.flash.utils.AppInfoHelper;
import com.letv.euitransfer.flash.utils.CallHelper;
import com.letv.euitransfer.flash.utils.ContactHelper;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.euitransfer.flash.utils.PermUtils;
import com.letv.euitransfer.flash.utils.SMSHelper;
import com.letv.euitransfer.flash.utils.StringUtils;
import com.letv.euitransfer.flash.utils.UIHelper;
import com.letv.euitransfer.flash.utils.WifiAdmin;
import com.letv.euitransfer.receive.BaseActionBarActivity;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.PermissionUtils;
import com.letv.euitransfer.receive.util.Utils;
import com.letv.euitransfer.record.DeviceInfoHelper;
import com.letv.shared.widget.LeLoadingDialog;
import com.letv.tracker2.enums.EventType;

import java.util.ArrayList;
import java.util.List;

public class PrepareSendActivity extends BaseActionBarActivity implements Handler.Callback,
        PrepareAdapter.OnItemClickListener {
    private static final String TAG = "PrepareSendActivity";
    /**
     * Extra key for the title hint passed to the scanner screen.
     */
    public static final String TITLE_HINT = "title_hit";
    /**
     * Request codes that let onActivityResult tell scanner results from picker results.
     */
    public static final int SCAN_REQ_CODE = 0x10;
    public static final int PICK_REQ_CODE = 0x11;
    public static final int REQUEST_PERMISSION_CODE = 1;
    /**
     * Action set on the scanner intent, alongside the explicit component chosen in toScanCode.
     */
    public static final String SCAN_ACTION = "android.intent.action.GET_SCAN_RESULT";
    /**
     * True while a connection has succeeded but the backups are not all done; cleared by
     * toSendData or on failure.
     */
    private boolean isCreateDataFile = false;
    /**
     * Backup threads still running; it starts at 3 to match the three threads in loadData and is
     * decremented once per MSG_CREATE_FILE.
     */
    private int backupsLeft = 3;
    private LeLoadingDialog leLoadingDialog;


    /**
     * Codes handled by handleMessage for list loading, scanning and count updates.
     */
    public static final int MSG_LIST_DATA_INITED = 0x01;
    public static final int MSG_CREATE_FILE = 0x06;
    public static final int MSG_LOAD_DATA = 0x11;
    public static final int MSG_LOADED = 0x12;
    public static final int MSG_OPEN_SCAN = 0x13;
    public static final int MSG_COUNT_LOADED = 0x14;

    /**
     * Codes used during the Wi-Fi connection phase, posted by ConnectTask.
     */
    public static final int MSG_START_CONNECT = 0xA0;
    public static final int MSG_END_CONNECT = 0xA1;
    public static final int MSG_CONNECT_SUCCESS = 0xA3;
    public static final int MSG_CONNECT_TIMEOUT = 0xA4;
    public static final int MSG_CONNECT_FAIL = 0xA5;
    public static final int MSG_CONNECT_TRY = 0xA6;

    /**
     * Held by each notifyDataLength thread so only one counting pass runs at a time.
     */
    public final Object mLock = new Object();

    private TextView send_btn;
    private TextView battery;
    private TextView selectNum;
    private Handler mHandler;
    private String[] types;
    private String[] typeNames;
    private RecyclerView recyclerView;
    private PrepareAdapter prepareAdapter;
    /**
     * Filled by initData on the LoadDataTask worker thread; the adapter holds this same list and
     * is refreshed through MSG_LIST_DATA_INITED.
     */
    private ArrayList<SendItem> sendItems = new ArrayList<>();
    private BatteryReceiver mBatteryReceiver;
    private WIFIReceiver mWifiReceiver;
    private ConnectTask mConnectTask;
    /**
     * Shared by the ConnectTask worker and WIFIReceiver; once true, the receiver stops acting and
     * the polling loop makes direct connection attempts. Reset by toScanCode.
     */
    private boolean isConnect = false;
    /**
     * Scan entry whose SSID matched the scanned network; when set, retries connect through it
     * rather than by SSID alone.
     */
    private ScanResult myResult;
    private Messenger sendMessenger, prepareMessenger;

    /**
     * True only while ConnectTask is polling; it opens the gate in WIFIReceiver.
     */
    private boolean toConnect = false;

    /**
     * Shown when permissions are refused; onResume dismisses it once nothing is left to request.
     */
    private PermissionRequestDialog dialog;
    private DeviceInfoHelper helper = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferApplication.getInstance().setSelectAll(true);
        setContentView(R.layout.activity_prepare);
        initViews();
        // Must come after initViews, because it posts to mHandler, which initViews creates.
        checkPermission();
    }

    /**
     * Holds a Messenger to SendServer while bound and drops it when the service disconnects.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            sendMessenger = new Messenger(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            sendMessenger = null;
        }
    };


    /**
     * Starts the service before binding, so it keeps running on its own once unbound.
     */
    private void initService() {
        Intent intent = new Intent(this, SendServer.class);
        startService(intent);
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

    private void sendMessage(int what, Object obj) {
        try {
            if (sendMessenger != null) {
                Message msg = new Message();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The send button starts disabled and half transparent; setTotalCount(0) at the end shows a
     * count of zero.
     */
    private void initViews() {
        actionBar.setTitle(getString(R.string.select_data_name));
        mHandler = new Handler(this);
        types = getResources().getStringArray(R.array.le_types);
        typeNames = getResources().getStringArray(R.array.le_typenames);
        recyclerView = (RecyclerView) findViewById(R.id.send_rcview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        send_btn = (TextView) findViewById(R.id.send_action_btn);
        send_btn.setAlpha(0.5f);
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts rather than calling toScanCode directly; when one MSG_OPEN_SCAN is
                // handled, the queued duplicates are removed, so quick repeated taps open the
                // scanner once.
                mHandler.sendEmptyMessage(MSG_OPEN_SCAN);
                uploadDeviceInfo();
                LogUtils.i(TAG, "第三次记录设备型号完成");
            }
        });
        send_btn.setEnabled(false);
        battery = (TextView) findViewById(R.id.prep_battery);
        selectNum = (TextView) findViewById(R.id.prep_select_size);
        prepareAdapter = new PrepareAdapter(this);
        prepareAdapter.setSendItems(sendItems);
        recyclerView.setAdapter(prepareAdapter);
        prepareAdapter.setOnItemClickListener(this);
        setTotalCount(0);
    }

    /**
     * Runs on the main thread, since mHandler is created there with this activity as its callback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LIST_DATA_INITED:
                // Hands the list back and redraws it fully, because items were added off the UI
                // thread.
                prepareAdapter.setSendItems(sendItems);
                prepareAdapter.notifyDataSetChanged();
                break;
            case MSG_LOAD_DATA:
                loadData();
                break;
            case MSG_LOADED:
                LogUtils.i(TAG, " data loaded ");
                break;
            // Each backup thread posts this when it ends. Sending starts here only if the
            // connection has already succeeded (isCreateDataFile) and every category has been
            // recorded as loaded. Whichever of the two finishes last starts the transfer. Once
            // every backup has ended short of that, the wait ends with a failure.
            case MSG_CREATE_FILE:
                // With three threads the count goes 3, 2, 1, 0; after that no further backup
                // messages are expected.
                backupsLeft--;
                if (checkLoadCompleted()) {
                    if (isCreateDataFile) {
                        toSendData();
                    }
                } else if (isCreateDataFile && backupsLeft == 0) {
                    isCreateDataFile = false;
                    dismissLoadingDialog();
                    UIHelper.showMessage(this, R.string.le_data_type_fail);
                }
                break;
            case MSG_START_CONNECT:
                showLoadingDialog(getString(R.string.le_connect_net));
                break;

            // If the data is not ready yet, the flag is set and the wait moves to MSG_CREATE_FILE,
            // unless every backup has already ended short of it. The early return keeps the flag
            // from being set once the send screen has already been opened.
            case MSG_CONNECT_SUCCESS:
                // Drops a START_CONNECT still waiting in the queue so it cannot open a new loading
                // dialog after success.
                mHandler.removeMessages(MSG_START_CONNECT);
                if (checkLoadCompleted()) {
                    toSendData();
                    return false;
                }
                if (backupsLeft == 0) {
                    dismissLoadingDialog();
                    UIHelper.showMessage(this, R.string.le_data_type_fail);
                    break;
                }
                isCreateDataFile = true;
                setWaitingContent(getString(R.string.le_waiting_load_data));
                break;
            case MSG_CONNECT_TRY:
                // Shows arg1 plus one, so a zero-based try count reads from 1.
                setWaitingContent(getString(R.string.le_connect_time_net, String.valueOf(msg.arg1 + 1)));
                break;
            case MSG_CONNECT_TIMEOUT:
                mHandler.removeMessages(MSG_START_CONNECT);
                dismissLoadingDialog();
                UIHelper.showMessage(this, R.string.le_connect_net_fail);

                break;
            case MSG_OPEN_SCAN:
                // Collapses repeated scan requests into one, as noted at the click handler.
                mHandler.removeMessages(MSG_OPEN_SCAN);
                toScanCode();
                break;
            case MSG_COUNT_LOADED:
                // arg1 carries the total computed by notifyDataLength.
                setTotalCount(msg.arg1);
                break;
        }

        return false;
    }

    /**
     * 上传设备型号
     */

    private void uploadDeviceInfo() {
        //记录设备型号
        helper = new DeviceInfoHelper(this);
        // Runs the upload on its own thread so the click handler returns at once; each tap makes a
        // new helper, and the field keeps the latest one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                helper.upLoadDevice("2", EventType.Click, PrepareSendActivity.this);
            }
        }).start();
    }

    /**
     * Does nothing if no loading dialog has been created yet.
     */
    public void setWaitingContent(String string) {
        if (leLoadingDialog != null) {
            leLoadingDialog.setContentStr(string);
        }
    }

    /**
     * Clears the flag first, so a later MSG_CREATE_FILE finds it false and cannot open the send
     * screen a second time.
     */
    private void toSendData() {
        isCreateDataFile = false;
        dismissLoadingDialog();
        startActivity(new Intent(this, SendProcessActivity.class));
    }

    /**
     * True only when every category id in getCategoryDataList is in the completed list. The size
     * check is a shortcut: with ids {1,2,3} and completed [1,3], it fails at once; [1,3,3] passes
     * the size check but fails on 2 in the loop. An empty category list gives true.
     */
    private boolean checkLoadCompleted() {
        boolean isResult = false;
        List<Integer> list = TransferApplication.getInstance().getLoadCompletedList();
        List<HolderItem> itemList = TransferApplication.getInstance().getCategoryDataList();
        if (list.size() >= itemList.size()) {
            for (HolderItem holderItem : itemList) {
                if (!list.contains(holderItem.item_id)) {
                    return isResult;
                }
            }
            isResult = true;
        }
        return isResult;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Restore-type items toggle in place only when their count is above zero; other items open
        // the picker for their category.
        SendItem sendItem = prepareAdapter.getItem(position);
        if (sendItem.isRestore) {
            try {
                // A count that is empty or not numeric throws here and is caught, so the click
                // does nothing.
                int count = Integer.valueOf(sendItem.count);
                if (count > 0) {
                    prepareAdapter.toggleSelection(sendItem, position);
                    prepareAdapter.setIsFirstLoad(false);
                    notifyDataLength();
                }
            } catch (Exception e) {
            }
        } else {
            openPickData(sendItem.type);
        }
    }

    /**
     * Adapter callback when the selection changes; it recounts the total.
     */
    @Override
    public void onRefreshLength() {
        notifyDataLength();
    }

    /**
     * From Android M on, only missing permissions are requested, and loading then waits for
     * onRequestPermissionsResult; older versions load at once.
     */
    private void checkPermission() {
        if (Utils.isVersionM()) {
            List<String> requestPermissions = PermUtils.getNeedRequestPermissions(this);
            if (requestPermissions.isEmpty()) {
                mHandler.sendEmptyMessage(MSG_LOAD_DATA);
            } else {
                String[] strings = requestPermissions.toArray(new String[requestPermissions.size()]);
                PermissionUtils.requestPermissions(this, REQUEST_PERMISSION_CODE, strings);
            }
        } else {
            mHandler.sendEmptyMessage(MSG_LOAD_DATA);
        }
    }

    /**
     * Passes the category id under "ID", the same key read back in onActivityResult;
     * REORDER_TO_FRONT brings an existing picker forward instead of stacking a new one.
     */
    private void openPickData(String type) {
        Intent intent = new Intent(this, PickDataActivity.class);
        intent.putExtra("ID", StringUtils.getIdByType(type));
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, PICK_REQ_CODE);
    }

    /**
     * Resets the match state so a previous attempt's result cannot steer the new connection. The
     * scanner is launched by explicit component, and any launch exception is swallowed, leaving no
     * scanner open.
     */
    private void toScanCode() {
        isConnect = false;
        myResult = null;
        try {
            Intent intent = new Intent();
            intent.putExtra(TITLE_HINT, getString(R.string.le_to_scan_label));
            intent.setAction(SCAN_ACTION);
            intent.putExtra("btn_label", getString(R.string.le_remind1_find));
            intent.putExtra("to_package", "com.letv.euitransfer");
            intent.putExtra("to_class", "com.letv.euitransfer.receive.InstallAssistActivity");
            ComponentName componentName = new ComponentName("com.letv.euitransfer", "com.letv.zxing.QRcodeActivity");
            intent.setComponent(componentName);
            startActivityForResult(intent, SCAN_REQ_CODE);
            overridePendingTransition(R.anim.le_activity_start_in, R.anim.le_activity_start_out);
        } catch (Exception e) {
        }
    }

    /**
     * The list build and the three backups run at the same time. Each backup thread posts
     * MSG_CREATE_FILE whether or not it succeeded, which is what lets backupsLeft reach zero;
     * successful ones first add their id to the application's completed list.
     */
    private void loadData() {
        LoadDataTask loadDataTask = new LoadDataTask();
        loadDataTask.execute();
        new Thread() {
            @Override
            public void run() {
                boolean write_contact = ContactHelper.backupContacts(PrepareSendActivity.this);
                if (write_contact) {
                    TransferApplication.getInstance().getLoadCompletedList().add(Constants.MY_CONTACT_ID);
                }
                mHandler.sendEmptyMessage(MSG_CREATE_FILE);
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                SMSHelper helper = new SMSHelper(PrepareSendActivity.this);
                boolean write_msg = helper.writeMsgOK();
                if (write_msg) {
                    TransferApplication.getInstance().getLoadCompletedList().add(Constants.MY_MSG_ID);
                }
                mHandler.sendEmptyMessage(MSG_CREATE_FILE);
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                CallHelper callHelper = new CallHelper(PrepareSendActivity.this);
                boolean write_call = callHelper.writeCallInfos();
                if (write_call) {
                    TransferApplication.getInstance().getLoadCompletedList().add(Constants.MY_CALLS_ID);
                }
                mHandler.sendEmptyMessage(MSG_CREATE_FILE);
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCAN_REQ_CODE) {
            if (data != null) {
                String result = data.getStringExtra("result");
                try {
                    // Called before connecting; any exception is ignored so the connection attempt
                    // still goes ahead.
                    WifiAdmin.getmInstance(this).closeApAndRemindStatus();
                } catch (Exception e) {

                }
                if (!TextUtils.isEmpty(result)) {
                    if (mConnectTask != null) {
                        // Cancelling with false does not interrupt the old task's loop; AsyncTask
                        // then calls onCancelled instead of onPostExecute, so its result is never
                        // posted.
                        mConnectTask.cancel(false);
                    }
                    mConnectTask = new ConnectTask(this);
                    mConnectTask.execute(result, String.valueOf(MSG_OPEN_SCAN));
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                    LogUtils.i(" result is empty :" + result);
                }
            }
        } else if (requestCode == PICK_REQ_CODE) {
            if (data != null) {
                // -1 is the default when no id came back; otherwise the matching row is redrawn
                // and the total recounted.
                int id = data.getIntExtra("ID", -1);
                LogUtils.i(TAG, " on activity result , pick data back , id : " + id);
                if (id != -1) {
                    int position = prepareAdapter.getPositionById(id);
                    LogUtils.i(TAG, " pick data pos :" + position);
                    prepareAdapter.notifyItemChanged(position);
                    notifyDataLength();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            int sum = 0;
            for (int i = 0; i < grantResults.length; i++) {
                sum += grantResults[i];
            }
            if (sum == 0) {
                mHandler.sendEmptyMessage(MSG_LOAD_DATA);
            } else {
                List<String> permission = PermUtils.getNeedRequestPermissions(this);
                List<PermissionInfo> lists = PermUtils.getPermissionInfos(this, permission);
                try {
                    // The dialog cannot be cancelled; its button closes the activity, and failing
                    // to build it closes the activity too.
                    dialog = new PermissionRequestDialog(this, lists, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.appear();
                } catch (Exception e) {
                    finish();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dialog != null && dialog.isShowing() && Utils.isVersionM()) {
            List<String> permissions = PermUtils.getNeedRequestPermissions(this);
            if (permissions.isEmpty()) {
                dialog.dismiss();
            }
        }
        LogUtils.e(TAG, "onResume");
        initReceiver();
    }

    /**
     * Makes a new dialog on each call; the field refers only to the newest, which is the one
     * dismissLoadingDialog closes.
     */
    private void showLoadingDialog(final String str) {
        leLoadingDialog = new LeLoadingDialog(this, 0, Gravity.TOP);
        leLoadingDialog.setCanceledOnTouchOutside(false);
        leLoadingDialog.setCancelable(false);
        leLoadingDialog.setContentStr(str);
        leLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (leLoadingDialog != null && leLoadingDialog.isShowing()) {
            leLoadingDialog.dismiss();
        }
    }

    /**
     * One SendItem per entry of the le_types array, in array order, built on the LoadDataTask
     * worker thread.
     */
    private void initData() {
        TransferApplication.getInstance();
        for (String type : types) {
            SendItem si = new SendItem();
            si.type = type;
            si.iconId = Utils.getIconIdFromType(type);
            si.name = (getString(Utils.getStringIdFromType(type)));
            si.id = StringUtils.getIdByType(type);
            si.isRestore = StringUtils.isRestoreId(si.id);
            sendItems.add(si);
        }
    }

    /**
     * Picks a counter by id range: below 4 uses contacts, MY_IMG_ID uses images, 6 or 7 use files,
     * and anything else counts user apps. The string round trip turns the long into an int and
     * throws NumberFormatException if it exceeds int range.
     */
    private int getDataCount(int type) {
        long count;
        if (type < 4) {
            count = ContactHelper.getDataCount(this, type);
        } else if (type == Constants.MY_IMG_ID) {
            count = FilesHelper.getImgCount(this, type);
        } else if (type > 5 && type < 8) {
            count = FilesHelper.getFileDataCount(this, type);
        } else {
            count = AppInfoHelper.getUserAppInfoSize(this);
        }
        return Integer.valueOf("" + count);
    }

    /**
     * Enables the send button only for a nonzero count, e.g. 0 keeps it disabled at half alpha and
     * 18 enables it at full alpha.
     */
    private void setTotalCount(int count) {
        String countStr = String.format(getString(R.string.selected_data), count);
        selectNum.setText(StringUtils.formatMatchKeyWords("" + count, countStr, this));
        if (count == 0) {
            send_btn.setAlpha(0.5f);
            send_btn.setEnabled(false);
        } else {
            send_btn.setAlpha(1.0f);
            send_btn.setEnabled(true);
        }
    }

    /**
     * Sums the image count, the video, audio, app, document, zip and apk list sizes, and each
     * restore item's parsed count, then posts the total as arg1. For example 2 videos, 1 app and
     * restore counts "10" and "5" give 18.
     */
    private void notifyDataLength() {
        new Thread() {
            @Override
            public void run() {
                synchronized (mLock) {
                    int length = 0;
                    TransferApplication app = TransferApplication.getInstance();
                    length += FilesHelper.getImagesCount(app.getImgLists());
                    length += app.getVideoLists().size();
                    length += app.getAudioLists().size();
                    length += app.getAppsLists().size();
                    length += (app.getDocumentLists().size() + app.getZipLists().size() + app.getApkLists().size());
                    for (SendItem si : app.restoreList) {
                        length += Integer.valueOf(si.count);
                    }

                    mHandler.obtainMessage(MSG_COUNT_LOADED, length, 0).sendToTarget();
                }
            }
        }.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.e(TAG, "onPause");
        try {
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(mBatteryReceiver);
        } catch (Exception e) {

        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Reuses one receiver instance. ACTION_BATTERY_CHANGED is sticky, so onReceive runs right
     * after registering, with the current level.
     */
    private void initReceiver() {
        try {
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            if (mBatteryReceiver == null) {
                mBatteryReceiver = new BatteryReceiver();
            }
            registerReceiver(mBatteryReceiver, batteryFilter);
        } catch (Exception e) {

        }

    }

    /**
     * Percentage is level*100/scale in integer math: level 9 of 100 gives 9 and shows the warning,
     * and 45 of 50 gives 90. Charging clears the text, a scale of 0 throws and is caught, and at
     * 10 or above the text is left as it was.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int current = intent.getExtras().getInt("level");
                int total = intent.getExtras().getInt("scale");
                int currentBattery = current * 100 / total;
                if (intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING) {
                    battery.setText("");
                } else if (currentBattery < 10) {
                    battery.setText(context.getString(R.string.le_barrety_toast));
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Acts on scan results only while ConnectTask is polling and before isConnect is set, then
     * sets isConnect so later broadcasts are ignored. Every entry with a matching SSID gets a
     * connect call, leaving myResult as the last match; with no match it connects by SSID and
     * password.
     */
    private class WIFIReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.e(TAG, "action:" + action);
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) && !isConnect && toConnect) {
                isConnect = true;
                try {
                    List<ScanResult> wifiList = WifiAdmin.getmInstance(context).getmWifiList();
                    NetModel netModel = TransferApplication.getInstance().getMyNet();
                    if (netModel != null) {
                        for (ScanResult result : wifiList) {
                            if (result.SSID.equals(netModel.getSSID())) {
                                myResult = result;
                                WifiAdmin.getmInstance(context).connectToNewNetwork(myResult, netModel.getPWD());
                            }
                        }
                        if (myResult == null) {
                            WifiAdmin.getmInstance(context).connectToNewNetwork(netModel.getSSID(), netModel.getPWD());
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Builds the list off the main thread; onPostExecute then runs on the main thread to refresh
     * the list and start the count.
     */
    private class LoadDataTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mHandler.sendEmptyMessage(MSG_LIST_DATA_INITED);
            mHandler.sendEmptyMessage(MSG_LOADED);
            notifyDataLength();
        }
    }

    /**
     * params[0] is the scanned text and params[1] is kept in type. Results: -1 when parsing fails,
     * 0 when already on the network, 1 to timeout when connected after that many seconds, and
     * above timeout when it gave up.
     */
    private class ConnectTask extends AsyncTask<String, Void, Integer> {
        Context context;
        /**
         * The loop stops once cnt exceeds 28, that is at 29, after about 29 one-second sleeps.
         */
        final int timeout = 28;
        String json = "";
        String type = "";

        public ConnectTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mHandler.sendEmptyMessage(PrepareSendActivity.MSG_START_CONNECT);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Integer doInBackground(String... params) {
            json = params[0];
            type = params[1];
            NetModel netModel = WifiAdmin.getmInstance(context).parseCode(json);
            if (netModel == null) {
                return -1;
            } else {
                TransferApplication.getInstance().setMyNet(netModel);
                WifiAdmin.getmInstance(context).openWifi();

                WifiInfo currentInfo = WifiAdmin.getmInstance(context).getCurrentWIfiInfo();
                LogUtils.e(TAG, "info:" + StringUtils.quotedToConvertString(currentInfo.getSSID()) + "--" + netModel.getSSID());
                // The current SSID has its quotes stripped before comparing with the scanned one.
                if (StringUtils.quotedToConvertString(currentInfo.getSSID()).equals(netModel.getSSID())) {
                    return 0;
                }

                boolean isScan = WifiAdmin.getmInstance(context).startToScan();
                // Opens the WIFIReceiver gate for as long as the loop runs.
                toConnect = true;
                LogUtils.e(TAG, "isScan:" + isScan);
                int cnt = 0;
                do {
                    if (WifiAdmin.getmInstance(context).isConnected(context, netModel.getSSID())) {
                        break;
                    } else if (cnt > timeout) {
                        break;
                    } else {
                        // If the receiver has not acted within 5 seconds, the loop takes over:
                        // attempts then fall at cnt 5, 10, 15, 20 and 25, or from cnt 0 if the
                        // receiver has already set isConnect.
                        if (cnt >= 5 && !isConnect) {
                            isConnect = true;
                        }
                        if (isConnect && cnt % 5 == 0) {
                            if (myResult == null) {
                                WifiAdmin.getmInstance(context).connectToNewNetwork(netModel.getSSID(), netModel.getPWD());
                            } else {
                                WifiAdmin.getmInstance(context).connectToNewNetwork(myResult, netModel.getPWD());
                            }
                        }
                        try {
                            Thread.sleep(1000);
                            cnt++;
                            LogUtils.i(" waiting ap connecting ...");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (true);
                // Closes the receiver gate once polling ends.
                toConnect = false;
                return cnt;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A parse failure is reported with the same timeout message, so the user sees the
            // connection-failed text.
            if (result == -1) {
                LogUtils.e(" QR code scan error");
                mHandler.sendEmptyMessage(PrepareSendActivity.MSG_CONNECT_TIMEOUT);
            } else if (result > timeout) {
                mHandler.sendEmptyMessage(PrepareSendActivity.MSG_CONNECT_TIMEOUT);
                LogUtils.e(" connect ap time out ");
            } else {
                // Success is posted after a one-second delay; a result of 0 (already on the
                // network) counts as success too.
                mHandler.sendEmptyMessageDelayed(PrepareSendActivity.MSG_CONNECT_SUCCESS, 1000);
                LogUtils.e(" connect ap success ");
            }
        }
    }


}
