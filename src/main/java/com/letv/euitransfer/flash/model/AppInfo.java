package com.letv.euitransfer.flash.model;

import android.content.pm.ApplicationInfo;

/**
 * An installed app that can be sent. Two AppInfo of one package are equal, so a selection made
 * from one list is found again in a freshly loaded one.
 */
public class AppInfo extends ApplicationInfo {

    public AppInfo(ApplicationInfo info) {
        super(info);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppInfo && packageName != null && packageName.equals(((AppInfo) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }
}
