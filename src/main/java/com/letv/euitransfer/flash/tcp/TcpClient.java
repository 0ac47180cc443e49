/*
 * Runs one outgoing transfer on its own thread. It holds a partial wake lock, retries a TCP
 * connection to the address in the application's NetModel, and trades handshake strings with the
 * peer. It then pushes contacts, call log, SMS, pictures, videos, music, apps and documents one
 * file at a time. For each file a JSON header is written and getMessage waits for a reply word;
 * only "confirm" makes sendFile stream the bytes, after which one more reply is read. Status and
 * progress reach the UI Handler from short-lived threads that share send_tmp under the instance
 * lock, and Concel sets a flag that every loop and step polls.
 */
package com.letv.euitransfer.flash.tcp;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.model.NetModel;
import com.letv.euitransfer.flash.model.StatusModel;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.euitransfer.receive.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

public class TcpClient implements Runnable {
	private Thread mThread;
	private Handler myHandler;
	private boolean isEndOver;
	/**
	 * Progress threshold set lazily to totalSize / 10000 on the first progress report; e.g.
	 * totalSize 200,000,000 gives 20,000 bytes, while any totalSize under 10,000 leaves it 0 and
	 * every report is posted.
	 */
	private long mini_change;
	/**
	 * totalSize is read once after the handshake; send_tmp holds bytes counted but not yet posted
	 * to the Handler.
	 */
	private long totalSize, send_tmp;

	private Context mContext;
	public static String TENCENTPM = "com.tencent.mm";
	/**
	 * Counts null replies across every file of a run; getMessage resets it whenever it gets past
	 * its wait, so three waits with no reply in a row end the transfer.
	 */
	private int failTime = 0;
	private boolean isConcel = false;
	public TcpClient(Context context, Handler mHandler) {
		this.mContext = context;
		this.myHandler = mHandler;
		// The thread is created but not started here; getThread returns it for starting.
		this.mThread = new Thread(this);
	}

	public Thread getThread() {
		return this.mThread;
	}

	public static String TAG = TcpClient.class.getSimpleName();

	/**
	 * Only sets the flag; the running thread notices it at its next check, and run's finally block
	 * then tells the peer.
	 */
	public void Concel(){
		this.isConcel = true;
	}
	
	@Override
	public void run() {
		// Reset so null replies from an earlier run on this object do not count.
		failTime = 0;
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		// Keeps the CPU awake with the screen off; it is released on the early returns or in the
		// finally block.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "transfer");
		wl.acquire();
		Socket tcpSocket = null;
		NetModel model = TransferApplication.getInstance().getMyNet();
		if (model != null) {
			Log.e(TAG, "connect");
			myHandler.sendEmptyMessage(Constants.SOCKET_CREATE_HEADER);
			TransferApplication.getInstance().isLoadCacheData = false;
			// Built before connecting; it is sent only if the peer answers "connect_ok".
			String tcpHeader = FilesHelper.getCountJsonByData(mContext,
					myHandler);
			myHandler.sendEmptyMessage(Constants.SOCKET_CONNECTING);
			// Each attempt is followed by a 500 ms sleep, even a successful one, so 60 failed
			// attempts wait at least 30 s; on the 61st pass i becomes 61 and the fail branch
			// breaks out.
			int i = 0;
			// 最多尝试连接60次，每次间隔500ms
			while (tcpSocket == null) {
				if(isConcel) {
					myHandler.sendEmptyMessage(Constants.SOCKET_CONNECT_FAIL);
					break;//取消传输
				}

				i++;
				if (i <= 60) {
					Log.e(TAG, "i:" + i);
					try {
						tcpSocket = new Socket(model.getIP(),
								Integer.valueOf(model.getPORT()));
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				} else {
					myHandler.sendEmptyMessage(Constants.SOCKET_CONNECT_FAIL);
					break;
				}
			}
			// i > 60 covers running out of attempts, a null socket covers a cancel before
			// connecting; both report through the loop and only release the lock.
			if (i > 60 || tcpSocket == null) {
					wl.release();
					return;
			}

			myHandler.sendEmptyMessage(Constants.SOCKET_CONNECT_SUCESS);//连接成功
			try {
				// Returning inside the try still runs the finally block, which sends the cancel
				// message and closes the socket.
				if(isConcel) {
					return;
				}
				tcpSocket.setSoTimeout(5000);
				tcpSocket.setTcpNoDelay(true);
				tcpSocket.setSoLinger(true, 30);//30s
				tcpSocket.setKeepAlive(true);
				// Handshake order is "eui_ok1", then "connect_ok", then the count header, then one
				// of "json_ok", "over_size" or "data_error"; a null reply makes equals throw and
				// ends in SOCKET_EXCEPTION.
				sendMessage("eui_ok1", tcpSocket.getOutputStream());
				String head = getMessage(tcpSocket.getInputStream());
				if (head.equals("connect_ok")) {
					sendMessage(tcpHeader, tcpSocket.getOutputStream());
				}

				// Must be read before any progress report, since sendProcessMessage derives
				// mini_change from it.
				totalSize = TransferApplication.getInstance().getTotalSize();
				
				String flage_head = getMessage(tcpSocket.getInputStream());

				if (flage_head.equals("json_ok")) {//json确认信息
					List<HolderItem> loadList = TransferApplication
							.getInstance().getCategoryDataList();
					// Each category is marked 1 before and 2 after; only the contact, call and SMS
					// ids send a cache file here, other ids only change status.
					for (HolderItem item : loadList) {
						sendStatusMessage(new StatusModel(item.item_id,
								1));
						switch (item.item_id) {
						case Constants.MY_CONTACT_ID:
							sendContactFile(
									"/.CacheOfEUI/LetvEuiTransfer/contacts.vcf",
									"contact", tcpSocket);
							break;
						case Constants.MY_CALLS_ID:
							sendContactFile(
									"/.CacheOfEUI/LetvEuiTransfer/call.txt",
									"calls", tcpSocket);
							break;
						case Constants.MY_MSG_ID:
							sendContactFile(
									"/.CacheOfEUI/LetvEuiTransfer/sms.vmsg",
									"sms", tcpSocket);
							break;
						}

						// Posts progress still below the threshold, so the category's byte count
						// reaches the UI in full.
						sendProcessTypeMessage();
						if (isConcel) {
							return;//取消传输
						}
						sendStatusMessage(new StatusModel(item.item_id,
								2));

					}
					sendStatusMessage(new StatusModel(Constants.MY_IMG_ID, 1));

					// 发送图片

					sendImgLists(mContext, tcpSocket);
					sendProcessTypeMessage();

					if (isConcel) {
						return;//取消传输
					}

					sendStatusMessage(new StatusModel(Constants.MY_IMG_ID, 2));

					sendStatusMessage(new StatusModel(Constants.MY_VIDEO_ID, 1));

					sendDataLists(TransferApplication.getInstance()
							.getVideoLists(), tcpSocket, "video");
					sendProcessTypeMessage();
					if (isConcel) {
						return;//取消传输
					}
					sendStatusMessage(new StatusModel(Constants.MY_VIDEO_ID, 2));

					sendStatusMessage(new StatusModel(Constants.MY_AUDIO_ID, 1));

					sendDataLists(TransferApplication.getInstance()
							.getAudioLists(), tcpSocket, "music");
					sendProcessTypeMessage();
					if (isConcel) {
						return;//取消传输
					}

					sendStatusMessage(new StatusModel(Constants.MY_AUDIO_ID, 2));

					sendStatusMessage(new StatusModel(Constants.MY_APPS_ID, 1));

					sendDataLists(TransferApplication.getInstance()
							.getAllAppsLists(), tcpSocket, "apk");
					sendProcessTypeMessage();
					if (isConcel) {
						return;//取消传输
					}
					sendStatusMessage(new StatusModel(Constants.MY_APPS_ID, 2));

					// 发送文件包括apk
					sendProcessTypeMessage();
					if (isConcel) {
						return;//取消传输
					}
					// MY_PROVIDER_ID is marked finished with no start status and no data sent for
					// it.
					sendStatusMessage(new StatusModel(Constants.MY_PROVIDER_ID, 2));

					sendStatusMessage(new StatusModel(Constants.MY_FILE_ID, 1));

					// Documents, archives and APK lists all go as type "file" under one MY_FILE_ID
					// status.
					sendDataLists(TransferApplication.getInstance()
							.getDocumentLists(), tcpSocket, "file");
					sendDataLists(TransferApplication.getInstance()
							.getZipLists(), tcpSocket, "file");
					sendDataLists(TransferApplication.getInstance()
							.getApkLists(), tcpSocket, "file");
					// A cancel here posts SOCKET_EXCEPTION, and the finally block then also posts
					// SOCKET_SEND_CANCEL.
					if (isConcel) {
						myHandler.sendEmptyMessage(Constants.SOCKET_EXCEPTION);
						return;//取消传输
					}
					sendProcessTypeMessage();
					sendStatusMessage(new StatusModel(Constants.MY_FILE_ID, 2));

					if (isConcel) {
						return;//取消传输
					}
					try {
						// A failure to send the end marker is only logged; SOCKET_SUCCESS is still
						// posted.
						sendAllOver(tcpSocket);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
					//发送所有文件结束
					myHandler.sendEmptyMessage(Constants.SOCKET_SUCCESS);
				} else if ("over_size".equals(flage_head)) {
					myHandler.sendEmptyMessage(Constants.SOCKET_OVERSIZE);//存储空间不足
				} else if ("data_error".equals(flage_head)) {
					myHandler.sendEmptyMessage(Constants.SOCKET_DATA_ERROR);
				} else {
					myHandler.sendEmptyMessage(Constants.SOCKET_EXCEPTION);//传输头信息错误
				}
			} catch (IOException e) {
				Log.e(TAG, "message:" + e.getMessage(), e);
				e.printStackTrace();
				myHandler.sendEmptyMessage(Constants.SOCKET_EXCEPTION);
			} catch (Exception e) {
				Log.e(TAG, "message:" + e.getMessage(), e);
				e.printStackTrace();
				myHandler.sendEmptyMessage(Constants.SOCKET_EXCEPTION);
			} finally {
				// Runs on every exit from the try, so a cancel set even after the last step still
				// sends the cancel message and SOCKET_SEND_CANCEL.
				if(isConcel) {
					try {
			    		sendMessage(FilesHelper.getSendMsg("eui_concel"), tcpSocket.getOutputStream());
			    	}catch (Exception e) {
			    		LogUtils.i(TAG, e.getMessage());
			    	}
					myHandler.sendEmptyMessage(Constants.SOCKET_SEND_CANCEL);
				}
				
				try {
					wl.release();
				} catch (Exception e) {
				}

				try{
					tcpSocket.close();
				}catch (Exception e) {
				}
			}
		} else {
			// With no NetModel nothing is attempted; the lock is released and a connect failure
			// reported.
			wl.release();
			myHandler.sendEmptyMessage(Constants.SOCKET_CONNECT_FAIL);
		}
	}

	private void sendAllOver(Socket tcpSocket) throws Exception {
		// The end marker is wrapped by getSendMsg, like the cancel message.
		String header = FilesHelper.getSendMsg("all_file_over");
		Log.e(TAG, "header:" + header);
		sendMessage(header, tcpSocket.getOutputStream());
	}

	/** 发送电话本、通信录、短信 **/
	private void sendContactFile(String root_path, String type, Socket tcpSocket)
			throws Exception {
		// The path is under external storage; if no item is built or it is not a regular file, the
		// category is skipped with no bytes sent.
		FileItem fileItem = FilesHelper.createFileItem(Environment
				.getExternalStorageDirectory() + root_path);
		if (fileItem != null) {
			File file = null;
			try {
				file = new File(fileItem.getFullPath());
			} catch (Exception e) {
			}
			if (file == null || file.isDirectory() || (!file.isFile())) {
				return;
			}

			String header = FilesHelper.getFileJsonData(fileItem, type);
			Log.e(TAG, "header==" + header);
			sendMessage(header, tcpSocket.getOutputStream());
			try {
				String head = getMessage(tcpSocket.getInputStream());
				Log.e(TAG, "getMessage==" + head);
				if (head == null) {
					failTime++;
					if (failTime >= 3) {
						// Propagates out of run's steps into its generic catch, which reports
						// SOCKET_EXCEPTION.
						throw new Exception();
					}
				} else if (head.equals("confirm")) {
					// 发送文件
					sendFile(fileItem.getFullPath(), tcpSocket
							.getOutputStream());
					
					// The content of this closing reply is not inspected; only null counts as a
					// failure.
					String files_head = getMessage(tcpSocket.getInputStream());
					Log.e(TAG, "over==" + files_head);
					if (files_head == null) {
						failTime++;
						if (failTime >= 3) {
							throw new Exception();
						}
					}
				} else {
					if (head == null) {
						throw new Exception();
					}
					// Any reply other than "confirm" means the peer will not take the file, so its
					// size is counted as progress to keep totals matching.
					sendProcessMessage(fileItem.getMSize());
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}

	private void sendImgLists(Context context, Socket tcpSocket)
			throws Exception {
		List<FileItem> imgLists = TransferApplication.getInstance()
				.getAllImagLists();
		for (FileItem fileItem : imgLists) {
			if(isConcel) {
				break;//取消传输
			}
			// Same exchange as the other sends, with type "picture"; items with no header or no
			// regular file are skipped before anything is written.
			String header = FilesHelper.getFileJsonData(fileItem, "picture");
			Log.e(TAG, "header==" + header);
			if (header == null) {
				continue;
			}
			File file = null;
			try {
				file = new File(fileItem.getFullPath());
			} catch (Exception e) {
			}
			if (file == null || file.isDirectory() || (!file.isFile())) {
				continue;
			}
			sendMessage(header, tcpSocket.getOutputStream());
			try {
				String flage_head = getMessage(tcpSocket.getInputStream());
				if (flage_head == null) {
					failTime++;
					if (failTime >= 3) {
						throw new Exception();
					}
					// On a null reply the picture is skipped without counting its size as
					// progress.
					continue;
				}
				Log.e(TAG, "getMessage==" + flage_head);
				if (flage_head.equals("confirm")) {
					// 准备接受文件
					sendFile(fileItem.getFullPath(), tcpSocket
							.getOutputStream());
					String files_head = getMessage(tcpSocket.getInputStream());

					if (files_head == null) {
						failTime++;
						if (failTime >= 3) {
							throw new Exception();
						}
						continue;
					}
					if (files_head.equals("accepted")) {
					} else if (files_head.equals("header_error")) {
					} else if (files_head.equals("files_error")) {
					}
				} else {
					if (flage_head == null) {
						throw new Exception();
					}
					sendProcessMessage(fileItem.getMSize());
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}

	/**
	 * Works like sendImgLists, but "pass" and "files_received" are named replies; every
	 * non-confirm reply counts the file's size as progress.
	 */
	private void sendDataLists(List<FileItem> dataLists, Socket tcpSocket,
			String type) throws Exception {

		for (FileItem fileItem : dataLists) {
			if(isConcel) {
				break;//取消传输
			}
			String header = FilesHelper.getFileJsonData(fileItem, type);
			Log.e(TAG, "header:" + header);
			if (header == null) {
				continue;
			}

			File file = null;
			try {
				file = new File(fileItem.getFullPath());
			} catch (Exception e) {
			}
			if (file == null || file.isDirectory() || (!file.isFile())) {
				continue;
			}
			sendMessage(header, tcpSocket.getOutputStream());
			try {
				String flage_head = getMessage(tcpSocket.getInputStream());

				if (flage_head == null) {
					failTime++;
					if (failTime >= 3) {
						throw new Exception();
					}
					continue;
				}

				Log.e(TAG, "head:" + flage_head);
				if (flage_head.equals("confirm")) {
					sendFile(fileItem.getFullPath(), tcpSocket
							.getOutputStream());

					String files_head = getMessage(tcpSocket.getInputStream());

					Log.e(TAG, "over==" + files_head);
					if (files_head == null) {
						failTime++;
						if (failTime >= 3) {
							throw new Exception();
						}
						continue;
					}
					if (files_head.equals("accepted")) {
					} else if (files_head.equals("header_error")) {
					} else if (files_head.equals("files_error")) {
					}
				} else if (flage_head.equals("pass")) {
					sendProcessMessage(fileItem.getMSize());
				} else if (flage_head.equals("files_received")) {
					sendProcessMessage(fileItem.getMSize());
				} else {
					if (flage_head == null) {
						throw new Exception();
					}
					sendProcessMessage(fileItem.getMSize());
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}

	public void sendMessage(String msg, OutputStream outputStream)
			throws Exception {
		// Uses the platform default charset and adds no length prefix or delimiter, so the peer
		// separates messages only by the request/reply order.
		outputStream.write(msg.getBytes());
		outputStream.flush();
	}

	/**
	 * Reads and writes in 256 KiB chunks, reporting each chunk as progress. On cancel it stops
	 * mid-file; an I/O error is logged and thrown on, which ends the transfer.
	 */
	public void sendFile(String path, OutputStream outputStream) throws Exception {
		FileInputStream mInputStream = null;
		try {
			mInputStream = new FileInputStream(new File(path));
			byte[] buffer = new byte[1024 * 256];
			int temp = -1;
			while ((temp = mInputStream.read(buffer)) != -1) {
				// Returns without an error, so the caller goes on to wait for a reply; getMessage
				// then returns null at once because the flag is set.
				if(isConcel) {
					return;//取消传输
				}
				outputStream.write(buffer, 0, temp);
				Log.e(TAG, "tmp:" + temp);
				// Progress is counted per chunk, e.g. a 600 KiB file reports 256, 256 and 88 KiB.
				sendProcessMessage(temp);
				outputStream.flush();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw e;
		} finally {
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Each call posts from a new thread, so posts from consecutive calls are not ordered with each
	 * other.
	 */
	public void sendStatusMessage(final StatusModel model) {
		new Thread() {
			public void run() {
				myHandler.obtainMessage(Constants.SEND_STATUS_CHANGE, model)
						.sendToTarget();
			}
		}.start();
	}

	/**
	 * Posts whatever has accumulated, even 0, and clears it under the same lock sendProcessMessage
	 * uses.
	 */
	public void sendProcessTypeMessage() {
		new Thread() {
			public void run() {
				synchronized (TcpClient.this) {
					myHandler.obtainMessage(Constants.SEND_TMP_PROCESS,
							send_tmp).sendToTarget();
					send_tmp = 0;
				}
			}
		}.start();
	}

	/**
	 * Small reports accumulate; with mini_change 20,000, four 5,000-byte reports post once at
	 * 20,000, while a 262,144-byte chunk posts immediately.
	 */
	public void sendProcessMessage(final long size) {
		new Thread() {
			public void run() {
				synchronized (TcpClient.this) {
					if (mini_change == 0) {
						mini_change = totalSize / 10000;
					}
					send_tmp += size;
					if (send_tmp >= mini_change) {
						myHandler.obtainMessage(Constants.SEND_TMP_PROCESS,
								send_tmp).sendToTarget();
						send_tmp = 0;
					}
				}
			}
		}.start();
	}

	/**
	 * Waits for a reply by polling available() until some bytes are buffered, cancellation is set,
	 * or 10 seconds pass (then returns null). It then reads until at least that first available()
	 * count is consumed, so a reply's length is whatever had arrived by the last read.
	 */
	public String getMessage(InputStream inputStream) throws Exception {
		int size = 1024;
		int total_length = 0;
		long times = System.currentTimeMillis();
		if (inputStream != null) {
			do {
				// On cancel this leaves the loop with total_length 0, and the check after it
				// returns null.
				if (total_length != 0 || isConcel) {//有数据可读或已取消传输
					break;
				}
				// This loop polls without sleeping until data arrives or the 10 s limit passes.
				total_length = inputStream.available();
				if (System.currentTimeMillis() - times > (10 * 1000)) {
					return null;
				}
			} while (true);
		} else {
			return null;
		}
		// Reached only after data arrived or on cancel, so a reply resets the run's count of null
		// replies.
		failTime = 0;
		byte[] buffer = new byte[size];
		String receive = "";
		int length = 0, per_length = 0;
		if(isConcel) {
			return null;//取消传输
		}
		while (length != -1) {
			length = inputStream.read(buffer, 0, buffer.length);
			if (length == -1) {
				break;
			}
			per_length += length;
			receive += new String(buffer, 0, length);

			// Stops once the first available() count is consumed; e.g. 3,000 available bytes are
			// read as 1,024, 1,024 and 952.
			if (per_length >= total_length) {
				break;
			}
		}
		return receive;
	}

}
