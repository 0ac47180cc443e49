package com.letv.euitransfer.flash.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.letv.euitransfer.flash.config.SystemProvider;
import com.letv.euitransfer.flash.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed apps as both phones see them: the user's own apps to send, and the version of an
 * app already here.
 */
public class AppInfoHelper {

    /**
     * The apps the user installed, other than this one.
     */
    public static List<AppInfo> getUserAppInfoList(Context context) {
        List<AppInfo> list = new ArrayList<AppInfo>();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !info.packageName.equals(context.getPackageName())) {
                list.add(new AppInfo(info));
            }
        }
        return list;
    }

    public static int getUserAppInfoSize(Context context) {
        return getUserAppInfoList(context).size();
    }

    public static int getSystemProviderSize(Context context) {
        return SystemProvider.getmInstance(context).getSystemProviderList().size();
    }

    /**
     * The package inside an APK file, null when it can't be read.
     */
    public static PackageInfo getPackageInfoByPath(Context context, String apkPath) {
        return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }

    /**
     * The installed versionCode, -1 when the app isn't installed.
     */
    public static int getLocalVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static AppInfo getAppInfoByPackageName(Context context, String packageName) {
        try {
            return new AppInfo(context.getPackageManager().getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
