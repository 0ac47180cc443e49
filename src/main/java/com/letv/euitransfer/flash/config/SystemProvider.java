/*
 * Keeps one shared instance holding a fixed list of system data entries. Each entry pairs an id
 * from Constants, a name string and an icon resource with a package name. The list is filled when
 * the instance is built and refilled on request whenever it is empty. destroy clears the static
 * instance, so the next getmInstance call builds a new one with the context it is given.
 */
package com.letv.euitransfer.flash.config;

import android.content.Context;

import com.letv.euitransfer.R;
import com.letv.euitransfer.flash.model.ProviderObj;
import com.letv.euitransfer.flash.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class SystemProvider {

	public static String CLOCKPM = "com.android.deskclock";

	public static String NOTEPM = "com.letv.android.note";

	public static String CALENDARPM = "com.android.calendar";

	public static String BROWSERPM = "com.android.browser";

	public static String EMAILPM = "com.android.email";

	public static String TIANQITPM = "sina.mobile.tianqitongletv";

	public static String ACCOUNTPM = "com.letv.android.account";

	public static String HOMEPM = "com.android.launcher3";

	public static String NOLOADPM = "com.android.noload.ant";

	public static SystemProvider mInstance;

	private Context mContext;

	private SystemProvider(Context context) {
		mContext = context;
		loadProviderList();
	}

	/**
	 * Returns the stored instance when one exists; otherwise builds one under a lock on the
	 * CLOCKPM string and keeps the given context.
	 */
	public static SystemProvider getmInstance(Context context) {
		if (mInstance != null) {
			return mInstance;
		} else {
			synchronized (CLOCKPM) {
				mInstance = new SystemProvider(context);
			}
			return mInstance;
		}
	}

	private List<ProviderObj> providerObjList = new ArrayList<ProviderObj>();

	public List<ProviderObj> getSystemProviderList() {
		// The refill runs only on an empty list, so entries are not appended a second time while
		// the list holds data.
		if (providerObjList.isEmpty()) {
			loadProviderList();
		}
		return providerObjList;
	}
	

	private void loadProviderList() {
		// The WLAN entry carries NOLOADPM instead of an app package name.
		providerObjList.add(new ProviderObj(Constants.WIFI_ID, R.string.wlan_name, null, R.drawable.icon_wlan, NOLOADPM));

		providerObjList.add(new ProviderObj(Constants.CLOCK_ID, R.string.clock_name, null, R.drawable.icon_clock, CLOCKPM));
		providerObjList.add(new ProviderObj(Constants.NOTE_ID, R.string.note_name, null, R.drawable.icon_note, NOTEPM));
		providerObjList.add(new ProviderObj(Constants.BROSER_ID, R.string.browser_name, null, R.drawable.icon_browser, BROWSERPM));
	}
	
	public void destroy(){
		mInstance = null;
		mContext = null;
	}
	
}
