package com.letv.euitransfer.flash.model;

import java.util.List;

/**
 * 数据传送对象
 */
public class ItemDataObj {
    /**
     * Public-field holder; my_type labels the entries in itemLists.
     */
    public long my_length;// 传输数据大小
    public long my_count;// 传送总数目
    public String my_type;// 分类类型
    public List<FileItem> itemLists;// 传输列表
}
