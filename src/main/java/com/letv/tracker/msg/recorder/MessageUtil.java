package com.letv.tracker.msg.recorder;

import com.google.protobuf.MessageLite;
import com.letv.tracker.util.TrackerLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the messages that could not be sent in the unsent folder, one serialized request a file
 * named MsgType_priority_cCode_currentTime (an environment has 2 for the cCode), until the next
 * flush sends and deletes them.
 */
public final class MessageUtil {
	private static final String TAG = "AgnesTracker_MessageUtil";
	private static final String UNSENT_DIR = "agnes_unsent";

	private static volatile String unsentPath;

	/**
	 * Puts the unsent folder under the given folder (the app's files folder) and creates it.
	 */
	public static void init(String localPath) {
		File dir = new File(localPath, UNSENT_DIR);
		dir.mkdirs();
		unsentPath = dir.getPath();
	}

	public static String getUnsentPath() {
		return unsentPath;
	}

	/**
	 * basePath, or basePath with "_1", "_2"... added when a file of that name is there already.
	 */
	public static String getSaveFileName(String basePath) {
		String name = basePath;
		for (int i = 1; new File(name).exists(); i++) {
			name = basePath + "_" + i;
		}
		return name;
	}

	public static void save(MessageLite req, String name) {
		String sfile = getSaveFileName(getUnsentPath() + File.separator + name);
		TrackerLog.log(TAG, "", "saveToLocal:" + sfile);
		try (FileOutputStream stream = new FileOutputStream(sfile)) {
			req.writeTo(stream);
		} catch (IOException e) {
			TrackerLog.error(TAG, "", "saveToLocal:" + sfile + " failed", e);
		}
	}

	/**
	 * The saved messages; none before init.
	 */
	public static File[] getUnsentFiles() {
		File[] files = unsentPath == null ? null : new File(unsentPath).listFiles();
		return files == null ? new File[0] : files;
	}
}
