package com.letv.shared.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box that only shows a row's state; the row handles the taps.
 */
public class LeCheckBox extends CheckBox {

    public LeCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * animate is true when the user toggled the row, false when a row is bound.
     */
    public void setChecked(boolean checked, boolean animate) {
        setChecked(checked);
        if (!animate) {
            jumpDrawablesToCurrentState();
        }
    }
}
