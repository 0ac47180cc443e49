/*
 * Collects device, OS, SIM, network, storage and user-account details into one environment
 * message, builds it into a protobuf request and either hands it to EnvSender or writes it to the
 * unsent directory. init must run first, because it sets the context, the "agnes" preferences and
 * the TelephonyManager that nearly every other method reads. init fills each section in its own
 * try block and then registers receivers that keep battery, connectivity and account fields
 * current. While reported is false, a build produces a full request; after that, a build produces
 * an update request only while updateInfo holds entries. The preferences cache the boot id, the
 * device ids, the IMEI and the baseband version across runs.
 */
package com.letv.tracker2.agnes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.letv.tracker.env.Battery;
import com.letv.tracker.env.Bootup;
import com.letv.tracker.env.CameraBean;
import com.letv.tracker.env.ExternalStorage;
import com.letv.tracker.env.Hardware;
import com.letv.tracker.env.Network;
import com.letv.tracker.env.OS;
import com.letv.tracker.env.Phone;
import com.letv.tracker.env.Screen;
import com.letv.tracker.env.SimCard;
import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.proto.EnvironmentRequestProto;
import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker.msg.sbean.Message;
import com.letv.tracker.msg.sender.EnvSender;
import com.letv.tracker.util.Algorithm;
import com.letv.tracker.util.AndroidSysUtil;
import com.letv.tracker.util.TrackerLog;
import com.letv.tracker2.enums.HwType;
import com.letv.tracker2.enums.MsgType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements the Message build, send and save steps for the environment payload; the hardware, os
 * and network objects it fills are read by RequestBuilder when the request is built.
 */
public final class Environment extends Message {

	private final static String TAG = "AgnesTracker_Environment";
	
	private final static String CPU_PATH = "/sys/devices/system/cpu/";
	private final static String MEM_INFO = "/proc/meminfo";
	private final static String CPU_INFO = "/proc/cpuinfo";
	/**
	 * Keys looked up in the property map returned by AndroidSysUtil.getProps(); every lookup is
	 * guarded by a null check on that map.
	 */
	private final static String PROPERTY_ANDROID_VERSION = "ro.build.version.release";
	private final static String PROPERTY_LETV_BRANCH = "ro.letv.release.branch";
	private final static String PROPERTY_BUILD_MODEM_VERSION = "gsm.version.baseband";
	private final static String PROPERTY_BUILD_INCREMENTAL = "ro.build.version.incremental";
    private final static String PROPERTY_BUILD_TAG = "ro.build.tags";
    private final static String PROPERTY_LETV_RELEASE = "ro.letv.release.tag";
    private final static String PROPERTY_BUILD_ID = "ro.build.id";

	/**
	 * Account type passed to AccountManager.getAccountsByType when collecting user ids.
	 */
	private final static String ACCOUNT_TYPE = "com.letv";
    /**
     * Broadcast actions all routed to accountChangeReceiver, which re-reads the account list the
     * same way for each of them.
     */
    private final static String LETV_ACCOUNT_LOGIN = "com.letv.android.account.ACTION_LOGIN";
    private final static String LETV_ACCOUNT_LOGOUT = "com.letv.android.account.ACTION_LOGOUT";
    private final static String LETV_ACCOUNT_LOGOUT_SAVE = "com.letv.android.account.ACTION_LOGOUT_SAVE";
    private final static String LETV_ACCOUNT_TOKEN_UPDATE = "com.letv.android.account.ACTION_TOKEN_UPDATE";

	/**
	 * The request waiting to go out; null means nothing is pending, and both sendToServer and
	 * saveToLocal reset it to null once they have used it.
	 */
	private EnvironmentRequestProto.EnvironmentRequest toSend;

	/**
	 * Created lazily in init; getIMEI, initBootInfo and the other helpers that read or write
	 * preferences assume init has already run.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefEditor;

	private Hardware hardware;
	private OS os;
	private Network network;
	/**
	 * A TreeMap keeps the keys sorted. A non-empty map makes buildMessage produce an update
	 * request, and clearUpdateInfo swaps in a new map, so a caller still holding the old map from
	 * getUpdateInfo keeps its entries.
	 */
	private Map<String, String> updateInfo = new TreeMap<String, String>();
	private Bootup bootup;
	private Phone phone;

	/**
	 * Only read and written through the synchronized accessors, so the check-then-set in
	 * buildMessage sees a consistent value.
	 */
	private boolean reported;
	private boolean isFirstLaunch = true;
	private boolean isFirstUpdate = true;

	private Context context;

	private TelephonyManager tm;

    private ContentObserver dataTransferObserver;
    /**
     * Written from the content observer's callback and read by isUserAllowed, possibly on another
     * thread, which is why the field is volatile.
     */
    private volatile int dataTransfer; //uses to store the value whether user agreed to send usage data to LETV

	/**
	 * Only hardware, os and network are created here; phone and bootup stay null until init fills
	 * them.
	 */
	Environment() {
		hardware = new Hardware();
		os = new OS();
		network = new Network();
	}

	/**
	 * Wraps an already built request; hardware, os and network stay null, so only the build, send
	 * and save steps are usable on this instance.
	 */
	Environment(EnvironmentRequestProto.EnvironmentRequest req) {
		toSend = req;
	}

	/**
	 * Three cases. With nothing pending, the first call builds the full request and later calls
	 * build an update only when updateInfo has entries. A pending request without a network type
	 * gets one filled in. Otherwise the pending request is left untouched. Any exception is logged
	 * and leaves toSend as it was.
	 */
	@Override
	public void buildMessage() {
	
		try
		{
			if (toSend == null) {

				if (!isReported()) {
					// Marked before building, so a build that throws is not retried as a full
					// request; the next call takes the update branch instead.
					setReported(true);
					toSend = RequestBuilder.build(this);
				} else if (!updateInfo.isEmpty()) {
					toSend = RequestBuilder.buildUpdate(this);
					// Cleared only after a successful build, so the same changes are not sent
					// twice; if buildUpdate throws, the entries stay for the next attempt.
					clearUpdateInfo();
				} 

			} else if (!toSend.hasNetworkType()) {
				toSend = RequestBuilder.updateNetWorkType(toSend);
			}
		}catch(Exception ex)
		{
			TrackerLog.error(TAG, "",  "buildMessage error",ex);
		}
	}

	@Override
	public boolean sendToServer(int queueId) {
		// True only when a request existed after buildMessage and was handed to EnvSender;
		// clearing toSend afterwards keeps the same request from being sent again.
		boolean blnres = false;

		buildMessage();

		if (toSend != null) {
			EnvSender.getInstance().send(toSend);
			toSend = null;
			TrackerLog.log(TAG, "", "env:@"+Integer.toHexString(hashCode()) + ",Send success.");
			blnres = true;
		}
		
		return blnres;
	}
	
	@Override
	public synchronized void saveToLocal(int pri) {


        TrackerLog.log(TAG, "", "saveToLocal:env");
		
		buildMessage();
		if (null != toSend) { //have env info
			String spath = MessageUtil.getUnsentPath();
			String sfile = MessageUtil.getSaveFileName(spath+File.separator+MsgType.Environment+"_"+pri+"_" + "2_"
					+ toSend.getCurrentTime());
            TrackerLog.log(TAG, "", "saveToLocal:" + sfile);
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(sfile);

				toSend.writeTo(stream);

			} catch (Exception e) {
				TrackerLog.error(TAG, "",  "saveToLocal:" + sfile + " failed", e);
			} finally {
				if (null != stream) {
					try {
						stream.close();
					} catch (Exception e) {
						TrackerLog.error(TAG, "",  "close file outputstream error", e);
					}
				}
			}

			// Cleared whether or not the write succeeded, so the same request is not written a
			// second time.
			toSend = null;
		}
	}

	public Hardware getHardware() {
		return hardware;
	}

	public OS getOS() {
		return os;
	}

	public Network getNetwork() {
		return network;
	}

	public Bootup getBootup() {
		return bootup;
	}

	public void setPhone(Phone phone) {
		this.phone = phone;
	}

	public Phone getPhone() {
		return phone;
	}

	public boolean isUserAllowed() {
		// Only the value 1 counts as permission; 0, a missing setting or any other number all mean
		// not allowed.
		return dataTransfer == 1;
	}

	public Map<String, String> getUpdateInfo() {
		return updateInfo;
	}

	public void clearUpdateInfo() {
		// Replaces the map instead of clearing it, so a map already handed out by getUpdateInfo
		// keeps its contents.
		updateInfo = new TreeMap<String, String>();
	}

	public synchronized void setReported(boolean reported) {
		this.reported = reported;
	}

	public synchronized boolean isReported() {
		return reported;
	}

	public void cleanup() {
		// Only removes the settings observer registered in readUserPermission; the broadcast
		// receivers are unregistered in finalize.
		if (dataTransferObserver != null) {
			context.getContentResolver().unregisterContentObserver(dataTransferObserver);
		}
	}

	/**
	 * Looks up the TelephonyManager if it is still missing and a context is set, then refreshes
	 * the first SIM card's operator, network type, number and IMSI. When no phone exists yet, it
	 * creates one holding a single new card. Any exception from the telephony calls is logged and
	 * the method returns.
	 */
	public void update_tm() {
		if (tm == null) {
			if (context == null) {
				return;
			}

			try {
				tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			} catch (Exception e) {
				TrackerLog.error(TAG, "",  "Failed to update environment info", e);
			}
		}

		try{
			if (phone != null) {
				// Assumes the phone already holds at least one card; an empty list throws here and
				// is caught below.
				SimCard card = phone.getCards().get(0);
				card.setOperator(tm.getNetworkOperatorName());
				card.setNetworkType(getNetworkName(tm.getNetworkType()));
				card.setNumber(tm.getLine1Number());
                card.setIMSI(tm.getSubscriberId());
				phone.replaceCard(0, card);
			} else {
				phone = new Phone();
				SimCard card = new SimCard();
				card.setOperator(tm.getNetworkOperatorName());
				card.setNetworkType(getNetworkName(tm.getNetworkType()));
				card.setNumber(tm.getLine1Number());
                card.setIMSI(tm.getSubscriberId());
				phone.add(card);
			}

		}catch(Exception e)
		{
			TrackerLog.error(TAG, "",  "Update failed! Failed to get Simcards");
		}
	}

	private void initBootInfo() {
	    // Boot time in wall-clock milliseconds, found by subtracting the time elapsed since boot
	    // from the current time.
	    long time = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		long startTime = prefs.getLong("startTime", 0);
		String startId = prefs.getString("startId", "");

		// A cached boot time within 3000 ms in either direction counts as the same boot, which
		// absorbs small differences between the two clock reads. Example: cached 1,000,000 and
		// computed 1,001,500 differ by 1500, so the cached id is kept; a difference of 5000 starts
		// a new id.
		if (startId.isEmpty() || time - startTime  >= 3000 || time - startTime <= -3000) {
			// A random UUID with its dashes removed gives a 32-character hex id for this boot,
			// stored together with its time.
			startId = UUID.randomUUID().toString().replace("-", "");
			bootup = new Bootup(startId, time);
			prefEditor.putLong("startTime", time);
			prefEditor.putString("startId", startId);
			prefEditor.commit();
		} else {
			bootup = new Bootup(startId, startTime);
			isFirstLaunch = false;
			isFirstUpdate = false;
		}

		// Every later request built by RequestBuilder carries this id.
		RequestBuilder.setStartId(startId);
		Log.i(TAG, "Start id " + startId);
	}

    private void registerBroadcasts() {
        // Registering for the sticky battery action also delivers the last battery state at once,
        // so battery fields fill without waiting for a change.
        context.registerReceiver(mBatInfoReveiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        context.registerReceiver(mWifiInfoReveiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The same receiver object is registered once per action; it branches on the action
        // itself.
        context.registerReceiver(accountChangeReceiver, new IntentFilter(LETV_ACCOUNT_LOGIN));
        context.registerReceiver(accountChangeReceiver, new IntentFilter(LETV_ACCOUNT_LOGOUT));
        context.registerReceiver(accountChangeReceiver, new IntentFilter(LETV_ACCOUNT_LOGOUT_SAVE));
        context.registerReceiver(accountChangeReceiver, new IntentFilter(LETV_ACCOUNT_TOKEN_UPDATE));
    }

	private void getHardwareInfo(Map<String, String> props) {
		// The vendor version comes from ro.build.id when the property map is available and falls
		// back to Build.DISPLAY otherwise. The type is set to Phone on every device.
		if (props != null) {
			hardware.getVendor().getVersion().setVersion(props.get(PROPERTY_BUILD_ID));
		} else {
			hardware.getVendor().getVersion().setVersion(Build.DISPLAY);
		}
		hardware.getVendor().setName(Build.BRAND);
		hardware.setModel(Build.MODEL);

		hardware.setType(Hardware.Type.Phone);
	}

	private void getOSInfo(Map<String, String> props) {
		os.setType(OS.Type.Android);
		if (props != null) {
			os.getVersion().setVersion(props.get(PROPERTY_ANDROID_VERSION));
			os.setReleaseBranch(props.get(PROPERTY_LETV_BRANCH));
		} else {
			Log.e(TAG, "Failed to get os version and letv release branch");
		}

		// The cached baseband version takes precedence over the live property, so once cached it
		// is not re-read until the preference is cleared. A value is cached only when the property
		// exists.
		String cp_v = prefs.getString("cp_version", "");
		if (!cp_v.isEmpty()) {
			os.setBaseBandVersion(cp_v);
			Log.i(TAG, "Get cp version from cache");
		} else if (props != null) {
			String cp_v1 = props.get(PROPERTY_BUILD_MODEM_VERSION);
			if (cp_v1 != null) {
				os.setBaseBandVersion(props.get(PROPERTY_BUILD_MODEM_VERSION));
				prefEditor.putString("cp_version", cp_v1);
				prefEditor.commit();
			}
		} else {
			Log.e(TAG, "Failed to get baseband version now");
		}

        // Root status is recorded no matter whether the property map was available.
        os.setIsRoot(AndroidSysUtil.isRoot());
	}

	private void getPhoneInfo() {
    	// Always starts from a new Phone, replacing any previous one, with a single card.
    	phone = new Phone();

		String fuuid = prefs.getString("fuuid", "");
		String uuid = prefs.getString("uuid", "");

		// fuuid is taken from the android_id setting once and then persisted; with no context it
		// stays empty and is tried again on the next init.
		if (context != null && fuuid.isEmpty()) {
			fuuid = Settings.System.getString(context.getContentResolver(), "android_id");
			prefEditor.putString("fuuid", fuuid);
			prefEditor.commit();
		}

		// The uuid is generated once per install and reused from preferences afterwards.
		if (uuid.isEmpty()) {
			uuid = UUID.randomUUID().toString().replace("-", "");
			prefEditor.putString("uuid", uuid);
			prefEditor.commit();
		}

		phone.setFuuid(fuuid);
		phone.setUuid(uuid);
		
		SimCard card = new SimCard();

		getIMEI(card);
		// Operator and network type are not individually guarded; an exception here aborts
		// getPhoneInfo before the card is added, and init's wrapper logs it.
		card.setOperator(tm.getNetworkOperatorName());
		card.setNetworkType(getNetworkName(tm.getNetworkType()));
        // Number and IMSI reads can throw, for example without the phone-state permission, so each
        // falls back to an empty string on its own.
        try {
            card.setNumber(tm.getLine1Number());
		} catch (Exception ex) {
            TrackerLog.log(TAG, "", "getLineNumber fail:" + ex);
			card.setNumber("");
		}

        try {
            card.setIMSI(tm.getSubscriberId());
        } catch(Exception ex) {
            TrackerLog.log(TAG, "", "getSubscriberId fail:" + ex);
            card.setIMSI("");
        }
		phone.add(card);
	}

    private void initUserInfo() {
        // Must run after getPhoneInfo, because getLogUserInfo only stores the result when phone is
        // non-null.
        AccountManager am = AccountManager.get(context);
        if (am != null) {
            getLogUserInfo(am);
        }
    }

	private void getNetworkInfo() { 	
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Blocks, polling every 200 ms, until the service is available. The same wait is used for
        // WifiManager, on a device that has Wi-Fi, and TelephonyManager.
        while (cm == null) {
            try {
            	Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e(TAG, "Error : ", e);
            }
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        // The active type is recorded only when background data is enabled and the connection is
        // actually up; otherwise it keeps its previous value.
        NetworkInfo activeConn = cm.getActiveNetworkInfo();
        if (activeConn != null) {
        	if (cm.getBackgroundDataSetting() && activeConn.isConnected()) {
        		network.setActiveNetworkType(activeConn.getType());
        	}
        }

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Waits for WifiManager only on devices that declare the Wi-Fi feature; on other devices
        // wm stays null and the Wi-Fi fields are skipped.
        while (wm == null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            try {
            	Thread.sleep(200);
            } catch (InterruptedException e) {
            	Log.e(TAG, "Error : ", e);
            }
        	wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
        if (wifiInfo != null) {
        	// The MAC is recorded whenever Wi-Fi info exists, while the IP and SSID are recorded
        	// only when the active connection is Wi-Fi.
        	network.setMacAddress(wifiInfo.getMacAddress());
        	if (activeConn != null && activeConn.getType() == ConnectivityManager.TYPE_WIFI) {
	        	int ipAddress = wifiInfo.getIpAddress();
	            // WifiInfo packs the address with the first octet in the lowest byte, so
	            // 0x0100A8C0 formats as 192.168.0.1.
	            String ip = String.format("%d.%d.%d.%d",
	                    (ipAddress & 0xff),
	                    (ipAddress >> 8 & 0xff),
	                    (ipAddress >> 16 & 0xff),
	                    (ipAddress >> 24 & 0xff));

	            network.setIpAddress(ip);
	            network.setWifiName(wifiInfo.getSSID());
        	}
        }
	}

	private void getAdditionalHardwareInfo() {
		// Runs the steps in order without its own try blocks, so an exception from getScreenInfo
		// or getStorageInfo skips the later steps and is logged by init.
		hardware.getCpu().setArchit(getCpuArchit());
		hardware.getCpu().setCoreNum(getCpuNumCores());
		hardware.getCpu().setMaxfreq(getMaxCpuFreq());

		getScreenInfo(context);
		getStorageInfo();
		getExternalStorageInfo(context);
	}

	/**
	 * Runs the collection steps in a fixed order: the preferences and TelephonyManager first,
	 * because the helpers read them; the boot id before anything uses RequestBuilder; the phone
	 * before the user account; and the receivers last. Each step has its own try block, so one
	 * failure does not stop the rest, and each failure message is appended to err and logged once
	 * at the end.
	 */
	public void init(Context context) {
		Log.i(TAG, "Start to initialize env");
		// May return null; getHardwareInfo and getOSInfo check for that and use fallbacks.
		Map<String, String> props = AndroidSysUtil.getProps();
		
		this.context = context;
        StringBuffer err = new StringBuffer();//用于记录env 初始化中的错误信息
		try{
			if (prefs == null) {
				prefs = context.getSharedPreferences("agnes", Context.MODE_PRIVATE);
				prefEditor = prefs.edit();
			}

			// Blocks, polling every 200 ms, until the telephony service is returned; the loop has
			// no limit.
			tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			while (tm == null) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Log.e(TAG, "Error : ", e);
				}
				tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			}

			try{
				initBootInfo();
			}catch(Exception e)
			{
				Log.e(TAG, "Env boot info init failed!",e);
                err.append("  [initBootInfo ERR]").append(e.getMessage());
			}

            try {
                readUserPermission();
            } catch(Exception e) {
                Log.e(TAG, "Env user permission failed!",e);
                err.append("  [readUserPermission ERR]").append(e.getMessage());
            }

			try {
				getHardwareInfo(props);
			} catch (Exception e) {
				Log.e(TAG, "Env get hardware basic failed!",e);
				err.append("  [getHardwareInfo ERR]").append(e.getMessage());
			}

			try {
				getOSInfo(props);
			} catch (Exception e) {
				Log.e(TAG, "Env get OS basic failed!",e);
                err.append("  [getOSInfo ERR]").append(e.getMessage());
			}

			try {
				getPhoneInfo();
			} catch (Exception e) {
				Log.e(TAG, "Env get simcard failed!",e);
                err.append("  [getPhoneInfo ERR]").append(e.getMessage());
			}

			try {
				initUserInfo();
			} catch (Exception e) {
				Log.e(TAG, "Env get user id failed!",e);
                err.append("  [initUserInfo ERR]").append(e.getMessage());
			}

			try {
				getNetworkInfo();
			} catch (Exception e) {
				Log.e(TAG, "Env get network failed!",e);
                err.append("  [getNetworkInfo ERR]").append(e.getMessage());
			}

			try {
				getAdditionalHardwareInfo();
			} catch (Exception e) {
				Log.e(TAG, "Env get additional hardware info failed!",e);
                err.append("  [getAdditionalHardwareInfo ERR]").append(e.getMessage());
			}
			
			try {
				registerBroadcasts();
			} catch (Exception e) {
				Log.e(TAG, "Env register broadcast failed!",e);
                err.append("  [registerBroadcasts ERR]").append(e.getMessage());
			}
			
			String errMsg=err.toString();
			if(!errMsg.isEmpty()){
				Log.i(TAG, "initEnvFailed:" + errMsg);
			}
			Log.i(TAG, "Finished initialize env");
			
		}catch(Exception e)
		{
			Log.e(TAG, "Env init failed!",e);
		}
	}

    private void readUserPermission() {
        try {
            // The first read defaults to 0 when the setting is absent.
            dataTransfer = Settings.System.getInt(context.getContentResolver(), "leui_exp_program_enabled",0);
            Log.i(TAG, "Get user permission " + dataTransfer);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get system value leui_exp_program_enabled",e);
        }

        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one; otherwise the constructor throws, init logs it and no observer is registered.
        dataTransferObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    // This read has no default, so if the setting is missing it throws, the
                    // exception is logged and the previous dataTransfer value is kept.
                    dataTransfer = Settings.System.getInt(context.getContentResolver(), "leui_exp_program_enabled");
                    Log.i(TAG, "Get user permission " + dataTransfer);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to create content observer!",e);
                }
            }
        };
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor("leui_exp_program_enabled"), true, dataTransferObserver);
    }

	/**
	 * Returns the device id, or when there is none, an id built from the
	 * MAC address (LetvManager on LeTV TVs, otherwise /sys/class/net/eth0/address).
	 * @param hwtype
	 * @return
	 */
	private String getTVImei(HwType hwtype) {
		// The device id from TelephonyManager wins when it is non-empty; the MAC fallback is used
		// only when it is missing.
		String simei = tm.getDeviceId();
		if (null == simei || simei.isEmpty()) {
			String result = "";
			String Mac = "";
			if (hwtype.isLeTV_TV()) {
				try {
					final String sletvmgr = "com.android.letvmanager.LetvManager";
					Class<?> cletvmgr = Class.forName(sletvmgr);
					Method getletvmac = cletvmgr.getDeclaredMethod("getLetvMac");
					Mac = String.valueOf(getletvmac.invoke(null));
				} catch (Exception ex) {
					TrackerLog.error(TAG, "", "letv mgr get mac error:" + ex);
				}
			}
			if (Mac.length() < 1) {
				final String path = "/sys/class/net/eth0/address";
				FileReader fileReader = null;
				BufferedReader bufferedReader = null;
				try {
					fileReader= new FileReader(path);
					bufferedReader= new BufferedReader(fileReader, 8192);
					String str = "";
					// Keeps the last line read from the address file.
					while ((str=bufferedReader.readLine()) != null) {
						Mac = str;
					}
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				}finally{
					try {
						if(bufferedReader!=null){
							bufferedReader.close();
						}
						if(fileReader!=null){
							fileReader.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (null == Mac || Mac.isEmpty()) {
				Log.i(TAG, "getTVImei mac null");
				return null;
			} else if (Mac.length() > 1) {
				// Drops the colons before case conversion, so "aa:bb:cc:dd:ee:ff" becomes
				// "aabbccddeeff" and is then passed to Algorithm.stringChangeCapital.
				String[] tmp = Mac.split(":");
				for (int i = 0; i < tmp.length; i++) {
					result += tmp[i];
				}
			}
			simei = Algorithm.stringChangeCapital(result);
		}
		Log.i(TAG, "getTVImei imei:" + simei);
		return simei;
	}

	public void getIMEI(SimCard scard) {
		// A cached IMEI is used directly. Otherwise TVs go through getTVImei, and other devices
		// try getImei and then getDeviceId.
		String imei = prefs.getString("imei", "");

		if (!imei.isEmpty()) {
			scard.setIMEI(imei);
			TrackerLog.log(TAG, "", "Get imei from cache:" + imei);
		} else {
			HwType hwtype = Agnes.getInstance().getHwtype();
			if (hwtype.isTV()) {
				imei = getTVImei(hwtype);
				Log.i(TAG, "getIMEI call getTVImei frist time:" + imei);
			} else {
                try {
                    imei = tm.getImei();
                    if(imei == null)
                        imei = tm.getDeviceId();
                } catch (NoSuchMethodError e) {
                    Log.i(TAG, "Failed to use method getImei(), seems not running in Android 5+ system");
				    imei = tm.getDeviceId();
                } catch (Exception ex) {
                    Log.i(TAG, "can't get imei:" + ex);
                }
			}

			// Only a non-empty IMEI is cached, so an empty result is looked up again on the next
			// init.
			if (null == imei || imei.isEmpty()) {
				scard.setIMEI("");
				Log.i(TAG, "getIMEI hwtype:" + hwtype.gethwname() + ",imei:" + imei);
			} else {
				scard.setIMEI(imei);
				prefEditor.putString("imei", imei);
				prefEditor.commit();
			}
		}
	}

	/**
	 * Fills in only the blank fields of the first card, IMEI, IMSI and number, leaving fields that
	 * already have values as they are. A newly found IMEI is also persisted. Any exception, such
	 * as phone being null, is logged.
	 */
	public void refreshIMEIInfo() {
		try {
			String imei = "";
            SimCard card = phone.getCards().get(0);

			if (card.getIMEI().isEmpty()) {
                try {
                    imei = tm.getImei();
                } catch (NoSuchMethodError e) {
				    TrackerLog.error(TAG, "", "refhreshIMEIInfo use getdeviceId");
                    imei = tm.getDeviceId();
                } catch (Exception ex) {
                    TrackerLog.log(TAG, "", "refreshIMEIInfo can't get imei:" + ex);
                }


				if (null == imei || imei.isEmpty()) {
				} else {
					card.setIMEI(imei);
					phone.replaceCard(0, card);
					prefEditor.putString("imei", imei);
					prefEditor.commit();
				}
			}
			
			String imsi = card.getIMSI();
			if(imsi.isEmpty()) {
                try {
                    card.setIMSI(tm.getSubscriberId());
                } catch(Exception ex) {
                    TrackerLog.log(TAG, "", "getSubscriberId fail:" + ex);
                    card.setIMSI("");
                }
            }
			
			String snumber = card.getNumber();
			if(snumber.isEmpty()) {
				try {
					card.setNumber(tm.getLine1Number());
				} catch (Exception ex) {
					TrackerLog.log(TAG, "", "getLineNumber fail:" + ex);
					card.setNumber("");
				}
			}
		} catch (Exception ex) {
			TrackerLog.log(TAG, "", "refreshIMEIInfo err:" + ex);
		}
	}

	/**
	 * Collects the uid from the UserInfo JSON of each account of ACCOUNT_TYPE and joins them with
	 * commas; two accounts with uids 101 and 202 give "101,202". Accounts without user data or
	 * with bad JSON are skipped, so the result is null when none yields a uid. Nothing is stored
	 * while phone is null.
	 */
	public void getLogUserInfo(AccountManager accm) {
		Account[] accountList = accm.getAccountsByType(ACCOUNT_TYPE);
        if (phone != null) {
            if (accountList != null && accountList.length > 0) {
                String userInfo = null;
                for (Account acc : accountList) {

                    try {
                        if (accm.getUserData(acc, "UserInfo") != null && accm.getUserData(acc, "UserInfo").length() > 0) {
                            String info = accm.getUserData(acc, "UserInfo");
                            JSONObject jsInfo = new JSONObject(info);
                            String uid = jsInfo.getString("uid");
                            if (userInfo == null) {
                                userInfo = uid;
                            } else {
                                userInfo = userInfo + "," + uid;
                            }
                        }

                    } catch (Exception e) {
                        TrackerLog.error(TAG, "", "Error occurs when getting User bean!", e);
                    }
                }

                phone.setUserAccount(userInfo);
                
            } else {
                phone.setUserAccount(null);
                Log.i(TAG, "Get No User Account");
            }
        } else {
            Log.i(TAG, "Phone is null. Get No UserInfo");
        }
	}

	public static String getNetworkName(int type) {
		// Unlisted types keep this label with their number, so type 0 yields
		// "MOBILE_UNKNOWN_type:0".
		String network = "MOBILE_UNKNOWN_type:" + type;
		// Maps the TelephonyManager network type to a coarse generation label
		switch(type){
			case TelephonyManager.NETWORK_TYPE_GPRS : network = "MOBILE_2G";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE : network = "MOBILE_2G";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA : network = "MOBILE_2G";
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT : network = "MOBILE_2G";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN : network = "MOBILE_2G";
				break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                network = "MOBILE_3G";
                break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0: network = "MOBILE_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A: network = "MOBILE_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B: network = "MOBILE_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD: network = "MOBILE_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA: network = "MOBILE_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA: network = "MOBILE_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP: network = "MOBILE_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA: network = "MOBILE_3G";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE: network = "MOBILE_4G";
				break;
			
			default: break;
		}
		return network;
	}

	/**
	 * Counts entries under the CPU directory whose whole name is "cpu" plus a single digit, so
	 * "cpufreq" is excluded and only cpu0 to cpu9 can match. If the directory cannot be listed,
	 * the exception is logged and 0 is returned.
	 */
	public int getCpuNumCores() {
	    File dir = new File(CPU_PATH);
	    class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            if (Pattern.matches("cpu[0-9]", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }      
	    }

	    int cpunum = 0;
	    try{
	        File[] files = dir.listFiles(new CpuFilter());
	        cpunum = files.length;
	    }catch(Exception e)
	    {
	    	TrackerLog.error(TAG,  "", "Failed to get cpu core num!", e);
	    }
	    return cpunum;
	}

	/**
	 * Joins the tokens after the label and colon on the first line of /proc/cpuinfo without
	 * spaces, so "Processor : AArch64 Processor rev 4 (aarch64)" becomes
	 * "AArch64Processorrev4(aarch64)". It returns an empty string when the file is empty or
	 * unreadable.
	 */
	private String getCpuArchit() {
		try {
			FileReader fr = new FileReader(CPU_INFO);
			BufferedReader reader = new BufferedReader(fr, 8192);
			StringBuffer buf = new StringBuffer();
			String str = reader.readLine();
			if (str != null) {
				String[] parts = str.split("\\s+");
				for(int i=2; i<parts.length; i++) {
					buf.append(parts[i]);
				}
			}
			reader.close();

			return buf.toString();
		} catch (Exception e) {
			TrackerLog.error(TAG, "", "Failed to get cpu archit!", e);
			return "";
		}
	}

	/**
	 * Reads cpu0's maximum frequency by running cat in a child process and collecting its output
	 * in 24-byte chunks; trim removes the trailing newline. It returns an empty string on any
	 * failure.
	 */
	private String getMaxCpuFreq() {
		String result = "";
		StringBuffer buf = new StringBuffer();
		try {
			String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
			ProcessBuilder cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte [] re = new byte[24];

			while(in.read(re) != -1) {
				buf.append(new String(re));
			}

			in.close();
			result = buf.toString().trim();
		} catch(Exception e) {
			TrackerLog.error(TAG, "", "Failed to get max cpu freq!", e);
		}

		return result;
	}

	/**
	 * Adds one Screen with the default display's pixel width and height as strings; each call
	 * appends another entry to the hardware screen list.
	 */
	public void getScreenInfo(Context ct) {
		Screen screen = new Screen();
		WindowManager mWindowManager = (WindowManager)ct.getSystemService(Context.WINDOW_SERVICE);
		String widthPixel = Integer.toString(mWindowManager.getDefaultDisplay().getWidth());
		String heightPixel = Integer.toString(mWindowManager.getDefaultDisplay().getHeight());
		screen.setWidthPixel(widthPixel);
		screen.setHeightPixel(heightPixel);

		hardware.addScreenList(screen);
	}

	/* 获取外部存储器的信息 */
	@SuppressWarnings("deprecation")
	public void getExternalStorageInfo(Context cc) {
		try{
			StorageManager sm = (StorageManager) cc.getSystemService(Context.STORAGE_SERVICE);
			
			String[] paths = (String[]) sm.getClass().getMethod("getVolumePaths").invoke(sm);
			int length = paths.length;
			
			for(int i = 0; i < length - 1; i++) {
				ExternalStorage es = new ExternalStorage();
				File pathExternalStorage = new File(paths[i]);
				StatFs sfExtraStorage = new StatFs(pathExternalStorage.getPath());
				long blockSizeExtra = sfExtraStorage.getBlockSize();
				long allBlocksExtra = sfExtraStorage.getBlockCount();
				long avaExterBlock = sfExtraStorage.getAvailableBlocks();
				// Sizes are in KiB: 1,000,000 blocks of 4096 bytes give 4,096,000,000 / 1024 =
				// 4,000,000. Used space is capacity minus available.
				long extraStore = allBlocksExtra * blockSizeExtra / 1024;
				long avaExtraStore = avaExterBlock * blockSizeExtra / 1024;
				
				es.setPath(paths[i]);
				es.setCapacity(String.valueOf(extraStore));
				es.setTotalUsed(String.valueOf(extraStore - avaExtraStore));
				hardware.getStorage().addExternalStorage(es);
			}
		}catch(Exception e)
		{
			TrackerLog.error(TAG, "", "Failed to get external storage info",e);
		}
	}

	/* 获取内部存储器的信息 */
	private void getStorageInfo() {
		try {
			FileReader fileReader = new FileReader(MEM_INFO);
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			String str = reader.readLine();
			if (str != null) {
				String[] parts = str.split("\\s+");
				hardware.getStorage().getMemory().setCapacity(parts[1]);
			}

			reader.close();
		} catch(Exception e) {
			TrackerLog.error(TAG, "", "Failed to get memory info", e);
		}

		/* 获取内部存储器存储空间信息 */
		File pathInnerStorage = android.os.Environment.getDataDirectory();
		// This part lies outside the try block, so a StatFs failure propagates to the caller
		// instead of being logged here.
		StatFs sfInnerStorage = new StatFs(pathInnerStorage.getPath());
		long blockSizeBuildIn = sfInnerStorage.getBlockSize();
		long totalBlocksBuildIn = sfInnerStorage.getBlockCount();
		long avaInnerBlock = sfInnerStorage.getAvailableBlocks();
		long innerStore = totalBlocksBuildIn * blockSizeBuildIn / 1024;
		long avaInnerStore = avaInnerBlock * blockSizeBuildIn / 1024;

		hardware.getStorage().getInnerStorage().setPath(pathInnerStorage.getPath());
		hardware.getStorage().getInnerStorage().setCapacity(String.valueOf(innerStore));
		hardware.getStorage().getInnerStorage().setTotalUsed(String.valueOf(innerStore - avaInnerStore));
	}

	/**
	 * Opens the default camera and estimates the resolution of the rear camera from its picture
	 * sizes and of the front camera from its preview sizes. It then adds one camera entry for a
	 * single camera, Back and Front entries for two, or one "Other" entry without a pixel value
	 * for more. The camera is released at the end.
	 */
	public void getCameraInformation() {
		CameraBean cm = new CameraBean();
		CameraBean am = new CameraBean();
		Camera camera = Camera.open();

		if (null != camera) {
			Camera.CameraInfo info = new Camera.CameraInfo();

			int numberOfCameras = Camera.getNumberOfCameras();
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> PictureSizes = parameters.getSupportedPictureSizes();
			List<Camera.Size> PreviewSizes = parameters.getSupportedPreviewSizes();
            
            int rear_size = PictureSizes.size()-1;
            int sub_size = PreviewSizes.size()-1;
            TrackerLog.log(TAG, "", "getCameraInformation:"+rear_size + ",sub_size:"+sub_size);
            int rearCamera = 0;
            int subCamera = 0;
            // Compares the heights of the first and last sizes to choose the larger end of each
            // list. Each value is the pixel area divided by 10000, so 4160x3120 gives 12,979,200 /
            // 10000 = 1297.
            if (PictureSizes.get(0).height > PictureSizes.get(rear_size).height) {
                rearCamera = (PictureSizes.get(0).height * PictureSizes.get(0).width)/10000;
                subCamera = (PreviewSizes.get(0).height * PreviewSizes.get(0).width)/10000;
            } else {
                rearCamera = (PictureSizes.get(rear_size).height * PictureSizes.get(rear_size).width)/10000;
                subCamera = (PreviewSizes.get(sub_size).height * PreviewSizes.get(sub_size).width)/10000;
            }
            TrackerLog.log(TAG, "", "rearCamera:"+rearCamera + ",subCamera:"+subCamera);

			if (numberOfCameras == 1) {
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cm.setCameraLoc("Back");   
					cm.setPixel(String.valueOf(rearCamera));
					hardware.addCamera(cm);
				} else {
					cm.setCameraLoc("Front");
					cm.setPixel(String.valueOf(subCamera));
					hardware.addCamera(cm);
				}
			} else if (numberOfCameras > 1) {
				if (numberOfCameras == 2) {
					cm.setCameraLoc("Back");
					cm.setPixel(String.valueOf(rearCamera));
					hardware.addCamera(cm);
					am.setCameraLoc("Front");
					am.setPixel(String.valueOf(subCamera));
					hardware.addCamera(am);
 				} else {
 					cm.setCameraLoc("Other");
 					hardware.addCamera(cm);
 				}
			}
		}
		if (null != camera) {
			camera.release();
		}
	}

	/**
	 * Builds "package_label_versionName_versionCode", for example
	 * "com.example.app_Example_1.2_12"; any exception leaves the result as an empty string.
	 */
	public String getAppInfo() {
		String appInfo = "";
		try {
			String pkName = "";
			String verName = "";
			int verCode = 0;

			PackageManager pm = null;
			ApplicationInfo ai = null;

			try {
				pkName = context.getPackageName();
				pm = context.getPackageManager();

				verName = pm.getPackageInfo(pkName, 0).versionName;
				verCode = pm.getPackageInfo(pkName, 0).versionCode;

				ai = pm.getApplicationInfo(pkName, 0);
			} catch (PackageManager.NameNotFoundException e) {

			}

			String an = (String) pm.getApplicationLabel(ai);

			appInfo = pkName + "_" + an + "_" + verName + "_" + verCode;
			TrackerLog.log(TAG, "", appInfo);
		} catch (Exception e) {
			TrackerLog.log(TAG, "", "get packagename error");
		}

		return appInfo;
	}

    /**
     * Converts the level to a percentage, so level 45 on scale 50 gives 90. The temperature extra
     * is in tenths of a degree Celsius, so 315 becomes 31.5. Fields are updated only when the
     * hardware battery object exists.
     */
    private BroadcastReceiver mBatInfoReveiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				int level = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int status = level * 100 / scale;
				boolean isCharging =  intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING;
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

                double temp = Double.valueOf(temperature) / 10;
				Battery bat = hardware.getBattery();
                if (null != bat) {
                    bat.setStatus(status);
                    bat.setCharging(isCharging);
				    bat.setTemperature(String.valueOf(temp));
                }
			}    
		}
	};

    /**
     * Acts only when the active network type differs from the last recorded one. Wi-Fi fills the
     * IP and SSID, any other type clears them, and mobile also refreshes the SIM card. The new
     * type is then recorded and a background thread makes sure configuration is loaded before
     * asking Agnes to send pending messages.
     */
    private BroadcastReceiver mWifiInfoReveiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(final Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && cm.getBackgroundDataSetting()) {
            	int type = info.getType();
            	if (type != network.getLastActiveNetworkType()) {
            		if (info.isConnected()) {
            			TrackerLog.log(TAG, "",  "New connection was created, type : " + info.getTypeName()
            					+ " status : " + info.getDetailedState());
                        
            			if (ConnectivityManager.TYPE_WIFI == type) {
	                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	                        int ipAddress = wifiInfo.getIpAddress();
	                        String ip = String.format("%d.%d.%d.%d",
	                                (ipAddress & 0xff),
	                                (ipAddress >> 8 & 0xff),
	                                (ipAddress >> 16 & 0xff),
	                                (ipAddress >> 24 & 0xff));
	                        network.setIpAddress(ip);
	                        network.setWifiName(wifiInfo.getSSID());
                        } else {
                        	network.setIpAddress(null);
                        	network.setWifiName(null);
                        	if(ConnectivityManager.TYPE_MOBILE == type)
                        		update_tm();
                        }
                    } else {
                    	TrackerLog.log(TAG, "", "Old connection was broken, type : " + info.getTypeName()
                    			+ " status : " + info.getDetailedState());
                    }

                    network.setActiveNetworkType(type);
                    
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Configuration conf = Agnes.getInstance().getConfig();
                            if (!conf.isCfgReady()) {
                                conf.getConfigInfo();
                            }
                            Agnes.getInstance().sendMessage();
                        }
                    }).start();
				}
            } else {
            	TrackerLog.log(TAG, "", "Network not available!");
            	// Setting -1 makes the next connection of any type look like a change, so it is
            	// handled in full.
            	network.setActiveNetworkType(-1);
            	network.setIpAddress(null);
            	network.setWifiName(null);
            }
        }
    };

    /**
     * Each of the four account actions triggers the same re-read of account uids into phone.
     */
    private BroadcastReceiver accountChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AccountManager aManager = AccountManager.get(context);
            String action = intent.getAction();
            if (LETV_ACCOUNT_LOGIN.equals(action)) {
                TrackerLog.log(TAG, "", "Action Receiver : LETV_ACCOUNT_LOGIN");
                getLogUserInfo(aManager);
            }
            if (LETV_ACCOUNT_LOGOUT.equals(action)) {
                TrackerLog.log(TAG, "", "Action Receiver : LETV_ACCOUNT_LOGOUT");
                getLogUserInfo(aManager);
            }
            if (LETV_ACCOUNT_LOGOUT_SAVE.equals(action)) {
                TrackerLog.log(TAG, "", "Action Receiver : LETV_ACCOUNT_LOGOUT_SAVE");
                getLogUserInfo(aManager);
            }
            if (LETV_ACCOUNT_TOKEN_UPDATE.equals(action)) {
                TrackerLog.log(TAG, "", "Action Receiver : LETV_ACCOUNT_TOKEN_UPDATE");
                getLogUserInfo(aManager);
            }
        }
    };

	@Override
	protected void finalize() {
		Log.i(TAG, "finalize");
		context.unregisterReceiver(mBatInfoReveiver);
		context.unregisterReceiver(mWifiInfoReveiver);
        context.unregisterReceiver(accountChangeReceiver);
	}
}
