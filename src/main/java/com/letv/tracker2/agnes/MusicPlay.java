/*
 * Builds a music play report from a new play id, the app id, the report's timestamp and its run-id
 * property, finished by RequestBuilder.addAgnesFields.
 */
package com.letv.tracker2.agnes;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.bean.Version;
import com.letv.tracker.msg.proto.MusicPlayRequestProto;

import java.util.UUID;

/**
 * A music play in the application, with an id of its own.
 */
public final class MusicPlay extends AppReport<MusicPlayRequestProto.MusicPlayRequest> {
	/**
	 * Set once per object, so each build sends the same id.
	 */
	private final String playId = UUID.randomUUID().toString().replace("-", "");

	MusicPlay(String appId, String runId, Version version) {
		super(appId, runId, version);
	}

	@Override
	MusicPlayRequestProto.MusicPlayRequest build() {
		return RequestBuilder.addAgnesFields(MusicPlayRequestProto.MusicPlayRequest.newBuilder().setPlayId(playId)
				.setAppId(appId).setCurrentTime(timestamp).addProps(runIdProp()).build(), false);
	}
}
