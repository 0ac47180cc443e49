/*
 * Restores received data onto the device, with each step run through the activity's own Handler.
 * onCreate reads the received types, file headers and apk names from the application object.
 * restoreOrComplete then starts a chain of steps: check write permissions, send MSG_CHECK_DATALIST
 * to build the list, check the auto-install accessibility service for apks, check the default SMS
 * app, and finally send MSG_START, which hands the headers to a FileImporter. The importer reports
 * back through the same Handler with per-type start, end and progress messages and a finish
 * message. These update the RestoreAdapter and the percent bar. Back presses are ignored until the
 * finish screen is shown.
 */
package com.letv.euitransfer.receive;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.receive.adapter.RestoreAdapter;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.euitransfer.receive.data.RestoreInfo;
import com.letv.euitransfer.receive.data.TypeInfo;
import com.letv.euitransfer.receive.imports.FileImporter;
import com.letv.euitransfer.receive.util.FileUtils;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.PermissionUtils;
import com.letv.euitransfer.receive.util.Utils;
import com.letv.shared.widget.LeBottomSheet;

import java.util.ArrayList;
import java.util.Collections;

public class RestoreActivity extends ScreenOnActivity implements Handler.Callback{

    private static final String TAG = "RestoreActivity";
    public static final String RECEIVE_TYPE = "receive_type";
    private ListView restoreListView;
    private RestoreAdapter adapter;
    /**
     * Every received type with its count. It drives the list rows and the progress totals.
     */
    private ArrayList<TypeInfo> typeInfos = new ArrayList<>();
    /**
     * Headers of the files to import. convertRestoreList removes the headers of rejected types
     * from it.
     */
    private ArrayList<FileHeader> fhs = new ArrayList<>();

    private ProgressBar progressBar;
    private ArrayList<RestoreInfo> restoreInfos = new ArrayList<>();
    private Handler mHandler;
    private RelativeLayout restore_complete;
    private ImageView imv_progress;
    private TextView restore_btn, percent;
    private AnimationDrawable animDrawable;
    /**
     * Types that may be restored. It starts as the type of every header and loses a type whose
     * write permission is denied.
     */
    private ArrayList<String> restoreTypes = new ArrayList<>();
    private LeBottomSheet openAcsDialog;
    private LinearLayout progress_layout;
    public static final String FILE_HEADER = "fileHeader";
    public static final String APK_FILES = "apkFiles";
    private ArrayList<String> apkFiles = new ArrayList<>();

    /**
     * Set when the finish screen appears. Until then, back presses are ignored.
     */
    private boolean isComplete = false;
    /**
     * Whether the auto-install accessibility service is on. It is handed to the FileImporter.
     */
    private boolean isApkAutoOn = false;

    /**
     * Default SMS package captured at creation. It is restored once the import finishes.
     */
    private String defoPkg = "";
    private static final int SET_SMS_REQ = 0xa0;

    /**
     * Set when the user presses either button of the accessibility dialog. onResume then goes on
     * even if the service is still off.
     */
    private boolean toProcessAccessibility = false;
    private FileImporter fileImporter;

    /**
     * Progress numerator. It starts with the counts of the music, picture, video and file types,
     * grows by one per progress message, and is capped at restoreCount, which is the sum of every
     * type's count.
     */
    private int typeCount = 0;   //for progress
    private int restoreCount = 0; //receive file count

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toProcessAccessibility = false;
        setContentView(R.layout.activity_restore);
        actionBar.setTitle(getString(R.string.transfer_restore));
        mHandler = new Handler(this);
        // Read before this app may ask to become the default SMS app, so the earlier default can
        // be given back at the end.
        defoPkg = Telephony.Sms.getDefaultSmsPackage(this);
        Log.e(TAG, "onCreate");
        // The data is loaded before the chain starts. The messages that restoreOrComplete posts
        // run only after onCreate returns, so the adapter already exists by then.
        dealIntentData();
        initViews();
        restoreOrComplete();
    }

    @Override
    protected void onStart() {
        // Auto-install is switched on in onStart and off in onDestroy.
        TransferApplication.getInstance().setAutoInstall(true);
        super.onStart();
    }

    @Override
    public boolean handleMessage(Message message) {
        String type = "";
        switch (message.what){
            case Consts.RESTORE.MSG_RESTORE_START: // restore progress start
                LogUtils.i(TAG, "msg restore progress start ");
                break;
            case Consts.RESTORE.MSG_ONETYPE_START: // type restore start
                type = (String) message.obj;
                LogUtils.i(TAG,"msg type :"+type+" restore start ");
                adapter.setCurrent_type(type);
                break;
            case Consts.RESTORE.MSG_ONETYPE_END: // type restore end
                type = (String) message.obj;
                int result = message.arg1;
                LogUtils.i(TAG,"msg type : "+type+" restored , result is : "+ result);
                // arg1 of 0 marks the type as complete. Any other value marks it as failed.
                if (result == 0){
                    adapter.addCompleteType(type);
                } else {
                    adapter.addFailedType(type);
                }
                break;
            case Consts.RESTORE.MSG_PROGRESS_UPDATE: // restore progress, "type_count"
                String progress = (String) message.obj;
                String[] split = progress.split("_");
                String type_ = "";
                String progs = "";
                // "picture_12" gives type_ "picture" and progs "12". A payload without a "_", or
                // with an empty part such as "_12", passes two empty strings to the adapter.
                if (split.length > 1 && !TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                    type_ = split[0];
                    progs = split[1];
                }
                adapter.updateProgress(type_,progs);
                setRestoreProgress();
                break;
            case Consts.RESTORE.MSG_RESTORE_FINISH: // restore finished
                LogUtils.i(TAG, "msg restore finished ");
                // Private files are cleared on a background thread so the UI thread is not
                // blocked.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.clearPrivFile();
                    }
                }).start();
                adapter.restoreFinish();
                showRestoreFinish();
                 // If this app is still the default SMS app, the role is handed back to defoPkg.
                 if (Utils.isDefaultSms(this))
                    resetSmsDefault();
                break;
            case Consts.RESTORE.MSG_SMS_ABORT:
                LogUtils.i(TAG, " sms aborted ");
                adapter.addFailedType("sms");
                //sms can't restore
                break;
            case Consts.RESTORE.MSG_APK_ABORT:
                LogUtils.i(TAG, " apk aborted ");
                adapter.addFailedType("apk");
                //apk can't restore
                break;
            case Consts.RESTORE.MSG_CHECK_DATALIST: // check data list
                LogUtils.i(TAG,"msg check data list ");
                updateList();
                // With no headers there is nothing to import, so the finish screen is shown right
                // away.
                if (fhs.isEmpty()) {
                    showRestoreFinish();
                } else {
                    LogUtils.i(TAG,"msg check acs ");
                    checkAcs();
                }
                // Drops any further queued check, because convertRestoreList appends to
                // restoreInfos and to both counters each time it runs.
                mHandler.removeMessages(Consts.RESTORE.MSG_CHECK_DATALIST);
                break;
            case Consts.RESTORE.MSG_START: // start import
                LogUtils.i(TAG,"msg startImport ");
                startImport();
                break;
        }
        return false;
    }

    private void setRestoreProgress() {
        typeCount++;
        updatePercent();
    }

    private void updatePercent() {
        // Example: restoreCount 10, with typeCount starting at 4 after convertRestoreList; after 8
        // progress messages typeCount would be 12, so it is held at 10. The two counts go to Utils
        // as strings.
        if (typeCount > restoreCount)
            typeCount = restoreCount;
        percent.setText(Utils.calcPercent(String.valueOf(restoreCount), String.valueOf(typeCount)));
        progressBar.setProgress(Utils.progress(String.valueOf(restoreCount), String.valueOf(typeCount)));
    }

    public void dealIntentData() {
        typeInfos = TransferApplication.getInstance().getTypeInfos();
        fhs = TransferApplication.getInstance().getFhs();
        apkFiles = TransferApplication.getInstance().getApkFiles();
        // Each header's type starts out allowed. Permission results can later remove a type.
        if (!fhs.isEmpty()) {
            LogUtils.i(TAG, " fhs size : " + fhs.size());
            for (FileHeader fh : fhs) {
                LogUtils.i(TAG, " add restore type :" + fh.fileType);
                restoreTypes.add(fh.fileType);
            }
        }
    }

    public void initViews() {
         progressBar = (ProgressBar)findViewById(R.id.restore_progressBar);
        //percent txt
        percent = (TextView) findViewById(R.id.restore_pro_percent);
        // progress_layout = restore progress view
        progress_layout = (LinearLayout) findViewById(R.id.restore_progress_layout);
        restoreListView = (ListView) findViewById(R.id.restore_listView);
        restore_complete = (RelativeLayout) findViewById(R.id.restore_complete_layout);
        imv_progress = (ImageView) findViewById(R.id.restore_progress);
        animDrawable = (AnimationDrawable) imv_progress.getDrawable();
        restore_btn = (TextView) findViewById(R.id.restore_end_btn);
        restore_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backOk();
            }
        });
        restore_btn.setEnabled(false);
        restore_btn.setAlpha(0.5f);
        adapter = new RestoreAdapter(this, restoreInfos);
        restoreListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds one row per received type. A type that has a header becomes a row marked as rejected
     * when its type is no longer in restoreTypes, and that header is removed from fhs so it is not
     * imported. A type without a header gets a row whose third flag is true only for apk. Example:
     * music 5 with no header and contact 20 with a header whose permission was denied gives
     * restoreCount 25, typeCount 5 and a rejected contact row. Integer.parseInt throws if a count
     * is not numeric.
     */
    private void convertRestoreList() {
        int size = typeInfos.size();
        LogUtils.i(TAG, " type info size : " + size);
        for (int j = 0; j < size; j++) {
            TypeInfo ti = typeInfos.get(j);
            boolean isApk = ti.type.equals("apk");
            if(ti.type.equals("music")){
                typeCount+=Integer.parseInt(ti.count);
            }else if(ti.type.equals("picture")){
                typeCount+=Integer.parseInt(ti.count);
            }else if(ti.type.equals("video")){
                typeCount+=Integer.parseInt(ti.count);
            }else if(ti.type.equals("file")){
                typeCount+=Integer.parseInt(ti.count);
            }

            FileHeader fh = Utils.getFileHeaderByType(fhs, ti.type);
            RestoreInfo restoreInfo;
            if (fh != null) {
                boolean rejected = false;
                if (!restoreTypes.contains(fh.fileType)) {
                    rejected = true;
                }
                restoreInfo = new RestoreInfo(fh.fileType, fh.fileCount, true,rejected);
                if(rejected)
                    fhs.remove(fh);
            } else {
                restoreInfo = new RestoreInfo(ti.type, ti.count, isApk, false);
            }
            restoreCount+=Integer.parseInt(ti.count);
            restoreInfos.add(restoreInfo);
        }
        Collections.sort(restoreInfos);
    }

    private void updateList() {
        convertRestoreList();
        adapter.updateList(restoreInfos);
    }

    /**
     * Goes straight to MSG_CHECK_DATALIST before Android M, or when both the call log and contacts
     * permissions are granted. Otherwise it requests only the denied permissions whose types are
     * being restored, and onRequestPermissionsResult continues the chain.
     */
    private void checkWritePermission() {
        Log.e(TAG,"checkWritePermission");
        if (!Utils.isVersionM()) {
            // check msg
            Log.e(TAG,"not M");
            mHandler.sendEmptyMessage(Consts.RESTORE.MSG_CHECK_DATALIST);
            return;
        } else {
            Log.e(TAG,PermissionUtils.isCallLogPermissionGranted(RestoreActivity.this)+"------"+ PermissionUtils.isContactsPermissionGranted(RestoreActivity.this));
            if (PermissionUtils.isCallLogPermissionGranted(RestoreActivity.this) && PermissionUtils.isContactsPermissionGranted(RestoreActivity.this)) {
                // check msg
                LogUtils.i(TAG, " pass perm , msg start ");
                mHandler.sendEmptyMessage(Consts.RESTORE.MSG_CHECK_DATALIST);
                return;
            }
        }
        ArrayList<String> perms = new ArrayList<>();
        if (PermissionUtils.isCallLogPermissionDenied(RestoreActivity.this) && restoreTypes.contains("calls")) {
            perms.add(Manifest.permission.WRITE_CALL_LOG);
            LogUtils.i(TAG, " add call log ");
        }
        if (PermissionUtils.isContactsPermissionDenied(RestoreActivity.this) && restoreTypes.contains("contact")) {
            perms.add(Manifest.permission.WRITE_CONTACTS);
            LogUtils.i(TAG, " add contacts ");
        }
        LogUtils.i(TAG, " check permission count : " + perms.size());
        // A denied permission whose type is not being restored needs no request, so the chain
        // continues directly.
        if (perms.isEmpty()) {
            // check msg
            mHandler.sendEmptyMessage(Consts.RESTORE.MSG_CHECK_DATALIST);
        } else {
            PermissionUtils.requestPermissions(RestoreActivity.this, PermissionUtils.PRIV_PERM_REQ_CODE, Utils.getStringArray(perms));
        }
    }

    private void restoreOrComplete() {
        if (fhs.isEmpty()) {
            LogUtils.i(TAG, " on create , fh null , msg start ");
            mHandler.sendEmptyMessage(Consts.RESTORE.MSG_CHECK_DATALIST);
            return;
        } else {
            checkWritePermission();
            return;
        }
    }

    /**
     * MSG_START can arrive from both setSmsDefault and onActivityResult. The null check ensures
     * only one importer is ever started.
     */
    private void startImport() {
        // Shows the starting percentage before any progress message arrives.
        updatePercent();
        if (fileImporter != null) {
            LogUtils.i(TAG, " already start ");
        } else {
            // Sorts the headers with FileHeader's own ordering, which sets the import order.
            Collections.sort(fhs);
            fileImporter = new FileImporter(this, mHandler);
            fileImporter.setApkNames(apkFiles);
            fileImporter.setApkAutoOn(isApkAutoOn);
            fileImporter.startImports(fhs);
            if (animDrawable != null) {
                animDrawable.start();
            }
        }
    }

    /**
     * Hides the progress views, enables the end button, marks the restore complete so back works,
     * and stops the animation.
     */
    private void showRestoreFinish() {
        progress_layout.setVisibility(View.INVISIBLE);
        imv_progress.setVisibility(View.INVISIBLE);
        restore_complete.setVisibility(View.VISIBLE);
        restore_btn.setEnabled(true);
        restore_btn.setAlpha(1.0f);
        isComplete = true;
        if (animDrawable != null && animDrawable.isRunning())
            animDrawable.stop();
    }


    /**
     * Asks to enable the auto-install accessibility service when apks are to be
     * restored and it is off, otherwise goes on with the sms check.
     */
    private void checkAcs() {
        LogUtils.i(TAG, " check acs ");
        isApkAutoOn = isAccessibilitySettingsOn();
        // The dialog appears only when an apk type was received, there are apk names and the
        // service is off. Every other case goes on to the SMS check.
        if(Utils.containApkType(typeInfos) && !apkFiles.isEmpty()){
            if(!isApkAutoOn){
                showOpenAscServiceDialog();
            }else {
                setSmsDefault();
            }
        }else {
            setSmsDefault();
        }
    }

    /**
     * When sms is being restored and this app is not the default SMS app, it asks to become the
     * default and returns. onActivityResult then starts the import. Otherwise the import starts
     * now.
     */
    private void setSmsDefault() {
        if (restoreTypes.contains("sms")) {
            //判断当前应用是否为系统短信应用
            if (!Utils.isDefaultSms(this)) {
                showSmsDefaultDialog();
                return;
            }
        }
        mHandler.sendEmptyMessage(Consts.RESTORE.MSG_START);
    }

    private void resetSmsDefault() {
        Intent resetintent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        resetintent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defoPkg);
        startActivity(resetintent);
    }

    private void showSmsDefaultDialog() {
        LogUtils.e(TAG, "showSmsDefaultDialog");
        Intent setIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        setIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
        startActivityForResult(setIntent, SET_SMS_REQ);

    }

    /**
     * start sms import
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.e(TAG, " on activity result  ");
        // Any result from the default-SMS request starts the import, whether or not the user
        // accepted.
        switch (requestCode) {
            case SET_SMS_REQ:
                mHandler.sendEmptyMessage(Consts.RESTORE.MSG_START);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //acs open or not
        if (null != openAcsDialog && openAcsDialog.isShowing()) {
            if (isAccessibilitySettingsOn()) {
                isApkAutoOn = true;
                openAcsDialog.dismiss();
                setSmsDefault();
                LogUtils.e(TAG, " acs on  ");
            } else {
                isApkAutoOn = false;
                // If the service is still off, the chain goes on only when the user pressed a
                // dialog button; otherwise the dialog stays open.
                if (toProcessAccessibility) {
                    openAcsDialog.dismiss();
                    setSmsDefault();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PermissionUtils.PRIV_PERM_REQ_CODE:
                int grant;
                String perm;
                String type;
                // Each denied permission is mapped back to its type, and that type is dropped from
                // restoreTypes. The list check then runs whatever the results were.
                for (int i = 0; i < permissions.length; i++) {
                    grant = grantResults[i];
                    perm = permissions[i];
                    type = Utils.getTypeByPermission(perm);
                    LogUtils.i(TAG, " restore permissions :" + perm + " type: " + type + "--" + grant);
                    if (grant == PackageManager.PERMISSION_DENIED) {
                        if (restoreTypes.contains(type)) {
                            restoreTypes.remove(type);
                        }
                    }
                }
                LogUtils.i(TAG, " permission check , msg start ");
                mHandler.sendEmptyMessage(Consts.RESTORE.MSG_CHECK_DATALIST);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until the restore is complete. After that it runs the default back
        // handling and then backOk.
        if (isComplete) {
            super.onBackPressed();
            backOk();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TransferApplication.getInstance().setAutoInstall(false);
    }

    private void showOpenAscServiceDialog() {
        if (openAcsDialog != null) {
            LogUtils.i(TAG, " dialog already show");
        } else {
            openAcsDialog = new LeBottomSheet(RestoreActivity.this);
            openAcsDialog.setCanceledOnTouchOutside(false);
            // The first button opens the accessibility settings and leaves the dialog open for
            // onResume to check. The second button dismisses the dialog and goes on without
            // auto-install.
            openAcsDialog.setStyle(5,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toProcessAccessibility = true;
                            startActivity(new Intent(
                                    Settings.ACTION_ACCESSIBILITY_SETTINGS
                            ));
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toProcessAccessibility = true;
                            isApkAutoOn = false;
                            openAcsDialog.dismiss();
                            LogUtils.i(TAG, " dialog cancel send start ");
                            setSmsDefault();
                        }
                    }, null, new String[]{
                            getString(R.string.le_to_open),
                            getString(android.R.string.cancel)
                    }, null,
                    getString(R.string.le_auto_install_text), null,
                    getResources().getColor(R.color.le_action_bar_color), false);
            LogUtils.i(TAG, " show acs dialog ");
            openAcsDialog.appear();
        }
    }

    /**
     * True only when ACCESSIBILITY_ENABLED is 1 and the colon-separated
     * ENABLED_ACCESSIBILITY_SERVICES list holds this app's "package/class" name for
     * AcsInstallService, compared without regard to case. If the setting is missing,
     * accessibilityEnabled stays 0 and the result is false.
     */
    private boolean isAccessibilitySettingsOn(){
        int accessibilityEnabled = 0;
        final String service = getPackageName() + "/" + AcsInstallService.class.getCanonicalName();
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            LogUtils.i(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            LogUtils.e(TAG, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            LogUtils.v(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    LogUtils.v(TAG, "-------------- > accessibilityService :: " + accessibilityService + " " + service);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        LogUtils.v(TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            LogUtils.v(TAG, "***ACCESSIBILITY IS DISABLED***");
        }
        return false;
    }

}
