package com.letv.tracker.msg.sbean;

import com.letv.tracker.msg.proto.BatchRequestProto;
import com.letv.tracker2.enums.MsgType;

/**
 * Sent as reported: the request builder adds no send-time fields to a batch.
 */
public final class Batch extends Message {

	public Batch(int cCode, BatchRequestProto.BatchRequest req) {
		super(MsgType.Batch, cCode, req, req.getCurrentTime(), () -> req);
	}
}
