/*
 * Static helpers for Android runtime permissions: name groups for contacts, call log, SMS and
 * storage, grant and deny checks, rationale queries, requests, opening the app's system settings
 * page, and looking up PermissionInfo. Some checks call Context.checkSelfPermission, which exists
 * from API 23, while others go through ContextCompat.
 */
package com.letv.euitransfer.receive.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils{
    /**
     * The two request codes differ, 16 and 17, so the permission result callback can tell which
     * request answered.
     */
    public static final  int  SD_PERM_REQ_CODE = 0b10000 ;
    public static final  int  PRIV_PERM_REQ_CODE = 0b10001 ;
    public static final String  SETTINGS_ACTION =  "android.settings.APPLICATION_DETAILS_SETTINGS";
    public static final String[] READS_PERMISSIONS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_SMS,
    };
    public static final String[] WRITES_PERMISSION = new String[] {
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_CALL_LOG,
    };
    public static  String[]  PERMISSIONS_SD   =  new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,  //读写权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * 进入设置页
     */
    public static void goSettings(Context context) {
        // Uri.fromParts builds a package:<this app's package name> URI, which selects this app's
        // page on the system details screen.
        Intent in =  new Intent()
                .setAction(SETTINGS_ACTION)
                .setData(Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(524288);

        context.startActivity(in);
    }

    public static boolean isPermission(Context context, @NonNull String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A check returns either granted or denied, so this is the opposite of isPermission for the
     * same name.
     */
    public static boolean isDenied(Context context, @NonNull String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity,
                                                               @NonNull String permission) {
        // Well-known platform behavior: returns false before the first request and after the user
        // picks "don't ask again", so false alone does not mean the permission was granted.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * True only when both WRITE_CONTACTS and WRITE_CALL_LOG are granted; the read permissions are
     * not checked.
     */
    public static boolean isWritePermissionGranted(Context context){
        return  ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED ;
    }

    public static boolean isSDPermissionGranted(Context context){
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only if a rationale should be shown for every permission given, and it stops at the
     * first that says no. Example: for [A, B] with B false, it returns false; an empty array
     * returns true.
     */
    public static boolean isShowRequestDialog(Activity activity, String[] permissions){
        boolean  show = true;
        for (String permission : permissions) {
            if (!shouldShowRequestPermissionRationale(activity, permission)){
                show = false;
                break;
            }
        }
        return  show ;
    }
    public  static  void requestPermissions(Activity activity,int reqCode ,String... perms){
        // The call returns at once; the answer arrives later in the activity's
        // onRequestPermissionsResult with the same reqCode.
        ActivityCompat.requestPermissions(activity, perms, reqCode);
    }

    public static boolean shouldShowPermission(Activity activity,String permission){
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
    public static boolean isContactsPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED ;
    }
    public static boolean isContactsPermissionDenied(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_DENIED ;
    }
    public static boolean isCallLogPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED ;
    }
    public static boolean isCallLogPermissionDenied(Context context) {
        return  ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED;
    }

    public static boolean isSmsPermissionDenied(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_DENIED;
    }

    /**
     * The first unknown name ends the loop, so only the permissions before it are returned.
     * Example: for ["a", "unknown", "c"], if "a" is known the list holds one entry. No names give
     * an empty list.
     */
    public static ArrayList<PermissionInfo> getPermissionInfo(Context context, String ... permissionName) {
        ArrayList<PermissionInfo> permissionInfos = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            for (String name : permissionName) {
                PermissionInfo permissionInfo = pm.getPermissionInfo(name, 0);
                permissionInfos.add(permissionInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return permissionInfos;
        }
        return permissionInfos;
    }

    /**
     * Returns true when READ_CALL_LOG is denied, so true here means not granted.
     */
    public static boolean isCallLogReadPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALL_LOG
                     )== PackageManager.PERMISSION_DENIED;
    }

}
