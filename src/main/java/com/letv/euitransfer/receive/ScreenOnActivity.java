/*
 * Keeps the screen on while any subclass is in the foreground, adding the flag in onResume and
 * clearing it in onPause.
 */
package com.letv.euitransfer.receive;

import android.view.WindowManager;

public class ScreenOnActivity extends BaseActionBarActivity {

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
