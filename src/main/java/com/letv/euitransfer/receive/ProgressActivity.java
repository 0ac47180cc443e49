/*
 * Shows the receiving side's progress while a transfer runs, then hands the result on to
 * restoring. onCreate reads the ReceiveInfo extra, fills the per-type list and binds
 * NewReceiveService. Once connected, it sends PROGR_BIND with its own Messenger as replyTo, and
 * messages arriving on that Messenger are handled in handleMessage on the main thread. Progress
 * turns the received total into a percent, speed and remaining time. Completion switches the
 * hotspot off, turns Wi-Fi on and starts RestoreActivity with data parked on TransferApplication.
 * Cancel or failure swaps in an incomplete view, after which back leaves.
 */
package com.letv.euitransfer.receive;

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
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.utils.StringUtils;
import com.letv.euitransfer.flash.utils.UIHelper;
import com.letv.euitransfer.receive.adapter.ReceiveAdapter;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.euitransfer.receive.data.ReceiveInfo;
import com.letv.euitransfer.receive.data.ReceiveingMode;
import com.letv.euitransfer.receive.data.RestoreListInfo;
import com.letv.euitransfer.receive.data.TypeInfo;
import com.letv.euitransfer.receive.service.NewReceiveService;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.Utils;
import com.letv.euitransfer.receive.wifi.WifiAdmin;
import com.letv.shared.widget.LeBottomSheet;

import java.util.ArrayList;
import java.util.Collections;

public class ProgressActivity extends ScreenOnActivity implements Handler.Callback, View.OnClickListener {

	public static final String TAG = "ProgressActivity";

	private LinearLayout incomplete_layout, progress_layout;
	private ListView mListView;
	private TextView percent, remain_time, speed, incmp_state, incmp_perc, recv_tip, cancel, confirm;
	private ProgressBar progressBar;
	private Handler handler;
	private Messenger progressMessenger;
	private Messenger serverMessenger;
	private WifiAdmin wifiAdmin;
	private ReceiveAdapter adapter;
	/**
	 * Filled by toRestore, then extended with one summary header per app type before going to
	 * RestoreActivity through TransferApplication.
	 */
	ArrayList<FileHeader> fileHeaders;
	ArrayList<String> apkFileNames;
	private ReceiveInfo receiveInfo;
	/**
	 * Both totals are kept as number strings; updateTotalProgress parses them with Long.valueOf,
	 * and a parse failure there is swallowed, so the screen keeps its last values.
	 */
	private String total_size = "0";
	private String total_received = "0";
	/**
	 * Set when the intent is read; it is the base for early speed samples and for the spent time
	 * passed to CompleteActivity.
	 */
	private long start_millis = 0;
	/**
	 * unComplete becomes true once the incomplete view shows and makes back leave instead of
	 * asking to cancel; isCancel stops a later FAIL from replacing the cancelled state.
	 */
	private boolean unComplete = false;
	private boolean isCancel = false;
	private boolean isServiceBound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_layout);
		actionBar.setDisplayHomeAsUpEnabled(false);
		LogUtils.i(TAG, "onCreate in ProgressActivity");
		wifiAdmin = WifiAdmin.getInstance(this);
		getReceiveInfo();
		initViews();
		handler = new Handler(this);
		progressMessenger = new Messenger(handler);
		isServiceBound = bindService(new Intent(this, NewReceiveService.class), conn, Context.BIND_AUTO_CREATE);
	}

	private void getReceiveInfo() {
		if (getIntent() != null) {
			// A missing ReceiveInfo ends the screen through backCancel; initViews then skips
			// filling the list because receiveInfo stays null.
			receiveInfo = (ReceiveInfo) getIntent().getParcelableExtra("ReceiveInfo");
			start_millis = System.currentTimeMillis();
			if (receiveInfo == null || start_millis == 0) {
				backCancel();
				return;
			}
			total_size = receiveInfo.totalSize;
		} else {
			backCancel();
			return;
		}
	}

	private void initViews() {
		setTitle(getString(R.string.rec_state_receiving));
		percent = (TextView) findViewById(R.id.pro_percent);
		remain_time = (TextView) findViewById(R.id.remain_time);
		speed = (TextView) findViewById(R.id.receive_speed);
		recv_tip = (TextView) findViewById(R.id.receive_tips);
		cancel = (TextView) findViewById(R.id.cancel);
		confirm = (TextView) findViewById(R.id.confirm_exit_btn);
		cancel.setOnClickListener(this);
		confirm.setOnClickListener(this);
		incmp_perc = (TextView) findViewById(R.id.incomplete_percents);
		incmp_state = (TextView) findViewById(R.id.state_incomplete);
		mListView = (ListView) findViewById(R.id.types_listView);
		mListView.setClickable(false);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setMax(100);
		incomplete_layout = (LinearLayout) findViewById(R.id.incomplete_layout);
		progress_layout = (LinearLayout) findViewById(R.id.progress_layout);
		adapter = new ReceiveAdapter(this);
		mListView.setAdapter(adapter);
		if (receiveInfo != null) {
			// Collections.sort works in place, so the same sorted list later goes to
			// TransferApplication in startRestore.
			Collections.sort(receiveInfo.typeInfos);
			adapter.setTypeInfos(receiveInfo.typeInfos);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean handleMessage(Message message) {
		// m starts as UNUSED and goes back to the service after the switch only if a case changed
		// its type to something other than CANCEL.
		Message m = Message.obtain();
		m.what = Consts.MSG.UNUSED;
		switch (message.what) {
		case Consts.MSG.PROGR_BIND:
			LogUtils.i(TAG, " progress activity bind service ");
			// The replyTo replaces the Messenger set in onServiceConnected with the one the
			// service answered from.
			serverMessenger = message.replyTo;
			break;
		case Consts.MSG.PROGR_PARAMS:
			// A newer progress update still queued replaces this one, so a burst is drawn once,
			// with its last total.
			if (handler.hasMessages(Consts.MSG.PROGR_PARAMS)) {
				break;
			}
			ReceiveingMode mode = (ReceiveingMode) message.obj;
			setProgressParams(mode);
			break;
		case Consts.MSG.FILE_RECEIVED:
			LogUtils.i(TAG, " file received in progress ");
			// Forces the bar to 100 percent whatever the last update said, then turns the hotspot
			// off and Wi-Fi on before starting restore.
			displayComplete();
			WifiAdmin.getInstance(this).closeWifiAp();
			WifiAdmin.getInstance(this).openWifi();
			toRestore(message.obj);
			break;

		case Consts.MSG.TYPE_SEND_WAIT:
			updateTotalTile();
			break;

		// Setting isCancel first makes any FAIL that arrives afterwards ignored.
		case Consts.MSG.CANCEL:
			Log.e(TAG, "cancel");
			isCancel = true;
			m.what = message.what;
			resetNetState();
			showIncomplete(true, null);
			break;
		case Consts.MSG.FAIL:
			if (!isCancel) {
				// The reason string decides the label: "eui_concel" (any case) shows the
				// cancel-transfer text, and anything else, null included, shows the network-break
				// text.
				String reason = (String) message.obj;
				Utils.showToast(this, getString(R.string.transfer_fail));
				resetNetState();
				showIncomplete(false, reason);
			}
			break;

		case Consts.MSG.TYPE_VERSION_LOW:
			String title = (String) message.obj;
			if (title != null) {
				UIHelper.showMessage(this, title);
			}
			break;
		default:
			break;
		}
		if (m.what != Consts.MSG.UNUSED && serverMessenger != null && m.what != Consts.MSG.CANCEL) {
			try {
				serverMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a Handler built only with this callback.
		return false;
	}

	private void toRestore(Object obj) {

		// A null payload still yields empty lists, so the include steps below can always append.
		RestoreListInfo info = (RestoreListInfo) obj;
		if (info != null) {
			fileHeaders = info.getFileHeaders();
			apkFileNames = info.getApkLists();
		} else {
			fileHeaders = new ArrayList<FileHeader>();
			apkFileNames = new ArrayList<String>();
		}
		// Each include step appends one header with an empty name that sums a whole type from the
		// adapter's counts, if the adapter has that type; this call order sets the headers' order.
		includeApd();
		includeApk();
		includeSystemApd();
		startRestore();
	}

	/**
	 * The message is dropped while no service Messenger is held; each sent message carries
	 * progressMessenger as replyTo so the service can answer.
	 */
	private void sendMessenge(int msgType, Object msgObj) {
		if (serverMessenger == null) {
			return;
		} else {
			try {
				Message message = Message.obtain();
				message.what = msgType;
				message.obj = msgObj;
				message.replyTo = progressMessenger;
				serverMessenger.send(message);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.cancel:
			// The button is disabled at once so repeated taps open only one dialog; the dialog's
			// cancel button enables it again.
			cancel.setClickable(false);
			LogUtils.i(TAG, " onClick__>> cancel");
			showCancelDialog();
			break;
		case R.id.confirm_exit_btn:
			confirm.setClickable(false);
			LogUtils.i(TAG, " onClick__>> confirm");
			backCancel();
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds whenever bindService made a binding, connected or not.
		if (isServiceBound) {
			unbindService(conn);
		}
		// WifiAdmin's updateWifiAndApInLast runs on every destroy, whatever outcome the transfer
		// had.
		wifiAdmin.updateWifiAndApInLast();
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

			// The binder is wrapped as a Messenger; the following PROGR_BIND carries TAG, and
			// sendMessenge adds this activity's Messenger as replyTo.
			serverMessenger = new Messenger(iBinder);
			sendMessenge(Consts.MSG.PROGR_BIND, TAG);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			LogUtils.i(TAG, "onServiceDisconnected __" + componentName.getShortClassName());
			// Clearing the Messenger turns later sendMessenge calls into no-ops.
			serverMessenger = null;
		}
	};

	private void showComplete() {

		Intent it = new Intent(this, CompleteActivity.class);
		// The spent time is measured from start_millis and the size from total_received; both are
		// passed as strings under "time" and "size".
		String time_spend = Utils.calcSpendTime(this, start_millis);
		String ts = Utils.totalMB(total_received);

		LogUtils.i(TAG, " time spend -->>" + time_spend);
		LogUtils.i(TAG, " total size received -->>" + ts);
		it.putExtra("time", time_spend);
		it.putExtra("size", ts);
		startActivityForResult(it, CHAIN_REQ_CODE);
	}

	public void displayComplete() {
		// total_size is passed as both the received amount and the total, so the display reads
		// full regardless of earlier updates.
		percent.setText(Utils.calcPercent(total_size, total_size));
		progressBar.setProgress(Utils.progress(total_size, total_size));
	}

	private void setProgressParams(ReceiveingMode mode) {
		try {
			if (mode != null) {
				// The mode's totalSize becomes the running received total; a null mode still
				// redraws from the previous value.
				total_received = mode.totalSize + "";
				adapter.updateReveingMode(mode);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		updateTotalProgress();
	}

	private void updateTotalProgress() {
		try {
			if (TextUtils.isEmpty(total_size) || TextUtils.isEmpty(total_received))
				return;
			percent.setText(Utils.calcPercent(total_size, total_received));
			progressBar.setProgress(Utils.progress(total_size, total_received));
			long total = Long.valueOf(total_size);
			long received  = Long.valueOf(total_received);
			// Example: with total "10000000", received "4000000" and a speed of 500000 per second,
			// the remaining time is (10000000-4000000)/500000 = 12 seconds; a speed of 0 leaves
			// the old text.
			long mySpeed = getSpeed(received);
			if(mySpeed > 0) {
				long time = (total-received)/mySpeed;
				if(time >= 0) {
					remain_time.setText(getString(R.string.le_surplus_time) + StringUtils.getLastTime(time));
				}
			}
		} catch (Exception e) {
		}
	}

	private long lastTmpSize = 0;
	private long lastTmpTime = 0;

	private long getSpeed(long received) {
		long mySpeed = 0;

		// Raising 0 to 1 makes the first update count as growth over the zero baseline.
		if (received == 0) {
			received = 1;
		}
		long send_total = received - lastTmpSize;
		long now_time = System.currentTimeMillis();

		// With no growth, the baseline moves to now and 0 is returned, so the speed and
		// remaining-time texts stay unchanged.
		if (send_total <= 0) {
			lastTmpSize = received;
			lastTmpTime = now_time;
		} else {
			long time;
			// Until the first reset, lastTmpTime stays 0 and the rate is averaged from
			// start_millis: 5000000 received 10000 ms after start gives 5000000*1000/10000 =
			// 500000 per second.
			if (lastTmpTime == 0) {
				time = now_time - start_millis;
			} else {
				time = now_time - lastTmpTime;
			}
			// The baseline moves only once a window passes 100000 ms, so the rate is an average
			// over up to about 100 seconds, not between two updates.
			if (time > 100000) {
				lastTmpSize = received;
				lastTmpTime = now_time;
			}
			mySpeed = send_total*1000/time;
			String readSize = StringUtils.getSpeedSize(mySpeed);
			speed.setText(readSize + "/s");
		}
		return mySpeed;
	}

	private void updateTotalTile() {
		// The next progress update writes a percent over this loading text.
		percent.setText(getString(R.string.le_isloading));
	}

	private void showIncomplete(boolean isCancel, String reson) {
		setTitle(getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(true);
		progress_layout.setVisibility(View.INVISIBLE);
		incomplete_layout.setVisibility(View.VISIBLE);
		if (isCancel) {
			incmp_state.setText(getString(R.string.le_conceled));
		} else {
			String label = getString(R.string.connect_net_break_off);
			if (reson != null && reson.equalsIgnoreCase("eui_concel")) {
				label = getString(R.string.le_cancel_transfer);
			}
			incmp_state.setText(label);
		}
		// The text shows how much had arrived before the stop, computed from total_received
		// against total_size.
		incmp_perc.setText(String.format(getString(R.string.recvd_text),
				Utils.calcTypePrgrs(total_received, total_size)));
		cancel.setVisibility(View.INVISIBLE);
		confirm.setVisibility(View.VISIBLE);
		recv_tip.setVisibility(View.INVISIBLE);
		adapter.setIsStopped(true);
		adapter.notifyDataSetChanged();
		unComplete = true;
	}

	private void showCancelDialog() {
		// confirming sends the cancel request to the receive service
		LeBottomSheet bottomSheet = new LeBottomSheet(this);
		bottomSheet.setStyle(
				5,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// This only asks the service to cancel; the incomplete view appears when
						// handleMessage later gets CANCEL or FAIL.
						sendMessenge(Consts.MSG.SERVER_CONCEL, null);
						bottomSheet.disappear();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Re-enabling the button disabled in onClick lets the user ask to cancel
						// again.
						cancel.setClickable(true);
						bottomSheet.disappear();
					}
				}, null, new String[] { getString(android.R.string.ok), getString(android.R.string.cancel) },
				getString(R.string.cancel_confirm_tip), null, null, getResources().getColor(R.color.le_action_bar_color),
				false);
		bottomSheet.appear();
	}

	private void resetNetState() {
		TransferApplication.getInstance().updateLastWifiAndAp();
	}

	private void includeApk() {

		TypeInfo t = adapter.getTypeInfo("apk");
		if (t != null) {
			fileHeaders.add(new FileHeader("", t.total_length, t.type, t.count));
		}
	}

	private void includeApd() {

		TypeInfo t = adapter.getTypeInfo("appdata");
		if (t != null) {
			fileHeaders.add(new FileHeader("", t.total_length, t.type, t.count));
		}
	}

	private void includeSystemApd() {
		TypeInfo t = adapter.getTypeInfo("systemappdata");
		if (t != null) {
			fileHeaders.add(new FileHeader("", t.total_length, t.type, t.count));
		}
	}

	private void startRestore() {
		Intent i = new Intent(this, RestoreActivity.class);
		// The data passes through the TransferApplication singleton, and all three values are set
		// before RestoreActivity is started.
		TransferApplication.getInstance().setTypeInfos(receiveInfo.typeInfos);
		TransferApplication.getInstance().setFhs(fileHeaders);
		TransferApplication.getInstance().setApkFiles(apkFileNames);
		startActivityForResult(i, CHAIN_REQ_CODE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onBackPressed() {
		// Before the transfer stops, back asks the user to confirm cancelling; afterwards it
		// leaves through backCancel, like the confirm button.
		if(unComplete) {
			backCancel();
		} else {
			showCancelDialog();
		}
	}
}
