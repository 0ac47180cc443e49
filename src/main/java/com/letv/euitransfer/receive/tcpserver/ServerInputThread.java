/*
 * Receives one transfer session from a socket as a state machine whose state lives in the shared
 * TcpServer. Each pass of run() reads the input the current state expects and sets the next state,
 * and the output thread answers and moves the state on again. The flow is a handshake carrying a
 * platform digit, then a length-prefixed JSON manifest, then a pause until notifyProgress() is
 * called. After that, each file sends a header that checkFile() answers with confirm or pass, and
 * a confirmed file's raw bytes are read by receiveFile(). Byte and file counters are shared across
 * these steps so isReceiveEnd() can tell when every listed type and file is done, and results
 * reach the UI only as Handler messages.
 */
package com.letv.euitransfer.receive.tcpserver;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.euitransfer.receive.data.ReceiveInfo;
import com.letv.euitransfer.receive.data.TypeInfo;
import com.letv.euitransfer.receive.tcpserver.TcpServer.ServerState;
import com.letv.euitransfer.receive.util.FileUtils;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.SocketUtils;
import com.letv.euitransfer.receive.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerInputThread extends Thread {
	private static final String TAG = "ServerInputThread";
	/**
	 * Static, so one monitor is shared by every instance; notifyProgress() wakes a thread waiting
	 * in WAIT_PROGRESS, and a notify sent before that thread waits is not remembered.
	 */
	private final static Object lock = new Object();
	/**
	 * Loop flag for run(); receiveFile() and queued progress tasks also check it, so clearing it
	 * ends a file read and silences pending progress messages.
	 */
	private boolean isStart = false;
	private InputStream inputStream;
	private Handler handler;
	private FileHeader current_header;
	private Socket socket;
	private TcpServer tcpServer;
	private ReceiveInfo recInfo;
	/**
	 * Full target path of the file last confirmed by checkFile(), not a directory; receiveFile()
	 * writes there.
	 */
	private String save_dir = "";
	private String pre_type = "";
	/**
	 * Bytes counted for the current type, from received and passed files alike; reset on a type
	 * change and when the type's last file is counted.
	 */
	private long cur_type_reced = 0L;
	/**
	 * Files seen of the current type; checkFile() increments it before checkTypeChanged() may
	 * reset it to 1.
	 */
	private int current_type_count = 0;
	/**
	 * Bytes of the whole session, including files passed as already present.
	 */
	private long total_received = 0L;
	private long part_len = 0L;
	/**
	 * Client platform digit from the handshake; -1 until READY is handled, and checkFile()
	 * resolves no path for any value other than the two client constants.
	 */
	private int platform = -1;
	private ExecutorService executorService;
	/**
	 * One entry per change of type, in arrival order; isReceiveEnd() compares its size with the
	 * manifest's type count.
	 */
	private ArrayList<String> receivedTypes = new ArrayList<String>();

	/**
	 * Manifest file count per type, kept as the manifest's strings.
	 */
	private HashMap<String, String> fileCountMap = new HashMap<String, String>();

	public ServerInputThread(Socket socket) throws IOException {
		this.socket = socket;
		this.inputStream = this.socket.getInputStream();
	}

	public void setIsStart(boolean isStart) {
		this.isStart = isStart;
	}

	public boolean isStart() {
		return this.isStart;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setTcpServer(TcpServer tcpServer) {
		this.tcpServer = tcpServer;
	}

	private ServerState getServerState() {
		return this.tcpServer.getServerState();
	}

	private void setServerState(ServerState serverState) {
		this.tcpServer.setServerState(serverState);
	}

	public void run() {
		super.run();
		LogUtils.i(TAG, " InputThread running   start =======");
		// A new pool for progress tasks on every run; it is shut down after the loop.
		executorService = Executors.newFixedThreadPool(5);
		// Each pass handles one state; a state with no case here does nothing, so the loop polls
		// until the output thread moves the state on.
		while (this.isStart) {
			try {
				receiveMessage();
			} catch (SocketTimeoutException e) {
				// Listed before IOException, its superclass, so a timeout gets its own message
				// text; both cases end the loop.
				this.isStart = false;
				this.handler
						.obtainMessage(Consts.SSMSG.SERVER_IO_FAILED,
								" socket time out " + e.getMessage())
						.sendToTarget();
				LogUtils.i(TAG, "  SocketTimeoutException   ");
			} catch (IOException e) {
				e.printStackTrace();
				this.isStart = false;
				this.handler.obtainMessage(Consts.SSMSG.SERVER_IO_FAILED,
						" receive io error " + e.getMessage()).sendToTarget();
			}
		}
		LogUtils.i(TAG, "  InputThread  end =====");
		recInfo = null;
		current_header = null;
		// shutdown() still runs queued progress tasks, but isStart is false by now, so they send
		// nothing.
		if (!executorService.isTerminated()) {
			LogUtils.i(TAG, " executorService shutdown");
			executorService.shutdown();
		}
	}

	/**
	 * checkFile() answers CONFIRM, PASS or -1 and receiveFile() answers COMPLETE_FILE or an error
	 * code; PASS/COMPLETE_FILE and CONFIRM/FILE_PATH_ERROR share values, so each code means
	 * something only for its own method.
	 */
	private static final int CONFIRM = 1;
	private static final int SEGMENT = 2;
	private static final int PASS = 0;
	private static final int COMPLETE_FILE = 0;
	private static final int STOPPED = 3;
	private static final int CONNECT_BREAK = 4;
	private static final int FILE_PATH_ERROR = 1;
	private static final int FILE_SIZE_ERROR = 2;

	/**
	 * Handles the current state once; any state that sets isError falls through to
	 * SERVER_ORDER_FAILED and END, after which the output thread writes "end".
	 */
	private void receiveMessage() throws IOException {
		boolean isError = false;
		String msg;
		switch (getServerState()) {
		case READY:
			LogUtils.i(TAG, "InputThread running  READY  read  ");
			String connect_ok_str = "eui_ok";
			// Reads seven characters, the six of the token plus one platform digit: "eui_ok1"
			// matches and gives platform 1.
			int len = connect_ok_str.length() + 1;
			msg = SocketUtils.readStringFromInput(inputStream, len);
			platform = Integer.valueOf(msg.substring(len - 1, len));
			if (msg.substring(0, len - 1).equals(connect_ok_str)) {
				setServerState(ServerState.CONNECT_OK);
				sendEmptyMsg(Consts.SSMSG.CONNECT_OK);
			} else {
				isError = true;
			}
			break;
		case RESP_OK:
			LogUtils.i(TAG, "InputThread running  RESP_OK ");
			msg = getJson(inputStream);
			LogUtils.i(TAG, "RESP_OK  json-->>" + msg);
			recInfo = Utils.parseReceiveJson(msg);
			if (recInfo == null) {
				sendEmptyMsg(Consts.SSMSG.SERVER_IO_FAILED);
				isError = true;
			} else {
				// An empty type list ends the session with DATA_NOT_RECEIVED; otherwise free space
				// for totalSize decides between OVER_SIZE and waiting.
				boolean not_receive = filterReceivedInfo(recInfo);
				if (not_receive) {
					setServerState(ServerState.DATA_NOT_RECEIVED);
					LogUtils.i(TAG, " data not received ,should filter !");
				} else {

					if (FileUtils.notEnoughSpace(recInfo.totalSize)) {
						setServerState(ServerState.OVER_SIZE);
					} else {
						// Counts must be mapped before any header arrives, since the confirm path
						// and isReceiveEnd() look them up.
						typeCountMap();
						setServerState(ServerState.WAIT_PROGRESS);
						sendMsg(Consts.MSG.WAIT, recInfo);
					}
				}

			}
			break;
		case WAIT_PROGRESS:
			LogUtils.i(TAG, "InputThread running  WAIT_PROGRESS w ");
			// Blocks until notifyProgress() is called from another thread; an interrupt is only
			// logged and the session goes on as if notified.
			synchronized (lock) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			LogUtils.i(TAG, "InputThread running  WAIT_PROGRESS n ");
			sendMsg(Consts.SSMSG.JSON_RECEIVED, recInfo);
			setServerState(ServerState.RECEIVED_JSON);
			break;
		case HEADER_CHECK:
			LogUtils.i(TAG, "InputThread running  HEADER_CHECK ");
			msg = getJson(inputStream);
			LogUtils.i(TAG, "HEADER_CHECK  json :" + msg);
			// Two plain markers may stand in for a header: all_file_over ends the session, and
			// eui_concel returns without changing state, so the next pass reads another header.
			if ("all_file_over".equalsIgnoreCase(msg)) {
				setServerState(ServerState.FILE_RECEIVED);
				LogUtils.i(TAG, "all_file_over");
			} else if ("eui_concel".equalsIgnoreCase(msg)) {
				LogUtils.i(TAG, "concel");
				return;
			} else {
				current_header = Utils.parseFileHeader(msg);
				int check = checkFile(current_header);
				LogUtils.i(TAG, " check file result -- :" + check);
				if (check == CONFIRM) {
					// Carries the manifest count for the type so receiveFile() can pass it on with
					// an import request.
					current_header.fileCount = getTypeCount(current_header.fileType);
					setServerState(ServerState.FILE_CONFIRM);
				} else if (check == PASS) {
					// A passed file may be the last one, so the end check runs here as well as
					// after a received file.
					if (isReceiveEnd()) {
						setServerState(ServerState.FILE_RECEIVED);
						LogUtils.i(TAG, " check file end --");
					} else {
						setServerState(ServerState.FILE_PASS);
					}

				} else {
					// checkFile() gave -1: a bad header or a path outside the allowed directory.
					isError = true;
				}
			}
			break;
		case ACCEPTING_FILES:
			LogUtils.i(TAG, "InputThread running  ACCEPTING_FILES ");
			int result = receiveFile(inputStream, this.current_header);
			LogUtils.i(TAG, " receiveFile result-->> " + result);
			if (result == COMPLETE_FILE) {
				boolean isEnd = isReceiveEnd();
				if (isEnd) {

					LogUtils.i(TAG, " accept files  end ");
					setServerState(ServerState.FILE_RECEIVED);

				} else {
					setServerState(ServerState.ACCEPTED_ONE);
				}

			} else {
				// Any non-zero code from receiveFile() is reported and ends the session.
				sendMsg(Consts.SSMSG.SERVER_IO_FAILED, String.valueOf(result));
				setServerState(ServerState.END);
			}
			break;
		case END:
			LogUtils.i(TAG, " InputThread End state ");
			this.isStart = false;
			break;
		}
		if (isError) {
			LogUtils.i(TAG, "InputThread running  message error ");
			sendEmptyMsg(Consts.SSMSG.SERVER_ORDER_FAILED);
			setServerState(ServerState.END);
		}
	}

	/*
	 * Returns true when the received info lists no types to receive.
	 */

	private boolean filterReceivedInfo(ReceiveInfo recInfo) {
		ArrayList<TypeInfo> typeInfos = recInfo.typeInfos;
		if (typeInfos.size() > 0) {
			return false;
		} else {
			return true;
		}
	}

	public void notifyProgress() {
		synchronized (lock) {
			lock.notify();
		}
	}

	/**
	 * Reads a frame whose first six characters are the body length in hex, so "00001a" announces a
	 * 26-character body. It first spins up to 10 seconds for available bytes and then reads
	 * anyway; a length that is not hex is only logged, and the text read so far is returned.
	 */
	public String getJson(InputStream inputStream) throws IOException {
		String content = "";
		try {
			byte[] length = new byte[6];

			if (null != inputStream) {
				long time = System.currentTimeMillis();
				while (inputStream.available() <= 0
						&& (System.currentTimeMillis() - time) <= 10000) {

				}
				content = SocketUtils.readStringFromInput(inputStream, length.length);

				int jsonLen = Integer.parseInt(content, 16);
				LogUtils.i(TAG, " get Json len :" + jsonLen);
				content = SocketUtils.readStringFromInput(inputStream, jsonLen);
			}

		} catch (NumberFormatException e) {
			LogUtils.i(TAG, "NumberFormatException " + e.getMessage());
		} catch (StringIndexOutOfBoundsException e) {
			LogUtils.i(TAG, "StringIndexOutOfBoundsException " + e.getMessage());

		}
		return content;
	}

	/**
	 * type change
	 */
	public void checkTypeChanged() {
		// A type differing from the previous one is recorded, announced with old and new type, and
		// restarts the per-type counters with this file as the first.
		if (!pre_type.equals(current_header.fileType)) {
			receivedTypes.add(current_header.fileType);
			updateOnTypeChanged();
			pre_type = current_header.fileType;
			current_type_count = 1;
			cur_type_reced = 0L;
		}
	}

	/**
	 * Joins the header's name to a base directory chosen by platform and fileType, and every
	 * resolved path must stay inside that base. Returns CONFIRM when the bytes must be sent, with
	 * the path stored in save_dir; PASS when the file is counted as received without sending; or
	 * -1.
	 */
	public int checkFile(FileHeader fileHeader) {
		int result = -1;
		if (null == fileHeader || !fileHeader.isIntegrity()) {
			LogUtils.i(TAG, " file Header ");
			return result;

		}
		// Counted before the type check so the first file of a new type ends at 1 either way.
		current_type_count = current_type_count + 1;
		checkTypeChanged();
		String filePath = "";
		File file = null;
		if (platform == Consts.CLIENT_EUI) {
			if (fileHeader.fileType.equals("apk")) {
				String apkDir = FileUtils.createDir();
				filePath = apkDir + File.separator + fileHeader.fileName;
				file = new File(filePath);
				if (!isInsideDir(apkDir, file)) {
					LogUtils.i(TAG, " file path out of dir ");
					return result;
				}
			} else {
				// Other types first try the name as given, and only when that falls outside the
				// storage root is it joined to the root and checked again.
				filePath = fileHeader.fileName;
				file = new File(filePath);
				String sdRoot = FileUtils.getSdRootDir();
				if (!isInsideDir(sdRoot, file)) {
					filePath = sdRoot + fileHeader.fileName;
					file = new File(filePath);
					if (!isInsideDir(sdRoot, file)) {
						LogUtils.i(TAG, " file path out of dir ");
						return result;
					}
				}
			}
		} else if (platform == Consts.CLIENT_IOS) {
			filePath = Utils.getPathByFileType(fileHeader.fileType);
			file = new File(filePath + File.separator + fileHeader.fileName);
			if (!isInsideDir(filePath, file)) {
				LogUtils.i(TAG, " file path out of dir ");
				return result;
			}
		}
		LogUtils.i(TAG, " check file path-->>" + filePath);
		// file stays null for an unknown platform, leaving -1.
		if (null != file) {
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (Utils.isPassFile(fileHeader.fileType)) {
				// pass-type files are skipped without checking the local copy
				cur_type_reced += Long.parseLong(fileHeader.fileSize);
				total_received += Long.parseLong(fileHeader.fileSize);
				sendProgressMsg();
				LogUtils.i(TAG, "   exist  , pass  ");
				result = PASS;
			} else if (!file.exists()
					&& Long.parseLong(fileHeader.fileSize) != 0
					|| file.length() != Long.parseLong(fileHeader.fileSize)) {
				// Reached when the file is missing with a non-zero size or its length differs; &&
				// binds tighter than ||, so a missing file announced as 0 bytes has length 0 and
				// is passed without being created.
				LogUtils.i(TAG, "  not exist   ");
				// An old copy of the wrong length is removed so receiveFile() starts a new file.
				file.delete();
				save_dir = file.getPath();
				result = CONFIRM;
			} else {
				// A local copy of the announced length counts as received and adds its size to
				// both counters.
				cur_type_reced += Long.parseLong(fileHeader.fileSize);
				total_received += Long.parseLong(fileHeader.fileSize);
				sendProgressMsg();
				LogUtils.i(TAG, "   exist  , pass  ");
				if (Utils.isTypeApk(fileHeader.fileType)) {
					// send the apk file name
					sendMsg(Consts.SSMSG.APK_FILENAME, file.getName());
				}
				result = PASS;
			}
		}
		return result;
	}

	/**
	 * Reads exactly the header's fileSize bytes into save_dir, overwriting from the start. Returns
	 * COMPLETE_FILE after a full read, STOPPED when isStart is cleared, CONNECT_BREAK at end of
	 * stream, FILE_PATH_ERROR when no writable path is found, or FILE_SIZE_ERROR; the written file
	 * is deleted on the last three reads that fail after opening.
	 */
	public int receiveFile(InputStream inputStream, FileHeader fileHeader)
			throws IOException {
		byte[] buffer = new byte[Consts.BIG_BF_LEN];
		// fileSize用来累计数据量
		long fileSize = 0;
		long remaining = 0;
		int count = 0;
		long length = Long.parseLong(fileHeader.fileSize);
		String savePath = save_dir;
		int result = -1;
		Log.e(TAG, "savePath:" + savePath);
		if (!TextUtils.isEmpty(savePath)) {
			FileOutputStream fileOutputStream = null;
			File file = new File(savePath);
			Log.e(TAG, "file.exists:" + file.exists());
			if (!file.exists()) {
				boolean isNewCreated = false;
				try {
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					isNewCreated = file.createNewFile();
				} catch (Exception e) {

					Log.e(TAG, e.getMessage(), e);
				}
				// If the stored path cannot be created, the storage root plus the header name is
				// used instead, kept inside that root.
				if (!isNewCreated) {
					StringBuilder builder = new StringBuilder();
					String sdRoot = FileUtils.getSdRootDir();
					builder.append(sdRoot);
					builder.append(fileHeader.fileName);
					savePath = builder.toString();
					file = new File(savePath);
					if (!isInsideDir(sdRoot, file)) {
						Log.e(TAG, "savePath out of dir:" + savePath);
						return FILE_PATH_ERROR;
					}
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					Log.e(TAG, "savePath:" + savePath);
					isNewCreated = file.createNewFile();
				}
				Log.e(TAG, "isNewCreated:" + isNewCreated);
			}
			try {
				fileOutputStream = new FileOutputStream(savePath, false);
				LogUtils.i(TAG, " new FileOutputStream ");
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage(), e);
				sendMsg(Consts.SSMSG.SERVER_IO_FAILED, "file dir error");
				return FILE_PATH_ERROR;
			}

			while (fileSize < length) {
				if (!isStart) {
					LogUtils.i(TAG, " input thread been stopped :  " + isStart);
					result = STOPPED;
					break;

				}
				remaining = length - fileSize;
				// Each read is capped at the bytes still owed so the next header is not consumed;
				// a file of 2.5 buffers takes two full reads and one half-buffer read.
				int len = buffer.length;
				if (remaining < buffer.length) {
					len = Long.valueOf(remaining).intValue();
				}
				if (null != inputStream) {
					long time = System.currentTimeMillis();
					// Waits up to 10 seconds for data, then calls the blocking read anyway.
					while (inputStream.available() <= 0) {
						if (System.currentTimeMillis() - time > 10000)
							break;
					}

					count = inputStream.read(buffer, 0, len);
					if (count < 0) {
						// 读到末尾
						LogUtils.i(TAG,
								" receive file count < 0: " + count
										+ "--- read len->>" + len);
						result = CONNECT_BREAK;
						break;
					}
					fileOutputStream.write(buffer, 0, count);
					fileSize += count;

					// Counters grow per chunk so progress tasks see current totals when they run.
					cur_type_reced += count;
					total_received += count;
					updateProgress();
				} else {
					result = CONNECT_BREAK;
					break;
				}
			}
			fileOutputStream.flush();
			fileOutputStream.close();
			// -1 means the loop reached the full length without a break.
			if (result != -1) {
				file.delete();
				LogUtils.i(TAG, " read  file break reason-->>  " + result);
				return result;
			}
			LogUtils.i(TAG, " readBytes--->> " + fileSize + " filesize-->>"
					+ fileHeader.fileSize);

			if (fileSize != Long.valueOf(fileHeader.fileSize)) {
				LogUtils.i(TAG, " file size do not match ");
				file.delete();
				return FILE_SIZE_ERROR;
			} else {
				LogUtils.i(TAG, " complete receive one file ");
				MediaScannerConnection.scanFile(tcpServer.getContext(),
						new String[] { savePath }, null, null);
				if (Utils.isNeedImport(fileHeader.fileType)) {
					LogUtils.i(TAG,
							" composer file type >> " + fileHeader.fileType);
					// The import request carries the saved path in place of the header's file
					// name.
					FileHeader fh = new FileHeader(savePath,
							fileHeader.fileSize, fileHeader.fileType,
							fileHeader.fileCount);
					sendMsg(Consts.SSMSG.NEED_IMPORT, fh);

				}
				if (Utils.isTypeApk(fileHeader.fileType)) {
					LogUtils.i(TAG, " send apk file name :" + file.getName());
					sendMsg(Consts.SSMSG.APK_FILENAME, file.getName());
				}
				return COMPLETE_FILE;
			}
		}
		return FILE_PATH_ERROR;
	}

	private void sendMsg(int what, Object obj) {
		handler.obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first; the separator is appended so
	 * base "/sdcard/a" does not accept "/sdcard/ab/x". A path that cannot be resolved counts as
	 * outside.
	 */
	static boolean isInsideDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void sendEmptyMsg(int what) {
		handler.sendEmptyMessage(what);
	}

	private void sendProgressBroadcast() {

		final Intent i = new Intent("progress_action");
		i.putExtra(
				"progress",
				current_header.fileType + "_" + cur_type_reced
						+ "_" + total_received);
		this.tcpServer.sendBroadcast(i);
	}

	private void updateProgress() {
		// The message carries the counters as they stand when the pool runs the task, which may be
		// later than the read that queued it.
		executorService.execute(new Runnable() {

			@Override
			public void run() {
				if (current_header != null && handler != null && isStart) {
					sendProgressMsg();
				}

			}
		});

	}

	private void sendProgressMsg() {
		// Format is type_typeBytes_totalBytes, such as "apk_2048_10240".
		sendMsg(Consts.MSG.PROGR_PARAMS, current_header.fileType
				+ "_" + cur_type_reced + "_" + total_received);
	}

	private void updateOnTypeChanged() {
		if (null != current_header && handler != null && isStart) {
			// Previous and new type joined by an underscore; the previous part is empty for the
			// first type.
			sendMsg(Consts.MSG.TYPE_CHANGED, pre_type.concat("_").concat(
					current_header.fileType));
		}
	}

	private void typeCountMap() {
		for (TypeInfo t : recInfo.typeInfos) {
			fileCountMap.put(t.type, t.count);
		}
	}

	private String getTypeCount(String type) {
		return fileCountMap.get(type);
	}

	/**
	 * True when every manifest type has been seen and the current type's file count matches the
	 * manifest, with import types expecting one file. With two listed types both seen and the
	 * current type expecting "3" at count 3, the result is true. A count match resets the per-type
	 * counters, so a second call for the same file gives false; an empty type list gives false.
	 */
	public boolean isReceiveEnd() {
		boolean dtype = false;
		boolean dcount = false;
		int types_count = recInfo.typeInfos.size() - 1;
		if (types_count < 0) {
			LogUtils.e(TAG, " types count error :" + types_count);

		} else {
			dtype = (receivedTypes.size() == recInfo.typeInfos.size());

			String count = "1";
			if (!Utils.isNeedImport(current_header.fileType)) {
				count = getTypeCount(current_header.fileType);
			}
			dcount = Integer.valueOf(count) == current_type_count;
			LogUtils.i(TAG, "current_type_count in isReceiveEnd "
					+ current_type_count + "--fileType--:"
					+ current_header.fileType);
			if (dcount) {
				cur_type_reced = 0L;
				current_type_count = 0;
			}
			LogUtils.i(TAG, " is ReceiveEnd-  double true -: " + dtype + "-------"
					+ dcount);

		}
		return dtype && dcount;
	}

}
