package com.letv.tracker2.enums;

import java.util.Arrays;

/**
 * System applications with a fixed id. Their ids are kept from free-form app ids.
 */
public enum LeUIApp {
	;

	private String id;

	private LeUIApp(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public static boolean isExsited(String s) {
		return Arrays.stream(values()).anyMatch(a -> a.id.equals(s));
	}
}
