package com.letv.tracker.msg.sender;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.EnvironmentRequestProto;
import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker2.enums.MsgType;

/**
 * Sends the environment request. The environment drops its request once send returns, so a
 * request that cannot be sent is kept here in the unsent folder, without the send-time fields
 * that the next send adds again.
 */
public final class EnvSender {
	private static final EnvSender sender = new EnvSender();

	public static EnvSender getInstance() {
		return sender;
	}

	public boolean send(EnvironmentRequestProto.EnvironmentRequest req) {
		boolean sent = MsgSender.post(MsgType.Environment, RequestBuilder.addAgnesFields(req).toByteArray());
		if (!sent) {
			MessageUtil.save(req, MsgType.Environment + "_0_2_" + req.getCurrentTime());
		}
		return sent;
	}
}
