/*
 * Exports the device call log to a text file holding a JSON array. getCallInfos reads every row of
 * the call log provider into CallInfo objects, and writeCallInfos turns them into call.txt under
 * the cache folder on external storage. writeCallInfos returns whether the file was written.
 */
package com.letv.euitransfer.flash.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.letv.euitransfer.flash.model.CallInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class CallHelper {

    private static final String TAG = "CallHelper";
    private Context context;

    public CallHelper(Context context) {
        this.context = context;
    }

    /**
     * 加载所有通话记录,通话记录信息存放在list中
     */
    public List<CallInfo> getCallInfos() {
        // The list is returned as is when the Uri or the cursor is null, so callers get an empty
        // list, never null.
        List<CallInfo> callInfos = new ArrayList<CallInfo>();

        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContactHelper.getDataUriByID(Constants.MY_CALLS_ID);
        if (uri != null) {
            //查询通话记录
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column indexes are looked up by the names in Constants on every row. Type is
                    // read as an int, while date and duration are kept as strings.
                    String _id = cursor.getString(cursor.getColumnIndex(Constants.CALL_ID));
                    int type = cursor.getInt(cursor.getColumnIndex(Constants.CALL_TYPE));
                    String date = cursor.getString(cursor.getColumnIndex(Constants.CALL_DATE));
                    String number = cursor.getString(cursor.getColumnIndex(Constants.CALL_NUMBER));
                    String duration = cursor.getString(cursor.getColumnIndex(Constants.CALL_DURATION));

                    callInfos.add(new CallInfo(_id, type, number, date, duration));
                }
                cursor.close();
            }
        }
        return callInfos;
    }

    public boolean writeCallInfos() {
        boolean isSuccess = false;
        try {
            // The directory is created when missing. If it still can't be created, opening the
            // file throws, and the catch turns that into false.
            String dir_path = Environment.getExternalStorageDirectory() + Constants.CACHE_FILEPATH;
            File dir = new File(dir_path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            String path = dir_path + "/" + Constants.CALL_NAME;
            List<CallInfo> lists = getCallInfos();
            // When the call log is empty, no file is written and the method returns false.
            if (!lists.isEmpty()) {
                // FileOutputStream(path) truncates any existing call.txt, so each export replaces
                // the one before it.
                OutputStreamWriter osr = new OutputStreamWriter(
                        new FileOutputStream(path), "UTF-8");
                osr.write("[");
                osr.flush();
                int lenght = lists.size();
                // A comma follows every entry except the last, so three records come out as
                // [r0,r1,r2] with no trailing comma before the closing bracket.
                for (int ii = 0; ii < lenght; ii++) {
                    CallInfo info = lists.get(ii);
                    osr.write(info.getJsonString());
                    if (ii != lenght - 1) {
                        osr.write(",");
                    }
                    osr.flush();
                }
                osr.write("]");
                osr.flush();
                osr.close();
                isSuccess = true;
            }
        } catch (Exception ex) {
            isSuccess = false;
        }
        return isSuccess;
    }

}
