package com.letv.shared.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog that rises from the bottom of the screen: either a caller's own content view, or a
 * title, a text and one or two buttons.
 */
public class LeBottomSheet extends Dialog {

    private final LeAlertController mAlert;

    public LeBottomSheet(Context context) {
        super(context);
        mAlert = new LeAlertController(context, getWindow());
    }

    /**
     * Installs the caller's content view.
     */
    public void setStyle(View content) {
        mAlert.setContentView(content);
        mAlert.installContent();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Title and content may be null. Label i goes with listener i; the first button takes
     * btnColor as its text colour. A check box is shown when checkText is given.
     */
    public void setStyle(int style, View.OnClickListener btn0, View.OnClickListener btn1,
                         CompoundButton.OnCheckedChangeListener checkListener, String[] btnLabels,
                         CharSequence title, CharSequence content, CharSequence checkText,
                         int btnColor, boolean checked) {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setTextSize(18);
            titleView.setText(title);
            root.addView(titleView);
        }
        if (content != null) {
            TextView contentView = new TextView(context);
            contentView.setText(content);
            root.addView(contentView);
        }
        if (checkText != null) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(checkText);
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener(checkListener);
            root.addView(checkBox);
        }
        LinearLayout buttons = new LinearLayout(context);
        View.OnClickListener[] listeners = {btn0, btn1};
        for (int i = 0; btnLabels != null && i < btnLabels.length; i++) {
            Button button = new Button(context);
            button.setText(btnLabels[i]);
            if (i == 0) {
                button.setTextColor(btnColor);
            }
            if (i < listeners.length) {
                button.setOnClickListener(listeners[i]);
            }
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons);
        setStyle(root);
    }

    public void appear() {
        show();
    }

    public void disappear() {
        dismiss();
    }
}
