/*
 * Bottom sheet that cannot be cancelled, showing a label from the caller and a single concel
 * button whose clicks go to the caller's listener. Back presses and outside touches are ignored,
 * so the caller must close it.
 */
package com.letv.euitransfer.flash.LeBSheet;

import android.content.Context;
import android.view.View;

import com.letv.euitransfer.R;

public class LeBottomWaitingDialog extends BaseSheet {

  public LeBottomWaitingDialog(Context context,
      View.OnClickListener clickListener,String bottomlabel) {
    super(context);
    initDialog(context, clickListener,bottomlabel);
  }

  private void initDialog(Context context, View.OnClickListener clickListener,String bottomlabel) {
    getmDialog().setCanceledOnTouchOutside(false);
    getmDialog().setCancelable(false);
    setStyle(5, clickListener, null, null,
        new String[] { context.getString(R.string.le_btn_concel) }, null, bottomlabel,
        null,context.getResources().getColor(R.color.default_black),false);
  }
}
