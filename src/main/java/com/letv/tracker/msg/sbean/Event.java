/*
 * Wraps an Event request as a Message named by its current time; send-time fields are added only
 * when it is built for sending.
 */
package com.letv.tracker.msg.sbean;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.EventRequestProto;
import com.letv.tracker2.enums.MsgType;

public final class Event extends Message {

	public Event(int cCode, EventRequestProto.EventRequest req) {
		super(MsgType.Event, cCode, req, req.getCurrentTime(), () -> RequestBuilder.addAgnesFields(req, true));
	}
}
