package com.letv.shared.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal dialog with a spinner and a message that can change while it is shown.
 */
public class LeLoadingDialog extends Dialog {

    private final TextView mContent;

    /**
     * theme 0 takes the default dialog theme; gravity places the dialog on the screen.
     */
    public LeLoadingDialog(Context context, int theme, int gravity) {
        super(context, theme);
        LinearLayout root = new LinearLayout(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.addView(new ProgressBar(context));
        mContent = new TextView(context);
        mContent.setPadding(pad, 0, 0, 0);
        root.addView(mContent);
        setContentView(root);
        getWindow().setGravity(gravity);
    }

    public void setContentStr(String content) {
        mContent.setText(content);
    }

    /**
     * Dismisses without leaking the window when the owning Activity goes away.
     */
    public void onDismissDialog4DestroyContext() {
        if (isShowing()) {
            dismiss();
        }
    }
}
