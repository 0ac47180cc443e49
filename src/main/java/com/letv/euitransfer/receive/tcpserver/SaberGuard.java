/*
 * A watchdog thread that, while the server's loop runs, checks every 10 seconds whether any client
 * is connected. A check with clients resets the failure count, and each check without clients
 * raises it. Once the count reaches MaxTryTime, the guard sets CONNECT_FAIL and closes the server.
 */
package com.letv.euitransfer.receive.tcpserver;

import android.util.Log;

import com.letv.euitransfer.receive.tcpserver.NewTcpServer.ServerState;

/**
 * server 守护线程,用于检查server是否出现无反应状态，在多次无响应的情况下，关闭server
 */
public class SaberGuard extends Thread {

    private NewTcpServer myServer;
    private String TAG = "SaberGuard";

    private long sleepTime = 10 * 1000;
    /**
     * Allows 29 checks (about 290 seconds) before the first client; isServerOk lowers it to 6
     * (about 60 seconds) once a client has been seen.
     */
    private int MaxTryTime = 29;

    public SaberGuard(NewTcpServer server) {
        Log.e(TAG, "saberGuard");
        myServer = server;
    }

    public void run() {
        int failTime = 0;
        boolean isloop = isServerLive();
        Log.e(TAG, "isLoop:" + isloop);
        while (isServerLive()) {
            Log.e(TAG, "failTime" + failTime);
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {

            }
            if (isServerOk()) {
                failTime = 0;
                continue;
            } else {
                failTime++;
            }
            if (failTime >= MaxTryTime)
                closeServer();
        }
        Log.e(TAG, "over");
    }

    public boolean isServerLive() {
        boolean ret = false;
        try {
            ret = myServer.isLoop();
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    public void closeServer() {
        try {

            myServer.setServerState(ServerState.CONNECT_FAIL);
            myServer.closeAllSelf();
        } catch (Exception e) {
        }
    }

    public boolean isServerOk() {
        boolean ret = false;
        try {

            int clients = myServer.getmClients().size();
            if (clients > 0) {
                // From this point on, an empty client list is tolerated for only 6 checks in a
                // row.
                MaxTryTime = 6;
                return true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

}
