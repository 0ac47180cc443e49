/*
 * Bundles per-type results of finished transfers, the items still in progress and a running size
 * value into one object that is passed around.
 */
package com.letv.euitransfer.flash.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 正在传输的数据处理实体类
 */
public class SendingModel {
    public HashMap<String, ItemDataObj> sendOverMap;
    public ArrayList<FileItem> sendingList;
    public long tmp_Size;

    public SendingModel(HashMap<String, ItemDataObj> sendOverMap,
                        ArrayList<FileItem> sendingList, long tmp_Size) {

        this.sendOverMap = sendOverMap;
        this.sendingList = sendingList;
        this.tmp_Size = tmp_Size;
    }
}
