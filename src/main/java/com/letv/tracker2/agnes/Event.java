package com.letv.tracker2.agnes;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.bean.Version;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.msg.proto.EventRequestProto;
import com.letv.tracker2.enums.EventType;
import com.letv.tracker2.enums.Key;

import java.util.HashMap;
import java.util.Map;

/**
 * An application's event with its properties; its id is the EventType's id or the free name.
 */
public final class Event extends AppReport<EventRequestProto.EventRequest> {
	private final String type;
	private final Map<String, String> props = new HashMap<String, String>();

	Event(String appId, String runId, Version version, EventType type) {
		this(appId, runId, version, type.getId());
	}

	Event(String appId, String runId, Version version, String type) {
		super(appId, runId, version);
		this.type = type;
	}

	/**
	 * [custom property] as App.addProp: a name that exists in Key gets the prefix "ERR:", a null
	 * value is stored as "".
	 */
	public void addProp(String propName, String propValue) {
		props.put(Key.isExsited(propName) ? "ERR:" + propName : propName, propValue == null ? "" : propValue);
	}

	@Override
	EventRequestProto.EventRequest build() {
		EventRequestProto.EventRequest.Builder eb = EventRequestProto.EventRequest.newBuilder()
				.setEventId(type).setAppId(appId).setCurrentTime(timestamp)
				.setStartId(RequestBuilder.getStartId())
				.setHardwareType(Agnes.getInstance().getHardwareType())
				.addProps(runIdProp());
		if (version.hasRequiredFields()) {
			eb.setAppVersion(RequestBuilder.buildVersion(version));
		}
		for (Map.Entry<String, String> prop : props.entrySet()) {
			eb.addProps(CommonMsgProto.CommonMsg.Property.newBuilder()
					.setKey(prop.getKey()).setValue(prop.getValue()));
		}
		return RequestBuilder.addAgnesFields(eb.build(), false);
	}
}
