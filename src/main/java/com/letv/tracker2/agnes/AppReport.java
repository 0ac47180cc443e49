package com.letv.tracker2.agnes;

import com.letv.tracker.msg.bean.Version;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.util.TrackerLog;

/**
 * What an App's event, widget click and plays share: they are reported under that App's id, run id
 * and version, stamped when created.
 *
 * @param <R> the request bldMsg builds
 */
abstract class AppReport<R> {
	private static final String TAG = "AgnesTracker_AppReport";

	final String appId;
	final String runId;
	final Version version;
	final long timestamp = System.currentTimeMillis();

	AppReport(String appId, String runId, Version version) {
		this.appId = appId;
		this.runId = runId;
		this.version = version;
	}

	/**
	 * The request, or null when building fails (nothing is queued then).
	 */
	public R bldMsg() {
		R req = null;
		try {
			req = build();
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "failed to build request of " + appId, e);
		}
		return req;
	}

	/**
	 * Builds the request with the identity fields (RequestBuilder.addAgnesFields(req, false)).
	 */
	abstract R build();

	/**
	 * app_run_id, as App adds it.
	 */
	CommonMsgProto.CommonMsg.Property runIdProp() {
		return CommonMsgProto.CommonMsg.Property.newBuilder().setKey("app_run_id").setValue(runId).build();
	}
}
