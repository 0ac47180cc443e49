/*
 * Records the active connection as a ConnectivityManager type and derives from it whether a
 * network is up and which kind it is. It also holds the Wi-Fi MAC, IP and name strings.
 */
package com.letv.tracker.env;

import android.net.ConnectivityManager;

/**
 * The active connection, kept as its ConnectivityManager type (-1 for none), and the Wi-Fi
 * details.
 */
public class Network {
	/**
	 * -1 stands for no connection until setActiveNetworkType is called; isNetworkAvaiable compares
	 * against it.
	 */
	private int activeType = -1;
	private String macAddress;
	private String ipAddress;
	private String wifiName;

	public void setActiveNetworkType(int type) {
		activeType = type;
	}

	/**
	 * Returns the stored type unchanged, including -1.
	 */
	public int getLastActiveNetworkType() {
		return activeType;
	}

	/**
	 * "WIFI", "ETHERNET", "MOBILE" or "OTHER"; null when there is no connection.
	 */
	public String getNetworkType() {
		// The checks run in this order. A type such as TYPE_BLUETOOTH, which matches none of
		// Wi-Fi, Ethernet or mobile, falls through to OTHER, while TYPE_MOBILE gives MOBILE.
		if (!isNetworkAvaiable()) {
			return null;
		} else if (isWifiConnected()) {
			return "WIFI";
		} else if (isEthernetConnected()) {
			return "ETHERNET";
		} else if (isMobileConnected()) {
			return "MOBILE";
		}
		return "OTHER";
	}

	public boolean isNetworkAvaiable() {
		return activeType != -1;
	}

	public boolean isWifiConnected() {
		return activeType == ConnectivityManager.TYPE_WIFI;
	}

	public boolean isEthernetConnected() {
		return activeType == ConnectivityManager.TYPE_ETHERNET;
	}

	public boolean isMobileConnected() {
		return activeType == ConnectivityManager.TYPE_MOBILE;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getWifiName() {
		return wifiName;
	}

	public void setWifiName(String wifiName) {
		this.wifiName = wifiName;
	}
}
