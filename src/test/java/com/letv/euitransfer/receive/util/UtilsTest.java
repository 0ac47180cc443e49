package com.letv.euitransfer.receive.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.letv.euitransfer.receive.data.ReceiveInfo;
import com.letv.euitransfer.receive.data.TypeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The receiver's reading of the sender's count list, which the whole transfer's progress rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void countListKeepsTypesWithDataAndLeavesAppDataOutOfTheTotal() {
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
        assertEquals("[contact, apk]", types.toString());
        assertEquals("1700", info.totalSize);
    }

    @Test
    public void emptyCountListGivesNoTypes() {
        ReceiveInfo info = Utils.parseReceiveJson("{\"total\":0,\"array\":[]}");
        assertTrue(info.typeInfos.isEmpty());
        assertEquals("0", info.totalSize);
    }
}
