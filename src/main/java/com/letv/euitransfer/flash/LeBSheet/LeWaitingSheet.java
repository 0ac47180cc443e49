/*
 * Bottom sheet that cannot be cancelled, showing the waiting-for-data string and one concel
 * button. The button is wired to an internal listener that just calls doClose, so the constructor
 * needs no callback from the caller.
 */
package com.letv.euitransfer.flash.LeBSheet;

import android.content.Context;
import android.view.View;

import com.letv.euitransfer.R;

public class LeWaitingSheet extends BaseSheet {

  public LeWaitingSheet(Context context) {
    super(context);
    initDialog(context);
  }

  private void initDialog(Context context) {
    getmDialog().setCanceledOnTouchOutside(false);
    getmDialog().setCancelable(false);
    setStyle(5, concelListener, null, null,
        new String[] { context.getString(R.string.le_btn_concel) }, null,
        context.getString(R.string.le_waiting_load_data), null,context.getResources().getColor(R.color.default_black),false);
  }

  private View.OnClickListener concelListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      doClose();
    }
  };
}
