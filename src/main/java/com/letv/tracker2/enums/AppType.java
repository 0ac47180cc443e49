package com.letv.tracker2.enums;

import java.util.Arrays;

/**
 * Applications with a fixed id. Their ids are kept from free-form app ids.
 */
public enum AppType {
	;

	private String appId;

	private AppType(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public static boolean isExsited(String s) {
		return Arrays.stream(values()).anyMatch(a -> a.appId.equals(s));
	}
}
