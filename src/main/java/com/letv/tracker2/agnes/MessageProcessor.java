package com.letv.tracker2.agnes;

import android.os.Handler;
import android.os.HandlerThread;

import com.letv.tracker.msg.proto.AppRequestProto;
import com.letv.tracker.msg.proto.BatchRequestProto;
import com.letv.tracker.msg.proto.EnvironmentRequestProto;
import com.letv.tracker.msg.proto.EventRequestProto;
import com.letv.tracker.msg.proto.MusicPlayRequestProto;
import com.letv.tracker.msg.proto.PlayRequestProto;
import com.letv.tracker.msg.proto.WidgetRequestProto;
import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker.msg.sbean.Message;
import com.letv.tracker.util.TrackerLog;
import com.letv.tracker2.enums.MsgType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The tracker's message thread. Its handler takes (what, arg1, arg2, obj):
 * (queue 0/1/2, 0, 0, message): send it if that queue (high, medium, low) may send now, else save
 * it to the unsent folder; (priority, 1, MsgType ordinal, message): a message that could not be
 * queued, save it; (0, 2, 0, null): send the saved messages; (0, 3, 0, null): the context is set,
 * so put the unsent folder in the files folder and send what earlier runs left there.
 * While the user has not allowed usage data (Environment.isUserAllowed()), it only does the
 * latter's folder setup: messages are dropped and saved ones wait.
 */
final class MessageProcessor extends HandlerThread {
	private static final String TAG = "AgnesTracker_MessageProcessor";

	Handler mHandler;

	MessageProcessor() {
		super(TAG);
	}

	/**
	 * Returns once mHandler exists, so posts made right after start() find it.
	 */
	@Override
	public void start() {
		super.start();
		mHandler = new Handler(getLooper(), this::handle);
	}

	private boolean handle(android.os.Message m) {
		if (m.arg1 == 3) {
			MessageUtil.init(Agnes.getInstance().getConfig().getLocalPath());
		}
		if (!Agnes.getInstance().getEnv().isUserAllowed()) {
			// the user has not allowed usage data: post nothing, and keep nothing to post later
			return true;
		}
		if (m.arg1 == 0) {
			Message msg = (Message) m.obj;
			if (!canSend(m.what) || !msg.sendToServer(m.what)) {
				msg.saveToLocal(m.what);
			}
		} else if (m.arg1 == 1) {
			TrackerLog.log(TAG, "", "record failed message:" + MsgType.values()[m.arg2]);
			((Message) m.obj).saveToLocal(m.what);
		} else if (m.arg1 == 2 || m.arg1 == 3) {
			sendSaved();
		}
		return true;
	}

	private static boolean canSend(int queue) {
		Agnes agnes = Agnes.getInstance();
		if (queue == 0) {
			return agnes.canSendHigh();
		} else if (queue == 1) {
			return agnes.canSendMedium();
		}
		return agnes.canSendLow();
	}

	/**
	 * Sends each saved message whose queue may send now and deletes its file once sent. A saved
	 * environment always counts as sent: EnvSender saves it again when it is not.
	 */
	private void sendSaved() {
		for (File file : MessageUtil.getUnsentFiles()) {
			// MsgType_priority_cCode_currentTime
			String[] parts = file.getName().split("_");
			try {
				int pri = Integer.parseInt(parts[1]);
				if (canSend(pri)) {
					Message msg;
					try (InputStream in = new FileInputStream(file)) {
						msg = load(MsgType.valueOf(parts[0]), Integer.parseInt(parts[2]), in);
					}
					if (msg.sendToServer(pri)) {
						file.delete();
					}
				}
			} catch (Exception e) {
				TrackerLog.error(TAG, "", "failed to send saved message " + file.getName(), e);
			}
		}
	}

	private static Message load(MsgType type, int cCode, InputStream in) throws IOException {
		switch (type) {
		case App:
			return new com.letv.tracker.msg.sbean.App(cCode, AppRequestProto.AppRequest.parseFrom(in));
		case Event:
			return new com.letv.tracker.msg.sbean.Event(cCode, EventRequestProto.EventRequest.parseFrom(in));
		case Widget:
			return new com.letv.tracker.msg.sbean.Widget(cCode, WidgetRequestProto.WidgetRequest.parseFrom(in));
		case VideoPlay:
			return new com.letv.tracker.msg.sbean.VideoPlay(cCode, PlayRequestProto.PlayRequest.parseFrom(in));
		case MusicPlay:
			return new com.letv.tracker.msg.sbean.MusicPlay(cCode,
					MusicPlayRequestProto.MusicPlayRequest.parseFrom(in));
		case Batch:
			return new com.letv.tracker.msg.sbean.Batch(cCode, BatchRequestProto.BatchRequest.parseFrom(in));
		default:
			return new Environment(EnvironmentRequestProto.EnvironmentRequest.parseFrom(in));
		}
	}
}
