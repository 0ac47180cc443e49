/*
 * Broadcast receiver whose onReceive throws UnsupportedOperationException for every intent, so no
 * broadcast is processed.
 */
package com.letv.euitransfer.receive.imports;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
