/*
 * Stamps its creation time in milliseconds and builds a batch request carrying only that time.
 */
package com.letv.tracker2.agnes;

import com.letv.tracker.msg.proto.BatchRequestProto;

/**
 * A batch report, stamped when created.
 */
public final class Batch {
	private final long timestamp = System.currentTimeMillis();

	public BatchRequestProto.BatchRequest bldMsg() {
		return BatchRequestProto.BatchRequest.newBuilder().setCurrentTime(timestamp).build();
	}
}
