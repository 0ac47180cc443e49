/*
 * Installs archived APKs one at a time through the system installer, blocking between installs
 * until an "intent_one_installed" broadcast arrives. init must run first, because it stores the
 * context and registers the receiver that importFile's loop waits on. importFile walks the APK
 * store directory, keeps files that pass isContainApkFile and end in .apk, and compares each
 * archive's versionCode with the locally installed version. onEnd or onFailure unregisters the
 * receiver afterwards. successCount is shared by the worker loop and the receiver under mLock, and
 * it drives the progress reported through callBack.
 */
package com.letv.euitransfer.receive.imports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import com.letv.euitransfer.flash.utils.AppInfoHelper;
import com.letv.euitransfer.receive.util.FileUtils;
import com.letv.euitransfer.receive.util.LogUtils;

import java.io.File;

public class AppInstaller extends Importer {
    private static final String TAG = "AppInstaller";
    private static final String ACTION_TYPE = "application/vnd.android.package-archive";
    private static final String APK_SUFFIX = ".apk";

    private Context mContext;
    private String mPath;
    private final Object mLock = new Object();
    /**
     * Counts apps already at an equal or newer local version, plus one for each install broadcast.
     * Example: with three APKs, if the first is already current the count becomes 1 and no
     * progress is sent; when the second installs, the receiver raises it to 2 and reports "2", and
     * the woken loop reports "2" again.
     */
    private int successCount = 0;

    @Override
    public void init(Context context, String... strs) {
        mContext = context;
        // strs must hold at least one element; importFile then replaces this path with the store
        // path.
        mPath = strs[0];
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent_one_installed");
        mContext.registerReceiver(installReceiver, filter);

    }

    @Override
    public boolean importFile() {
        mPath = FileUtils.getApkStorePath();
        File apkdir = new File(mPath);
        File[] array = apkdir.listFiles();

        // listFiles gives null when the store is missing or is not a directory. That case and an
        // empty store both return false, while any non-empty store returns true, even if nothing
        // was installed.
        if (array == null || array.length == 0) {
            return false;
        }
        for (int i = 0; i < array.length; i++) {
            File apkFile = array[i];
            if (apkFile.isDirectory()) {
                LogUtils.i(TAG, " apk file is dir");
                continue;
            }
            String apkFileName = apkFile.getName();
            if (!isContainApkFile(apkFileName)) {
                LogUtils.i(TAG, " not contain in list  ");
                continue;
            }

            if (apkFileName.endsWith(APK_SUFFIX)) {

                PackageInfo packageInfo = AppInfoHelper.getPackageInfoByPath(mContext, apkFile.getPath());
                if (packageInfo == null) {
                    continue;
                }
                String packageName = packageInfo.packageName;
                int backVersion = packageInfo.versionCode;
                int myVersion = AppInfoHelper.getLocalVersion(mContext, packageName);
                // Equal versions count as success, so an archive of the installed build is skipped
                // without opening the installer.
                if (myVersion >= backVersion) {
                    successCount++;
                    continue;
                }
                // A view intent is sent for each APK that needs installing. The loop then waits
                // for the "intent_one_installed" broadcast; the intent goes out under the lock, so
                // the receiver's notify can only come once this thread waits.
                synchronized (mLock) {
                    installAction(apkFile);
                    try {
                        mLock.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (callBack != null) {
                    callBack.onProgressUpdate("apk", String.valueOf(successCount));
                }
            }
        }
        return true;
    }

    public void installAction(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile),
                AppInstaller.ACTION_TYPE);
        mContext.startActivity(intent);
        LogUtils.i(TAG, " start install action");
    }

    public void installOneAppSilence(File file) {

    }

    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (mLock) {
                successCount++;
                // Wakes the single importFile thread blocked in mLock.wait so it can move to the
                // next APK.
                mLock.notify();
            }
            Log.e(TAG, "action:" + intent.getAction());
            if (callBack != null) {
                callBack.onProgressUpdate("apk", String.valueOf(successCount));
            }
        }
    };

    @Override
    public void onFailure() {
        LogUtils.i(TAG, " app installer onFailure ");
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the catch keeps a second call, such as onEnd after onFailure, from
            // failing.
            mContext.unregisterReceiver(installReceiver);
        } catch (Exception e) {
            LogUtils.w(TAG, " unregister installReceiver exception");
        }
    }

    @Override
    public void onEnd() {
        LogUtils.i(TAG, " app installer onEnd ");
        try {
            mContext.unregisterReceiver(installReceiver);
        } catch (Exception e) {
            LogUtils.w(TAG, " unregister installReceiver exception");
        }
    }
}
