/*
 * Runs a TCP receive server on its own thread: it listens on a free port, accepts connections and
 * hands each one, as a ReceiveClient, to an eight-thread pool, tracking them by id. Clients call
 * back into it to vet each incoming file header with checkFile, report progress and finished
 * files, and move the server state. The TAG string is the lock for this shared bookkeeping.
 * Handler messages that must keep their order go through a single-thread executor. When a closing
 * state ends the accept loop, run waits briefly for clients to drain and then sends one final
 * message chosen by the state.
 */
package com.letv.euitransfer.receive.tcpserver;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.letv.euitransfer.R;
import com.letv.euitransfer.appdata.AppDataConfig;
import com.letv.euitransfer.flash.model.AppInfo;
import com.letv.euitransfer.flash.utils.AppInfoHelper;
import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.data.CheckInfo;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.euitransfer.receive.data.ReceiveInfo;
import com.letv.euitransfer.receive.data.ReceiveingMode;
import com.letv.euitransfer.receive.data.TypeInfo;
import com.letv.euitransfer.receive.util.FileUtils;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewTcpServer extends Thread {
	private static final String TAG="Server";
	private ServerSocket myServer;
	/**
	 * Live clients keyed by ReceiveClient.getMyId(); run registers each one after handing it to
	 * the pool, and removeClient drops it.
	 */
	private HashMap<Integer, ReceiveClient> mClients = new HashMap<Integer, ReceiveClient>();
	private Handler mHandler;
	/**
	 * Read and written from several threads; setServerState assigns it under the lock, but
	 * toConcel writes it directly.
	 */
	public ServerState serverState = ServerState.READY;
	private ExecutorService pool;
	private ExecutorService executorService;
	private boolean start_fail = false;
	private Context context;
	private int platform = -1;

	private ReceiveInfo recInfo;
	/**
	 * Maps each type to its announced file count, kept as a string and filled by typeCountMap.
	 */
	private HashMap<String, String> fileCountMap = new HashMap<String, String>();

	/**
	 * Headers currently being received; every progress message carries this list together with the
	 * per-type totals.
	 */
	private ArrayList<FileHeader> receingList = new ArrayList<FileHeader>();
	/**
	 * Per-type received bytes (over_size) and finished files (over_count), keyed by
	 * FileHeader.fileType.
	 */
	private HashMap<String, TypeInfo> recivedMap = new HashMap<String, TypeInfo>();

	public NewTcpServer(int port, Handler myHandler, Context context) {
		this.mHandler = myHandler;
		this.context = context;
		// At most eight clients are served at once; further accepted connections wait in the
		// pool's queue.
		pool = Executors.newFixedThreadPool(8);
		// one thread, so the screen gets its messages, and the last progress total, in order
		executorService = Executors.newSingleThreadExecutor();
		// A failure here only sets start_fail, which run then reports instead of accepting
		// connections.
		initServerSocket(false);
	}

	public HashMap<String, String> getFileCountMap() {
		synchronized (TAG) {
			return fileCountMap;
		}

	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	/**
	 * The count is added first and the snapshot is posted after, so each PROGR_PARAMS message
	 * already includes this count.
	 */
	public void updateReceiveProcess(FileHeader obj, long count){
		updateOverMapBuffer(obj, count);
		sendProgressMsg();
	}

	public void addToRecingList(FileHeader header) {
		if (header != null) {
			synchronized (TAG) {
				receingList.add(header);
			}
		}
	}

	public void removeFromRecingList(FileHeader header) {
		if (header != null) {
			synchronized (TAG) {
				try{
				    receingList.remove(header);
				}catch(Exception e){
				    Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	public ServerState getServerState() {
		return serverState;
	}
	/**
	 * 先处理完所有的通讯任务再关闭服务连接
	 * @param state
	 */
	public void receiveClientsState(ServerState state){
		// Called by clients as they finish; while any client is still registered the state is left
		// unchanged, so only the last client to finish applies it.
		if(getmClients().size()==0){
			setServerState(state);
		}
	}
	/**
	 * 设置传输状态
	 * 
	 * @param state
	 */
	public void setServerState(ServerState state) {
		// Every state except READY, RESP_OK and HEADER_CHECK shuts the server down through
		// closeAllSelf, which ends the accept loop so that run sends the final message for this
		// state. RESP_OK only tells the screen that the connection is accepted.
		synchronized (TAG) {
			this.serverState = state;
			switch (state) {
			case CONNECT_FAIL:
				closeAllSelf();
				
				break;
			case RESP_OK:
				sendEmptMsg(Consts.SSMSG.CONNECT_OK);
				break;
			case OVER_SIZE:
				closeAllSelf();
				break;
			case DATA_NOT_RECEIVED:
				closeAllSelf();
				break;
			case FILE_RECEIVED:
				closeAllSelf();
				break;
			case CANCEL:
				closeAllSelf();
				sendEmptMsg(Consts.MSG.CANCEL);
				break;
			default:
				break;
			}
		}

	}
	/**
	 * Goes through the single-thread executor, so it lands after any progress message queued
	 * earlier; handler failures are logged and dropped.
	 */
	private void sendEmptMsg(final int what){
		executorService.execute(new Runnable() {
			
			@Override
			public void run() {
				try{
				    mHandler.sendEmptyMessage(what);
				}catch(Exception e){
					Log.e(TAG, e.getMessage(),e);
				}
			}
		});
	}
	
	/**
	 * Unlike sendMsg, this posts straight from the calling thread, so it is not ordered with the
	 * messages queued on the executor.
	 */
	public void sendFileType(final int type, final Object path){
		try{
			synchronized (TAG) {
				mHandler.obtainMessage(type, path).sendToTarget();
			}
		}catch(Exception e){}
	}

	private void sendProgressMsg(){
		synchronized (TAG) {
			// Built under the lock, so total_received, the list and the map are read while their
			// writers are held off.
			final ReceiveingMode mode = new ReceiveingMode(total_received,receingList,recivedMap);
			sendMsg(Consts.MSG.PROGR_PARAMS, mode);
		}
	}
	private long total_received;
	/**
	 * Adds the bytes to the running total and to the type's over_size. For example, two calls for
	 * "music" with 100 and 50 give total_received 150 and a music over_size of 150, with
	 * over_count left at 0.
	 */
	public void updateOverMapBuffer(FileHeader obj,long count) {
		if (obj != null) {
			String type = obj.fileType;
			if (type != null) {
				synchronized (TAG) {
					total_received += count;
					if (recivedMap.containsKey(type)) {
						TypeInfo info = recivedMap.get(type);
						info.over_size += count;
					} else {
						TypeInfo info = new TypeInfo();
						info.type = type;
                        info.over_count = 0;
						info.over_size = count;
						recivedMap.put(type, info);
					}
				}
			}
		}
	}
	/**
	 * Failures to queue the post are ignored.
	 */
	private void sendMsg(final int what,final Object obj){
		try{
		  executorService.execute(new Runnable() {
			
			@Override
			public void run() {
				mHandler.obtainMessage(what, obj).sendToTarget();
			}
		})
		  ;
		}catch(Exception e){
			  
		}
	}

	/**
	 * Counts a finished file for its type when isOver is true. A type first seen here starts with
	 * over_size set to the declared fileSize. If fileSize is not a number, the exception is thrown
	 * before the put and swallowed, so the type stays absent.
	 */
	public void updateOverMap(FileHeader obj, boolean isOver) {
		if (obj != null) {
			String type = obj.fileType;
			if (type != null) {
				synchronized (TAG) {
					try{
					if (recivedMap.containsKey(type)) {
						TypeInfo info = recivedMap.get(type);
						if (isOver)
							info.over_count += 1;
					} else {
						TypeInfo info = new TypeInfo();
						info.type = type;
						if (isOver) {
							info.over_count = 1;
							info.over_size = Long.valueOf(obj.fileSize);
						} else {
							info.over_size = 0;
							info.over_count = 0;
						}
						recivedMap.put(type, info);
					}
					}catch(Exception e){
					}
				}
			}
		}
	}

	/**
	 * Port 0 lets the system pick a free port, and a backlog of 3 limits pending connections. The
	 * constructor passes only false, so the chosen port is always published in Consts.PORT.
	 */
	private void initServerSocket(boolean isWifi) {
		try {
			myServer=new ServerSocket(0,3);
			if(!isWifi){
				Consts.PORT = myServer.getLocalPort();
			}
		} catch (IOException e) {
			e.printStackTrace();
			start_fail = true;
			return;
		}

	}

	/**
	 * Stores the announced manifest and rebuilds the expected file total. The types contact, calls
	 * and sms count as one file each whatever their count, while other types add their parsed
	 * count; for example, contact "250" plus picture "30" gives 31. A count that is not a number
	 * throws out of the method. WAIT is posted directly rather than through the executor, and
	 * fileCountMap is not cleared between calls.
	 */
	public void typeCountMap(ReceiveInfo info) {
		synchronized (TAG) {
			recInfo = info;
			total_file_number = 0;
			mHandler.obtainMessage(Consts.MSG.WAIT, recInfo).sendToTarget();
			for (TypeInfo t : info.typeInfos) {
				fileCountMap.put(t.type, t.count);
				if(t.type.equals("contact")||t.type.equals("calls")||t.type.equals("sms")){
				    total_file_number += 1;
				    continue;
				}
				total_file_number += Long.valueOf(t.count);
			}
		}
	}

	/**
	 * Cleared by closeAllSelf or toConcel to end the accept loop in run.
	 */
	boolean isLoop = false;

	@Override
	public void run() {
		super.run();
		if (start_fail) {
			mHandler.obtainMessage(Consts.SSMSG.SERVER_START_FAILED, "startfail").sendToTarget();
		} else {
			mHandler.sendEmptyMessage(Consts.SSMSG.SERVER_STARTED);
			isLoop = true;
			SaberGuard saberGuard = new SaberGuard(this);
			saberGuard.start();
			while (isLoop) {
				ReceiveClient client = null;
				try {
					// Blocks until a connection arrives; closing myServer makes it throw, and the
					// empty catch then lets the loop test isLoop again.
					Socket socket = myServer.accept();
					socket.setKeepAlive(true);
					// Reads on this socket fail after five seconds without data.
					socket.setSoTimeout(5000);
					// The remote port serves as the client id, so a connection that arrives from
					// the same port replaces the earlier map entry.
					client = new ReceiveClient(socket.getPort(), this,socket);
					pool.execute(client);
					addClient(client);
				} catch (Exception e) {
				}
			}
			// Waits for clients to deregister, giving up after five 500 ms sleeps (about 2.5
			// seconds).
			int waiteOut=0;
			while (getmClients().size() > 0) {
				try {
					if(++waiteOut>5){break;}
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
			sendLastMessage();
			Log.e(TAG, "end");
		}
	}

	/**
	 * States without a case of their own, such as READY, RESP_OK or HEADER_CHECK, are reported as
	 * SERVER_IO_FAILED.
	 */
	private void sendLastMessage() {
		synchronized (TAG) {
			switch (serverState) {
			case CONNECT_FAIL:
				sendEmptMsg(Consts.SSMSG.SERVER_IO_FAILED);
				break;
			case OVER_SIZE:
				sendEmptMsg(Consts.SSMSG.OVER_SIZE);
				break;
			case DATA_NOT_RECEIVED:
				sendEmptMsg(Consts.MSG.FILE_ERROR_RECEIVED);
				break;
			case FILE_RECEIVED:
				sendEmptMsg(Consts.MSG.FILE_RECEIVED);
				break;
			case CANCEL:
				sendEmptMsg(Consts.MSG.CANCEL);
				break;
			default:
				sendEmptMsg(Consts.SSMSG.SERVER_IO_FAILED);
				break;
			}
		}
	}

	private void closeServer() {
		try {
			myServer.close();
		} catch (Exception e) {
			// 服务关闭时抛异常
		}
	}

	public boolean isLoop() {
		return isLoop;
	}

	/**
	 * isLoop is set before super.start, so a repeated call is ignored instead of starting the
	 * thread a second time.
	 */
	@Override
	public synchronized void start() {
		if (!isLoop) {
			isLoop = true;
			super.start();
		}
	}

	public void addClient(ReceiveClient client) {
		synchronized (TAG) {
			mClients.put(client.getMyId(), client);
		}
	}

	public void removeClient(int id) {
		synchronized (TAG) {
			if (mClients.containsKey(id))
				mClients.remove(id);
		}
	}

	public HashMap<Integer, ReceiveClient> getmClients() {
		synchronized (TAG) {
			return mClients;
		}
	}

	/**
	 * 删除自身
	 */
	public void closeAllSelf() {
		// Ends the session from any thread. It stops the accept loop and opens, then at once
		// closes, a connection to its own port on Consts.HOTSPOT_IP to wake a blocked accept. It
		// then forgets all clients, stops the pool from taking new work and closes the listening
		// socket. If the socket closes before the wake-up connects, that connect fails and is only
		// logged, since the close alone also ends accept.
		isLoop = false;
		new Thread() {
			@Override
			public void run() {
				Socket client = null;
				try {
					client = new Socket(Consts.HOTSPOT_IP, myServer
							.getLocalPort());
					client.close();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				super.run();
			}
		}.start();
		mClients.clear();
		pool.shutdown();
		closeServer();
	}

	/**
	 * Cancels without going through setServerState, so clients and the pool keep running, and run
	 * later reports MSG.CANCEL from sendLastMessage. The wake-up connection is made only when
	 * exactly one client is registered.
	 */
	public void toConcel() {
		int size = mClients.size();
		isLoop = false;
		serverState = ServerState.CANCEL;
		if (size == 1) {
			new Thread() {
				@Override
				public void run() {
					Socket client = null;
					try {
						client = new Socket(Consts.HOTSPOT_IP, myServer
								.getLocalPort());
						client.close();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(),e);
					}
					super.run();
				}
			}.start();
		}
		closeServer();
	}

	public Context getContext() {
		return context;
	}

	public enum ServerState {
		READY, CONNECT_FAIL, RESP_OK, HEADER_CHECK, FILE_RECEIVED, OVER_SIZE, CANCEL, DATA_NOT_RECEIVED
	}

	/**
	 * checkFile returns PASS when no data needs writing, CONFIRM with the target path when it
	 * does, and ERROR when the path is refused.
	 */
	public static final int PASS = 0;

	public static final int CONFIRM =1;

	public static final int ERROR=-1;
	
	private long current_receive_count = 0; //接收到第几个文件
	private long total_file_number = 0; // 所有文件总个数

	/**
	 * Undoes the increment made by checkFile, but only for platforms from Consts.EUI_2 on.
	 */
	public void receiveFailUpdateCount(){
		synchronized (TAG) {
			if(getPlatform()>=Consts.EUI_2){
			    current_receive_count--;
			}
		}
	}
	/**
	 * Called once per incoming header, and every call counts one file toward isReceiveEnd, even
	 * for a null header. Null or incomplete headers, pass types, and media with a declared size of
	 * 0 or 4096 get PASS; an unparsable size counts as 0. Otherwise the target path is worked out
	 * per platform and must lie inside its folder, or the result is ERROR. Platforms other than
	 * the three handled have no path and also get ERROR.
	 */
	public CheckInfo checkFile(FileHeader fileHeader) {
		current_receive_count++;
		if (null != fileHeader&&fileHeader.isIntegrity()) {
			if (Utils.isPassFile(fileHeader.fileType)) {
				return new CheckInfo(PASS, null);
			}
			if(fileHeader.fileType.equals("video")||fileHeader.fileType.equals("picture")
					||fileHeader.fileType.equals("music")||fileHeader.fileType.equals("file")){
				long length = 0;
				try{
			    length = Long.valueOf(fileHeader.fileSize);
				}catch(Exception e){
					Log.e(TAG, e.getMessage(), e);
				}
				if(length == 4096||length==0){
					return new CheckInfo(PASS, null);
				}
			}
			// Records a type change for isReceiveEnd; the headers skipped above never reach this
			// call.
			checkTypeChanged(fileHeader);
			File file = null;
            String savePath = "";
            // the folder the file must stay in
            String dir = FileUtils.getSdRootDir();
            if(getPlatform()==Consts.CLIENT_EUI||getPlatform()==Consts.EUI_2){
                if(fileHeader.fileType.equals("apk")){
                    // APK files go to the folder from FileUtils.createDir and keep only the
                    // sender's file name.
                    dir = FileUtils.createDir();
                    savePath = dir+File.separator+fileHeader.fileName;
                }else{
            	// For other types, the sender's file name serves as the full path.
            	savePath = fileHeader.fileName;
                    if (!ServerInputThread.isInsideDir(dir, new File(savePath))) {
                        // a path of another storage root is taken under this one
                        savePath = dir + savePath;
                    }
                }
                file = new File(savePath);
            }else if(getPlatform()==Consts.CLIENT_IOS){
            	// For iOS senders, the folder comes from the file type and the header supplies
            	// only the name.
            	savePath = Utils.getPathByFileType(fileHeader.fileType);
                dir = savePath;
            	file = new File(savePath+File.separator+fileHeader.fileName);
            }
            LogUtils.i(TAG, " check file path-->>" + savePath);
			if (null == file || !ServerInputThread.isInsideDir(dir, file)) {
				return new CheckInfo(ERROR, null);
			} else {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				// A zero-byte .nomedia file has no data to send, so it is created here and then
				// matches the size check below.
				if (Long.parseLong(fileHeader.fileSize) == 0
						&& fileHeader.fileName.endsWith(".nomedia")) {
					try {
						file.createNewFile();
					} catch (Exception e) {
					}
				}
				// For system app data that carries a version, the package name is the last path
				// segment minus AppDataConfig.TransferDataFileEnd. When the local app's version is
				// lower than the sender's, the screen is told, using the app's label or else the
				// package name. The data's size is then credited as progress and the file is
				// skipped with PASS.
				if(fileHeader.fileType.equalsIgnoreCase("systemappdata")&&fileHeader.versionCode>0){
					String path = fileHeader.fileName;
					int lastIndex = path.lastIndexOf(File.separator);
					Log.e(TAG, "lastIndex:"+lastIndex);
					path =  path.substring(lastIndex+1);
					if(path.endsWith(AppDataConfig.TransferDataFileEnd)){
						String pkg = path.substring(0, path.length()-AppDataConfig.TransferDataFileEnd.length());
						String title = pkg;
						int localVersion = AppInfoHelper.getLocalVersion(context, pkg);
						Log.e(TAG, "package:"+pkg+"--"+localVersion+"--"+fileHeader.versionCode);
						if(localVersion < fileHeader.versionCode){
							//发送提示信息
							long len = fileHeader.fileProSize;
							// Progress uses fileProSize when it is positive, else the declared
							// fileSize, or 100000 if that is not a number.
							if(len <= 0){
								len=100000;
								try{
							    len = Long.parseLong(fileHeader.fileSize);
								}catch(Exception e){}
							}
							AppInfo info = AppInfoHelper.getAppInfoByPackageName(context, pkg);
							if(info!=null){
								try {
									title = "" + info.loadLabel(context.getPackageManager());
								} catch (Exception e) {
								}
							}
							title = context.getString(R.string.le_systemapp_islow, title);
							mHandler.obtainMessage(Consts.MSG.TYPE_VERSION_LOW,title).sendToTarget();
							updateReceiveProcess(fileHeader, len);
							return new CheckInfo(PASS, null);
						}
					}
				}
				// A file already present with the declared length is not sent again: its size is
				// credited as progress and PASS returns its path. A declared size of 0 passes even
				// when the file is missing. A fileSize that is not a number throws out of
				// checkFile here.
				if ((file.exists() || (Long.parseLong(fileHeader.fileSize) == 0 ))
						&& file.length() == Long.parseLong(fileHeader.fileSize)) {
					long len = fileHeader.fileProSize;
					if(len <= 0){
						len=100000;
						try{
					    len = Long.parseLong(fileHeader.fileSize);
						}catch(Exception e){}
					}
					updateReceiveProcess(fileHeader, len);
					if (Utils.isTypeApk(fileHeader.fileType)) {
						sendFileType(Consts.SSMSG.APK_FILENAME, file.getName());
					}
					
					return new CheckInfo(PASS, file.getPath());
				} else {
					LogUtils.i(TAG,"  not exist   ");
					// A partial or mismatched file is deleted so the transfer starts from empty.
					file.delete();
				}
				return new CheckInfo(CONFIRM, file.getPath());
			}
		} else {
			LogUtils.i(TAG, " file Header null");
			return new CheckInfo(PASS, null);
		}
	}

	/**
	 * Returns true only when the number of recorded type changes equals the number of announced
	 * types and checkFile has counted at least the expected total. For example, two types
	 * totalling 31 files end after both types are seen and the 31st header arrives. An empty type
	 * list, or a null manifest whose exception is swallowed, gives false.
	 */
	public boolean isReceiveEnd(FileHeader current_header){
		boolean receiveEnd = false;
		try{
			int size = recInfo.typeInfos.size()-1;
			if(size>=0){
				boolean typesDone=false,filesDone =false;
				 if(getReceivedSize() == recInfo.typeInfos.size()){
					 typesDone =true; 
				 }
				 if(total_file_number<=current_receive_count){
					 filesDone=true;
				 }
				receiveEnd = (typesDone&filesDone);
			}
		}catch(Exception e){
			
		}
		return receiveEnd;
	}

	private String pre_type = "";
	private long cur_type_reced = 0;

	/**
	 * A type is recorded each time it differs from the previous header's type, so a type that
	 * comes back after another counts again: A, B, A records three.
	 */
	public void checkTypeChanged(FileHeader current_header) {
		if (current_header != null) {
			if(!pre_type.equals(current_header.fileType)){
				addReceivedType(current_header.fileType);
				pre_type = current_header.fileType;
				cur_type_reced=0;
			}
		}

	}
	private ArrayList<String> receivedTypes = new ArrayList<String>();
	private void addReceivedType(String type){
		synchronized (TAG) {
			receivedTypes.add(type);
		}
	}
	private int getReceivedSize(){
		synchronized (TAG) {
			return receivedTypes.size();
		}
	}
}
