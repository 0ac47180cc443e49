/*
 * Service whose onBind throws UnsupportedOperationException, so binding to it never returns a
 * binder.
 */
package com.letv.euitransfer.receive.imports;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SmsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
