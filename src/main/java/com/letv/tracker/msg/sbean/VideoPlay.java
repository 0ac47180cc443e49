/*
 * Wraps a video-play request as a Message; the request's current time becomes part of the saved
 * file name.
 */
package com.letv.tracker.msg.sbean;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.PlayRequestProto;
import com.letv.tracker2.enums.MsgType;

public final class VideoPlay extends Message {

	public VideoPlay(int cCode, PlayRequestProto.PlayRequest req) {
		super(MsgType.VideoPlay, cCode, req, req.getCurrentTime(), () -> RequestBuilder.addAgnesFields(req, true));
	}
}
