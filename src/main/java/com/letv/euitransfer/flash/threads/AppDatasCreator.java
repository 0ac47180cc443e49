/*
 * A Runnable that holds the state for one pass over app data: a context, an optional list of
 * AppInfo entries, a Handler, a list of already-loaded data names, and cancel and running flags
 * that callers read through the getters and set through setCancel.
 */
package com.letv.euitransfer.flash.threads;

import android.content.Context;
import android.os.Handler;

import com.letv.euitransfer.flash.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppDatasCreator implements Runnable {

    private Context mContext;
    private List<AppInfo> appInfos;
    private List<String> appDatasLoaded;
    private Handler mHandler;
    private boolean isRunning = false;
    private boolean isCancel;

    public boolean isCancel() {
        return isCancel;
    }

    /**
     * This constructor leaves the app list null and never assigns the loaded-names list, so code
     * that reads either field must cope with null.
     */
    public AppDatasCreator(Context ctx, Handler mHandler) {
        this.mContext = ctx;
        this.appInfos = null;
        this.mHandler = mHandler;
    }

    public AppDatasCreator(Context ctx, List<AppInfo> appInfos, Handler mHandler, ArrayList<String> appDatasLoaded) {
        this.mContext = ctx;
        this.appInfos = appInfos;
        this.mHandler = mHandler;
        this.appDatasLoaded = appDatasLoaded;
    }

    public void setCancel(boolean isCancel) {
        this.isCancel = isCancel;
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    @Override
    public void run() {

    }
}
