package com.letv.tracker.msg.sbean;

import com.google.protobuf.MessageLite;
import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker.msg.sender.MsgSender;
import com.letv.tracker2.enums.MsgType;

import java.util.function.Supplier;

/**
 * A message on its way to the server: built (send-time fields added), sent, or saved to the
 * unsent folder when it cannot be sent. The request beans pass their request to the protected
 * constructor and share the code here; Environment builds, sends and saves its own.
 */
public abstract class Message {
	private MsgType type;
	private int cCode;
	private MessageLite req;
	private long time;
	private Supplier<? extends MessageLite> withSendFields;
	private MessageLite toSend;

	protected Message() {
	}

	/**
	 * @param req the request as reported, which saveToLocal keeps
	 * @param time the request's current time, part of the saved file's name
	 * @param withSendFields gives the request with the send-time fields added
	 */
	protected Message(MsgType type, int cCode, MessageLite req, long time,
			Supplier<? extends MessageLite> withSendFields) {
		this.type = type;
		this.cCode = cCode;
		this.req = req;
		this.time = time;
		this.withSendFields = withSendFields;
	}

	public void buildMessage() {
		toSend = withSendFields.get();
	}

	/**
	 * @param queueId the queue (0 high, 1 medium, 2 low) the message was taken from
	 * @return true when the server took it
	 */
	public boolean sendToServer(int queueId) {
		buildMessage();
		return MsgSender.post(type, toSend.toByteArray());
	}

	/**
	 * Saves the request without the send-time fields, which the next send adds again.
	 */
	public void saveToLocal(int pri) {
		MessageUtil.save(req, type + "_" + pri + "_" + cCode + "_" + time);
	}
}
