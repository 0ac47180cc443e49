/*
 * Callback for a confirm action that passes along the clicked view.
 */
package com.letv.euitransfer.flash.leinterface;

import android.view.View;

/**
 * 自定义的确定接口   接口回调OnBaseConfirmListener中参数,一个view
 */
public interface OnBaseConfirmListener {
    void onConfirmClick(View view);
}
