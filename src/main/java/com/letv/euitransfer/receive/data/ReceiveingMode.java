/*
 * Bundles a total size, the headers being sent and a string-keyed TypeInfo map; the constructor
 * keeps the passed references.
 */
package com.letv.euitransfer.receive.data;

import java.util.ArrayList;
import java.util.HashMap;

public class ReceiveingMode {
    public long totalSize;
    public ArrayList<FileHeader> sendingList;
    public HashMap<String, TypeInfo> overMap;

    public ReceiveingMode(long ts, ArrayList<FileHeader> lst, HashMap<String, TypeInfo> map) {
        totalSize = ts;
        sendingList = lst;
        overMap = map;
    }
}
