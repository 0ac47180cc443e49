/*
 * Every method forwards straight to the one LeBottomSheet built in the constructor, so a BaseSheet
 * stays tied to the context it was made with, and style, showing and closing all act on that same
 * sheet.
 */
package com.letv.euitransfer.flash.LeBSheet;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.letv.shared.widget.LeBottomSheet;

/**
 * Base of the app's bottom sheets: holds the sheet and passes the style on to it.
 */
public class BaseSheet {

    private LeBottomSheet mDialog;

    public BaseSheet(Context context) {
        mDialog = new LeBottomSheet(context);
    }

    /**
     * Hands out that same sheet typed only as a Dialog, so callers can use the Dialog API on it
     * without going through this wrapper.
     */
    public Dialog getmDialog() {
        return mDialog;
    }

    public void setStyle(int style, View.OnClickListener btn0, View.OnClickListener btn1,
                         CompoundButton.OnCheckedChangeListener checkListener, String[] btnLabels,
                         CharSequence title, CharSequence content, CharSequence checkText,
                         int btnColor, boolean checked) {
        // All ten arguments go to the sheet unchanged and in the same order.
        mDialog.setStyle(style, btn0, btn1, checkListener, btnLabels, title, content, checkText, btnColor, checked);
    }

    public void appear() {
        mDialog.appear();
    }

    /**
     * Closing goes through the sheet's disappear, the counterpart of appear.
     */
    public void doClose() {
        mDialog.disappear();
    }
}
