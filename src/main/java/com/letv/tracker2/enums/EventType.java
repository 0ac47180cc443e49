package com.letv.tracker2.enums;

import java.util.Arrays;

/**
 * Types of an application's events; the id is the event id sent.
 */
public enum EventType {
	Expose("Expose"), Click("Click");

	private String id;

	private EventType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Matches exact, case-sensitive ids; null or unknown ids give false.
	 */
	public static boolean isExsited(String s) {
		return Arrays.stream(values()).anyMatch(t -> t.id.equals(s));
	}
}
