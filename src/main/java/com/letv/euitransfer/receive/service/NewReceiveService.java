/*
 * Bound service that relays messages between Messenger clients and a NewTcpServer that receives a
 * transfer. A client sends SETUP_BIND to reset state and start the server, or PROGR_BIND to become
 * the progress client and get buffered type changes or the final summary. Server events arrive on
 * receiveHandler and are forwarded to every client or only the progress client; NEED_IMPORT and
 * APK_FILENAME fill lists that FILE_RECEIVED packs into a RestoreListInfo before the service marks
 * itself finished and closes the server. All fields are changed only inside receiveHandler's
 * messages, so they are handled one at a time on the thread whose looper the handler uses.
 */
package com.letv.euitransfer.receive.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.euitransfer.receive.data.RestoreListInfo;
import com.letv.euitransfer.receive.data.TypeChangeInfo;
import com.letv.euitransfer.receive.tcpserver.NewTcpServer;

import java.util.ArrayList;

public class NewReceiveService extends Service {
	private static final String TAG = "ServerService";
	/**
	 * Every client here receives broadcasts from sendAllMessage; entries join on either bind
	 * message and leave on what -1.
	 */
	public ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	private Messenger progressClient;
	private ArrayList<FileHeader> fileHeaders = new ArrayList<FileHeader>();
	private ArrayList<String> apkFileNames = new ArrayList<String>();
	private ArrayList<TypeChangeInfo> changeInfos = new ArrayList<TypeChangeInfo>();
	private boolean isFinish = false;
	public Handler receiveHandler = new Handler() {
		public void handleMessage(android.os.Message msg){
			switch (msg.what) {
			// what -1 unregisters the sender's replyTo Messenger.
			case -1:
				if (mClients.contains(msg.replyTo)) {
					mClients.remove(msg.replyTo);
				}
				break;
			// Registering here starts a new receive, so buffered changes, the finished flag and the
			// received lists are reset; the lists handed on with an earlier summary stay as they are.
			case Consts.MSG.SETUP_BIND:
				if (!mClients.contains(msg.replyTo)) {
					mClients.add(msg.replyTo);
				}
				changeInfos.clear();
				fileHeaders = new ArrayList<FileHeader>();
				apkFileNames = new ArrayList<String>();
				isFinish=false;
		    	Log.e(TAG, "bind");
				startReveiveServer();
				break;
			case Consts.MSG.PROGR_BIND:
				if (!mClients.contains(msg.replyTo)) {
					mClients.add(msg.replyTo);
				}
				// A later PROGR_BIND replaces progressClient, while the earlier client stays in
				// mClients and still gets broadcasts.
				progressClient = msg.replyTo;
				sendMsgToProgress();
				break;
			case Consts.MSG.PROGR_PARAMS:
				// With no progress client yet, the send fails inside sendMessageData and the
				// parameters are dropped.
				sendMessageData(progressClient, msg.what, msg.obj);
				break;
			case Consts.MSG.FILE_RECEIVED:
				sendReceiveOver();
				break;
			case Consts.MSG.TYPE_CHANGED:
				TypeChangeInfo info = (TypeChangeInfo) msg.obj;
				if(info!=null){
					// keep updates until a progress client registers
					if(progressClient ==null){
						changeInfos.add(info);
					}else{
						sendMessageData(progressClient, msg.what, msg.obj);
					}
				}
				break;
			case Consts.MSG.CANCEL:
			case Consts.MSG.FILE_ERROR_RECEIVED:
			case Consts.MSG.WAIT:
			case Consts.SSMSG.OVER_SIZE:
			case Consts.MSG.TYPE_VERSION_LOW:
				sendAllMessage(msg.what, msg.obj);
				break;
			case Consts.MSG.SERVER_CONCEL:
				doConcel();
				break;
            case Consts.SSMSG.SERVER_STARTED:
                // Clients see a started server as a SETUP_BIND message carrying "started".
                sendAllMessage(Consts.MSG.SETUP_BIND, "started");
                break;
			case Consts.SSMSG.CONNECT_OK:
				sendAllMessage(Consts.SSMSG.CONNECT_OK, msg.obj);
				break;
			case Consts.SSMSG.NEED_IMPORT:
				FileHeader fh = (FileHeader) msg.obj;
            	Log.e(TAG, "import:"+fh.fileName);
				addHeaderTyps(fh);
				break;
			case Consts.SSMSG.APK_FILENAME:
				String name=(String) msg.obj;
				addApkNames(name);
				break;
			case Consts.SSMSG.SERVER_START_FAILED:
				sendAllMessage(Consts.SSMSG.SERVER_START_FAILED, msg.obj);
				break;
			case Consts.SSMSG.SERVER_IO_FAILED:
				// I/O failures reach clients as MSG.FAIL, not under the server's own code.
				sendAllMessage(Consts.MSG.FAIL, msg.obj);
				break;
			case Consts.MSG.TYPE_SEND_WAIT:
				if(progressClient != null){
					sendMessageData(progressClient, msg.what, msg.obj);
				}
				break;
            default:
                break;
			}
			super.handleMessage(msg);
		}


	};
	
	/**
	 * A progress client that binds after the transfer finished gets the summary again; otherwise
	 * it gets all buffered type changes as one list.
	 */
	private void sendMsgToProgress(){
		if(isFinish){
			sendReceiveOver();
		}else{
			if(changeInfos != null){
				sendMessageData(progressClient, Consts.MSG.TYPE_CHANGES_INFO, changeInfos);
			}
		}
		
	}
	
	private void sendReceiveOver(){
		// The summary uses the lists as they are at this moment, so each repeated FILE_RECEIVED
		// sends whatever has been collected since the last SETUP_BIND.
		RestoreListInfo info=new RestoreListInfo(fileHeaders, apkFileNames);
		
		sendAllMessage(Consts.MSG.FILE_RECEIVED, info);
		isFinish = true;
		closeReceiveServer();
	}
	
	public void addApkNames(String name){
		// Null or empty names are dropped.
		if(!TextUtils.isEmpty(name)){
			apkFileNames.add(name);
		}
	}
	
	public void addHeaderTyps(FileHeader header){
		if(header!=null){
			fileHeaders.add(header);
		}
	}

	/**
	 * Any failure, such as a null or dead client, is swallowed and the message is lost.
	 */
	private void sendMessageData(Messenger client,int what,Object ob){
		try {
            Message msg = Message.obtain(null, what);
            msg.obj = ob;
            client.send(msg);
        } catch (Exception ex) {

        }
	}
	
	private void sendAllMessage(int what, Object object){
		for (int i = 0; i < mClients.size(); i++) {
            sendMessageData(mClients.get(i), what, object);
            Log.e(TAG, "message:"+what);
        }
	}

	/**
	 * Clients get this messenger's binder from onBind, so everything they send is handled by
	 * receiveHandler.
	 */
	public final Messenger receiverMessenger = new Messenger(receiveHandler);

	@Override
	public IBinder onBind(Intent intent) {
		return receiverMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The server is created here but not started until a SETUP_BIND arrives.
		myServer = new NewTcpServer(0, receiveHandler,getApplicationContext());
	}
	
	NewTcpServer myServer = null;

	/**
	 * myServer may already be null; the exception is swallowed and the field cleared, so the next
	 * SETUP_BIND creates a new server.
	 */
	public void doConcel() {
		try {
			myServer.toConcel();
		} catch (Exception e) {
		}
		myServer = null;
	}
	
	private void startReveiveServer(){
		// a server that was started and has left its loop cannot start again
		if(myServer==null||!myServer.isLoop()&&myServer.getState()!=Thread.State.NEW){
			myServer = new NewTcpServer(0, receiveHandler,getApplicationContext());
		}
		myServer.start();
	}
	
	public void closeReceiveServer(){
		if(myServer!=null){
			// After closing, the field is cleared so a later SETUP_BIND builds a new server
			// instead of restarting this one.
			myServer.closeAllSelf();
			myServer = null;
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
