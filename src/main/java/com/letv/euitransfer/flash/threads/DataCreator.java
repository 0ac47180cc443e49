/*
 * Runs one backup export on a worker thread. The type id picks the contacts, call log or SMS
 * helper, which writes its file under the cache directory, and the boolean outcome is posted back
 * through the Handler.
 */
package com.letv.euitransfer.flash.threads;

import android.content.Context;
import android.os.Handler;

import com.letv.euitransfer.flash.utils.CallHelper;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.ContactHelper;
import com.letv.euitransfer.flash.utils.SMSHelper;

public class DataCreator implements Runnable {

    private Context context;
    private Handler mHandler;
    private int type;

    public DataCreator(Context context, Handler mHandler, int type) {
        this.context = context;
        this.mHandler = mHandler;
        this.type = type;
    }

    @Override
    public void run() {
        // Any type other than the contact, call and message ids leaves this false, and a
        // DATA_CREATE message reporting failure is still posted.
        boolean isSuccess = false;
        // If a helper or the post throws, control jumps to the catch, so no message is sent for
        // this run.
        try {
            if (type == Constants.MY_CONTACT_ID) {
                //联系人数据备份
                isSuccess = ContactHelper.backupContacts(context);
            }
            if (type == Constants.MY_CALLS_ID) {
                //通话记录数据备份
                CallHelper callHelper = new CallHelper(context);
                isSuccess = callHelper.writeCallInfos();
            }
            if (type == Constants.MY_MSG_ID) {
                //短信数据备份
                SMSHelper smsHelper = new SMSHelper(context);
                isSuccess = smsHelper.writeMsgOK();
            }
            // The message puts the type in arg1 and the result in obj, so a call log export that
            // writes call.txt arrives with what 101, arg1 2 and obj true.
            mHandler.obtainMessage(Constants.DATA_CREATE, type, 0, isSuccess).sendToTarget();
        } catch (Exception e) {
        }
    }
}
