package com.letv.tracker2.enums;

import java.util.Arrays;

/**
 * Property names with a fixed meaning. Free-form names equal to one of them get the prefix "ERR:".
 */
public enum Key {
	;

	private String keyId;

	private Key(String keyId) {
		this.keyId = keyId;
	}

	public String getKeyId() {
		return keyId;
	}

	public static boolean isExsited(String s) {
		return Arrays.stream(values()).anyMatch(k -> k.keyId.equals(s));
	}
}
