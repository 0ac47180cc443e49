package com.letv.tracker2.agnes;

import android.content.Context;

/**
 * The tracker's settings: its version, where it keeps its files, and the extra code that goes with
 * each message, the mobile country code of the device's network (0 until it is known).
 */
public final class Configuration {
	private static final String AGNES_VERSION = "2.0";

	private String localPath;
	private String cachePath;
	private volatile int ext;
	private volatile Context context;
	private boolean cfgThreadStarted;

	public String getAgnesVersion() {
		return AGNES_VERSION;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public void getExtInfo(Context ctx) {
		context = ctx.getApplicationContext();
		ext = context.getResources().getConfiguration().mcc;
	}

	public int getExt() {
		return ext;
	}

	/**
	 * Ready once the country code is known.
	 */
	public boolean isCfgReady() {
		return ext != 0;
	}

	/**
	 * Reads the extra info again (the network may have come up since).
	 */
	public void getConfigInfo() {
		if (context != null) {
			getExtInfo(context);
		}
	}

	/**
	 * Runs getConfigInfo on its own thread, once.
	 */
	public synchronized void startConfigThread() {
		if (!cfgThreadStarted) {
			cfgThreadStarted = true;
			new Thread(this::getConfigInfo, "AgnesTracker_Config").start();
		}
	}
}
