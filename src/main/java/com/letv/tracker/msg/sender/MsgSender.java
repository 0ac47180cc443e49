package com.letv.tracker.msg.sender;

import com.letv.tracker.util.TrackerLog;
import com.letv.tracker2.agnes.Agnes;
import com.letv.tracker2.enums.Area;
import com.letv.tracker2.enums.CrOpr;
import com.letv.tracker2.enums.MsgType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a serialized request to the statistics host: the operator's host when the tracker was
 * created with an operator, otherwise the area's. The path names the kind of message.
 */
public final class MsgSender {
	private static final String TAG = "AgnesTracker_MsgSender";
	/**
	 * When set (e.g. "http://127.0.0.1:8080"), it replaces "https://" + host: tests and runs point
	 * the tracker at a stand-in server with it.
	 */
	public static final String SERVER_PROPERTY = "agnes.server";
	private static final int TIMEOUT_MS = 15000;

	static String getUrl(MsgType type) {
		Agnes agnes = Agnes.getInstance();
		String host = agnes.getCopr() != null ? CrOpr.getUrl(agnes.getCopr()) : Area.getUrl(agnes.getArea());
		return System.getProperty(SERVER_PROPERTY, "https://" + host) + "/" + type;
	}

	/**
	 * @return true when the server answered 2xx
	 */
	public static boolean post(MsgType type, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(getUrl(type)).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-protobuf");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			int code = conn.getResponseCode();
			TrackerLog.log(TAG, "", type + " sent, response " + code);
			return code / 100 == 2;
		} catch (IOException e) {
			TrackerLog.error(TAG, "", type + " not sent: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
