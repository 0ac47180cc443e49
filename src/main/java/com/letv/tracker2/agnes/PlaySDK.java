package com.letv.tracker2.agnes;

import com.letv.tracker.msg.bean.Version;

/**
 * The identity (app id, run id, version) under which a player reports its plays.
 */
public final class PlaySDK {
	private final String appId;
	private final String runId;
	private final Version version;

	PlaySDK(String appId, String runId, Version version) {
		this.appId = appId;
		this.runId = runId;
		this.version = version;
	}
}
