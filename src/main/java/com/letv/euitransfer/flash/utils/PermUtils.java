/*
 * Wraps runtime-permission checks for the transfer feature. getNeedRequestPermissions collects
 * whichever of the contacts, SMS, call log and storage read/write permissions are not yet granted.
 * isShowPermissionDialog asks whether a rationale should be shown for every one of them, and
 * getPermissionInfos turns the still-missing ones into PermissionInfo objects that can be
 * displayed.
 */
package com.letv.euitransfer.flash.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermUtils {

    /**
     * 读取联系人
     */
    public static final String CONTACT_PERMISSION = "android.permission.READ_CONTACTS";
    /**
     * 读短信权限
     */
    public static final String SMS_PERMISSION = "android.permission.READ_SMS";
    /**
     * 读取通话记录
     */
    public static final String CALL_PERMISSION = "android.permission.READ_CALL_LOG";
    //写通话记录
    public static final String WRITE_CALL_PERMISSION = "android.permission.WRITE_CALL_LOG";
    //存储空间写权限
    public static final String STORAGE_WRITE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    //存储空间读权限
    public static final String STORAGE_READ_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";


    //判断是否有该权限
    public static boolean isPermission(Context context, @NonNull String permission) {
        // Context.checkSelfPermission is the API 23 runtime check. It reports whether this app
        // currently holds the permission.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    //判断是否有写通话记录权限
    public static boolean hasWriteCallPermission(Context context) {
        return isPermission(context, WRITE_CALL_PERMISSION);
    }

    //判断是否有读短信权限
    public static boolean hasReadMmsPermission(Context context) {
        return isPermission(context, SMS_PERMISSION);
    }

    //判断是否需要弹出权限申请框，当用户点击了拒绝并且在申请框勾选了不再提示
    public static boolean isShowRequestDialog(Activity activity, @NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    //获取需要申请权限
    public static List<String> getNeedRequestPermissions(Context context) {
        // The five permissions are checked in a fixed order, which sets the order of the result.
        // WRITE_CALL_PERMISSION is never added here.
        List<String> permission = new ArrayList<String>();
        if (!isPermission(context, CONTACT_PERMISSION)) {
            permission.add(CONTACT_PERMISSION);
        }
        if (!isPermission(context, SMS_PERMISSION)) {
            permission.add(SMS_PERMISSION);
        }
        if (!isPermission(context, CALL_PERMISSION)) {
            permission.add(CALL_PERMISSION);
        }
        if (!isPermission(context, STORAGE_WRITE_PERMISSION)) {
            permission.add(STORAGE_WRITE_PERMISSION);
        }
        if (!isPermission(context, STORAGE_READ_PERMISSION)) {
            permission.add(STORAGE_READ_PERMISSION);
        }
        return permission;
    }

    //判断权限框
    public static boolean isShowPermissionDialog(Activity activity, List<String> permission) {
        // The result is true only if a rationale should be shown for every item. An empty list
        // also gives true, and the first item that returns false ends the loop.
        boolean isShow = true;
        for (String item : permission) {
            if (!isShowRequestDialog(activity, item)) {
                isShow = false;
                break;
            }
        }
        return isShow;
    }

    //根据需要获取权限组
    public static List<PermissionInfo> getPermissionInfos(Activity activity, List<String> permission) {
        List<PermissionInfo> permissionInfos = new ArrayList<PermissionInfo>();
        try {
            if (permission == null || permission.size() <= 0) {
                return permissionInfos;
            }
            PackageManager pm = activity.getPackageManager();
            for (String item : permission) {
                // Permissions already granted are skipped. So an input of granted contacts and
                // missing SMS gives one PermissionInfo.
                if (!isPermission(activity, item)) {
                    PermissionInfo info = pm.getPermissionInfo(item, 0);
                    permissionInfos.add(info);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return permissionInfos;
    }
}
