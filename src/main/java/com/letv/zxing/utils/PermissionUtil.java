/*
 * Runtime permission helpers that work together. getNeedRequestPermissions collects the camera
 * permission if it is not yet granted. isShowPermissionDialog decides whether the system would
 * show a rationale for every listed permission. getPermissionInfos turns the ungranted names into
 * PermissionInfo objects, the list type PermissionRequestDialog takes.
 */
package com.letv.zxing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * 提供运行时权限工具类
 */

public class PermissionUtil {
    /**
     * 写入外部权限
     */
    public static final String STORAGE_WRITE_PERMISSION = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * 读取外部权限
     */
    public static final String STORAGE_READ_PERMISSION = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * 相机权限
     */
    public static final String CAMERA_PERMISSION = android.Manifest.permission.CAMERA;


    /**
     * 检查给定权限是否可用
     *
     * @param context    上下文
     * @param permission 权限
     */
    public static boolean isPermission(Context context, @NonNull String permission) {
        // True only when the result equals PERMISSION_GRANTED; any denied result gives false.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * 显示请求权限提示框
     *
     * @param activity   activity
     * @param permission 权限路径
     */
    public static boolean isShowRequestDialog(Activity activity, @NonNull String permission) {
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // the user picks never ask again.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * 获取相机需要申请的权限
     *
     * @param context 上下文
     */
    public static List<String> getNeedRequestPermissions(Context context) {
        // Only the camera permission is checked here, even though the storage constants exist. The
        // result is an empty list when the camera permission is already granted.
        List<String> permissions = new ArrayList<>();
        if (!isPermission(context, PermissionUtil.CAMERA_PERMISSION)) {
            permissions.add(PermissionUtil.CAMERA_PERMISSION);
        }
        return permissions;
    }

    /**
     * 判断能否显示权限申请对话框，有一个为false则为false
     *
     * @param activity    activity
     * @param permissions 权限列表
     */
    public static boolean isShowPermissionDialog(Activity activity, List<String> permissions) {
        // Starts true, so an empty list returns true. The loop stops at the first permission that
        // has no rationale.
        boolean isShow = true;
        for (String permission : permissions) {
            if (!PermissionUtil.isShowRequestDialog(activity, permission)) {
                isShow = false;
                break;
            }
        }
        return isShow;
    }

    /**
     * 获取权限信息列表
     *
     * @param activity    activity
     * @param permissions 权限列表
     */
    public static List<PermissionInfo> getPermissionInfos(Activity activity, List<String> permissions) {
        List<PermissionInfo> list = new ArrayList<>();
        // A null or empty list returns an empty list without touching the PackageManager.
        if (permissions != null && permissions.size() > 0) {
            try {
                PackageManager packageManager = activity.getPackageManager();
                for (String permission : permissions) {
                    // Granted permissions are skipped, so the result holds infos only for
                    // permissions that are still denied.
                    if (!PermissionUtil.isPermission(activity, permission)) {
                        // An unknown permission name throws NameNotFoundException and ends the
                        // loop. The list keeps only the infos gathered before that name.
                        PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
                        list.add(info);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return list;
    }
}
