/*
 * Wraps a widget request as a Message; buildMessage asks RequestBuilder for a copy with the
 * send-time fields added.
 */
package com.letv.tracker.msg.sbean;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.WidgetRequestProto;
import com.letv.tracker2.enums.MsgType;

public final class Widget extends Message {

	public Widget(int cCode, WidgetRequestProto.WidgetRequest req) {
		super(MsgType.Widget, cCode, req, req.getCurrentTime(), () -> RequestBuilder.addAgnesFields(req, true));
	}
}
