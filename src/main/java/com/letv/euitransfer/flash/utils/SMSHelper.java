/*
 * Reads each row returned by the two message URIs held by ContactHelper, received first and then
 * sent, into one JSON array. The array is written as UTF-8 text to a file under external storage.
 * writeMsgOK drives the whole run, and addMessages appends one URI's rows to the shared array.
 */
package com.letv.euitransfer.flash.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.letv.euitransfer.receive.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Writes the received and sent messages to MSG_NAME in the cache directory, as the JSON array
 * that the receiver's SmsImporter reads.
 */
public class SMSHelper {

    private static final String TAG = "SMSHelper";
    private Context context;

    public SMSHelper(Context context) {
        this.context = context;
    }

    /**
     * True when the file is written.
     */
    public boolean writeMsgOK() {
        String dir_path = Environment.getExternalStorageDirectory() + Constants.CACHE_FILEPATH;
        // mkdirs creates any missing parent folders; its result is not checked, so a failure shows
        // up as the IOException from opening the stream.
        new File(dir_path).mkdirs();
        // try-with-resources closes the writer on both the success and the failure path, and the
        // close runs before true reaches the caller.
        try (OutputStreamWriter osr = new OutputStreamWriter(
                new FileOutputStream(dir_path + "/" + Constants.MSG_NAME), "UTF-8")) {
            JSONArray messages = new JSONArray();
            for (Uri uri : new Uri[]{ContactHelper.msg_uri, ContactHelper.sendMsg_uri}) {
                addMessages(uri, messages);
            }
            osr.write(messages.toString());
            return true;
        } catch (IOException | JSONException e) {
            // Any IOException or JSONException is logged and turns into false.
            LogUtils.e(TAG, "write messages: " + e);
            return false;
        }
    }

    private void addMessages(Uri uri, JSONArray messages) throws JSONException {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        // A null cursor adds nothing, and the loop in writeMsgOK still goes on to read the other
        // URI.
        if (cursor == null) {
            return;
        }
        // extend_type is a column of some phones only; the receiver takes it when it is there.
        String[] keys = cursor.getColumnIndex(Constants.MSG_EXTEND_TYPE) >= 0
                ? new String[]{Constants.MSG_DATE, Constants.MSG_TYPE, Constants.MSG_ADDRESS, Constants.MSG_BODY, Constants.MSG_EXTEND_TYPE}
                : new String[]{Constants.MSG_DATE, Constants.MSG_TYPE, Constants.MSG_ADDRESS, Constants.MSG_BODY};
        while (cursor.moveToNext()) {
            JSONObject msg = new JSONObject();
            // read is stored as an int, while every other key is stored as a string; a null column
            // such as an empty body becomes "".
            msg.put(Constants.MSG_READ, cursor.getInt(cursor.getColumnIndex(Constants.MSG_READ)));
            for (String key : keys) {
                String value = cursor.getString(cursor.getColumnIndex(key));
                msg.put(key, value == null ? "" : value);
            }
            messages.put(msg);
        }
        cursor.close();
    }
}
