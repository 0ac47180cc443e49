/*
 * Builds a widget click report from the caller's widget id, the app id, the report's timestamp and
 * its run-id property, finished by RequestBuilder.addAgnesFields.
 */
package com.letv.tracker2.agnes;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.bean.Version;
import com.letv.tracker.msg.proto.WidgetRequestProto;

/**
 * A click on one of the application's widgets.
 */
public final class Widget extends AppReport<WidgetRequestProto.WidgetRequest> {
	private final String widgetId;

	Widget(String appId, String runId, Version version, String widgetId) {
		super(appId, runId, version);
		this.widgetId = widgetId;
	}

	@Override
	WidgetRequestProto.WidgetRequest build() {
		// The id comes only from the constructor; none is generated here.
		return RequestBuilder.addAgnesFields(WidgetRequestProto.WidgetRequest.newBuilder().setWidgetId(widgetId)
				.setAppId(appId).setCurrentTime(timestamp).addProps(runIdProp()).build(), false);
	}
}
