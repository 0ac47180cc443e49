/*
 * Wraps a music-play request as a Message; the saved copy lacks the send-time fields, which
 * RequestBuilder adds on each send.
 */
package com.letv.tracker.msg.sbean;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.MusicPlayRequestProto;
import com.letv.tracker2.enums.MsgType;

public final class MusicPlay extends Message {

	public MusicPlay(int cCode, MusicPlayRequestProto.MusicPlayRequest req) {
		super(MsgType.MusicPlay, cCode, req, req.getCurrentTime(), () -> RequestBuilder.addAgnesFields(req, true));
	}
}
