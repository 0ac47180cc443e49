/*
 * Keeps the running Application in a static field set in onCreate, so code without a Context can
 * reach it.
 */
package com.letv.zxing;

import android.app.Application;

/**
 * 主要是获取应用的Context
 */
public class ZxingApplication extends Application {
    private static ZxingApplication mInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static ZxingApplication getmInstance() {
        // If onCreate has not run yet, a plain new instance is created and stored instead.
        if (null == mInstance) {
            mInstance = new ZxingApplication();
        }
        return mInstance;
    }
}
