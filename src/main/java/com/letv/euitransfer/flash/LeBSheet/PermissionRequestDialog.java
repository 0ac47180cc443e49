/*
 * Thin subclass of LeNeverPermissionRequestDialog that passes the context, permission list and
 * click listener on unchanged; the parent constructor's checked NameNotFoundException propagates
 * to the caller.
 */
package com.letv.euitransfer.flash.LeBSheet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.view.View;

import com.letv.shared.widget.LeNeverPermissionRequestDialog;

import java.util.List;

public class PermissionRequestDialog extends LeNeverPermissionRequestDialog{

  public PermissionRequestDialog(Context context, List<PermissionInfo> permisson,
      View.OnClickListener l) throws PackageManager.NameNotFoundException {
    super(context, permisson, l);
  }
}
