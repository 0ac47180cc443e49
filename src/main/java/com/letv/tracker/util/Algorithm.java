/*
 * Small text and byte helpers: upper-casing with a fixed locale, DES encryption and lower-case hex
 * encoding.
 */
package com.letv.tracker.util;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class Algorithm {

	public static String stringChangeCapital(String s) {
		// Locale.US gives the same result on any device locale; a Turkish locale, for example,
		// would map i to a dotted capital.
		return s.toUpperCase(Locale.US);
	}

	/**
	 * DES (ECB, PKCS5 padding) with an 8-byte key.
	 */
	public static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key)));
		return cipher.doFinal(data);
	}

	public static String byteArr2HexStr(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking with 0xff first turns a negative byte into 0 to 255, so -1 prints as ff,
			// always two digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
