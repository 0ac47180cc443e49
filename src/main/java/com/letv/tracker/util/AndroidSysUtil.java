package com.letv.tracker.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AndroidSysUtil {
	private static final String TAG = "AgnesTracker_AndroidSysUtil";
	/** A line of getprop's output: "[key]: [value]". */
	private static final Pattern PROP_LINE = Pattern.compile("\\[(.*?)\\]: \\[(.*)\\]");
	private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

	/**
	 * The system properties as getprop lists them, or null when they cannot be read.
	 */
	public static Map<String, String> getProps() {
		Map<String, String> props = new HashMap<String, String>();
		try {
			Process process = new ProcessBuilder("getprop").start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					Matcher m = PROP_LINE.matcher(line);
					if (m.matches()) {
						props.put(m.group(1), m.group(2));
					}
				}
			}
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "Failed to read system properties", e);
			return null;
		}
		return props;
	}

	/**
	 * True when an su binary is present.
	 */
	public static boolean isRoot() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
