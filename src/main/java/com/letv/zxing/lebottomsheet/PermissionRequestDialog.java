/*
 * Dialog listing permissions that the user has denied, built on the shared widget's
 * never-ask-again permission dialog.
 */
package com.letv.zxing.lebottomsheet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.view.View;

import com.letv.shared.widget.LeNeverPermissionRequestDialog;

import java.util.List;

public class PermissionRequestDialog extends LeNeverPermissionRequestDialog {
    /**
     * Passes its arguments unchanged to the superclass and declares the superclass's
     * NameNotFoundException to callers.
     */
    public PermissionRequestDialog(Context context, List<PermissionInfo> permisson, View.OnClickListener l) throws PackageManager.NameNotFoundException {
        super(context, permisson, l);
    }
}
