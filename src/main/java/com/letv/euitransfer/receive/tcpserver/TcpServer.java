/*
 * Runs one receive session on its own thread. The constructor opens a listening socket on a
 * system-chosen port and stores that port in Consts.PORT. startServer() starts the thread and
 * reports to the Handler. run() accepts one client, empties the cache folder, then hands the
 * socket to an input thread and an output thread. It waits for both to end, then closes the client
 * and listening sockets, so the object serves a single connection. Outcomes go to the Handler as
 * Consts.SSMSG codes, and serverState holds the current step of the exchange.
 */
package com.letv.euitransfer.receive.tcpserver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.util.FileUtils;
import com.letv.euitransfer.receive.util.LogUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpServer extends Thread {

    public  static final String TAG =TcpServer.class.getSimpleName() ;
    public  ServerSocket serverSocket ;
    /**
     * Set to true when the listening socket cannot be opened; serverSocket stays null in that
     * case.
     */
    public  boolean start_fail = false ;
    private ServerInputThread serverInputThread;
    private ServerOutputThread serverOutputThread;
    /**
     * Current step of the exchange, starting at READY and changed through setServerState.
     */
    public  ServerState  serverState = ServerState.READY ;
    private Handler mHandler ;
    private Context mContext ;
    public TcpServer(Handler handler) {
        mHandler = handler ;
        initServerSocket();
    }
    public  void setContext(Context context){
        mContext =  context ;
    }
    public  Context getContext(){
        return  mContext;
    }
    public  void setServerState(ServerState state){
        serverState = state ;
    }
    public  ServerState getServerState(){
        return  serverState   ;
    }

    /**
     * Tries ports from 9988 down to 9001 and keeps the first that binds. Example: if 9988 is busy
     * and 9987 is free, Consts.PORT becomes 9987. If none bind, start_fail is set.
     */
    private  void  initSs(){
        int port =  9988 ;
        while (port>9000){
            try {
                serverSocket = new ServerSocket(port,1);
                Log.i(TAG,"ServerSocket init --port-->> "+port) ;
                Consts.PORT = port ;
                break ;
            } catch (Exception e) {
                  port-- ;
                continue;
            }
        }
        if(serverSocket==null){
            start_fail = true ;
        }
    }
    private void initServerSocket(){
        try {
            // Port 0 lets the OS choose a free port, so the real port must be read back with
            // getLocalPort; a backlog of 1 queues at most one pending client.
            serverSocket = new ServerSocket(0,1);
            Consts.PORT = serverSocket.getLocalPort();
        } catch (IOException e) {
            e.printStackTrace();
            start_fail = true ;
            LogUtils.i(TAG," initServerSocket  fail  ");
        }
    }

    public void startServer(){
        // A null socket means the constructor failed to bind, so the thread is never started and
        // the Handler gets SERVER_START_FAILED instead.
        if(serverSocket==null){
            // 通知服务 没有新建socket
            mHandler.sendEmptyMessage(Consts.SSMSG.SERVER_START_FAILED);
            return;
        }
        this.start();
        // Sent right after start(), before any client has connected, so it means "listening", not
        // "connected".
        mHandler.sendEmptyMessage(Consts.SSMSG.SERVER_STARTED);
    }
    public  void sendBroadcast(Intent intent){

    }
    /**
     * Both threads share the same socket, this server and the Handler; run() joins them through
     * the fields set here.
     */
    public void startServerThread(Socket s) throws IOException {
         serverInputThread = new ServerInputThread(s) ;
         serverOutputThread = new  ServerOutputThread(s);
        LogUtils.i(TAG," S init  ");
        serverInputThread.setTcpServer(this);
        serverOutputThread.setTcpServer(this);
        serverOutputThread.setHandler(mHandler);//handler 传递
        serverInputThread.setHandler(mHandler);
        LogUtils.i(TAG," S setHandler  ");
        // Each run flag is set before its thread starts, so it is already true when the thread
        // begins; stopThreads later clears it.
        serverInputThread.setIsStart(true);
        serverInputThread.start();
        serverOutputThread.setIsStart(true);
        serverOutputThread.start();
        LogUtils.i(TAG," S start  ");
    }

    public  void run(){
        super.run();
        LogUtils.i(TAG,"s running ");
        Socket s = null;
        try {
            // Blocks until a client connects; if another thread calls closeServerSocket first,
            // accept throws and the IOException branch below reports SERVER_IO_FAILED.
            s = serverSocket.accept() ;
            s.setKeepAlive(true);
            // Reads on this socket block for at most 20 seconds before throwing
            // SocketTimeoutException.
            s.setSoTimeout(20*1000);
            FileUtils.clearPrivFile() ;
            startServerThread(s);
            try {
                // Waits for the input thread first, then the output thread; an interrupt during
                // the first join skips the second and goes straight to closing.
                serverInputThread.join();
                LogUtils.i(TAG,"s join =======");
                serverOutputThread.join();
             } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            LogUtils.i(TAG,"s terminal =======");
            s.close();
            LogUtils.i(TAG,"connection.close()-------");
            // The listening socket is closed after the single session, so no second client can
            // connect.
            this.closeServerSocket() ;
         } catch (IOException e) {
            LogUtils.i(TAG,"tcp server IO exception");
            // The exception text travels as the message's obj; both sockets are then closed.
            mHandler.obtainMessage(Consts.SSMSG.SERVER_IO_FAILED, e.getMessage()).sendToTarget();
            try {
                if (s != null) s.close();
            } catch (IOException ignored) {
            }
            this.closeServerSocket() ;
        }
    }
    public  void  notifyInputThread(){
        if(serverInputThread!=null){
             serverInputThread.notifyProgress();
        }
    }
    /**
     * Only clears the run flags; it neither closes the socket nor waits for the threads to stop.
     */
    public  void stopThreads(){
        if(serverOutputThread!=null){
            LogUtils.i(TAG," s OutputThread!=null");
            serverOutputThread.setIsStart(false);
         }
        if(serverInputThread!=null){
            LogUtils.i(TAG," s InputThread!=null");
            serverInputThread.setIsStart(false);
         }
    }

    public  void  closeServerSocket(){
        if(serverSocket!=null){
            try {
                serverSocket.close();
                LogUtils.i(TAG," s Socket close ");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Steps of the exchange that the session moves through, stored in serverState.
     */
    public enum ServerState {
        READY,//待命（初始化完成）
        CONNECT_OK,
        RESP_OK,
        RECEIVED_JSON, //发送数量
        WAIT_PROGRESS, //等待进度
        HEADER_CHECK,//文种校验
        FILE_CONFIRM,//文件确认
        FILE_PASS  ,//文件传送既通过
        FILE_SEGMENT, //文件分段
        ACCEPTED_ONE,//文单个文件接收完成
        FILE_RECEIVED,//全部完成
        ACCEPTING_FILES, //文件传送中
        OVER_SIZE,        // 存储空间不足
        END, //交互结束
        DATA_NOT_RECEIVED, //数据未接收完整
    }
}
