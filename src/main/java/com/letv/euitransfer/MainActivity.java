/*
 * Runs the home screen, which has a send logo and a receive logo. onCreate disables both logos,
 * checks the storage permission and reports device info on a background thread. Once the
 * permission is in place, initDir makes the logos tappable and preloads call-log and contact
 * counts. A tap disables that logo, plays the shared scale animation and stores the logo id in
 * currentId. The animation-end listener reads currentId to choose between DataSelectActivity and
 * HotspotServerActivity. A cancelled result closes the hotspot and reopens Wi-Fi, and onDestroy
 * clears the shared lists held by TransferApplication.
 */
package com.letv.euitransfer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.letv.euitransfer.flash.DataSelectActivity;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.ContactHelper;
import com.letv.euitransfer.receive.BaseActionBarActivity;
import com.letv.euitransfer.receive.HotspotServerActivity;
import com.letv.euitransfer.receive.util.FileUtils;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.PermissionUtils;
import com.letv.euitransfer.receive.util.Utils;
import com.letv.euitransfer.record.DeviceInfoHelper;
import com.letv.shared.widget.LeNeverPermissionRequestDialog;
import com.letv.tracker2.enums.EventType;

import java.util.ArrayList;

public class MainActivity extends BaseActionBarActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    /**
     * Request code used when the receive screen is started for a result. onActivityResult acts on
     * the result code only, not on this code.
     */
    public static final int REQ_CODE = 0;
    private Animation animation;

    private RelativeLayout rootView;
    private ImageView send_logo, receive_logo;
    /**
     * Written in onClick just before the animation starts and read in onAnimationEnd. There is one
     * shared Animation, so this field is the only record of which logo was tapped.
     */
    private int currentId;
    private LeNeverPermissionRequestDialog leNeverPermissionRequestDialog = null;
    private ArrayList<PermissionInfo> permissionInfos;
    /**
     * Replaced by a new helper on every CheckDeviceInfo call.
     */
    private DeviceInfoHelper helper = null;//设备上报任务

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        findViews();
        setListeners();
        initAnim();
        checkSDPermission();
        //设备信息上报
        CheckDeviceInfo(EventType.Expose);

    }

    /**
     * Each call builds a new helper and uploads on a new thread. The log line after start() runs
     * at once, not when the upload ends.
     */
    private void CheckDeviceInfo(final EventType eventType) {
        helper = new DeviceInfoHelper(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                helper.upLoadDevice("1", eventType, MainActivity.this);
            }
        }).start();
        LogUtils.i(TAG, "第一次记录设备型号完成");
    }

    private void findViews() {
        rootView = (RelativeLayout) findViewById(R.id.gauss_layout);
        send_logo = (ImageView) findViewById(R.id.send_logo);
        receive_logo = (ImageView) findViewById(R.id.receive_logo);
        // This is the root screen, so the up arrow is hidden.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    private void setListeners() {
        send_logo.setOnClickListener(this);
        receive_logo.setOnClickListener(this);
        // Taps stay off until initDir runs after the permission check.
        toggleEnable(false);
    }

    private void initAnim() {
        // Both logos share this single animation instance and its listener.
        animation = AnimationUtils.loadAnimation(this, R.anim.receive_scale_anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                Intent intent = new Intent();
                // Each branch makes its logo clickable again, undoing the block set in onClick.
                // Only the receive screen is started for a result, so only its cancellation
                // triggers resetNetWork.
                if (currentId == R.id.send_logo) {
                    //发送
                    intent.setClass(MainActivity.this, DataSelectActivity.class);
                    startActivity(intent);
                    send_logo.setClickable(true);
                } else if (currentId == R.id.receive_logo) {
                    //接收
                    intent.setClass(MainActivity.this, HotspotServerActivity.class);
                    startActivityForResult(intent, REQ_CODE);
                    receive_logo.setClickable(true);
                }
            }
        });
    }

    /**
     * Taps are enabled at once, while the call-log and contact counts load on a worker thread.
     * Their exceptions are swallowed so FileUtils.createDir still runs.
     */
    private void initDir() {
        toggleEnable(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.i(TAG, "to get");
                    ContactHelper.getDataCount(MainActivity.this, Constants.MY_CALLS_ID);
                    ContactHelper.getDataCount(MainActivity.this, Constants.MY_CONTACT_ID);
                } catch (Exception e) {
                }
                FileUtils.createDir();
            }
        }).start();
    }

    private static void startActivity(Activity activity, Class act) {
        Intent intent = new Intent(activity, act);
        activity.startActivityForResult(intent, REQ_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles the return from the settings screen that the dialog's first button opens. If
        // access was granted there, the dialog closes and setup continues.
        if (leNeverPermissionRequestDialog != null && leNeverPermissionRequestDialog.isShowing()) {
            if (PermissionUtils.isSDPermissionGranted(this)) {
                leNeverPermissionRequestDialog.disappear();
                initDir();
            }
        }
    }

    private void toggleEnable(boolean enable) {
        send_logo.setClickable(enable);
        receive_logo.setClickable(enable);
    }

    /**
     * 检测权限
     */
    private void checkSDPermission() {
        // When Utils.isVersionM() is false, no runtime request is made and initDir runs directly.
        if (!Utils.isVersionM()) {
            initDir();
            return;
        }
        if (PermissionUtils.isSDPermissionGranted(this)) {
            initDir();
        } else {
            // Code 16 is matched in onRequestPermissionsResult.
            PermissionUtils.requestPermissions(this, 16, PermissionUtils.PERMISSIONS_SD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does not call super. Any result of RESULT_CANCELED resets the network, so the user can
        // connect again from the receive logo.
        if (resultCode == RESULT_CANCELED) {
            //重新设置状态让其可以再次连接
            resetNetWork();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_logo:
                currentId = R.id.send_logo;
                send_logo.setClickable(false);
                send_logo.startAnimation(animation);
                // Only the send tap reports a Click event. The receive tap just animates.
                CheckDeviceInfo(EventType.Click);
                LogUtils.i(TAG, "第二次记录设备型号完成");
                break;
            case R.id.receive_logo:
                currentId = R.id.receive_logo;
                receive_logo.setClickable(false);
                receive_logo.startAnimation(animation);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 16:
                if (PermissionUtils.isSDPermissionGranted(this)) {
                    initDir();
                } else {
                    // initGoSettingsDialog leaves the field as it was when the dialog constructor
                    // throws NameNotFoundException, hence the null check before appear().
                    initGoSettingsDialog();
                    if (leNeverPermissionRequestDialog != null) {
                        leNeverPermissionRequestDialog.appear();
                    }
                }
                break;
        }
    }

    private void initGoSettingsDialog() {
        // The permission details for the storage group, listed by the dialog.
        permissionInfos = PermissionUtils.getPermissionInfo(this, PermissionUtils.PERMISSIONS_SD);
        try {
            leNeverPermissionRequestDialog = new LeNeverPermissionRequestDialog(this, permissionInfos, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PermissionUtils.goSettings(MainActivity.this);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    leNeverPermissionRequestDialog.disappear();
                    // The second button closes the dialog and then calls the base class's
                    // backCancel.
                    MainActivity.this.backCancel();
                }
            });
        } catch (PackageManager.NameNotFoundException e) {

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the process-wide lists so a later launch in the same process starts from empty
        // selections.
        TransferApplication.getInstance().dispose();
    }

    /**
     * Closes the hotspot first, then returns Wi-Fi to normal use through WifiAdmin.openWifiDirect.
     */
    private void resetNetWork() {
        //关闭热点设置为正常状态
        TransferApplication.getInstance().closeAp();
        //Wifi状态重置
        TransferApplication.getInstance().getWifiAdmin().openWifiDirect();
    }
}
