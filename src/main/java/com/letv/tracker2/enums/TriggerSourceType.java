package com.letv.tracker2.enums;

/**
 * What started an application; the id is sent as the property agnes_triggersource.
 */
public enum TriggerSourceType {
	;

	private String id;

	private TriggerSourceType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
