/*
 * Groups a list of file items under a header string, together with a total size for display.
 */
package com.letv.euitransfer.flash.model;

import java.util.List;

public class SendListHeader {
    private String listsHeader;
    private List<FileItem> mLists;
    private long totalSize;

    public String getListsHeader() {
        return listsHeader;
    }

    public void setListsHeader(String listsHeader) {
        this.listsHeader = listsHeader;
    }

    public List<FileItem> getmLists() {
        return mLists;
    }

    public void setmLists(List<FileItem> mLists) {
        this.mLists = mLists;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * The total is stored as given and is not computed from mLists.
     */
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

}
