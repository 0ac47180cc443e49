/*
 * Shows the progress of sending the user's selected data through the bound SendService, and the
 * success or failure panel at the end. onCreate binds the service; once connected, a start request
 * goes out with replyTo set to this activity's Messenger. The service's replies arrive in
 * myHandler, which adds to the byte counters, refreshes the list adapter, and switches between the
 * connecting, progress, success and failure views. The status field stays 3 while sending and
 * decides what back and home do. Cancel and restart go back to the service as messages, and every
 * end state resets the access point and wifi.
 */
package com.letv.euitransfer.flash;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.euitransfer.MainActivity;
import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.LeBSheet.ConcelDialog;
import com.letv.euitransfer.flash.adapter.DataSendAdapter;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.model.ItemDataObj;
import com.letv.euitransfer.flash.model.SendingModel;
import com.letv.euitransfer.flash.model.StatusModel;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.StringUtils;
import com.letv.euitransfer.flash.utils.WifiAdmin;
import com.letv.euitransfer.receive.ScreenOnActivity;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.record.DeviceInfoHelper;
import com.letv.tracker2.enums.EventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SendProcessActivity extends ScreenOnActivity{

	/**
	 * Also passed as the obj of the first request sent to the service.
	 */
	private String TAG = "SendProcess";
	/**
	 * Wraps myHandler and is set as replyTo on every outgoing message, so the service's replies
	 * reach the handler below.
	 */
	private Messenger myMessenger;
	private ListView myListView;
	private DataSendAdapter mAdapter;
	/**
	 * Null until onServiceConnected and again after a disconnect; while null, sendMessage drops
	 * its message silently.
	 */
	private Messenger sendMessenger;
	private TextView send_success_des,send_fail_label,send_fail_percent,speed_label,time_label,process_label;
	private Button btn_concel,btn_commit;
	private LinearLayout send_success_mc,send_connect_mc,send_fail_fc;
	private TextView send_connect_label,send_connect_reset;
	/**
	 * Set in onCreate; it is the base for the first speed interval and for the elapsed time shown
	 * on success.
	 */
	private long start_time = 0;
	/**
	 * Set only by dosuccess; decides whether the commit button returns to MainActivity or just
	 * closes this screen.
	 */
	private boolean isSuccess;
	/**
	 * Latest status per data type id; a repeated type overwrites its entry, and the whole map goes
	 * to the adapter each time.
	 */
	private HashMap<Integer, Integer> statusMap = new HashMap<Integer, Integer>();
	// 3 means data is still being sent
	private int status = 3;
	private ConcelDialog myDialog;
	ProgressBar myProgressBar;
	/**
	 * currentTotal counts bytes over all types; currentTypeTotal is zeroed on each status change,
	 * so it counts only the type now being sent.
	 */
	private long currentTotal,currentTypeTotal;
	private DeviceInfoHelper helper = null;
	/**
	 * Built as a field of the activity, so it binds to the main looper and every message below is
	 * handled on the UI thread.
	 */
	private Handler myHandler = new Handler(){
		

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// per-type data lengths
			case Constants.SOCKET_LOADDATA_OVER:
				// The adapter is created at the end of onCreate; the null checks skip any message
				// that comes before it exists.
				HashMap<Integer, ItemDataObj> data = (HashMap<Integer, ItemDataObj>) msg.obj;
				if(mAdapter != null){
					mAdapter.notifyDataLen(data);					
				}		
				break;
				
			case Constants.SEND_TMP_PROCESS:
				doTempNotify((Long) msg.obj);	
				break;
			case Constants.SEND_TMP_PROCESS2:
				doTempNotify((SendingModel) msg.obj);
				break;
			case Constants.SEND_STATUS_CHANGE:
				StatusModel model = (StatusModel) msg.obj;
				statusMap.put(model.getType(), model.getStatus());
				// A status change marks the start of a new type, so the per-type byte count starts
				// again from zero.
				currentTypeTotal = 0;
				if(mAdapter != null){
					mAdapter.notifyDataStatus(statusMap);
				}		
				break;
			case Constants.SOCKET_CREATE_HEADER:
				send_connect_reset.setVisibility(View.GONE);
				send_connect_label.setVisibility(View.VISIBLE);
				send_connect_label.setText(getString(R.string.le_create_header));
				break;
			//connect
			case Constants.SOCKET_CONNECT_SUCESS:
				send_connect_mc.setVisibility(View.GONE);
				break;
			//connect fail
			case Constants.SOCKET_EXCEPTION:
				send_connect_mc.setVisibility(View.GONE);
				// Storing the code takes status away from 3, so back and home can leave the screen
				// without the cancel dialog.
				status = msg.what;
				// After the user confirms cancel, a socket exception is expected; the failure
				// panel is skipped, and the cancelled panel comes with SOCKET_SEND_CANCEL.
				if(!isCancel){
					dofail();					
				}
				break;
			// file too big
			case Constants.SOCKET_OVERSIZE:
				send_connect_mc.setVisibility(View.GONE);
				status = msg.what;
				oversize();
				break;
			case Constants.SOCKET_CONNECTING:
				// Back to the sending state, and the title bar loses the back arrow that
				// changeTitleBar added.
				status = 3;
				send_connect_reset.setVisibility(View.GONE);	
				send_connect_label.setVisibility(View.VISIBLE);
				send_connect_label.setText(getString(R.string.le_connect_net));
				btn_commit.setVisibility(View.INVISIBLE);
				btn_concel.setVisibility(View.VISIBLE);
				initTitleBar();					
				break;
			// send fail, offer reconnect
			case Constants.SOCKET_CONNECT_FAIL:
				status = msg.what;
				// Clicking this label calls restartTcp, which asks the service to try again.
				send_connect_reset.setVisibility(View.VISIBLE);	
				send_connect_label.setVisibility(View.GONE);				
				btn_commit.setVisibility(View.VISIBLE);
				btn_concel.setVisibility(View.INVISIBLE);
				changeTitleBar();
				break;
			// cancelled
			case Constants.SOCKET_SEND_CANCEL:
				status = msg.what;
				doCancel();
				break;
			// all finished
			case Constants.SOCKET_SUCCESS:
				status = msg.what;
				dosuccess();
				break;
			case 20:
				// Replaces the percent text with the loading string.
				changeTitle();
				break;
			case Constants.SOCKET_DATA_ERROR:
				status = msg.what;
				dataTypeFail();
				break;
			default:
				break;
			}
		}

	};
	private long lastTmpSize = 0;
	private long lastTmpTime = 0;
	private boolean isCancel = false;

	/**
	 * fail label
	 */
	private void dataTypeFail() {
		// Posted rather than run inline, so it runs after the message being handled. oversize,
		// dofail and doCancel share this panel and differ only in label; with a total of 0 the
		// line says nothing was received, otherwise it shows sent bytes over total.
		myHandler.post(new Runnable() {			
			@Override
			public void run() {
				mAdapter.notifyFaileStatus(currentTypeTotal);
				send_fail_label.setText(getString(R.string.le_data_type_fail));
				long total = TransferApplication.getInstance().getTotalSize();
				if(total == 0){
					send_fail_percent.setText(getString(R.string.le_net_not_receiver));
				}else{
					send_fail_percent.setText(getString(R.string.le_sended)+StringUtils.getReadableSize(currentTotal)+"/"+StringUtils.getReadableSize(total));
				}
				send_fail_fc.setVisibility(View.VISIBLE);
				btn_commit.setVisibility(View.VISIBLE);
				btn_concel.setVisibility(View.INVISIBLE);
				changeTitleBar();
				resetNetStatus();
			}
		});
	}
	/**
	 * reset the access point and wifi
	 */
	public void resetNetStatus() {
		WifiAdmin.getmInstance(this).resetApAndWifi();
	}

	/**
	 * count current progress
	 * @param temp
	 */
	private void doTempNotify(long temp) {
		try {
			currentTotal += temp;
			currentTypeTotal += temp;
			long total = TransferApplication.getInstance().getTotalSize();
			long speed = getSpeed(currentTotal);
			if(speed > 0){
				/**
				 * 1.记录当次已发送字节数设为sended_tmp;
           			2.记录当次的时间为send_tmp_time；
           			3.总的发送字节数设置为sended_total=已发送字节总量；
           			4.计算速度; speed_tmp=1000*sended_tmp/(当次时间-上次时间)；
           			5.计算剩余的字节数sended_last=总的字节数-已发送字节总量；
           			6.计算剩余发送时间last_time=sended_last/speed_tmp;
				 */
				long time = (total - currentTotal)/speed;
				time_label.setText(getString(R.string.le_surplus_time)+StringUtils.getLastTime(time));
			}
			int pecent = (int) ((currentTotal*100)/total);
			
			process_label.setText(StringUtils.getPercentLabel(currentTotal,total)+"%");
			
			myProgressBar.setProgress(pecent);	
			// Passes the running count for the current type, so the adapter's row for that type
			// shows how far it has got.
			mAdapter.notifyCompleteSize(currentTypeTotal);
		} catch (Exception e) {
		}
		
	}

	/**
	 * Unlike the long overload, it leaves currentTypeTotal untouched, hands the whole model to the
	 * adapter, and writes the remaining time only when it is not negative.
	 */
	private void doTempNotify(SendingModel model) {
		if(null != model){			
			try {
				long temp = model.tmp_Size; 
				currentTotal += temp;
				long total = TransferApplication.getInstance().getTotalSize();
				long speed = getSpeed(currentTotal);
				if(speed > 0){
					/**
					 * 1.记录当次已发送字节数设为sended_tmp;
		           			2.记录当次的时间为send_tmp_time；
		           			3.总的发送字节数设置为sended_total=已发送字节总量；
		           			4.计算速度; speed_tmp=1000*sended_tmp/(当次时间-上次时间)；
		           			5.计算剩余的字节数sended_last=总的字节数-已发送字节总量；
		           			6.计算剩余发送时间last_time=sended_last/speed_tmp;
					 */
					long time = (total - currentTotal)/speed;
					if(time >= 0){						
						time_label.setText(getString(R.string.le_surplus_time)+StringUtils.getLastTime(time));
					}
				}
				int pecent = (int) ((currentTotal*100)/total);
				
				process_label.setText(StringUtils.getPercentLabel(currentTotal,total)+"%");
				
				myProgressBar.setProgress(pecent);	
				mAdapter.notifyComplete(model);
			} catch (Exception e) {
			}
		}
	}

	private void changeTitle() {
		process_label.setText(getString(R.string.le_isloading));		
	}

/**
 * success panel
 */
	private void dosuccess() {
		myHandler.post(new Runnable() {			
			@Override
			public void run() {
				try {
					send_success_mc.setVisibility(View.VISIBLE);
					String size = StringUtils.getReadableSize(TransferApplication.getInstance().getTotalSize());
					String time = StringUtils.getLastTime(((System.currentTimeMillis() - start_time)/1000L));
					String last = String.format(getString(R.string.le_send_sucess_des), size,time);
					send_success_des.setText(last);
					isSuccess = true;
					btn_commit.setVisibility(View.VISIBLE);
					btn_concel.setVisibility(View.INVISIBLE);
					changeTitleBar();
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					uploadDeviceInfo();
					LogUtils.i(TAG, "第四次记录设备型号完成");
					resetNetStatus();
				} catch (Exception e) {
				}
			}
		});
	}
	private void uploadDeviceInfo() {
		// A new helper is built on each call and kept in the field.
		helper = new DeviceInfoHelper(this);
		helper.upLoadDevice("3", EventType.Click,this);
	
	}
	private void oversize() {		
		myHandler.post(new Runnable() {			
			@Override
			public void run() {
				
				// Unlike the other failure paths, this one first tells the service to cancel.
				concelTcp();
				
				mAdapter.notifyFaileStatus(currentTypeTotal);
				send_fail_label.setText(getString(R.string.le_oversize));
				long total = TransferApplication.getInstance().getTotalSize();
				if(total == 0){
					send_fail_percent.setText(getString(R.string.le_net_not_receiver));
				}else{
					send_fail_percent.setText(getString(R.string.le_sended)+StringUtils.getReadableSize(currentTotal)+"/"+StringUtils.getReadableSize(total));
				}
				send_fail_fc.setVisibility(View.VISIBLE);
				btn_commit.setVisibility(View.VISIBLE);
				btn_concel.setVisibility(View.INVISIBLE);
				changeTitleBar();
				resetNetStatus();
			}
		});		
	}
	private void dofail() {		
		myHandler.post(new Runnable() {			
			@Override
			public void run() {
				mAdapter.notifyFaileStatus(currentTypeTotal);
				send_fail_label.setText(getString(R.string.le_connect_fail));
				long total = TransferApplication.getInstance().getTotalSize();
				if(total == 0){
					send_fail_percent.setText(getString(R.string.le_net_not_receiver));
				}else{
					send_fail_percent.setText(getString(R.string.le_sended)+StringUtils.getReadableSize(currentTotal)+"/"+StringUtils.getReadableSize(total));
				}
				send_fail_fc.setVisibility(View.VISIBLE);
				btn_commit.setVisibility(View.VISIBLE);
				btn_concel.setVisibility(View.INVISIBLE);
				changeTitleBar();
				resetNetStatus();
			}
		});		
	}

	private void doCancel() {		
		myHandler.post(new Runnable() {			
			@Override
			public void run() {
				mAdapter.notifyFaileStatus(currentTypeTotal);
				send_fail_label.setText(getString(R.string.le_conceled));
				long total = TransferApplication.getInstance().getTotalSize();
				if(total == 0){
					send_fail_percent.setText(getString(R.string.le_net_not_receiver));
				}else{
					send_fail_percent.setText(getString(R.string.le_sended)+StringUtils.getReadableSize(currentTotal)+"/"+StringUtils.getReadableSize(total));
				}
				send_fail_fc.setVisibility(View.VISIBLE);
				btn_commit.setVisibility(View.VISIBLE);
				btn_concel.setVisibility(View.INVISIBLE);
				changeTitleBar();
				resetNetStatus();
			}
		});		
	}
	/**
	 * Shows the app name and a back arrow; the arrow reaches onBackPressed through
	 * onOptionsItemSelected.
	 */
	private void changeTitleBar(){
		getActionBar().setTitle(R.string.app_name);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_HOME_AS_UP);
		getActionBar().setHomeAsUpIndicator(R.drawable.ic_back_icon);
	}

	/**
	 * temp is the cumulative byte count; the window start is kept until more than 100000 ms pass,
	 * so speed averages over up to 100 s. Example: the first call 10000 ms after start_time with
	 * 5,000,000 bytes gives 1000*5000000/10000 = 500000 B/s. If no bytes are new, the window
	 * restarts and 0 is returned, so callers skip the time estimate.
	 */
	private long getSpeed(long temp) {
		long speed = 0;
		if(temp == 0){
			// A zero count becomes 1, so an empty first report still counts as a change from the
			// initial lastTmpSize of 0.
			temp = 1;
		}
		long send_total = temp - lastTmpSize;
		long now_time = System.currentTimeMillis();
		if(send_total <= 0){
			lastTmpTime = now_time;
			lastTmpSize = temp;
		}else{
			long time;
			if(lastTmpTime == 0){
				time = now_time - start_time;
			}else{
				time = now_time - lastTmpTime;
			}
			if(time > 100000){
				lastTmpTime = now_time;
				lastTmpSize = temp;
			}
			// A zero time here throws; the exception reaches the caller's catch, which drops that
			// progress update.
			speed = (1000*send_total)/time;	
			String readSize = StringUtils.getSpeedSize(speed);
			speed_label.setText(readSize+"/s");
		}
		
		return speed;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set before the content view, showing only the title with no back arrow
		// while sending.
		initTitleBar();
		setContentView(R.layout.activity_send_data);

		myMessenger = new Messenger(myHandler);
		myListView = (ListView) findViewById(R.id.listview);
		send_fail_fc = (LinearLayout) findViewById(R.id.send_fail_mc);
		send_success_mc = (LinearLayout) findViewById(R.id.send_success_mc);
		send_success_des = (TextView) findViewById(R.id.send_success_des);
		send_fail_label = (TextView) findViewById(R.id.send_fail_label);
		send_fail_percent = (TextView) findViewById(R.id.send_fail_percent);
		send_connect_mc = (LinearLayout) findViewById(R.id.send_connect_mc);
		send_connect_label = (TextView) findViewById(R.id.send_connect_label);
		send_connect_reset = (TextView) findViewById(R.id.send_connect_reset);
		myProgressBar = (ProgressBar) findViewById(R.id.send_processbar);
		process_label = (TextView) findViewById(R.id.send_process_label);
		
		btn_concel = (Button) findViewById(R.id.btn_concel);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		speed_label = (TextView) findViewById(R.id.send_speed);
		time_label = (TextView) findViewById(R.id.send_time);
		// Binding is asynchronous, so start_time is set before any service reply can reach the
		// handler.
		initService();
		start_time = System.currentTimeMillis();
		btn_concel.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showConcelDialog();
			}
		});
		
		btn_commit.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// After success, CLEAR_TOP returns to an existing MainActivity; in every case this
				// screen then closes.
				if(isSuccess){
					Intent home = new Intent(SendProcessActivity.this,MainActivity.class);
					home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(home);
				}
				finish();
			}
		});
		
		send_connect_reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				restartTcp();
			}
		});
		
		// Runs last, so the adapter exists only after all views and listeners are ready.
		initHolderItems();
	}
	private void showConcelDialog(){
		// A new dialog is built on each call. Its confirm button asks the service to cancel and
		// sets isCancel, so the socket exception that may follow does not show the failure panel.
		myDialog = new ConcelDialog(SendProcessActivity.this,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 concelTcp();
						isCancel = true;
						myDialog.doClose();
					}
				});

		if (null != myDialog) {
			myDialog.appear();
		}
	
	}
	// ask the send service to stop
	private void concelTcp() {
		sendMessage(Constants.SOCKET_CONCEL, null);		
	}
	// ask the send service to start again
	private void restartTcp(){
		sendMessage(Constants.SOCKET_RESTART, null);	
	}
	/**
	 * Starts from the category data and adds one row for each media kind that has items; the file
	 * row appears when any of documents, zips or apks is non-empty. Rows keep the order of the
	 * checks below.
	 */
	private void initHolderItems() {	
		List<HolderItem> list = new ArrayList<HolderItem>();
		list.addAll(TransferApplication.getInstance().getCategoryDataList());
		if(TransferApplication.getInstance().getImgLists().size()>0){
			list.add(new HolderItem(Constants.MY_IMG_ID, getString(R.string.img_label),null,true,R.drawable.icon_img,"picture"));
		}
		if(TransferApplication.getInstance().getVideoLists().size()>0){
			list.add(new HolderItem(Constants.MY_VIDEO_ID, getString(R.string.video_label), null,true,R.drawable.icon_video,"video"));
		}
		if(TransferApplication.getInstance().getAudioLists().size()>0){
			list.add(new HolderItem(Constants.MY_AUDIO_ID, getString(R.string.audio_label), null,true,R.drawable.icon_audio,"music"));
		}
		if(TransferApplication.getInstance().getAppsLists().size()>0){
			list.add(new HolderItem(Constants.MY_APPS_ID, getString(R.string.apps_label), null,true,R.drawable.icon_apps,"apk"));
		}
		if(TransferApplication.getInstance().getAppsDatasSelect().size()>0){
			list.add(new HolderItem(Constants.MY_APPDATA_ID, getString(R.string.le_app_data), null,true,R.drawable.appdata_icon,"appdata"));
		}
		if(TransferApplication.getInstance().getProviderObjList().size()>0){
			list.add(new HolderItem(Constants.MY_PROVIDER_ID, getString(R.string.le_system_data), getString(R.string.provider_des),true,R.drawable.icon_provider,"systemappdata"));
		}
		if(TransferApplication.getInstance().getDocumentLists().size()>0||TransferApplication.getInstance().getZipLists().size()>0||TransferApplication.getInstance().getApkLists().size()>0){
			list.add(new HolderItem(Constants.MY_FILE_ID, getString(R.string.le_file_label), null,true,R.drawable.icon_file,"file"));
		}
		
		// The handler refreshes this adapter with lengths, statuses and completed sizes.
		mAdapter = new DataSendAdapter(SendProcessActivity.this, list);
		myListView.setAdapter(mAdapter);		
	}

	@Override
	protected void onDestroy() {
		// Unbinds the connection made in onCreate, whether or not the service is connected now.
		unbindService(conn);
		super.onDestroy();
	}

	private void initService(){
		Intent intent = new Intent(this, SendService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			sendMessenger = new Messenger(service);
			// ask the service to send all data
			sendMessage(17, TAG);
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			sendMessenger = null;
		}
	};
	/**
	 * Every message carries replyTo, so the service knows where to answer. Messages are dropped
	 * while unbound, and any send exception is swallowed.
	 */
	private void sendMessage(int what,Object obj) {
		try {
		if (null != sendMessenger) {
			Message msger = new Message();
			msger.what = what;
			msger.obj = obj;
			msger.replyTo = myMessenger;
			sendMessenger.send(msger);
			LogUtils.e(TAG, "sendMessage:"+what);
		}	
		} catch (Exception e) {
		}				
	}
	
	private void initTitleBar(){
		// Title only, with no home arrow, so while sending the user can leave only through the
		// back key and its cancel dialog.
		ActionBar bar = getActionBar();	
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		bar.setTitle(R.string.send_data_title);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}			
		return result;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While status is 3, back opens the cancel dialog instead of leaving; in any other state
		// it goes to onBackPressed, which finishes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(status == 3){
				showConcelDialog();
				return false;
			}else{

				onBackPressed();
			}

		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBackPressed() {
		// Same rule as the back key; the action bar home button also arrives here.
		if(status == 3){
			showConcelDialog();
		}else{
			finish();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the screen on only while the activity is in the foreground; onPause and dosuccess
		// both clear the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onPause() {
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
