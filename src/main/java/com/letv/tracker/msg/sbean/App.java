/*
 * Wraps an App request; sending adds the send-time fields through RequestBuilder, while saving
 * keeps the request as reported.
 */
package com.letv.tracker.msg.sbean;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.AppRequestProto;
import com.letv.tracker2.enums.MsgType;

public final class App extends Message {

	public App(int cCode, AppRequestProto.AppRequest req) {
		super(MsgType.App, cCode, req, req.getCurrentTime(), () -> RequestBuilder.addAgnesFields(req, true));
	}
}
