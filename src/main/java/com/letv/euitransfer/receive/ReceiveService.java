/*
 * Bound Android service that runs the receiving TcpServer and relays its events to whichever
 * activity last registered a reply messenger. One Handler, built in onCreate, takes both the
 * server's callbacks and the messages that activities send through the Messenger returned by
 * onBind. handleMessage turns each of these into an outgoing message for the activity. An activity
 * must send SETUP_BIND or PROGR_BIND first, because nothing is forwarded while actMessenger is
 * null. Failure, completion, oversize and cancel events stop the server threads, and onDestroy
 * also closes the listening socket.
 */
package com.letv.euitransfer.receive;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.letv.euitransfer.receive.data.ReceiveInfo;
import com.letv.euitransfer.receive.tcpserver.TcpServer;
import com.letv.euitransfer.receive.util.LogUtils;

import java.util.ArrayList;

public class ReceiveService extends Service implements Handler.Callback {

    private static final String TAG = ReceiveService.class.getSimpleName();

    /**
     * The server and the service messenger share this one handler, so server events and activity
     * requests are handled one at a time on the thread that created the service.
     */
    private Handler handler;
    /**
     * Reply channel of the activity that most recently sent a bind message. Each new bind replaces
     * it, and it is null until the first bind.
     */
    private Messenger actMessenger;
    private Messenger serviceMessenger;

    /**
     * Name that the bound activity sends with its bind message. onUnbind reads it to decide
     * whether the service should stop, and it stays empty until a bind arrives.
     */
    private String nowBindAct = "";
    private TcpServer tcpServer;
    private String progress = "";
    /**
     * Holds the first "_" segment of each TYPE_CHANGED payload, with no duplicates.
     */
    private ArrayList<String> recvdTps = new ArrayList<String>();

    /**
     * File list taken from the latest JSON_RECEIVED message; onDestroy sets it back to null.
     */
    private ReceiveInfo receiveInfo;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.i(TAG, " onBind ");
        LogUtils.i(TAG, " now onBind -->> " + intent.toString());
        // Every client gets the binder of the same messenger, so all of them reach the one
        // handler.
        return serviceMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler has to exist before the server is built, because the server posts its events
        // to it. The server starts listening as soon as the service is created.
        handler = new Handler(this);
        serviceMessenger = new Messenger(handler);
        tcpServer = new TcpServer(handler);
        tcpServer.setContext(this);
        tcpServer.startServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.i(TAG, " onStartCommand ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean handleMessage(Message message) {
        // The reply defaults to UNUSED. Cases that leave it unchanged (SERVER_STARTED, CANCEL,
        // unknown codes) send nothing to the activity.
        Message m = Message.obtain();
        m.what = Consts.MSG.UNUSED;
        switch (message.what) {
            case Consts.SSMSG.SERVER_STARTED: // server started
                LogUtils.i(TAG, " SERVER_STARTED ");
                break;
            case Consts.SSMSG.CONNECT_OK: // connect ok
                m.what = message.what;
                LogUtils.i(TAG, " service send  CONNECT_OK");
                break;
            case Consts.MSG.WAIT: // wait
                m.what = message.what;
                m.obj = message.obj;
                LogUtils.i(TAG, " service send  WAIT");
                break;
            case Consts.SSMSG.OVER_SIZE:
                m.what = message.what;
                if (tcpServer != null)
                    tcpServer.stopThreads();
                break;
            case Consts.SSMSG.SERVER_ORDER_FAILED:
            case Consts.SSMSG.SERVER_START_FAILED:
            case Consts.SSMSG.SERVER_IO_FAILED: // receive failures
                if (tcpServer != null)
                    tcpServer.stopThreads();
                // The three server failure codes all reach the activity as one FAIL message, which
                // carries the original payload.
                m.what = Consts.MSG.FAIL;
                m.obj = message.obj;
                LogUtils.i(TAG, " service send  FAIL message t");
                break;
            case Consts.SSMSG.FILE_RECEIVED: // file received
                m.what = Consts.MSG.FILE_RECEIVED;
                if (tcpServer != null)
                    tcpServer.stopThreads();
                LogUtils.i(TAG, " SSMSG.FILE_RECEIVED   in service ");
                break;
            case Consts.SSMSG.DATA_NOT_RECEIVED://data not recevice to app
                if (tcpServer != null)
                    tcpServer.stopThreads();

                m.what = Consts.MSG.FILE_ERROR_RECEIVED;
                LogUtils.i(TAG, "data not recevice to app");
                break;
            case Consts.MSG.TYPE_CHANGED: // type changed
                m.what = message.what;
                m.obj = message.obj;
                addReceived((String) message.obj);
                LogUtils.i(TAG, " TYPE_CHANGED   in service ");
                break;
            case Consts.SSMSG.JSON_RECEIVED: // json received
                m.what = Consts.MSG.FILE_LIST;
                m.obj = message.obj;
                LogUtils.i(TAG, "JSON_RECEIVED  start ProgressActivity ");
                receiveInfo = (ReceiveInfo) message.obj;
                break;
            case Consts.MSG.CANCEL: // cancel
                LogUtils.i(TAG, " CANCEL    in service ");
                if (tcpServer != null) {
                    tcpServer.stopThreads();
                }
                break;
            case Consts.MSG.PROGR_PARAMS: // file percent progress
                // Drops any PROGR_PARAMS messages still queued, so the activity gets this newest
                // value and not an older backlog.
                handler.removeMessages(Consts.MSG.PROGR_PARAMS);
                m.what = message.what;
                m.obj = message.obj;
                progress = (String) message.obj;
                break;
            case Consts.SSMSG.APK_FILENAME: // apk received
                m.what = message.what;
                m.obj = message.obj;
                LogUtils.i(TAG, " apk file name : " + message.obj.toString());
                break;
            case Consts.SSMSG.NEED_IMPORT: // file importer
                m.what = message.what;
                m.obj = message.obj;
                LogUtils.i(TAG, "--------fileImporter----->>" + message.obj.toString());
                break;
            //activity msg
            case Consts.MSG.SETUP_BIND: // setup bind
                // Saves the activity's reply channel and sends the bind back with the service
                // messenger as replyTo, so the activity can reach this service.
                actMessenger = message.replyTo;
                m.what = message.what;
                m.replyTo = serviceMessenger;
                nowBindAct = (String) message.obj;
                LogUtils.i(TAG, " SETUP_BIND : [" + nowBindAct + "]");
                break;
            case Consts.MSG.PROGR_BIND: // progress bind
                actMessenger = message.replyTo;
                // Does the same as SETUP_BIND, and also calls notifyInputThread on the server
                // before replying.
                tcpServer.notifyInputThread();
                m.what = message.what;
                m.replyTo = serviceMessenger;
                nowBindAct = (String) message.obj;
                LogUtils.i(TAG, " PROGR_BIND : [" + nowBindAct + "]");
                break;
        }
        // A message is forwarded only when a case set a code and an activity is bound. If the send
        // fails, the exception is printed and the event is dropped.
        if (m.what != Consts.MSG.UNUSED && actMessenger != null) {
            try {
                actMessenger.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Returning false also lets the Handler's own handleMessage run, and a plain Handler does
        // nothing more there.
        return false;
    }

    /**
     * Keeps the type before the first "_": "music_3" adds "music". A null or empty payload, or one
     * whose first segment is empty such as "_3", adds nothing.
     */
    private void addReceived(String changeTypes) {
        LogUtils.i(TAG, "MSG TYPE_CHANGED== " + changeTypes);
        if (!TextUtils.isEmpty(changeTypes)) {
            String[] info = changeTypes.split("_");
            if (!TextUtils.isEmpty(info[0])) {
                if (!recvdTps.contains(info[0])) {
                    recvdTps.add(info[0]);
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.i(TAG, "  onUnbind ");
        // Returns false when no activity ever sent a bind message, so the system will not call
        // onRebind later.
        if (TextUtils.isEmpty(nowBindAct)) {
            return false;
        }
        // When WifiServerActivity unbinds, the service keeps running. When ProgressActivity
        // unbinds, the service stops itself.
        if (nowBindAct.equals("WifiServerActivity")) {
            LogUtils.i(TAG, " now onUnbind activity : [" + nowBindAct + "]");

        } else if (nowBindAct.equals("ProgressActivity")) {
            LogUtils.i(TAG, " now onUnbind activity : [" + nowBindAct + "]");
            stopSelf();
        }
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        LogUtils.i(TAG, " now onRebind activity : [" + nowBindAct + "]");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, " service  onDestroy  ");
        receiveInfo = null;
        // The server's threads and listening socket go with the service.
        if (tcpServer != null) {
            tcpServer.stopThreads();
            // Wakes the input thread after the stop request, and the socket is closed last.
            // Clearing the fields afterwards means no further event is forwarded.
            tcpServer.notifyInputThread();
            tcpServer.closeServerSocket();
        }
        tcpServer = null;
        actMessenger = null;
        serviceMessenger = null;
        handler = null;
    }
}
