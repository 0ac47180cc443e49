/*
 * Runs one accepted socket on its own thread and speaks a plain-text protocol with the sender: a
 * handshake word, then a JSON manifest, then a series of file headers, each answered with a reply
 * word and, when confirmed, followed by the file's bytes, which are written to disk. Which step
 * runs next is read from the server's shared state, so a state change made by any client or by the
 * guard changes this client's next step. Progress and finished files are reported to the server as
 * they happen. When the loop ends, the client leaves the receiving list and the server, and the
 * socket is closed.
 */
package com.letv.euitransfer.receive.tcpserver;

import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.util.Log;

import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.data.CheckInfo;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.euitransfer.receive.data.ReceiveInfo;
import com.letv.euitransfer.receive.data.TypeInfo;
import com.letv.euitransfer.receive.tcpserver.NewTcpServer.ServerState;
import com.letv.euitransfer.receive.util.FileUtils;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.SocketUtils;
import com.letv.euitransfer.receive.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class ReceiveClient implements Runnable {
    private static final String TAG = "ReceiveClient";
    private boolean isLoop;
    private int myId;
    private NewTcpServer myServer;
    private Socket mySocket;
    /**
     * Header of the file now being handled; it is replaced each time a header parses and is left
     * unchanged when one does not.
     */
    private FileHeader current_header;
    /**
     * Target path taken from a CONFIRM result of checkFile; receiveFile writes there.
     */
    private String save_dir = "";
    /**
     * Count of consecutive unparseable headers on platforms below Consts.EUI_2; a parsed header
     * resets it, and at 3 the PASS branch ends the loop instead of replying.
     */
    private int failTime = 0;
    /**
     * Bytes of the current file already added to the server's progress, kept so they can be taken
     * back if the file fails or an exception ends the thread.
     */
    private long receiveLongth = 0;

    /**
     * Result codes of receiveFile, where only COMPLETE_FILE means success; STOPPED and
     * CONNECT_BREAK are also stored as the break reason in receiveFile, whose -1 means no break.
     */
    private static final int COMPLETE_FILE = 0;
    private static final int FILE_PATH_ERROR = 1;
    private static final int FILE_SIZE_ERROR = 2;
    private static final int STOPPED = 3;
    private static final int CONNECT_BREAK = 4;

    public int getMyId() {
        return myId;
    }

    public ReceiveClient(int myId, NewTcpServer newTcpServer, Socket mySocket) {
        this.myId = myId;
        isLoop = true;
        myServer = newTcpServer;
        this.mySocket = mySocket;
    }

    @Override
    public void run() {
        // Each pass runs one protocol step, until a step calls endLoop or telServerMoveMe, or an
        // exception occurs.
        while (isLoop) {
            try {
                receiveMessage();
            } catch (Exception e) {
                isLoop = false;
                // On exception, subtracts the bytes already counted for the unfinished file from
                // the shared progress.
                myServer.updateReceiveProcess(current_header, 0l - receiveLongth);
                Log.e(TAG, "id", e);
            }
        }
        // Cleanup order is: leave the receiving list, leave the server, then close the socket;
        // errors from close are ignored.
        myServer.removeFromRecingList(current_header);
        telServerMoveMe(myId);
        try {
            mySocket.close();
        } catch (Exception e2) {
        }
        try {
            mySocket = null;
        } catch (Exception e) {
        }
    }

    private ServerState getServerState() {
        return myServer.getServerState();
    }

    /**
     * telServerMoveMe also clears isLoop, so publishing a final state this way ends this client
     * after the current step.
     */
    private void setServerState(ServerState serverState) {
        telServerMoveMe(myId);
        myServer.receiveClientsState(serverState);
    }

    /**
     * True when the manifest lists no types, which means there is nothing to receive.
     */
    private boolean filterReceivedInfo(ReceiveInfo recInfo) {
        ArrayList<TypeInfo> typeInfos = recInfo.typeInfos;
        return (typeInfos.size() <= 0) ? true : false;
    }

    private void receiveMessage() throws Exception {
        ServerState serverState = getServerState();
        String msg;
        switch (serverState) {
            case READY:
                // The handshake is "eui_ok" plus one platform digit, so len is 6 + 1 = 7; for
                // "eui_ok3", platform is 3 and msg becomes "eui_ok". A non-digit throws, which
                // ends the loop through run's catch.
                int len = "eui_ok".length() + 1;
                msg = SocketUtils.readStringFromInput(
                        mySocket.getInputStream(), len);
                int platform = Integer.valueOf(msg.substring(len - 1, len));
                Log.e(TAG, "platform:" + platform);
                myServer.setPlatform(platform);
                msg = msg.substring(0, len - 1);
                if (msg.equals("eui_ok")) {
                    sendMessage(mySocket, "connect_ok");
                    myServer.setServerState(ServerState.RESP_OK);
                } else {
                    throw new Exception();
                }
                break;
            case RESP_OK:
                // The manifest arrives as a length-prefixed JSON message (see getJson); if it
                // cannot be parsed, an exception ends this client.
                ReceiveInfo recInfo = Utils
                        .parseReceiveJson(getJson(mySocket.getInputStream()));
                if (recInfo == null) {
                    Log.e(TAG, "recInfoisnull");
                    throw new Exception();
                }
                boolean not_receive = filterReceivedInfo(recInfo);
                if (not_receive) {
                    sendMessage(mySocket, "data_error");
                    myServer.setServerState(ServerState.DATA_NOT_RECEIVED);
                } else if (FileUtils.notEnoughSpace(recInfo.totalSize)) {
                    // the OVER_SIZE state below answers "over_size", once
                    myServer.setServerState(ServerState.OVER_SIZE);
                } else {
                    // Per-type counts are recorded before the sender is acknowledged; later
                    // headers take their fileCount from this map.
                    myServer.typeCountMap(recInfo);
                    sendMessage(mySocket, "json_ok");
                    myServer.setServerState(ServerState.HEADER_CHECK);
                }
                break;
            case HEADER_CHECK:
                // Each message here is either a control word or a file header in JSON.
                String json = getJson(mySocket.getInputStream());
                if (json.equalsIgnoreCase("all_file_over")) {
                    myServer.setServerState(ServerState.FILE_RECEIVED);
                } else if (json.equalsIgnoreCase("eui_concel")) {
                    myServer.setServerState(ServerState.CANCEL);
                } else if (json.equalsIgnoreCase("eui_wait")) {
                    doWait();
                }else{
                    // The new header joins the receiving list before the previous one leaves it.
                    FileHeader tmpHeader = Utils.parseFileHeader(json);
                    if (tmpHeader != null) {
                        myServer.addToRecingList(tmpHeader);
                        myServer.removeFromRecingList(current_header);
                        current_header = tmpHeader;
                        failTime = 0;
                    } else {
                        // On older platforms a bad header only counts a failure, and the previous
                        // current_header is checked again. On newer platforms, the transfer
                        // finishes if everything has been received and at most one client remains;
                        // otherwise only this client stops, and the break skips checkFile.
                        if(myServer.getPlatform() < Consts.EUI_2){
                            Log.e(TAG,"tmpHeader:null");
                            failTime++;
                        } else {
                            boolean isReceiveEnd = myServer.isReceiveEnd(current_header);
                            Log.e(TAG,"isReceiveEnd:" + isReceiveEnd);
                            if (isReceiveEnd && myServer.getmClients().size() <= 1) {
                                Log.e(TAG,"Received:Over");
                                sendMessage(mySocket, "files_received");
                                setServerState(ServerState.FILE_RECEIVED);
                            } else {
                                endLoop();
                                break;
                            }
                        }
                    }
                    // checkFile sorts the header into CONFIRM (receive to info.path), PASS (skip
                    // the file), or any other state (header error).
                    CheckInfo info = myServer.checkFile(current_header);
                    if (info.state == NewTcpServer.CONFIRM) {
                        save_dir = info.path;
                        current_header.fileCount = myServer.getFileCountMap()
                                .get(current_header.fileType);// 从总数Map中获得当前type文件的顺序号
                        // "confirm" tells the sender to stream the file; acceptFile then reads
                        // exactly fileSize bytes.
                        sendMessage(mySocket, "confirm");
                        acceptFile();
                    } else if (info.state == NewTcpServer.PASS) {
                        // A skipped file of an importable type is still handed over for import
                        // from the path checkFile returned.
                        if(Utils.isNeedImport(current_header.fileType)){
                            current_header.fileCount = myServer
                                    .getFileCountMap()
                                    .get(current_header.fileType);// 从总数Map中获得当前type文件的顺序号
                            if(info.path != null && !TextUtils.isEmpty(info.path)){
	                            FileHeader fh = new FileHeader(
	                                    info.path,
	                                    current_header.fileSize,
	                                    current_header.fileType,
	                                    current_header.fileCount);
	                            // import the received media
	                            myServer.sendFileType(Consts.SSMSG.NEED_IMPORT,
	                                fh);
                            
                            }
                        }

                        // A skipped file is marked done, so isReceiveEnd can become true without
                        // its bytes being sent.
                        myServer.updateOverMap(current_header, true);

                        // The transfer is finished only by the last remaining client; other
                        // clients send "pass" unless three headers have failed in a row.
                        if (myServer.isReceiveEnd(current_header) && myServer.getmClients().size() <= 1) {
                            sendMessage(mySocket, "files_received");
                            setServerState(ServerState.FILE_RECEIVED);

                            LogUtils.i(TAG, " check file end --");
                        } else {
                            LogUtils.i(TAG, " check file pass --");
                            if(failTime >= 3){
                                endLoop();
                            }else{
                                sendMessage(mySocket, "pass");
                            }
                        }

                    } else {
                        // A rejected header counts as a failed file but can still complete the
                        // transfer if it was the last one.
                        myServer.receiveFailUpdateCount();
                        LogUtils.i(TAG, " receive file header error --");
                        if (myServer.isReceiveEnd(current_header) && myServer.getmClients().size() <= 1) {
                            sendMessage(mySocket, "files_received");
                            setServerState(ServerState.FILE_RECEIVED);
                        } else {
                            sendMessage(mySocket, "header_error");
                        }
                    }
                }
                break;
            // Each of these states sends its final reply word and ends the loop.
            case FILE_RECEIVED:
                sendMessage(mySocket, "files_received");
                endLoop();
                break;
            case CANCEL:
                sendMessage(mySocket, "eui_concel");
                endLoop();
                break;
            case OVER_SIZE:
                sendMessage(mySocket, "over_size");
                endLoop();
                break;
            case DATA_NOT_RECEIVED:
                sendMessage(mySocket, "data_error");
                endLoop();
                break;
            // CONNECT_FAIL is set by the guard thread; the loop ends without any reply.
            case CONNECT_FAIL:
                endLoop();
                break;
            default:
                break;
        }
    }

    /**
     * Tells the server the sender asked to wait, then stops this client.
     */
    private void doWait() {
        myServer.sendFileType(Consts.MSG.TYPE_SEND_WAIT, null);
        endLoop();
    }

    private void endLoop() {
        isLoop = false;
    }

    private void acceptFile() throws IOException {
        int result = receiveFile(mySocket.getInputStream(), current_header);
        // The counted bytes are copied before the reset, so the failure branch can still subtract
        // them.
        long counted = receiveLongth;
        receiveLongth = 0; // settled here, so run() takes back nothing more for this file
        if (result == COMPLETE_FILE) {
            // 接收完整结束 ，updataMap
            myServer.updateOverMap(current_header, true);
            long size = Long.parseLong(current_header.fileSize);
            // When fileProSize exceeds the declared size, the difference is added to progress; for
            // example, fileSize "1000" and fileProSize 1200 add 200.
            if (size < current_header.fileProSize) {
                myServer.updateReceiveProcess(current_header,
                        current_header.fileProSize - size);
            }
            boolean isEnd = myServer.isReceiveEnd(current_header);
            if (isEnd && myServer.getmClients().size() <= 1) {
                LogUtils.i(TAG, " accept files  end ");
                sendMessage(mySocket, "files_received");
                setServerState(ServerState.FILE_RECEIVED);
            } else {
                sendMessage(mySocket, "accepted");
            }
        } else {
            // 接收文件出错
            myServer.receiveFailUpdateCount();
            // take back what was counted for this file
            myServer.updateReceiveProcess(current_header, 0 - counted);
            boolean isEnd = myServer.isReceiveEnd(current_header);
            LogUtils.i(TAG, " accept files error ");
            //只有一个线程了，才需要判断是否已经传完，否则可能有多个线程中断，会发files_error
            if (isEnd && myServer.getmClients().size() <= 1) {
                sendMessage(mySocket, "files_received");
                setServerState(ServerState.FILE_RECEIVED);
            } else {
                sendMessage(mySocket, "files_error");
            }
        }

    }

    /**
     * Writes fileSize bytes from the stream to save_dir and returns one of the result codes. Any
     * break deletes the partial file. Each chunk is added to progress and to receiveLongth as it
     * is written.
     */
    public int receiveFile(InputStream inputStream, FileHeader fileHeader)
            throws IOException {
        byte[] buffer = new byte[Consts.BIG_BF_LEN];
        long readBytes = 0;
        receiveLongth = 0;
        long length = Long.parseLong(fileHeader.fileSize);
        String savePath = save_dir;
        File file;
        if (TextUtils.isEmpty(savePath)) {
            return FILE_PATH_ERROR;
        }
        // If the target does not exist, it is created together with its parent directories; if
        // that fails, the path falls back to the SD root plus the sender's fileName.
        file = new File(savePath);
        if (!file.exists()) {
            boolean isNewCreated = false;
            try {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                isNewCreated = file.createNewFile();
            } catch (Exception e2) {
                Log.e(TAG, e2.getMessage(), e2);
            }
            if (!isNewCreated) {
                // fall back to the sd card root
                String rootDir = FileUtils.getSdRootDir();
                savePath = rootDir + fileHeader.fileName;
                file = new File(savePath);
                // Canonical paths are compared, so a fileName that climbs out of the root, such as
                // one with "..", gets FILE_PATH_ERROR.
                if (!isInsideDir(new File(rootDir), file)) {
                    return FILE_PATH_ERROR;
                }
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                // An IOException thrown here leaves receiveFile and ends the client through run's
                // catch.
                file.createNewFile();
            }

        }

        FileOutputStream fileOutputStream;
        try {
            // Opening with append false overwrites any existing content.
            fileOutputStream = new FileOutputStream(savePath, false);
            LogUtils.i(TAG, " new FileOutputStream :" + savePath + "--" + getMyId());
        } catch (FileNotFoundException e1) {
            return FILE_PATH_ERROR;
        }
        int readSize = -1;
        if (inputStream == null) {
            return CONNECT_BREAK;// 表明连接中断，直接返回不保存
        }

        // Waits up to 5 seconds for the first bytes; after that it goes on anyway, and the read
        // blocks.
        long times = System.currentTimeMillis();
        while (true) {
            if (inputStream.available() > 0
                    || (System.currentTimeMillis() - times) > 5 * 1000) {
                break;
            }
        }
        Log.e(TAG, "length:" + length + "==" + fileHeader.fileName + "--"
                + fileHeader.fileSize);
        while (readBytes < length) {
            if (!isLoop) {
                LogUtils.i(TAG, " input thread been stopped :  " + isLoop);
                readSize = STOPPED;
                break;
            }
            // Reads no more than the bytes remaining, so the sender's next message is not
            // consumed; with 10 bytes left, len is 10.
            long remaining = (length - readBytes);
            int len = buffer.length;
            if (remaining < buffer.length) {
                len = Long.valueOf(remaining).intValue();
            }
            // A CANCEL on the shared server state stops the file mid-stream.
            if(myServer.getServerState() == ServerState.CANCEL){
                readSize = CONNECT_BREAK;
                break;
            }
            int count = inputStream.read(buffer, 0, len);

            if (count < 0) {
                LogUtils.i(TAG, " receive file count < 0: " + count
                        + "--- read len->>" + len);
                readSize = CONNECT_BREAK;
                break;
            }
            fileOutputStream.write(buffer, 0, count);
            readBytes += count;
            receiveLongth += count;
            myServer.updateReceiveProcess(fileHeader, count);
        }

        fileOutputStream.flush();
        fileOutputStream.close();
        // readSize still at -1 means the loop ended by reaching length and not by a break.
        if (readSize != -1) {
            file.delete();
            LogUtils.i(TAG, " read  file break reason-->>  " + readSize);
            return readSize;
        }
        if (readBytes != Long.valueOf(fileHeader.fileSize)) {
            LogUtils.i(TAG, " file size do not match ");
            file.delete();
            return FILE_SIZE_ERROR;
        } else {
            LogUtils.i(TAG, " complete receive one file ");
            // After a full file, the saved path is scanned as media, queued for import, or
            // reported as an APK name, depending on its type; the checks are independent.
            if (Utils.isNeedScanMedia(fileHeader.fileType)) {
                MediaScannerConnection.scanFile(myServer.getContext(),
                        new String[]{savePath}, null, null);
            }
            if (Utils.isNeedImport(fileHeader.fileType)) {
                FileHeader fh = new FileHeader(
                        savePath,
                        fileHeader.fileSize,
                        fileHeader.fileType,
                        fileHeader.fileCount);
                // import the received media
                myServer.sendFileType(Consts.SSMSG.NEED_IMPORT,
                        fh);
            }
            
            if(Utils.isTypeApk(fileHeader.fileType)){
            	LogUtils.i(TAG, " send apk file name :" + file.getName());
                // apk received
                myServer.sendFileType(
                        Consts.SSMSG.APK_FILENAME, file.getName());
            }


            return COMPLETE_FILE;
        }
    }

    /**
     * Canonical paths resolve ".." and links, and the file must lie strictly below dir: with base
     * "/sdcard" the prefix is "/sdcard/", so "/sdcard/a.jpg" is inside while "/sdcard2/a" and
     * "/sdcard" itself are not.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix) && path.length() > prefix.length();
    }

    /**
     * This runs both from setServerState and at the end of run, so the server may be asked to
     * remove the same id twice.
     */
    public void telServerMoveMe(int id) {
        Log.e(TAG, "toshutdown:" + id);
        isLoop = false;
        myServer.removeClient(id);
    }

    /**
     * Polls available() every 200 ms for up to 10 seconds and returns null on timeout or when
     * stopped. It then reads 1024-byte chunks until the total equals the first nonzero available()
     * value.
     */
    public String getMessage(InputStream input) throws Exception {
        int len = 0;
        String msg = null;
        int readLen = 0;
        long times = System.currentTimeMillis();
        while (len == 0) {
            if (!isLoop) {
                return msg;
            } else {
                len = input.available();
                if (System.currentTimeMillis() - times > 10 * 1000) {
                    return msg;
                }
                Thread.sleep(200);
            }
        }
        byte[] buffer = new byte[1024];
        msg = "";
        if (isLoop) {
            int count = 0;
            while ((count = input.read(buffer, 0, buffer.length)) != -1) {
                msg += new String(buffer, 0, count);
                readLen += count;
                if (readLen == len)
                    break;
            }
        } else {
            msg = null;
        }
        return msg;
    }

    /**
     * Messages are framed as 6 hex characters giving the length, followed by that many characters;
     * for example, "00001a" is followed by 26. Waits up to 5 seconds, or until stopped, for data.
     * A null stream gives "", and exceptions are logged rather than thrown.
     */
    public String getJson(InputStream in) throws IOException {
        String ret = "";
        try {
            byte[] buf = new byte[6];
            if (in == null) {
                return ret;
            }
            long times = System.currentTimeMillis();
            while (true) {
                if (in.available() > 0
                        || !isLoop
                        || (System.currentTimeMillis() - times) > 5 * 1000) {
                    break;
                }
            }
            // 6 hex characters give the length of the json that follows
            ret = SocketUtils.readStringFromInput(in, buf.length);
            int len = 0;
            try {
                len = Integer.parseInt(ret, 16);
            } catch (Exception e) {
                // If the prefix is not hex, whatever is available minus 6 is read instead.
                len = in.available() - 6;
                Log.e(TAG, e.getMessage(), e);
            }
            ret = SocketUtils.readStringFromInput(in, len);

        } catch (StringIndexOutOfBoundsException e) {
            LogUtils.i(TAG, "StringIndexOutOfBoundsException " + e.getMessage());
        } catch (Exception e) {
            LogUtils.i(TAG, "Exception :" + e.getMessage());
        }
        return ret;
    }

    /**
     * Sends the bare string bytes in the platform default charset, with no length prefix or
     * terminator.
     */
    void sendMessage(Socket mySocket, String str) throws IOException {
        OutputStream out = mySocket.getOutputStream();
        out.write(str.getBytes());
        out.flush();
    }

}
