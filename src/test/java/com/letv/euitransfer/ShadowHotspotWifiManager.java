package com.letv.euitransfer;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The phone's Wi-Fi radio in tests: Robolectric's WifiManager shadow plus the hotspot calls it
 * lacks (startSoftAp, stopSoftAp, isWifiApEnabled), which a system app makes. Use with
 * {@code @Config(shadows = ShadowHotspotWifiManager.class)}.
 */
@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
    private WifiConfiguration softAp;

    @Implementation
    protected boolean startSoftAp(WifiConfiguration config) {
        softAp = config != null ? config : getWifiApConfiguration();
        return true;
    }

    @Implementation
    protected boolean stopSoftAp() {
        softAp = null;
        return true;
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return softAp != null;
    }

    /** The hotspot running now, or null. */
    public WifiConfiguration getSoftAp() {
        return softAp;
    }
}
