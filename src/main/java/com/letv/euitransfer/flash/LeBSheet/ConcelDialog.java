/*
 * Bottom sheet with two buttons labelled by the commit and concel strings, which back or an
 * outside touch can dismiss. The caller's listener goes to setStyle first, and an internal
 * listener that only calls doClose goes second.
 */
package com.letv.euitransfer.flash.LeBSheet;

import android.content.Context;
import android.view.View;

import com.letv.euitransfer.R;

public class ConcelDialog extends BaseSheet {

  public ConcelDialog(Context context, View.OnClickListener clickListener) {
    super(context);
    initDialog(context,clickListener);
  }

  private void initDialog(Context context, View.OnClickListener clickListener) {
    getmDialog().setCanceledOnTouchOutside(true);
    getmDialog().setCancelable(true);
    setStyle(5, clickListener, concelListener, null,new String[]{context.getString(R.string.le_btn_commit),context.getString(R.string.le_btn_concel)},context.getString(R.string.le_concel_des), null, null,context.getResources().getColor(R.color.le_action_bar_color),false);
  }

  /**
   * Closes the sheet without notifying the caller's listener.
   */
  private View.OnClickListener concelListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      doClose();
    }
  };
}
