package com.letv.euitransfer.flash.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A vertical block of rows that MyScrollView stacks.
 */
public class ISubView extends LinearLayout {

    public ISubView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
