/*
 * Reads a JSON array of messages from the file path given as the first init parameter, turns each
 * entry into ContentValues, and inserts incoming and sent messages into the SMS provider, skipping
 * any already stored with the same address, body and date. getContentValues parses the whole array
 * first and records the newest date among read entries in lastReadDate; importFile then marks
 * unread incoming messages older than that date as read before inserting them. Progress goes
 * through callBack once per message, and onEnd deletes the source file, so init must run before
 * importFile and onEnd.
 */
package com.letv.euitransfer.receive.imports;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.SocketUtils;
import com.letv.euitransfer.receive.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsImporter extends Importer {
	private static final String TAG = "SmsImporter";
	private Context context;
	private String fileDir;
	
	private static final String COLUMN_NAME_ID = "_id";
	private static final String COLUMN_NAME_READ = "read";
	private static final String COLUMN_NAME_TYPE = "type";
	private static final String COLUMN_NAME_DATE = "date";
	private static final String COLUMN_NAME_ADDRESS = "address";
	private static final String COLUMN_NAME_BODY = "body";
	private static final String COLUMN_NAME_EXTEND_TYPE = "extend_type";
	private static final Uri inbox_uri=Uri.parse("content://sms/inbox");
	private static final Uri sent_uri=Uri.parse("content://sms/sent");
	private static final int MESSAGE_TYPE_INBOX=1;
	private static final int MESSAGE_TYPE_SENT=2;
	
	// newest date among messages already read on the sender side
	private long lastReadDate=0;
	
	@Override
	public void init(Context context, String... params) {
		this.context = context;
		// fileDir is used as a file path, not a directory: importFile opens it as a stream and
		// onEnd deletes it; a call with no params throws here.
		this.fileDir = params[0];
	}

	@Override
	public boolean importFile() {
		LogUtils.i(TAG, "-- sms  importFile-- this maybe spend long time -->>");
		FileInputStream finStream;
		try {
			finStream = new FileInputStream(fileDir);
			
			// The whole file is read into one string before parsing, so memory use grows with the
			// number of messages.
			String json = SocketUtils.getInputSteamContent(finStream);
			finStream.close();
			
			 ContentResolver resolver = context.getContentResolver();
			 // This must run before the loop, because it sets lastReadDate, which the loop uses. A
			 // null list means the JSON could not be parsed.
			 ArrayList<ContentValues> cvList = getContentValues(json);
			 if(cvList==null || cvList.isEmpty()){
				 return false;
			 }
			 // writing to the SMS provider requires being the default SMS app
			 if(!Utils.isDefaultSms(context)){
				 if(callBack!=null){
					 // On this path the full message count is reported as progress before
					 // returning false, e.g. 40 parsed messages report "40" although none were
					 // written.
					 callBack.onProgressUpdate("sms", String.valueOf(cvList.size()));
				 }
				 Log.e(TAG, "fail");
				 return false;
			 }
				for(int i=0;i < cvList.size();i++){
					ContentValues cv = cvList.get(i);
					// Type was stored as a string, so getAsInteger converts "1" or "2"; any other
					// type is neither inserted nor skipped early, but still advances the progress
					// count.
					if(cv.getAsInteger(COLUMN_NAME_TYPE).equals(MESSAGE_TYPE_INBOX)){
						if(!isContainMsg(inbox_uri, cv, resolver)){
                            if(cv.getAsInteger(COLUMN_NAME_READ) == 0){
                                String dateText=cv.getAsString(COLUMN_NAME_DATE);
                                long date=Long.valueOf(dateText);
                                // Example: with lastReadDate 1000, an unread message dated 900 is
                                // stored as read, while one dated 1200 stays unread; date is a
                                // numeric string, so a non-number throws and ends the import
                                // through the generic catch.
                                if(date < lastReadDate){
                                    cv.put(COLUMN_NAME_READ, 1);
                                }
                            }
 							resolver.insert(inbox_uri, cv);
						}
					}else if(cv.getAsInteger(COLUMN_NAME_TYPE).equals(MESSAGE_TYPE_SENT)){
						if(!isContainMsg(sent_uri, cv, resolver)){
							resolver.insert(sent_uri, cv);
						}
					}
					if (callBack != null) {
						// Progress counts every processed entry, including duplicates and unknown
						// types, so the final value equals cvList.size().
						callBack.onProgressUpdate("sms", String.valueOf(i + 1));
					}
				}
			return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}catch (Exception e){
			// Any other failure, such as a null type, ends the import with false; messages
			// inserted before it stay in the provider.
			Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * A null values object counts as already present, so the caller skips it, while a null cursor
	 * or a query error counts as absent, so the message is inserted.
	 */
	private boolean isContainMsg(Uri queryUri,ContentValues values,ContentResolver resolver){
		Cursor cursor=null;
		try {
			if(values==null){
				return true;
			}
			
			// A match needs all three columns equal; SQLite accepts both "==" and mixed-case AND.
			String selects = COLUMN_NAME_ADDRESS+" == ? And "+COLUMN_NAME_BODY+" == ? AND "+COLUMN_NAME_DATE+" == ?";
			String[] selectArgs = new String[]{
					values.getAsString(COLUMN_NAME_ADDRESS),
					values.getAsString(COLUMN_NAME_BODY),
					values.getAsString(COLUMN_NAME_DATE)};
			cursor=resolver.query(queryUri, null, selects, selectArgs, null);
			if(cursor == null){
				return false;
			}
			if(cursor.moveToFirst()){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			return false;
		}finally{
			try {
				// The cursor is still null when the method returned before querying or the query
				// failed; the resulting exception is swallowed.
				cursor.close();
			} catch (Exception e) {
			}

		}
	}
	
	/**
	 * Returns an empty list for "[]" and null when any entry lacks read, date, type, address or
	 * body, discarding entries parsed so far; lastReadDate may already have been raised by then.
	 */
	private ArrayList<ContentValues> getContentValues(String json){
		ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			for(int i=0;i < jsonArray.length();i++){
				JSONObject jsObj = jsonArray.getJSONObject(i);
				ContentValues cv = new ContentValues();
                int read = jsObj.getInt(COLUMN_NAME_READ);
                String date=jsObj.getString(COLUMN_NAME_DATE);
                if(read == 1){
                    long dateValue=Long.valueOf(date);
                    // lastReadDate only ever grows and is not reset between calls.
                    if(dateValue > lastReadDate){
                        lastReadDate=dateValue;
                    }
                }
				cv.put(COLUMN_NAME_READ, read);
				// Type is stored as a string here and converted back to an integer in importFile.
				cv.put(COLUMN_NAME_TYPE,  jsObj.getString(COLUMN_NAME_TYPE));
				cv.put(COLUMN_NAME_DATE, date);
				cv.put(COLUMN_NAME_ADDRESS,  jsObj.getString(COLUMN_NAME_ADDRESS));
				cv.put(COLUMN_NAME_BODY,  jsObj.getString(COLUMN_NAME_BODY));
				// extend_type is optional and copied only when the JSON entry carries it.
				if(jsObj.has(COLUMN_NAME_EXTEND_TYPE)){
					cv.put(COLUMN_NAME_EXTEND_TYPE, jsObj.getString(COLUMN_NAME_EXTEND_TYPE));
				}
				cvList.add(cv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			cvList = null;
		}
		return cvList;
	}

	@Override
	public void onFailure() {
		LogUtils.i(TAG, " sms import on Failure ");
	}

	@Override
	public void onEnd() {
		LogUtils.i(TAG, " sms import on end ");
		File file = new File(this.fileDir);
		// The delete result is ignored, so a file that cannot be removed stays on disk.
		file.delete();
	}

}
