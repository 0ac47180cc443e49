/*
 * Runs the restore of received backup files with one background task per file header; each task
 * picks an importer by the header's type and reports to the handler. startImports sends a start
 * message, keeps the header list, and queues every header on the serial executor, so imports run
 * one after another in list order. As each task ends, it tells its importer to finish or fail and
 * removes one header of its type from the shared list. Once that list is empty it sends a finish
 * message. Progress from an importer's callback reaches the handler as "type_count" text.
 */
package com.letv.euitransfer.receive.imports;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.Utils;

import java.util.ArrayList;

public class FileImporter {

	private Context context;
	private Handler mHandler;
	private final static String TAG = "FileImporter";
	private ArrayList<FileHeader> fileHeaders = new ArrayList<FileHeader>();
	private ArrayList<String> apkNames = new ArrayList<String>();
	/**
	 * When false, apk headers are aborted instead of installed.
	 */
	private boolean isApkAutoOn = true;

	public FileImporter(Context context) {
		this.context = context;
	}

	public FileImporter(Context context,Handler handler) {
		this.context = context;
		this.mHandler = handler;
	}
	
	public void startImport(FileHeader fh){
		ImportTask task = new ImportTask(fh);

		// Imports run one after another.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	public void setApkAutoOn(boolean status){
		LogUtils.i(TAG, " set apk auto install flag on/off:"+status);
		isApkAutoOn = status;
	}
	
	public void setApkNames(ArrayList<String> names){
		this.apkNames = names;
	}
	
	/**
	 * Needs the two-argument constructor, since mHandler is used here and in every task; the list
	 * itself is kept, so tasks shrink the caller's list as they end.
	 */
	public void startImports(ArrayList<FileHeader> list){
		mHandler.sendEmptyMessage(Consts.RESTORE.MSG_RESTORE_START);
		setFileHeaders(list);
		for(FileHeader fh : list){
			startImport(fh);
		}
	}
	
	public void setFileHeaders(ArrayList<FileHeader> list){
		fileHeaders = list;
	}

	/**
	 * Maps a header type to its importer; any other type gives null, the task returns -1, and
	 * onPostExecute then sends nothing for it.
	 */
	private Importer getImporter(String type) {

		Importer importer = null;
		if (type.equals("contact"))
			importer = new ContactImporter();
		else if (type.equals("sms"))
			importer = new SmsImporter();
		else if (type.equals("calls"))
			importer = new CallLogImporter();
		else if (type.equals("apk"))
			importer = new AppInstaller();
		return importer;
	}
	
	/**
	 * Returns the indexOf result for the last header whose fileType equals type, or -1 when none
	 * match.
	 */
	private static int checkType(String type ,ArrayList<FileHeader> fhs){
		int ret = -1;
		for(FileHeader fh : fhs){
			if(fh.fileType.equals(type)){
				ret = fhs.indexOf(fh);
			}
		}
		return ret;
	}
	
	private void removeType(String type){
		int index = checkType(type, fileHeaders);
		if(index != -1){
			fileHeaders.remove(index);
		}
	}
	
	private class ImportTask extends AsyncTask<String, String, Integer> {

		String type = "";
		String path = "";
		String count = "";
		FileHeader fh;
		Importer importer;
		public ImportTask() {

		}

		public ImportTask(FileHeader fh) {
			this.fh = fh;
			this.type = fh.fileType;
			this.path = fh.fileName;
			this.count = fh.fileCount;
		}

		public ImportTask(String... type) {
			this.type = type[0];
		}

		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			// Joins type and count with an underscore, e.g. ("contact", "3") becomes "contact_3".
			mHandler.obtainMessage(Consts.RESTORE.MSG_PROGRESS_UPDATE, progress[0].concat("_").concat(progress[1])).sendToTarget();
		}

		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected Integer doInBackground(String... params) {
			LogUtils.i(TAG,"--type-->>" + type + "---path-->>" + path);
			importer = getImporter(type);

			if (null != importer) {
				LogUtils.i(TAG,"--importer get ");
				importer.init(context, path);
				if(!apkNames.isEmpty()){
					importer.setApkFileNames(apkNames);
				}
				importer.setCallBack(new Importer.CallBack() {

					@Override
					public void onProgressUpdate(String type, String message) {
						publishProgress(type, message);
					}
				});
				// The one-type start message goes out before the checks, so an aborted apk or sms
				// type still sees a start, then an abort, then an end with -1.
				mHandler.obtainMessage(Consts.RESTORE.MSG_ONETYPE_START, type).sendToTarget();
				LogUtils.i(TAG, " is auto install :"+isApkAutoOn);
				if(Utils.isTypeApk(type) && !isApkAutoOn){
					mHandler.sendEmptyMessage(Consts.RESTORE.MSG_APK_ABORT);
					return -1;
				}
				if(type.equals("sms") && !Utils.isDefaultSms(context)){
					mHandler.sendEmptyMessage(Consts.RESTORE.MSG_SMS_ABORT);
					return -1;
				}
				// Result 0 means success and -1 every kind of failure; onPostExecute uses it to
				// choose onEnd or onFailure.
				if (importer.importFile()) {
					return 0;
				} else {
					return -1;
				}
			}
			return -1;
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			LogUtils.i(TAG, " import onPostExecute :"+result);
			if(importer != null){
				if (result == 0) {
					importer.onEnd();
				} else {
					importer.onFailure();
				}
				removeType(type);
				mHandler.obtainMessage(Consts.RESTORE.MSG_ONETYPE_END, result , 0,type).sendToTarget();
				if(fileHeaders.isEmpty()){
					mHandler.sendEmptyMessage(Consts.RESTORE.MSG_RESTORE_FINISH);
				}
			}
		}
	}
}
