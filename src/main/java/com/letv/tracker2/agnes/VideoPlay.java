/*
 * Builds a video play report from a new play id, the app id, the report's timestamp and its run-id
 * property, finished by RequestBuilder.addAgnesFields.
 */
package com.letv.tracker2.agnes;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.bean.Version;
import com.letv.tracker.msg.proto.PlayRequestProto;

import java.util.UUID;

/**
 * A video play in the application, with an id of its own.
 */
public final class VideoPlay extends AppReport<PlayRequestProto.PlayRequest> {
	/**
	 * A random UUID without dashes, set once, so repeated builds share it.
	 */
	private final String playId = UUID.randomUUID().toString().replace("-", "");

	VideoPlay(String appId, String runId, Version version) {
		super(appId, runId, version);
	}

	@Override
	PlayRequestProto.PlayRequest build() {
		return RequestBuilder.addAgnesFields(PlayRequestProto.PlayRequest.newBuilder().setPlayId(playId)
				.setAppId(appId).setCurrentTime(timestamp).addProps(runIdProp()).build(), false);
	}
}
