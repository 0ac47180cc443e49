/*
 * Static helpers for TCP and UDP traffic on the receiving side: they close a TCP socket, read
 * strings, ints or fixed-length byte blocks from a socket or stream, write bytes or strings in
 * 1024-byte chunks, and send one UDP broadcast. The class keeps no state between calls.
 * readIntFromSocket builds on readStringFromSocket, and writeStringToSocket builds on
 * writeByteArrayToSocket. readStringFromSocket, readIntFromSocket, readByteArrayFromSocket and
 * inputStream2String print I/O errors and return null, -1 or an empty string, while
 * readStringFromInput, getInputSteamContent and the write methods pass IOException to the caller.
 */
package com.letv.euitransfer.receive.util;

import com.letv.euitransfer.receive.tcpserver.TcpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * socket工具类
 */
public class SocketUtils {
    public static final String TAG = "SocketUtils";

    /**
     * 关闭socket
     *
     * @param curSocket socket实例
     */
    public static void shutdownSocket(Socket curSocket) {
        // Unconnected or null sockets are left alone. Otherwise each direction is shut down only
        // if still open, and each step catches its own IOException so a failure in one does not
        // skip the next.
        if (curSocket != null && curSocket.isConnected()) {
            if (!curSocket.isInputShutdown()) {
                try {
                    curSocket.shutdownInput();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!curSocket.isOutputShutdown()) {
                try {
                    curSocket.shutdownOutput();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (curSocket.isConnected()) {
                try {
                    curSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 从inputStream读取相应字符串内容，大小在2048之内
     *
     * @param curSocket socket实例
     * @return socket读取的字符串
     */
    public static String readStringFromSocket(Socket curSocket) {
        String result = null;
        if (curSocket != null && !curSocket.isInputShutdown()) {
            InputStream is = null;
            try {
                is = curSocket.getInputStream();
                // A single read call fills at most 2048 bytes and may return fewer than the peer
                // sent, so the caller gets only what has arrived so far.
                byte[] buffer = new byte[2048];
                int hasRead = is.read(buffer);
                if (buffer != null && hasRead > 0) {
                    // Bytes are decoded with the platform default charset and trimmed, so a
                    // trailing newline or spaces from the sender are dropped.
                    result = new String(buffer, 0, hasRead).trim();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 从socket的inputStream中读取一个int整数，如失败，则返回-1
     */
    public static int readIntFromSocket(Socket socket) {
        int result = -1;
        if (socket != null && !socket.isInputShutdown()) {
            // A null string from a failed or empty read makes Integer.parseInt throw
            // NumberFormatException, so the result stays -1. For example, "42\n" is trimmed to
            // "42" and parses to 42.
            String retStr = readStringFromSocket(socket);
            try {
                result = Integer.parseInt(retStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 从socket的InputStream读取一些bytes，返回结果
     *
     * @param socket 已连接的Socket
     * @return 从InputStream读取的字节
     */
    public static byte[] readByteArrayFromSocket(Socket socket, int length) {
        byte[] retArray = null;
        if (socket != null && !socket.isInputShutdown()) {
            InputStream is = null;
            ByteArrayOutputStream bos = null;
            try {
                is = socket.getInputStream();
                int hasRead = 0;
                byte[] readBuf = new byte[1024];
                bos = new ByteArrayOutputStream(100 * 1024);
                // The method keeps reading until exactly length bytes have been collected. A
                // length of 0 or less skips the loop and yields an empty array.
                while (hasRead < length) {
                    // Each read is capped at the remaining byte count so no bytes of the next
                    // message are taken. For length 2500 the requests are 1024, 1024, then 452.
                    int count = is.read(readBuf, 0, Math.min(readBuf.length, length - hasRead));
                    if (count == -1) {
                        // If the stream ends early, EOFException goes to the catch below, so the
                        // method returns null rather than a partial array.
                        throw new EOFException();
                    }
                    bos.write(readBuf, 0, count);
                    hasRead += count;
                }
                retArray = bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return retArray;
    }

    public static String readStringFromInput(InputStream is, int length) throws IOException {
        String result = null;
        if (is != null) {

            int hasRead = 0;
            byte[] readBuf = new byte[1024];

            ByteArrayOutputStream bos = new ByteArrayOutputStream(100 * 1024);

            // Same exact-length loop as readByteArrayFromSocket, but an early end of stream
            // propagates as EOFException to the caller.
            while (hasRead < length) {
                int count = is.read(readBuf, 0, Math.min(readBuf.length, length - hasRead));
                if (count == -1) {
                    throw new EOFException();
                }
                bos.write(readBuf, 0, count);
                hasRead += count;
                LogUtils.i(TcpServer.TAG, " read json bytes --->>" + hasRead);
            }

            // Decoded with the platform default charset, matching writeStringToSocket when both
            // ends share that default.
            result = new String(bos.toByteArray());
            bos.flush();
            bos.close();
        }
        return result;
    }


    public static String getInputSteamContent(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(10240);
        String content = "";
        try {
            // Reads until the stream reports end, so on a socket this blocks until the peer closes
            // its output.
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            content = new String(bos.toByteArray());
        } catch (NumberFormatException e) {
            LogUtils.i(TAG, " NumberFormatException ---->>" + e.getMessage());
        }
        return content;
    }


    public static String inputStream2String(InputStream inputStream) {
        String msg = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = -1;

        try {

            // Copies one byte per read call until end of stream; the input stream itself is not
            // closed here.
            while ((i = inputStream.read()) != -1) {
                baos.write(i);
            }
            msg = baos.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        return msg;
    }

    /**
     * Socket Output
     *
     * @param socket 已连接的Socket
     * @param data   需要输出的字节数组
     * @throws IOException when writing fails, so the caller does not go on as if it was sent
     */
    public static void writeByteArrayToSocket(Socket socket, byte[] data) throws IOException {
        byte[] buffer = new byte[1024];
        InputStream is = null;
        OutputStream os = null;
        try {
            os = socket.getOutputStream();
            int hasWrite = 0;
            is = new ByteArrayInputStream(data);

            // Copies data through a 1024-byte buffer, flushing after each chunk. Because the loop
            // stops at data.length, the read never returns -1. An empty array writes nothing.
            while (hasWrite < data.length) {
                int cacheReadCount = is.read(buffer, 0, 1024);
                os.write(buffer, 0, cacheReadCount);
                os.flush();
                hasWrite += cacheReadCount;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so callers can tell the send did not complete.
            throw e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static void writeStringToSocket(Socket socket, String string) throws IOException {
        // Encodes with the platform default charset, the same one the read helpers use to decode.
        writeByteArrayToSocket(socket, string.getBytes());
    }

    public static void broadcast(byte[] pagInfoByte) {
        //广播消息，只需带udp address,port
        DatagramSocket udpSocket = null;
        DatagramPacket packet = null;
        try {
            // 数据包的目的地
            packet = new DatagramPacket(pagInfoByte, 0, pagInfoByte.length,
                    InetAddress.getByName("255.255.255.255"), 9089);
            udpSocket = new DatagramSocket();
            // Sending to a broadcast address requires this flag on the socket.
            udpSocket.setBroadcast(true);
            udpSocket.setSendBufferSize(512);

            udpSocket.send(packet);

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The socket is closed even if the send fails. It stays null if the packet or socket
            // could not be created.
            if (udpSocket != null) {
                udpSocket.close();
            }
        }

    }
}
