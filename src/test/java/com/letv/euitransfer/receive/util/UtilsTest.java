/*
 * Tests the receiver's static helpers in Utils. One group parses the sender's count list into a
 * ReceiveInfo of kept types and a total. Another formats elapsed and remaining times as hours,
 * minutes and seconds. A third maps a data type to its backup file path.
 */
package com.letv.euitransfer.receive.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.receive.data.ReceiveInfo;
import com.letv.euitransfer.receive.data.TypeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The receiver's reading of the sender's count list, which the whole transfer's progress rests on,
 * and its other plain rules: the times it shows and where the backups of each kind are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void countListKeepsTypesWithDataAndLeavesAppDataOutOfTheTotal() {
        // Only contact and apk are kept: picture and music have a count of 0, and the two app-data
        // kinds are dropped. The total is the sent 2200 minus app data's 300 and system app data's
        // 200, giving 1700. Music's 500 stays in the total even though its entry is dropped.
        ReceiveInfo info = Utils.parseReceiveJson("{\"total\":2200,\"array\":["
                + "{\"type\":\"contact\",\"length\":\"100\",\"count\":\"2\"},"
                + "{\"type\":\"picture\",\"length\":\"0\",\"count\":\"0\"},"
                + "{\"type\":\"music\",\"length\":\"500\",\"count\":\"0\"},"
                + "{\"type\":\"appdata\",\"length\":\"300\",\"count\":\"1\"},"
                + "{\"type\":\"systemappdata\",\"length\":\"200\",\"count\":\"1\"},"
                + "{\"type\":\"apk\",\"length\":\"800\",\"count\":\"1\"}]}");
        List<String> types = new ArrayList<>();
        for (TypeInfo t : info.typeInfos) {
            types.add(t.type);
        }
        // The kept types keep the order they had in the array.
        assertEquals("[contact, apk]", types.toString());
        assertEquals("1700", info.totalSize);
    }

    @Test
    public void emptyCountListGivesNoTypes() {
        ReceiveInfo info = Utils.parseReceiveJson("{\"total\":0,\"array\":[]}");
        assertTrue(info.typeInfos.isEmpty());
        // An empty array still gives a total string, "0", not null or an empty string.
        assertEquals("0", info.totalSize);
    }

    @Test
    public void timesShowWholeHoursMinutesAndSeconds() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Something that started 45 minutes ago is shown as zero-padded hours, minutes and
        // seconds.
        assertEquals("00:45:00", Utils.calcSpendTime(context, now - 45 * 60 * 1000));
        // 1000 bytes came in 1000 s, so 2700 more take 2700 s; none yet gives no time
        assertEquals("00:45:00", Utils.remainTime(context, "3700", "1000", now - 1000 * 1000));
        assertEquals("", Utils.remainTime(context, "3700", "0", now));
    }

    @Test
    public void messagesBackupIsNotTheCallLogs() {
        // The sms type has to map to the messages file name, so its path ends with MSG_NAME.
        assertTrue(Utils.getFilePathByType("sms").endsWith("/" + Constants.MSG_NAME));
    }
}
