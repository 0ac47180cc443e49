package com.letv.tracker.util;

import android.util.Log;

/**
 * Logging of the tracker: a tag, a sub-tag (may be empty) naming the part, and the text.
 */
public final class TrackerLog {

	public static void log(String tag, String sub, String msg) {
		Log.i(tag, text(sub, msg));
	}

	public static void error(String tag, String sub, String msg) {
		Log.e(tag, text(sub, msg));
	}

	public static void error(String tag, String sub, String msg, Throwable tr) {
		Log.e(tag, text(sub, msg), tr);
	}

	private static String text(String sub, String msg) {
		return sub.isEmpty() ? msg : sub + ": " + msg;
	}
}
