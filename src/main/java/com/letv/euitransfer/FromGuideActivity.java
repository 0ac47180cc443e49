/*
 * Runs the receive-side guide screen, where the user picks the sending phone's platform. Both
 * buttons stay disabled until the storage permission check in onCreate succeeds, either at once or
 * through onRequestPermissionsResult. A tap on either button opens the matching screen with
 * request code 3840 and writes Consts.CLIENT_PLATFORM, a static that other screens can read. A
 * refused permission opens a bottom sheet whose only button ends this activity with result 1.
 * Pressing back turns the Wi-Fi hotspot off through the application's shared WifiAdmin.
 */
package com.letv.euitransfer;

import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.letv.euitransfer.receive.BaseActionBarActivity;
import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.HotspotServerActivity;
import com.letv.euitransfer.receive.InstallAssistActivity;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.PermissionUtils;
import com.letv.shared.widget.LeBottomSheet;
import com.letv.shared.widget.LeNeverPermissionRequestDialog;

import java.util.ArrayList;

public class FromGuideActivity extends BaseActionBarActivity implements View.OnClickListener {

    private Button eui_receive;
    private Button ios_receive;
    private ArrayList<PermissionInfo> permissionInfos;
    private LeNeverPermissionRequestDialog leNeverPermissionRequestDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_from_guide);
        eui_receive = (Button) findViewById(R.id.eui_receive);
        ios_receive = (Button) findViewById(R.id.ios_receive);
        eui_receive.setOnClickListener(this);
        ios_receive.setOnClickListener(this);
        // Starts disabled so that no transfer screen can open before storage access is confirmed.
        // checkPermission enables the buttons either right away or later from the grant callback.
        toggleEnable(false);
        checkPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs when the user comes back to this screen, for example from system settings, and acts
        // only while that dialog is still on screen.
        if (leNeverPermissionRequestDialog != null && leNeverPermissionRequestDialog.isShowing()) {
            if (PermissionUtils.isSDPermissionGranted(this)) {
                leNeverPermissionRequestDialog.disappear();
                toggleEnable(true);
            }
        }
    }

    /**
     * 检测权限
     */
    private void checkPermission() {
        if (PermissionUtils.isSDPermissionGranted(this)) {
            toggleEnable(true);
        } else {
            if (PermissionUtils.isShowRequestDialog(this, PermissionUtils.PERMISSIONS_SD)) {
            }
            // Request code 16 ties this request to the matching branch in
            // onRequestPermissionsResult.
            PermissionUtils.requestPermissions(this, 16, PermissionUtils.PERMISSIONS_SD);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granting enables the buttons and opens HotspotServerActivity right away, with the same
        // code 3840 as the eui_receive tap. This path does not write Consts.CLIENT_PLATFORM.
        if (requestCode == 16) {
            if (PermissionUtils.isSDPermissionGranted(this)) {
                toggleEnable(true);
                LogUtils.i(" permission result granted sd card ");
                startActivityForResult(new Intent(this, HotspotServerActivity.class), 3840);
            } else {
                // Any refusal leads to the bottom sheet, whose button finishes this activity.
                showSettingDialog();
            }
        }

    }

    @Override
    public void onClick(View view) {
        Intent i;
        switch (view.getId()) {
            case R.id.eui_receive: {
                i = new Intent(FromGuideActivity.this, HotspotServerActivity.class);
                startActivityForResult(i, 3840);
                // 1 marks the eui_receive choice here, and the ios_receive branch writes 0.
                Consts.CLIENT_PLATFORM = 1;
            }
            break;
            case R.id.ios_receive: {
                i = new Intent(FromGuideActivity.this, InstallAssistActivity.class);
                startActivityForResult(i, 3840);
                Consts.CLIENT_PLATFORM = 0;
            }
            break;
            default:
                break;
        }
    }


    private void toggleEnable(boolean enable) {
        eui_receive.setEnabled(enable);
        ios_receive.setEnabled(enable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The result reports a cancel, and the hotspot is closed so that it does not stay up after
        // this screen is left.
        FromGuideActivity.this.setResult(RESULT_CANCELED);
        TransferApplication.getInstance().getWifiAdmin().closeWifiAp();
    }

    private LeBottomSheet mBottomSheet;

    private void showSettingDialog() {
        // A fresh sheet is built on every refusal. Touches outside it are ignored, so its OK
        // button is the only way out.
        mBottomSheet = new LeBottomSheet(this);
        CharSequence mTipCnt = Html.fromHtml(getString(R.string.le_setup_wizard_tip));
        mBottomSheet.setCanceledOnTouchOutside(false);
        mBottomSheet.setStyle(5, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 1 differs from both RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
                // can tell a refused permission apart from a normal back press.
                FromGuideActivity.this.setResult(1);
                FromGuideActivity.this.finish();
                FromGuideActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
                mBottomSheet.disappear();
            }
        }, null, null, new String[]{getString(android.R.string.ok)},
                getString(R.string.le_tip_text), mTipCnt, null,
                getColor(R.color.le_action_bar_color), false);
        mBottomSheet.appear();
    }

}
