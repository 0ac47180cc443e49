package com.letv.euitransfer.record;

import android.content.Context;
import android.os.Build;

import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.tracker2.agnes.Agnes;
import com.letv.tracker2.agnes.Event;
import com.letv.tracker2.enums.EventType;

/**
 * 设备信息上报: reports the step of the transfer and the device model as an event of this app.
 * Agnes builds the event on the caller's thread and sends it on its own, so this does not block.
 */
public class DeviceInfoHelper {
    private static final String TAG = "DeviceInfoHelper";

    private final String appKey;

    public DeviceInfoHelper(Context context) {
        appKey = context.getPackageName();
    }

    /**
     * @param step "1" the main screen, "2" choosing the data, "3" sending finished
     */
    public void upLoadDevice(String step, EventType eventType, Context context) {
        Agnes agnes = Agnes.getInstance();
        Event event = agnes.getApp(appKey).createEvent(eventType);
        event.addProp("step", step);
        event.addProp("model", Build.MODEL);
        agnes.report(event);
        LogUtils.i(TAG, "upLoadDevice step:" + step + ",type:" + eventType + ",model:" + Build.MODEL);
    }
}
