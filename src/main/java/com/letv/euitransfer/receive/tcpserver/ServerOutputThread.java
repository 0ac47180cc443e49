/*
 * Writes the fixed text replies of a transfer session to the socket, driven by the state the input
 * thread shares through TcpServer. Each reply state writes and flushes its word, then sets the
 * state the input thread handles next, so "confirm" leads to ACCEPTING_FILES and "pass" or
 * "accepted" back to HEADER_CHECK. The terminal states write a final word, notify the Handler and
 * end this loop.
 */
package com.letv.euitransfer.receive.tcpserver;

import android.os.Handler;
import android.util.Log;

import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.tcpserver.TcpServer.ServerState;
import com.letv.euitransfer.receive.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class ServerOutputThread extends Thread {
	private static final String TAG = ServerOutputThread.class.getSimpleName();
	private boolean isStart = false;
	private Socket socket;
	private TcpServer tcpServer;
	private OutputStream outputStream;
	private Handler handler;

	public ServerOutputThread(Socket socket) throws IOException {
		this.socket = socket;
		this.outputStream = this.socket.getOutputStream();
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

	/**
	 * States without a case write nothing, so the loop spins until the input thread sets a reply
	 * state; a write failure ends the loop and sends Handler message 0.
	 */
	public void run() {
		super.run();
		LogUtils.i(TAG, "OutputThread running   =======");
		try {
			while (this.isStart) {
				writeMessage();
			}
		} catch (IOException e) {
			e.printStackTrace();
			this.isStart = false;
			this.handler.obtainMessage(0, "write io error").sendToTarget();
		}
		Log.i(TAG, "OutputThread end   =======");
	}

	private void sendEmptyMsg(int what) {
		this.handler.sendEmptyMessage(what);
	}

	/**
	 * Words are written with no length prefix or delimiter, one per state change.
	 */
	private void writeMessage() throws IOException {
		switch (getServerState()) {
		case CONNECT_OK:
			LogUtils.i(TAG, "OutputThread running  CONNECT_OK =======");
			this.outputStream.write("connect_ok".getBytes("UTF-8"));
			this.outputStream.flush();

			// The next state is set only after flushing, so the input thread does not read the
			// peer's next input before the reply has gone out.
			setServerState(ServerState.RESP_OK);
			break;
		case RECEIVED_JSON:
			LogUtils.i(TAG, "OutputThread running  RECEIVED_JSON =======");
			outputStream.write("json_ok".getBytes("UTF-8"));
			outputStream.flush();
			setServerState(ServerState.HEADER_CHECK);
			LogUtils.i(TAG, "OutputThread write json_ok   =======");
			break;
		case FILE_CONFIRM:
			LogUtils.i(TAG, "OutputThread running  FILE_CONFIRM =======");
			outputStream.write("confirm".getBytes("UTF-8"));
			outputStream.flush();
			setServerState(ServerState.ACCEPTING_FILES);
			LogUtils.i(TAG, "OutputThread write confirm =======");
			break;
		case FILE_PASS:
			LogUtils.i(TAG, "OutputThread running  FILE_CONFIRM =======");
			outputStream.write("pass".getBytes("UTF-8"));
			outputStream.flush();
			setServerState(ServerState.HEADER_CHECK);
			LogUtils.i(TAG, "OutputThread write confirm =======");
			break;
		case ACCEPTED_ONE:
			LogUtils.i(TAG, "OutputThread running  ACCEPTED_ONE =======");
			outputStream.write("accepted".getBytes("UTF-8"));
			outputStream.flush();
			setServerState(ServerState.HEADER_CHECK);
			break;

		case FILE_RECEIVED:
			LogUtils.i(TAG, "OutputThread running  FILE_RECEIVED =======");
			outputStream.write("files_received".getBytes("UTF-8"));
			outputStream.flush();
			sendEmptyMsg(Consts.SSMSG.FILE_RECEIVED);
			// Terminal states leave the shared state unchanged and only end this thread's loop.
			this.isStart = false;
			LogUtils.i(TAG, "OutputThread writeFileOk   =======");
			break;
		case OVER_SIZE:
			LogUtils.i(TAG, "OutputThread running  OVER_SIZE =======");
			outputStream.write("over_size".getBytes("UTF-8"));
			outputStream.flush();
			sendEmptyMsg(Consts.SSMSG.OVER_SIZE);
			this.isStart = false;
			break;
		case DATA_NOT_RECEIVED:
			LogUtils.i(TAG, "OutputThread running  DATA_NOT_RECEIVED =======");
			outputStream.write("data_error".getBytes("UTF-8"));
			outputStream.flush();
			sendEmptyMsg(Consts.SSMSG.DATA_NOT_RECEIVED);
			this.isStart = false;
			break;
		case END:
			// Set by the input thread after a failed step; the word is written and this loop ends.
			this.outputStream.write("end".getBytes("UTF-8"));
			this.outputStream.flush();
			LogUtils.i(TAG, "OutputThread write END  =======");
			this.isStart = false;
			break;
		}
	}
}
