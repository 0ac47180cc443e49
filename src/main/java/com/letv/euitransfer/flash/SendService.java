/*
 * Bound service on the sending side that extracts data in a thread pool and hands it to a network
 * transport. Clients get the Messenger from onBind, and receiveHandler dispatches their messages:
 * register (what 1), start the transport (what 17), cancel, restart and selection change. Worker
 * tasks post results back to the same handler, which records loaded type ids and app package
 * names, pushes them to SendServer when one exists and tells registered clients when extraction is
 * complete. The Handler is created on the service's main thread, so both result lists change only
 * on that thread.
 */
package com.letv.euitransfer.flash;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.AppInfo;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.tcp.SendServer;
import com.letv.euitransfer.flash.tcp.TcpClient;
import com.letv.euitransfer.flash.threads.AppDatasCreator;
import com.letv.euitransfer.flash.threads.DataCreator;
import com.letv.euitransfer.flash.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SendService extends Service {

  private static final String TAG = "SendService";

  /**
   * Messengers registered with what 1; they get forwarded APPDATA_CREATE messages and
   * ALL_DATA_OVER.
   */
  private ArrayList<Messenger> clients = new ArrayList<>();

  private SendServer sendServer;

  private TcpClient tcpClient;

  private ArrayList<Integer> loadTpeslist = new ArrayList<>();

  private ArrayList<String> loadAppslist = new ArrayList<>();

  ExecutorService pool;

  /**
   * Types that DataCreator extracts; loadDatas skips ids already in loadTpeslist, and with six
   * types and five pool threads at least one task waits.
   */
  int[] types = { Constants.MY_APPDATA_ID, Constants.MY_SYSTEM_DATA, Constants.MY_CALLS_ID,
      Constants.MY_MSG_ID, Constants.MY_CONTACT_ID, Constants.WIFI_ID };

  /**
   * False while an app load is pending; loadAppDatas(true) starts a new run only when it is true,
   * so selection changes never overlap a running load.
   */
  private boolean appdataover;

  AppDatasCreator datasCreator;

  /** 接受消息的Handler */
  public Handler receiveHandler = new Handler() {
    @Override public void handleMessage(Message msg) {

      switch (msg.what) {
        // 监听客户端 连接
        case 1:
          clients.add(msg.replyTo);
          toCheckComplete();
          break;
        case 17:
          // This messenger receives every message that falls to the default branch.
          sendMessenger = msg.replyTo;
          startTcp();
          break;
        case Constants.SOCKET_CONCEL:
          concelTcp();
          break;
        case Constants.SOCKET_RESTART:
          startTcp();
          break;
        case Constants.APPSELECT_CHANGE:
          loadAppDatas(true);
          break;
        case Constants.DATA_CREATE:
          // arg1 is the type id; a failed type is not recorded, so a later DATA_CHANGE reload
          // queues it again.
          boolean isSuccess = (boolean) msg.obj;
          if (isSuccess) {
            loadTpeslist.add(msg.arg1);
          }
          Log.e(TAG, "data_create:" + loadTpeslist.size());
          if (sendServer != null) {
            sendServer.changeTypsList(loadTpeslist);
          }
          toCheckComplete();
          break;
        case Constants.APPDATA_CREATE:
          AppInfo appiInfo = (AppInfo) msg.obj;
          if (appiInfo != null) {
            try {
              loadAppslist.add(appiInfo.packageName);
            } catch (Exception e) {
            }
          }
          Log.e(TAG, "appdata_create");
          if (sendServer != null) {
            sendServer.changeAppsList(loadAppslist);
          }
          // Clients receive each finished app with the original what, args and AppInfo.
          sendAllMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
          break;
        case Constants.APPDATA_OVER:
          appdataover = true;
          toCheckComplete();
          Log.e(TAG, "data_over");
          if (sendServer != null) {
            sendServer.changeAppLoadStatus(appdataover);
          }
          break;
        case Constants.DATA_LOAD_FETCH:

          if (sendServer != null) {
            sendServer.changeAppsList(loadAppslist);
            sendServer.changeTypsList(loadTpeslist);
            sendServer.changeAppLoadStatus(appdataover);
          }
          break;
        case Constants.SOCKET_VERSION_CHANGE:
          toCheckComplete();
          break;
        case Constants.DATA_CHANGE:
          Log.e(TAG, "dataChange");
          loadDatas();
          break;
        default:
          // 其他消息转发给发送端
          sendMessageData(sendMessenger, msg.what, msg.arg1, msg.arg2, msg.obj);
      }
      super.handleMessage(msg);
    }
  };



  /**
   * Once set, toCheckComplete stops broadcasting ALL_DATA_OVER; nothing resets it, including
   * SOCKET_CONCEL.
   */
  private boolean isStartTcp = false;

  private void startTcp() {
    // Version 2.0 uses SendServer, seeded with the lists loaded so far; other versions use
    // TcpClient, which gets only the handler.
    if (TransferApplication.getInstance().getVersion().equalsIgnoreCase("2.0")) {
      sendServer = new SendServer(getApplicationContext(), receiveHandler);
      sendServer.updateAppsList(loadAppslist);
      sendServer.updateTypsList(loadTpeslist);
      sendServer.start();
    } else {
      tcpClient = new TcpClient(getApplicationContext(), receiveHandler);
      tcpClient.getThread().start();
    }
    isStartTcp = true;
  }

  private void concelTcp() {
    try {
      if (TransferApplication.getInstance().getVersion().equalsIgnoreCase("2.0")) {
        sendServer.Concel();
      } else {
        tcpClient.Concel();
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  private void toCheckComplete() {
    if (checkIsComplete()) {
      Log.e(TAG, "all_complete");
      if (!isStartTcp) {
        sendAllMessage(Constants.ALL_DATA_OVER, 0, 0, null);
      }
    }
  }

  /**
   * 检查数据是否提取完成
   */
  private boolean checkIsComplete() {
    Log.e(TAG,"version:"+TransferApplication.getInstance().getVersion());
    // Version 2.0 counts as complete at once; otherwise every category item id must be loaded,
    // e.g. items 1 and 3 with loadTpeslist [1] gives false, and an empty category list gives true.
    if (!TransferApplication.getInstance().getVersion().equalsIgnoreCase("2.0")) {

      List<HolderItem> itemLists = TransferApplication.getInstance().getCategoryDataList();
      for (HolderItem item : itemLists) {
        if (!loadTpeslist.contains(item.item_id)) {
          return false;
        }
      }
    }
    return true;
  }

  private void sendAllMessage(int what, int arg1, int arg2, Object obj) {
    if (clients != null) {
      for (int i = 0; i < clients.size(); i++) {
        sendMessageData(clients.get(i), what, arg1, arg2, obj);
      }
    }
  }

  /**
   * Null messengers are skipped and send failures ignored, so a dead client does not stop the loop
   * in sendAllMessage.
   */
  private void sendMessageData(Messenger senclient, int what, int arg1, int arg2, Object obj) {
    if (senclient != null) {
      try {
        senclient.send(Message.obtain(null, what, arg1, arg2, obj));
      } catch (Exception e) {
      }
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    pool = Executors.newFixedThreadPool(5);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    Log.e(TAG, "onstart");
    loadDatas();
    return super.onStartCommand(intent, flags, startId);
  }

  private void loadDatas() {
    loadAppDatas();
    for (int j = 0; j < loadTpeslist.size(); j++) {
      Log.e(TAG, "loadTypes:" + String.valueOf(loadTpeslist.get(j)));
    }
    // Only missing types are queued, so a reload re-runs failed types while app data is reloaded
    // in full each time.
    for (int i = 0; i < types.length; i++) {
      if (!loadTpeslist.contains(types[i])) {
        DataCreator creator = new DataCreator(this, receiveHandler, types[i]);
        pool.execute(creator);
      }
    }
  }

  private void loadAppDatas(boolean isChangeSelect) {
    if (appdataover) {
      appdataover = false;
      List<AppInfo> lists = null;
      if (isChangeSelect)
        lists = TransferApplication.getInstance().getAppsDatasSelect();
      datasCreator = new AppDatasCreator(this, lists, receiveHandler, loadAppslist);
      pool.execute(datasCreator);
    }
  }

  @Override public void onDestroy() {
    // Stops a running app loader first; shutdown still runs queued tasks but accepts no new ones.
    if (datasCreator != null)
      datasCreator.setCancel(true);
    // A send still running ends with the service.
    concelTcp();
    pool.shutdown();
    receiveHandler = null;
    sendMessenger = null;
    clients.clear();
    clients = null;
    super.onDestroy();
  }

  private void loadAppDatas() {
    appdataover = false;
    datasCreator = new AppDatasCreator(this, null, receiveHandler, loadAppslist);
    pool.execute(datasCreator);
  }

  private Messenger sendMessenger;

  /**
   * Declared after receiveHandler, so field initialization order gives it a non-null handler.
   */
  public final Messenger receiveMessenger = new Messenger(receiveHandler);

  @Override public IBinder onBind(Intent intent) {
    return receiveMessenger.getBinder();
  }
}
