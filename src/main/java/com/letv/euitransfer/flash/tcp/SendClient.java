/*
 * Drives one socket connection that sends queued files to a receiver. run() takes the next
 * FileItem from the shared SendServer, and sendFileObj writes a JSON header, waits for the reply
 * and, on "confirm", streams the bytes with sendFile and reads an acknowledgement. Progress
 * accumulates in send_tmp and reaches the server in batches, with negative amounts on error. The
 * loop ends when the queue is empty, the receiver reports all files received, or a failure or
 * cancel sets isConcel; the client then removes itself from the server and closes its socket.
 */
package com.letv.euitransfer.flash.tcp;

import android.util.Log;

import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.utils.FilesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SendClient implements Runnable {
    public static String TAG = "SendClient";
    private Socket mySocket;
    private SendServer sendServer;
    /**
     * Stop flag checked by the run loop, the file copy loop and getMessage; once it is true, the
     * client finishes its current step and exits.
     */
    private boolean isConcel;
    private int myId;
    /**
     * Progress bytes counted but not yet reported to the server.
     */
    private long send_tmp;
    /**
     * Batch threshold: progress is reported only once send_tmp reaches this many bytes.
     */
    private long mini_change = 256000L;

    public SendClient(int id, SendServer server, Socket socket, long miniChange) {
        sendServer = server;
        mySocket = socket;
        isConcel = false;
        if (mini_change >= 100) {
            mini_change = miniChange;
        }
        myId = id;
    }

    public boolean isConcel() {
        return isConcel;
    }

    public int getMyId() {
        return myId;
    }

    // 当一个socket发送完毕被终止前，调用该方法
    private void telServerMyOver() {
        // Setting the flag first stops the run loop before the server drops this client by id.
        isConcel = true;
        sendServer.removeOneClient(myId);
    }

    public void Concel() {
        isConcel = true;
    }

    @Override
    public void run() {
        while (!isConcel) {
            FileItem obj = sendServer.getFileItem();
            Log.e(TAG, "fileItem:" + obj);
            if (obj == null) {
                telServerMyOver();
                break;
            }
            try {
                // Marks the item as unfinished and in progress before sending; the later true
                // update and removeSendingObj in finally close both states.
                sendServer.updateOverList(obj, false);
                sendServer.addSendingObj(obj);
                sendFileObj(obj);
                // 需要特殊处理的
                long size = obj.getProbablySize();
                // An estimated item is reported as its estimate: its real length was already
                // counted, so the difference is added here. For example, an estimate of 10000000
                // with a file of 8000000 adds 2000000, and any unbatched remainder in send_tmp is
                // flushed in the same update.
                if (size > 0) {

                    File file = new File(obj.getFullPath());
                    try {
                        send_tmp = send_tmp + (size - file.length());
                    } catch (Exception e) {
                    }
                }
                sendServer.updataProcess(obj.getType(), send_tmp);
                send_tmp = 0;
                sendServer.updateOverList(obj, true);

            } catch (Exception e) {
                // Any failure ends this client: the item is reported as failed and no further
                // items are taken.
                Log.e(TAG, e.getMessage(), e);
                isConcel = true;
                sendServer.sendFailItemObj(obj);
            } finally {
                sendServer.removeSendingObj(obj);
            }
        }
        telServerMyOver();
        try {
            mySocket.close();
        } catch (Exception e) {

        }

        try {
            mySocket = null;
        } catch (Exception e) {

        }
    }

    private void sendFileObj(FileItem obj) throws Exception {
        Log.e(TAG, myId + "sendFile:" + obj.getFullPath() + "--"
                + obj.getmName());
        if (obj == null) {
            return;
        }
        // An item that still needs loading is not sent. The server gets code 20 and the receiver
        // gets a wait message, and the exception makes run mark the item failed and stop.
        if (obj.isNeedLoad()) {
            sendServer.sendMyMesage(20, null);
            sendMessage(FilesHelper.getSendMsg("eui_wait"),mySocket.getOutputStream());
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            throw new Exception();
        }

        File file = null;
        try {
            file = new File(obj.getFullPath());
        } catch (Exception e) {
        }

        if (file == null) {
            obj.setmSize(0L);
        }

        // Directories and non-regular files are announced with size 0, so the receiver expects no
        // body.
        if (file.isDirectory()) {
            obj.setmSize(0L);
        }

        if (!file.isFile()) {
            obj.setmSize(0L);
        }

        String msg = FilesHelper.getFileJsonData(obj);
        if (msg != null) {
            sendMessage(msg,mySocket.getOutputStream());
            String fileMsg = getMessage(mySocket.getInputStream());
            Log.e(TAG, myId + "fileMsg:" + fileMsg);
            // The receiver's reply decides the path: null is a timeout, eui_concel cancels the
            // whole server, confirm means the body is sent, and any other reply means the body is
            // skipped.
            if (fileMsg == null) {
                throw new SocketException();
            } else if (fileMsg
                    .equalsIgnoreCase("eui_concel")) {
                sendServer.Concel();
            } else if (fileMsg.equals("confirm")) {
                sendFile(obj, mySocket.getOutputStream());
                String over = getMessage(mySocket.getInputStream());
                Log.e(TAG, "over:" + over);
                // 如果socket被抛出异常，serverSocket 会抛出一个SocketException，这为了区分是不是服务器端
                // 主动结束。

                if (over == null) {
                    throw new Exception();
                } else if (over.equals("accepted")) {

                } else if (over.equals("files_received")) {
                    telServerMyOver();
                    sendServer.setSendOver();
                } else if (over.equals("files_error")) {
                    // On files_error, the item's size is subtracted from progress before the
                    // failure is raised.
                    sendProcessErrorMessage(obj.getType(), 0 - obj.getMSize());
                    throw new Exception();
                }
            } else {
                // an estimated item counts its real length here; run() adds the rest of the estimate
                long size = obj.getProbablySize() > 0 ? file.length() : obj.getMSize();
                sendProcessMessage(obj.getType(), size);
                if (fileMsg.equalsIgnoreCase("files_received")) {
                    telServerMyOver();
                    sendServer.setSendOver();
                }
            }
        }
    }

    public void sendMessage(String msg,OutputStream outputStream) throws Exception {
        outputStream.write(msg.getBytes());
        outputStream.flush();
    }

    public void sendFile(FileItem obj, OutputStream outputStream) throws Exception {
        // 首先获取文件的路径，创建缓冲区
        String type = null;
        long sendLength=0L;
        FileInputStream mInputStream = null;
        try {
            String path = obj.getFullPath();
            type = obj.getType();
            mInputStream = new FileInputStream(
                    new File(path));
            // Copies the file in 256 KB chunks and counts each written chunk toward progress; the
            // loop also stops early once isConcel turns true.
            byte[] buffer = new byte[256 * 1024];

            int temp = 0;
            // 把文件里面的数据写入buffer
            while ((temp = mInputStream.read(buffer)) != -1 && !isConcel) {
                // 把数据往服务器端发送
                outputStream.write(buffer, 0, temp);
                sendLength=sendLength+temp;
                sendProcessMessage(type, temp);
                outputStream.flush();
            }
        } catch (SocketException e) {
            // Reverses the bytes sent so far for this file by reporting them as a negative amount,
            // then rethrows.
            sendProcessErrorMessage(type, 0L - sendLength);
            throw e;
        } catch (Exception e) {
            sendProcessErrorMessage(type, 0L - sendLength);
            Log.e(TAG, e.getMessage(), e);
            throw e;
        } finally {
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void sendProcessMessage(String type, long size) {
        send_tmp = send_tmp + size;
        // With a threshold of 256000, chunks of 200000 and then 100000 first hold 200000, then
        // report 300000 and reset send_tmp to 0.
        if (send_tmp >= mini_change) {
            sendServer.updataProcess(type, send_tmp);
            send_tmp = 0L;
        }
    }

    private void sendProcessErrorMessage(String type, long size) {
        sendServer.updataProcess(type, size);
    }

    /**
     * Waits up to 5 seconds for data, then reads until it has at least the byte count first
     * reported by available(). Returns null on timeout or cancel.
     */
    public String getMessage(InputStream inputStream) throws Exception {
        int length = 0;
        int loadLength = 0;
        long times = System.currentTimeMillis();
        if (inputStream != null) {
            // 从传递过来的输入流中读取信息
            while (length == 0 && !isConcel) {
                // Busy-polls available() until bytes arrive. More than 5 seconds of waiting
                // returns null, and a cancel during the wait leaves length at 0 and returns null
                // below.
                length = inputStream.available();
                if (System.currentTimeMillis() - times > 5000L) {
                    // 如果等待超过5秒，则认为网络已断开
                    return null;
                }
            }

            // 创建存储信息的字符串数据
            byte[] buffer = new byte[1024];
            int temp = 0;
            // 所有读取的内容都拼接到msg字符串中
            String msg = "";

            // 若是已有其他线程cancel 则立即结束
            if (isConcel) {
                return null;
            }
            // Reads 1024-byte chunks, decoding each with the platform default charset, until at
            // least the polled byte count has arrived or the stream ends.
            while ((temp = inputStream.read(buffer, 0, buffer.length)) != -1) {
                msg = msg + new String(buffer, 0, temp);
                loadLength = loadLength + temp;

                if (loadLength >= length) {
                    break;
                }
            }

            // 返回接收到的字符串
            return msg;
        } else {
            return null;
        }
    }
}
