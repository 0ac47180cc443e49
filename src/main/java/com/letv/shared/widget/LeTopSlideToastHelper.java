package com.letv.shared.widget;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Short message at the top of the screen. It lives on the application context, so it outlasts
 * the screen that shows it.
 */
public class LeTopSlideToastHelper {

    private final Toast mToast;

    private LeTopSlideToastHelper(Context context, int duration, String text) {
        mToast = Toast.makeText(context.getApplicationContext(), text,
                duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        mToast.setGravity(android.view.Gravity.TOP, 0, 0);
    }

    /**
     * duration in ms. The four trailing arguments are not used here; every caller passes null.
     */
    public static LeTopSlideToastHelper getToastHelper(Context context, int duration, String text, Object icon,
                                                       String actionText, View.OnClickListener actionListener,
                                                       Object dismissListener) {
        return new LeTopSlideToastHelper(context, duration, text);
    }

    public void show() {
        mToast.show();
    }
}
