/*
 * Runs on its own thread as the sending side of a Wi-Fi transfer. It joins the receiver's network
 * described by a NetModel and opens TCP connections. On each connection it runs a text handshake:
 * eui_ok2 answered by connect_ok, then the list header answered by json_ok or over_size. Each
 * socket that gets through is handed to a SendClient on a three-thread pool. The pending file
 * queue, the client map, the in-flight list and the per-type totals are all guarded by locking on
 * the static TAG string. Public methods let callers take the next item, requeue failures, and
 * report progress, which reaches the Handler through a two-thread executor. When the loop ends,
 * the final sendState picks the Handler message, and for cancel or completion it also picks a
 * closing notice sent on a fresh connection.
 */
package com.letv.euitransfer.flash.tcp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.model.ItemDataObj;
import com.letv.euitransfer.flash.model.NetModel;
import com.letv.euitransfer.flash.model.SendListHeader;
import com.letv.euitransfer.flash.model.SendingModel;
import com.letv.euitransfer.flash.model.StatusModel;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.euitransfer.flash.utils.StringUtils;
import com.letv.euitransfer.flash.utils.WifiAdmin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SendServer extends Thread
{
    public static String TAG = "SendServer";

    /**
     * When true, run() skips the closing notice to the receiver. Both setSendOver and setEndOver
     * set it.
     */
    private boolean isEndOver = false;
    /**
     * Exit flag for run()'s connection loop. It also ends getMessage's wait, the three-try connect
     * loop and attachWifi's wait.
     */
    private boolean isConcel = false;
    private long totalSize;
    /**
     * Used only to serialize the submission of progress tasks in updataProcess.
     */
    private Object progressLock = new Object();
    /**
     * Counts failed connections and handshakes since the last socket that opened; it is reset to 0
     * whenever a socket opens. Once it exceeds 5, run() ends with CONNECT_FAIL.
     */
    private int failTime;

    /**
     * Upper bound on simultaneous clients once the header is accepted (OK_TOSEND); before that
     * isNeedAddClient allows only one.
     */
    private final int CLIENT_ZISE = 2;
    /**
     * Type ids whose data is ready, as reported through updateTypsList and changeTypsList;
     * isLoadOk looks items up here.
     */
    private ArrayList<Integer> loadTypsList = new ArrayList<Integer>();
    /**
     * Package names whose app data is ready; isLoadOk accepts items whose load package is listed
     * here.
     */
    private ArrayList<String> loadAppDataList = new ArrayList<String>();
    /**
     * Queue of items still to send, taken from the list header. getFileItem removes entries, while
     * sendFailItemObj and addFileItem append them. An empty queue with no clients ends the run.
     */
    private List<FileItem> mFiles;
    private String curType;

    public static Context mContext;
    public static String TENCENTPM = "com.tencent.mm";

    /**
     * Items currently being sent; each progress snapshot carries this list.
     */
    private ArrayList<FileItem> sendingLists = new ArrayList<FileItem>();
    /**
     * Items that have failed once; see sendFailItemObj for how they are requeued.
     */
    private ArrayList<FileItem> failLists = new ArrayList<FileItem>();
    /**
     * Items that have failed twice; sendFailItemObj no longer requeues them.
     */
    private ArrayList<FileItem> secondFailLists = new ArrayList<FileItem>();
    private Handler myHandler;
    /**
     * Tracks handshake progress and, once the loop ends, the outcome that the final switch in
     * run() turns into a Handler message.
     */
    private SendState sendState = SendState.READY;

    /**
     * Per-type totals (count and bytes) keyed by the item's type string, sent along with every
     * progress snapshot.
     */
    private HashMap<String, ItemDataObj> mSendOveList = new HashMap<String, ItemDataObj>();

    /**
     * Runs SendClient tasks. It has three threads, while isNeedAddClient keeps at most CLIENT_ZISE
     * clients registered.
     */
    private ExecutorService pool;
    /**
     * Posts Handler messages from its own threads so the caller does not do the posting.
     */
    private ExecutorService executorService;
    /**
     * Active clients keyed by each client's getMyId(). It is read and changed only under the TAG
     * lock.
     */
    private HashMap<Integer, SendClient> mClients = new HashMap<Integer, SendClient>();

    public void setEndOver(boolean isEndOver)
    {
        this.isEndOver = isEndOver;
    }

    /**
     * Stops the accept loop and cancels every client. The context stays: run() still joins the
     * receiver's network with it to send the closing notice.
     */
    public void Concel()
    {
        isConcel = true;
        sendState = SendState.CONCEL;
        concelAllClients();
    }

    /**
     * Calls Concel on every registered client while holding the TAG lock. The entries stay in the
     * map until updateClients or removeOneClient drops them.
     */
    private void concelAllClients()
    {
        synchronized (TAG)
        {
            Iterator<Map.Entry<Integer, SendClient>> iter = mClients.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<Integer, SendClient> entry = iter.next();
                SendClient client = entry.getValue();
                client.Concel();
            }
        }
    }

    /**
     * The normal path is READY, then CONNECTED after connect_ok, then OK_TOSEND after json_ok.
     * CONNECT_FAIL, OVERSIZE, CREATE_FAIL, CONCEL and SEND_VOER are set together with isConcel and
     * end the loop.
     */
    private enum SendState
    {
        READY, CONNECT_FAIL, OVERSIZE, CONNECTED, OK_TOSEND, CREATE_FAIL, CONCEL, SEND_VOER;
    }

    public SendServer(Context context, Handler handler)
    {
        // mContext is static, so the context given to the most recent instance is the one every
        // instance uses.
        mContext = context;
        myHandler = handler;
        pool = Executors.newFixedThreadPool(3);
        executorService = Executors.newFixedThreadPool(2);
    }

    /**
     * Replaces the ready-type list, whereas changeTypsList only adds types that are missing.
     */
    public void updateTypsList(ArrayList<Integer> types)
    {
        synchronized (TAG)
        {
            loadTypsList.clear();
            loadTypsList.addAll(types);
        }
    }

    public void updateAppsList(ArrayList<String> infos)
    {
        synchronized (TAG)
        {
            loadAppDataList.clear();
            loadAppDataList.addAll(infos);
        }
    }

    public void changeTypsList(ArrayList<Integer> types)
    {
        synchronized (TAG)
        {
            try
            {
                for (Integer type : types)
                {
                    if (!loadTypsList.contains(type))
                    {
                        loadTypsList.add(type);
                    }
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Once true, isLoadOk accepts every item that fails the type check, whatever its package.
     */
    private boolean isAppLoadOver = false;

    public void changeAppLoadStatus(boolean isOver)
    {
        isAppLoadOver = isOver;
    }

    /**
     * Adds each package not already present, so repeated reports cause no duplicates.
     */
    public void changeAppsList(ArrayList<String> apps)
    {
        synchronized (TAG)
        {
            try
            {
                for (String packageName : apps)
                {
                    if (!loadAppDataList.contains(packageName))
                    {
                        loadAppDataList.add(packageName);
                    }
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    @Override
    public void run()
    {
        super.run();
        failTime = 0;
        PowerManager powerManager = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running for the whole transfer; it is released after
        // the final switch.
        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "transfer");
        lock.acquire();
        NetModel model = TransferApplication.getInstance().getMyNet();
        if (model == null)
        {
            // With no receiver network known, only the failure message is sent. sendState stays
            // READY, so the final switch sends nothing more.
            myHandler.sendEmptyMessage(Constants.SOCKET_CONNECT_FAIL);
        }
        else
        {
            myHandler.sendEmptyMessage(Constants.SOCKET_CREATE_HEADER);
            TransferApplication.getInstance().isLoadCacheData = false;
            TransferApplication.getInstance().systemCacheToSendLists.clear();
            ArrayList<Integer> types = new ArrayList<Integer>();
            // The header is built from a copy of the ready types taken now, so later updates to
            // loadTypsList do not change it.
            types.addAll(loadTypsList);
            SendListHeader header = FilesHelper.getSendListHeader(mContext,
                    myHandler, types);
            String tcpHeader = null;
            // A missing header sets CREATE_FAIL and isConcel, so the loop never runs. The final
            // switch has no case for CREATE_FAIL.
            if (header == null || header.getListsHeader() == null)
            {
                sendState = SendState.CREATE_FAIL;
                isConcel = true;
            }
            else
            {
                tcpHeader = header.getListsHeader();
                TransferApplication.getInstance().setTotalSize(
                        header.getTotalSize());
                mFiles = header.getmLists();
            }
            int clientFailTime = 5;
            Socket socket;

            // A hundredth of a percent of the total size. For example, 50,000,000 bytes gives
            // 5000. The value is passed to every SendClient and is 0 when there is no header.
            long mini_change = header != null ? header.getTotalSize() / 10000 : 0;
            while (!isConcel)
            {
                // isNeedAddClient also detects the end of the transfer and sets SEND_VOER and
                // isConcel itself.
                if (isNeedAddClient())
                {
                    // After this sets isConcel, the getOneClient call below returns null, because
                    // its connect loop checks isConcel.
                    if (failTime > clientFailTime)
                    {
                        isConcel = true;
                        sendState = SendState.CONNECT_FAIL;
                    }
                    socket = getOneClient(model);
                    if (socket != null)
                    {
                        failTime = 0;
                        myHandler.sendEmptyMessage(Constants.SOCKET_CONNECT_SUCESS);
                        try
                        {
                            // Sets a 5-second read timeout and disables Nagle. Linger of 30
                            // seconds lets close wait for unsent data, and keepalive is on.
                            socket.setSoTimeout(5000);
                            socket.setTcpNoDelay(true);
                            socket.setSoLinger(true, 30);
                            socket.setKeepAlive(true);
                            // The first socket gets the full greeting, and sockets opened while
                            // CONNECTED only resend the header. Once OK_TOSEND, no case matches
                            // and the socket goes straight to a new client.
                            switch (sendState)
                            {
                                case READY:
                                    sendMessage("eui_ok2", socket.getOutputStream());
                                    String ok = getMessage(socket.getInputStream());

                                    // A null reply from getMessage makes equals throw, which the
                                    // catch below counts as a failure. A reply other than
                                    // connect_ok leaves the state at READY but still waits for a
                                    // second reply.
                                    if (ok.equals("connect_ok"))
                                    {
                                        sendState = SendState.CONNECTED;
                                        sendMessage(tcpHeader,
                                                socket.getOutputStream());
                                    }
                                    String tolMsg = getMessage(socket
                                            .getInputStream());
                                    // A reply that is neither json_ok nor over_size leaves the
                                    // state unchanged, and the socket is still given to a client
                                    // below.
                                    if (tolMsg.equals("json_ok"))
                                    {
                                        sendState = SendState.OK_TOSEND;
                                    }
                                    else
                                    {
                                        // over_size ends the run, and the final switch reports
                                        // SOCKET_OVERSIZE.
                                        if ("over_size".equals(tolMsg))
                                        {
                                            sendState = SendState.OVERSIZE;
                                            isConcel = true;
                                        }
                                    }
                                    break;
                                case CONNECTED:
                                    sendMessage(tcpHeader,
                                            socket.getOutputStream());
                                    String tolMsg2 = getMessage(socket
                                            .getInputStream());
                                    if (tolMsg2.equals("json_ok"))
                                    {
                                        sendState = SendState.OK_TOSEND;
                                    }
                                    else
                                    {
                                        if ("over_size".equals(tolMsg2))
                                        {

                                            sendState = SendState.OVERSIZE;
                                            isConcel = true;
                                        }
                                    }
                                    break;
                            }
                        }
                        catch (Exception e)
                        {
                            // A failed handshake closes the socket and counts toward the limit of
                            // 5. The continue skips creating a client, so the next pass tries
                            // again.
                            failTime++;
                            try
                            {
                                socket.close();
                            }
                            catch (Exception e1)
                            {
                            }
                            continue;
                        }
                        SendClient client = new SendClient(
                                socket.getLocalPort(), this, socket,mini_change);
                        pool.execute(client);
                        addOneClient(client);
                    }
                    else
                    {
                        // A connection that fails to open counts against failTime only when no
                        // client is running, so a failed extra connection does not end a transfer
                        // that is still moving.
                        if (mClients.size() == 0)
                        {
                            failTime++;
                        }
                    }
                }
                else
                {
                    try
                    {
                        // No client is needed, so the loop polls again after one second.
                        Thread.sleep(1000);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        if (mFiles != null)
        {
            for (int i = 0; i < mFiles.size(); i++)
            {
                Log.e(TAG, "path:" + mFiles.get(i).getFullPath());
            }
        }
        Log.e(TAG, "sendState:" + sendState);
        switch (sendState)
        {
            case CONNECT_FAIL:
                myHandler.sendEmptyMessage(Constants.SOCKET_EXCEPTION);
                break;
            case OVERSIZE:
                myHandler.sendEmptyMessage(Constants.SOCKET_OVERSIZE);
                break;
            case CONCEL:
                // setSendOver sets isEndOver, so completion through it sends no notice. Completion
                // detected by isNeedAddClient leaves isEndOver as it was and sends all_file_over.
                if (!isEndOver)
                {
                    sendLastMessage(FilesHelper.getSendMsg("eui_concel"), model);
                }
                myHandler.sendEmptyMessage(Constants.SOCKET_SEND_CANCEL);
                break;
            case SEND_VOER:
                if (!isEndOver)
                {
                    sendLastMessage(FilesHelper.getSendMsg("all_file_over"),
                            model);
                }
                myHandler.sendEmptyMessage(Constants.SOCKET_SUCCESS);
                break;
            default:
                break;
        }
        try
        {
            lock.release();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Makes up to two attempts, and each attempt uses the overload that tries to connect up to 20
     * times. A null socket makes getOutputStream throw, which is logged. Closing it in finally
     * then fails quietly.
     */
    private void sendLastMessage(String msg, NetModel model)
    {
        int i = 0;
        Socket socket;
        boolean isOver = false;
        while (i < 2)
        {
            if (isOver)
            {
                break;
            }
            i++;
            socket = getOneClient(model, false);
            Log.e(TAG, "socket:" + socket);
            try
            {
                sendMessage(msg, socket.getOutputStream());
                isOver = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            finally
            {
                try
                {
                    socket.close();
                }
                catch (Exception eq)
                {
                }
            }
        }
    }

    /**
     * Adds size to the type's byte total, then queues a task that builds a SendingModel from
     * mSendOveList and sendingLists as they are when the task runs.
     */
    public void updataProcess(String type, long size)
    {
        if (type != null)
        {
            updateOverListBuffer(type, size);
            synchronized (progressLock)
            {
                executorService.execute(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        SendingModel model = new SendingModel(mSendOveList,
                                sendingLists, size);
                        myHandler.obtainMessage(Constants.SEND_TMP_PROCESS2, model).sendToTarget();
                    }
                });
            }
        }
    }

    /**
     * Posts the message from an executor thread, so messages sent through here can arrive after
     * messages posted directly.
     */
    public void sendMyMesage(final int what, final Object obj)
    {
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                myHandler.obtainMessage(what, obj).sendToTarget();
            }
        });
    }

    /**
     * Posts on the caller's thread, unlike sendMyMesage.
     */
    public void sendStatusMessage(StatusModel model)
    {
        myHandler.obtainMessage(Constants.SEND_STATUS_CHANGE, model).sendToTarget();
    }

    /**
     * Marks the transfer complete: the loop exits with SEND_VOER, and because isEndOver is set, no
     * closing notice is sent.
     */
    public void setSendOver()
    {
        isEndOver = true;
        isConcel = true;
        sendState = SendState.SEND_VOER;
    }

    /**
     * With files pending, it asks for a client while fewer than 1 exist before OK_TOSEND, or fewer
     * than 2 after. For example, in OK_TOSEND with one client it returns true. With an empty
     * queue, it prunes finished clients and ends the run when none are still working.
     */
    public boolean isNeedAddClient()
    {
        boolean isNeed = false;
        Log.e(TAG, "mFiles:" + mFiles.size() + "--clients:" + getClientSize());
        if (mFiles.size() == 0 && getClientSize() == 0)
        {
            isConcel = true;
            sendState = SendState.SEND_VOER;
        }
        else if (mFiles.size() == 0)
        {
            if (!updateClients())
            {
                isConcel = true;
                sendState = SendState.SEND_VOER;
            }
        }
        else
        {
            if (sendState != SendState.OK_TOSEND)
            {
                if (getClientSize() < 1)
                {
                    isNeed = true;
                }
            }
            else
            {
                if (getClientSize() < CLIENT_ZISE)
                {
                    isNeed = true;
                }
            }
        }
        return isNeed;
    }

    /**
     * Drops null or cancelled clients from the map and returns true if at least one other client
     * remains.
     */
    public boolean updateClients()
    {
        boolean isWork = false;
        try
        {
            synchronized (TAG)
            {
                Iterator<Map.Entry<Integer, SendClient>> iter = mClients.entrySet()
                        .iterator();

                while (iter.hasNext())
                {
                    Map.Entry<Integer, SendClient> entry = iter.next();
                    SendClient client = entry.getValue();
                    if (client == null || client.isConcel())
                    {
                        iter.remove();
                        Log.e(TAG, "remove one client");
                    }
                    else
                    {
                        Log.e(TAG, "is still work");
                        isWork = true;
                    }

                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        return isWork;
    }

    public int getClientSize()
    {
        synchronized (TAG)
        {
            return mClients.size();
        }
    }

    public void addOneClient(SendClient client)
    {
        synchronized (TAG)
        {
            mClients.put(client.getMyId(), client);
        }
    }

    public void removeOneClient(int id)
    {
        synchronized (TAG)
        {
            if (mClients.containsKey(id))
            {
                mClients.remove(id);
            }
        }
    }

    /**
     * Scans the queue in order and takes the first item that needs no load or whose load is ready.
     * If none is ready, it takes the last item anyway. With [A not ready, B ready] it returns B;
     * with [A not ready, B not ready] it returns B at the last index. So a non-empty queue always
     * yields an item.
     */
    public FileItem getFileItem()
    {
        FileItem obj = null;
        try
        {
            synchronized (TAG)
            {
                if (mFiles != null && mFiles.size() > 0)
                {
                    for (int i = 0; i < mFiles.size(); i++)
                    {
                        obj = mFiles.get(i);
                        if (!obj.isNeedLoad())
                        {
                            // remove(Object) removes the first entry equal to obj, which is the
                            // entry at index i unless an earlier entry is equal.
                            mFiles.remove(obj);
                            return obj;
                        }
                        else
                        {
                            if (isLoadOk(obj))
                            {
                                obj.setNeedLoad(false);
                                mFiles.remove(obj);
                                return obj;
                            }
                            else
                            {
                                if (i >= mFiles.size() - 1)
                                {
                                    Log.e(TAG, "isLoaded:" + obj.getmName());
                                    mFiles.remove(obj);
                                    return obj;
                                }
                            }

                        }
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
        return null;
    }

    /**
     * An item is ready if its load type is in loadTypsList and is not 0, or if app loading is over
     * or its package is in loadAppDataList. Every miss posts DATA_LOAD_FETCH.
     */
    private boolean isLoadOk(FileItem obj)
    {
        try
        {
            int typeID = obj.getLoadType();
            if (loadTypsList.contains(typeID) && typeID != 0)
            {
                return true;
            }
            String packageName = obj.getLoadPackageName();
            if (isAppLoadOver
                    || (packageName != null && loadAppDataList
                            .contains(packageName)))
            {
                return true;
            }
        }
        catch (Exception e)
        {

        }
        myHandler.sendEmptyMessage(Constants.DATA_LOAD_FETCH);
        return false;
    }

    public void addSendingObj(FileItem obj)
    {
        if (obj != null)
        {
            synchronized (TAG)
            {
                sendingLists.add(obj);
            }
        }
    }

    /**
     * With updateSize, an existing type's count rises by one and its byte total is left to
     * updateOverListBuffer. A new type starts at count 1 with the item's full size. Without
     * updateSize, a new type starts at 0 and 0.
     */
    public void updateOverList(FileItem obj, boolean updateSize)
    {
        if (obj != null)
        {
            String type = obj.getType();
            if (type != null)
            {
                ItemDataObj itemDataObj;
                synchronized (TAG)
                {
                    if (mSendOveList.containsKey(type))
                    {
                        itemDataObj = mSendOveList.get(type);
                        if (updateSize)
                        {
                            itemDataObj.my_count++;
                        }
                    }
                    else
                    {
                        itemDataObj = new ItemDataObj();
                        itemDataObj.my_type = type;
                        if (updateSize)
                        {
                            itemDataObj.my_count = 1;
                            itemDataObj.my_length = obj.getMSize();
                        }
                        else
                        {
                            itemDataObj.my_count = 0;
                            itemDataObj.my_length = 0;
                        }
                        mSendOveList.put(type, itemDataObj);
                    }
                }
            }
        }
    }

    /**
     * A negative delta is applied only if the total stays at zero or above. For example, total 100
     * with -40 gives 60, while total 100 with -150 is ignored and stays 100. A new type stores the
     * size as given, even a negative one.
     */
    public void updateOverListBuffer(String type, long size)
    {
        if (type != null)
        {
            synchronized (TAG)
            {
                if (mSendOveList.containsKey(type))
                {
                    ItemDataObj itemDataObj = mSendOveList.get(type);
                    if (size < 0)
                    {
                        if (itemDataObj.my_length + size >= 0)
                        {
                            itemDataObj.my_length += size;
                        }
                    }
                    else
                    {
                        itemDataObj.my_length += size;
                    }
                }
                else
                {
                    ItemDataObj itemDataObj = new ItemDataObj();
                    itemDataObj.my_type = type;
                    itemDataObj.my_count = 0;
                    itemDataObj.my_length = size;
                    mSendOveList.put(type, itemDataObj);
                }
            }
        }
    }

    public void removeSendingObj(FileItem obj)
    {
        if (obj != null)
        {
            synchronized (TAG)
            {
                if (sendingLists.contains(obj))
                {
                    sendingLists.remove(obj);
                }
            }
        }
    }

    /**
     * Maps the known type strings to Constants ids and returns -1 for any other string. A null
     * type throws.
     */
    private int getIDbyTpye(String type)
    {
        if (type.equals("contact"))
        {
            return Constants.MY_CONTACT_ID;
        }
        else if (type.equals("calls"))
        {
            return Constants.MY_CALLS_ID;
        }
        else if (type.equals("sms"))
        {
            return Constants.MY_MSG_ID;
        }
        else if (type.equals("picture"))
        {
            return Constants.MY_IMG_ID;
        }
        else if (type.equals("video"))
        {
            return Constants.MY_VIDEO_ID;
        }
        else if (type.equals("music"))
        {
            return Constants.MY_AUDIO_ID;
        }
        else if (type.equals("apk"))
        {
            return Constants.MY_APPS_ID;
        }
        else if (type.equals("appdata"))
        {
            return Constants.MY_APPDATA_ID;
        }
        else if (type.equals("systemappdata"))
        {
            return Constants.MY_PROVIDER_ID;
        }
        else if (type.equals("file"))
        {
            return Constants.MY_FILE_ID;
        }
        return -1;
    }

    /**
     * Ignored until run() has set mFiles from the header.
     */
    public void addFileItem(FileItem obj)
    {
        synchronized (TAG)
        {
            if (obj != null && mFiles != null)
            {
                mFiles.add(obj);
            }
        }
    }

    /**
     * An item that still needs loading is requeued every time without being counted. Any other
     * item is requeued on its first failure (recorded in failLists) and its second (recorded in
     * secondFailLists), then dropped. For example, a third failure finds it in secondFailLists and
     * does nothing.
     */
    public void sendFailItemObj(FileItem obj)
    {
        if (obj != null)
        {
            synchronized (TAG)
            {
                try
                {
                    if (obj.isNeedLoad())
                    {
                        Log.e(TAG, "isneedLoad");
                        try
                        {
                            // Adding at index size is the same as appending, so the item goes to
                            // the end of the queue.
                            mFiles.add(mFiles.size(), obj);
                        }
                        catch (Exception e)
                        {
                            mFiles.add(obj);
                        }
                    }
                    else
                    {
                        if (!secondFailLists.contains(obj))
                        {
                            if (failLists.contains(obj))
                            {
                                try
                                {
                                    mFiles.add(mFiles.size(), obj);
                                }
                                catch (Exception e)
                                {
                                    mFiles.add(obj);
                                }
                                secondFailLists.add(obj);
                            }
                            else
                            {
                                try
                                {
                                    mFiles.add(mFiles.size(), obj);
                                }
                                catch (Exception e)
                                {
                                    mFiles.add(obj);
                                }
                                failLists.add(obj);
                            }
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        }
    }

    /**
     * Joins the receiver's Wi-Fi first, then tries to connect up to 3 times, 200 ms apart. It
     * stops early once isConcel is set and returns null if every try fails.
     */
    private Socket getOneClient(NetModel model)
    {
        if (!attachWifi(model))
            return null;
        Socket tcpSocket = null;
        int i = 0;
        while (tcpSocket == null && !isConcel)
        {
            i++;
            if (i > 3)
                break;
            try
            {
                tcpSocket = new Socket(model.getIP(), Integer.valueOf(
                        model.getPORT()).intValue());
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e)
            {

            }
        }
        return tcpSocket;
    }

    /**
     * The parameter shadows the field, so this loop is not stopped by cancellation when called
     * with false. It tries up to 20 times, 200 ms apart.
     */
    private Socket getOneClient(NetModel model, boolean isConcel)
    {
        if (!attachWifi(model))
            return null;
        Socket tcpSocket = null;
        int i = 0;
        while (tcpSocket == null && !isConcel)
        {
            i++;
            if (i > 20)
                break;
            try
            {
                tcpSocket = new Socket(model.getIP(), Integer.valueOf(
                        model.getPORT()).intValue());
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e)
            {

            }
        }
        return tcpSocket;
    }

    /**
     * Turns Wi-Fi on (closing the access point) if it is off, and returns true at once if the
     * current SSID already matches. Otherwise it waits in 500 ms ticks and retries the connect on
     * every third tick.
     */
    private boolean attachWifi(NetModel model)
    {
        if (model == null)
            return false;
        boolean isAttach = false;

        if (!WifiAdmin.getmInstance(mContext).isWifiOpen())
        {
            WifiAdmin.getmInstance(mContext).closeApDirect(false);
            WifiAdmin.getmInstance(mContext).openWifi();
        }
        WifiInfo info = WifiAdmin.getmInstance(mContext).getCurrentWIfiInfo();
        if (!StringUtils.quotedToConvertString(info.getSSID()).equals(
                model.getSSID()))
        {
            int timeout = 10;
            int connectFailTime = 0;
            int i = 0;
            int timeScan = 3;
            // Connected to the right network ends the wait. i passing 10 or cancellation also ends
            // it.
            while (!WifiAdmin.isConnected(mContext, model.getSSID()) && !(i > timeout) && !isConcel)
            {
                if (i % timeScan == 0)
                {
                    boolean isConnect = WifiAdmin.getmInstance(mContext)
                            .connectToNewNetwork(model.getSSID(),
                                    model.getPWD());
                    Log.e(TAG, "connect:" + isConnect);
                    if (!isConnect)
                    {
                        connectFailTime++;
                    }
                    else
                    {
                        connectFailTime = 0;
                    }
                    // Three failed connects in a row force i to 12, which fails the timeout check
                    // below. For example, fails at i=0, 3 and 6 (each fail adds 3 per tick) reach
                    // this branch on the third failure.
                    if (connectFailTime > 2)
                    {
                        i = 12;
                        continue;
                    }
                }
                try
                {
                    Thread.sleep(500);
                    i++;
                    if (connectFailTime > 0)
                    {
                        i = i + 2;
                    }
                }
                catch (Exception e)
                {

                }
            }
            // If connects keep succeeding without the link coming up, i reaches 11 after about 5.5
            // seconds and the result is false. A cancellation with i still at 10 or below counts
            // as attached.
            isAttach = i <= timeout;
        }
        else
        {
            isAttach = true;
        }
        return isAttach;
    }

    /**
     * Writes the bytes in the platform default charset with no terminator or length prefix, then
     * flushes.
     */
    public void sendMessage(String msg, OutputStream outputStream)
            throws Exception
    {
        outputStream.write(msg.getBytes());
        outputStream.flush();
    }

    /**
     * Polls available() in a busy loop for up to 10 seconds and returns null on timeout or cancel.
     * Reading then stops once the bytes read reach the count seen at the first poll, so a reply is
     * expected to arrive in one piece. A null return makes the caller's equals() throw, which
     * run() counts as a failed attempt.
     */
    public String getMessage(InputStream inputStream) throws Exception
    {
        int length = 0;
        int loadLength = 0;
        long times = System.currentTimeMillis();
        String msg = "";
        if (inputStream != null)
        {
            // wait up to 10 seconds for data to become available
            while (length == 0 && !isConcel)
            {
                length = inputStream.available();
                if (System.currentTimeMillis() - times > 10000)
                {
                    return null;
                }
            }
            if (isConcel)
            {
                return null;
            }
            // A reply longer than 1024 bytes is gathered over several reads. Each read blocks for
            // at most the socket's read timeout, which is 5 seconds for sockets set up in run().
            byte[] buffer = new byte[1024];
            int temp = 0;
            while ((temp = inputStream.read(buffer, 0, buffer.length)) != -1)
            {
                msg = msg + new String(buffer, 0, temp);
                loadLength = loadLength + temp;
                if (loadLength >= length)
                    break;
            }
            return msg;
        }
        return null;
    }
}
