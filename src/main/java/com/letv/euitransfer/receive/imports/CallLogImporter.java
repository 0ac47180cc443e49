/*
 * Restores call-log entries from a JSON file at fileDir. importFile reads the whole file, turns
 * each array element into ContentValues holding type, number, date and duration, and inserts each
 * entry into the system call log unless a row with the same number and date already exists.
 * Progress is reported through callBack for every entry, duplicates included. onEnd and onFailure
 * both delete the source file, so init must have set fileDir before either runs.
 */
package com.letv.euitransfer.receive.imports;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.SocketUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogImporter extends Importer {
    private final static String TAG = "CallLogImporter";
    private Context context;
    private String fileDir;
    private static Uri calls_uri = CallLog.Calls.CONTENT_URI;

    @Override
    public void init(Context context, String... strs) {
        this.context = context;
        this.fileDir = strs[0];
        LogUtils.i(TAG, "-- call log init-->>");
    }

    @Override
    public boolean importFile() {
        LogUtils.i(TAG, "-- call log importFile-->>");
        FileInputStream in;
        try {
            in = new FileInputStream(fileDir);
            String json = SocketUtils.getInputSteamContent(in);
            in.close();
            ContentResolver resolver = context.getContentResolver();
            ArrayList<ContentValues> cvList = getContentValues(json);
            // An empty list returns false; this covers a file holding [] and JSON that fails
            // before its first element parses.
            if (cvList.isEmpty()) {
                return false;
            }
            for (int i = 0; i < cvList.size(); i++) {
                if (!(isContainCallLog(calls_uri, cvList.get(i), resolver))) {
                    resolver.insert(calls_uri, cvList.get(i));
                }
                if (callBack != null) {
                    // i + 1 counts the entries handled so far, inserted or skipped, so for 5
                    // entries the last update is "5".
                    callBack.onProgressUpdate("calls", String.valueOf(i + 1));
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isContainCallLog(Uri uri, ContentValues values, ContentResolver resolver) {

        Cursor cursor = null;
        try {
            if (values == null) {
                // A null entry is reported as present, so the caller skips inserting it.
                return true;
            }
            // Matches on number and date together: two calls from the same number differ by date,
            // while a repeat import of the same entry finds its row and is skipped.
            String selection = "number" + " == ?" + " And "
                    + "date" + "== ?";
            String[] args = new String[]{values.getAsString("number"), values.getAsString("date")};
            cursor = resolver.query(uri, null, selection, args, null);
            if (cursor == null) {
                return false;
            }
            if (cursor.moveToFirst()) {

                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any query failure reports the entry as absent, so the caller goes on to insert it.
            return false;
        } finally {
            // close is guarded because cursor is still null when values was null or the query
            // returned null.
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onFailure() {
        boolean del = new File(fileDir).delete();
        LogUtils.i(TAG, " call log  restore onFailure , del:" + del);
    }

    @Override
    public void onEnd() {
        LogUtils.i(TAG, " call log  restore successful");
        File file = new File(fileDir);
        file.delete();
    }


    private static ArrayList<ContentValues> getContentValues(String result) {
        ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
        try {
            // A parse error stops the loop but keeps the entries already added: for an array whose
            // second object lacks "date", getString throws and only the first entry is returned.
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsObj = jsonArray.getJSONObject(i);
                ContentValues cvs = new ContentValues();
                cvs.put("type", jsObj.getString("type"));
                cvs.put("number", jsObj.getString("number"));
                cvs.put("date", jsObj.getString("date"));
                cvs.put("duration", jsObj.getString("duration"));
                contentValues.add(cvs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contentValues;
    }
}
