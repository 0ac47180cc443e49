/*
 * Shows a bottom sheet that tells the user which permission groups the app still lacks, with
 * buttons to set or cancel. The text is built by setContent from the app label and the group
 * labels of the given permissions, then parsed as HTML into the content view. One constructor
 * wires the set button to open this app's system details settings itself; the other takes a
 * listener from the caller. Both constructors throw NameNotFoundException when a permission's
 * group cannot be looked up.
 */
package com.letv.shared.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.letv.shared.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LeNeverPermissionRequestDialog extends LeBottomSheet
{
    /**
     * Used later by setContent and the settings click handler, so it is set before setContent
     * runs.
     */
    Context context;

    public LeNeverPermissionRequestDialog(final Context context, List<PermissionInfo> permissionInfoList, View.OnClickListener cancelClickListener) throws PackageManager.NameNotFoundException
    {
        super(context);

        this.context = context;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.le_dialog_never_permission, null);
        View.OnClickListener setPermissionListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the system details screen for this app's own package so the user can grant
                // permissions there, then calls disappear().
                Intent in = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", context.getPackageName(), null)).addFlags(Intent
                        .FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                context.startActivity(in);
                disappear();
            }
        };

        view.findViewById(R.id.btn_set_permission).setOnClickListener(setPermissionListener);
        view.findViewById(R.id.btn_cancel_permission).setOnClickListener(cancelClickListener);

        TextView tv_permission_content = (TextView) view.findViewById(R.id.tv_permission_content);
        tv_permission_content.setText(Html.fromHtml(setContent(permissionInfoList)));

        setStyle(view);

    }

    /**
     * Same layout and text as the other constructor, but the caller decides what the
     * set‑permission button does.
     */
    public LeNeverPermissionRequestDialog(Context context, List<PermissionInfo> permissionInfoList, View.OnClickListener setPermissionListener, View.OnClickListener cancelClickListener) throws
            PackageManager.NameNotFoundException
    {
        super(context);

        this.context = context;

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View view = layoutInflater.inflate(R.layout.le_dialog_never_permission, null);

        view.findViewById(R.id.btn_set_permission).setOnClickListener(setPermissionListener);
        view.findViewById(R.id.btn_cancel_permission).setOnClickListener(cancelClickListener);

        TextView tv_permission_content = (TextView) view.findViewById(R.id.tv_permission_content);
        tv_permission_content.setText(Html.fromHtml(setContent(permissionInfoList)));

        setStyle(view);
    }

    /**
     * Builds HTML text in this form: the header with the app label, each distinct group label in
     * the highlight format separated by "、", then the tail string.
     */
    private String setContent(List<PermissionInfo> permissionInfoList) throws PackageManager.NameNotFoundException
    {
        PackageManager tPackageManager = context.getPackageManager();

        StringBuilder tStringBuilder = new StringBuilder();

        tStringBuilder.append(String.format(context.getString(R.string.le_permission_des_head), tPackageManager.getApplicationLabel(context.getApplicationInfo())));

        // A HashSet drops duplicate group labels when several permissions share a group. It also
        // means the labels come out in no fixed order.
        Set<String> permissionGroupSet = new HashSet<>();

        for (PermissionInfo permissionInfo : permissionInfoList)
        {
            permissionGroupSet.add(tPackageManager.getPermissionGroupInfo(permissionInfo.group, 0).loadLabel(tPackageManager).toString());
        }

        for (String permissionGroupLabel : permissionGroupSet)
        {
            tStringBuilder.append(String.format(context.getString(R.string.le_permission_high_light), permissionGroupLabel));
            tStringBuilder.append("、");

        }

        // Removes the trailing "、" after the last label. With an empty list, it removes the last
        // character of the header instead.
        tStringBuilder.deleteCharAt(tStringBuilder.length() - 1);

        tStringBuilder.append(context.getString(R.string.le_permission_des_tail));

        return tStringBuilder.toString();
    }

}
