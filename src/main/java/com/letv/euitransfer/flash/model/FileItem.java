/*
 * Holds the metadata for one transferable item: its name, parent directory, full path, size, type,
 * ids and date, plus an estimated size and a flag for items that still have to be loaded. The
 * sending client reads fullPath, type, size, needLoad and probablySize to build the transfer
 * header and count progress, and it may reset the size to zero. Equality uses only the name and
 * parent, so a list treats two entries at the same location as duplicates whatever their sizes or
 * ids.
 */
package com.letv.euitransfer.flash.model;

public class FileItem {
    private String type;
    private long id;

    private long date;

    private int mResourceIconId;

    private String fullPath;

    private String mName;

    private String mParent;

    private long mSize;

    private long bucket_id;
    private int versionCode;

    /**
     * When true, SendClient does not send the file at all; it tells the receiver to wait and the
     * item fails.
     */
    private boolean needLoad;
    private long probablySize;//应用和照片的预估大小
    private int loadType;
    private String loadPackageName;


    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isNeedLoad() {
        return needLoad;
    }

    public void setNeedLoad(boolean needLoad) {
        this.needLoad = needLoad;
    }

    public long getProbablySize() {
        return probablySize;
    }

    public void setProbablySize(long probablySize) {
        this.probablySize = probablySize;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public String getLoadPackageName() {
        return loadPackageName;
    }

    public void setLoadPackageName(String loadPackageName) {
        this.loadPackageName = loadPackageName;
    }


    // 构造函数
    public FileItem(int resourceIconId, String name, String parent,
                    String fullPath, long size) {
        // This constructor leaves id, date, type and the load fields at their defaults of zero,
        // null and false.
        this.mName = name;
        this.fullPath = fullPath;
        this.mResourceIconId = resourceIconId;
        this.mParent = parent;
        this.mSize = size;
    }

    /**
     * The last parameter is the date the file was modified.
     */
    public FileItem(int resourceIconId, String name, String parent,
                    String fullPath, long size, long id, long date) {
        this.mName = name;
        this.fullPath = fullPath;
        this.mResourceIconId = resourceIconId;
        this.mParent = parent;
        this.mSize = size;
        this.id = id;
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setBucketId(long id) {
        bucket_id = id;
    }

    public long getBucketId() {
        return bucket_id;
    }

    // 设置图标
    public void setmResourceIconId(int resId) {
        mResourceIconId = resId;
    }

    // 获取图标
    public int getmResourceIconId() {
        return mResourceIconId;
    }

    // 设置文件路径
    public void setFullPath(String path) {
        this.fullPath = path;
    }

    // 获取文件路径
    public String getFullPath() {
        return fullPath;
    }

    // 设置Item名称
    public void setmName(String name) {
        mName = name;
    }

    // 获取Item名称
    public String getmName() {
        return mName;
    }

    // 设置父目录
    public void setmParent(String parent) {
        mParent = parent;
    }

    // 获取目录
    public String getmParent() {
        return mParent;
    }

    // 设置大小
    public void setmSize(long size) {
        // SendClient sets this to 0 for directories and non-regular files before it builds the
        // transfer header.
        mSize = size;
    }

    /**
     * @return 文件大小，若文件为文件夹，则为0
     */
    public long getMSize() {
        return mSize;
    }


    /**
     * Compares mName and then mParent, treating two nulls as equal; every other field is ignored.
     * For example, name "a.jpg" with parent "/DCIM" on both sides gives true even when sizes or
     * ids differ, and the same reference returns true at once.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (this != obj) {
            if (obj == null) {
                return result;
            }
            // obj must be a FileItem for this cast to succeed.
            FileItem item = (FileItem) obj;
            if (mName == null) {
                if (item.mName != null) {
                    return result;
                }
            } else if (!mName.equals(item.mName)) {
                return result;
            }

            if (mParent == null) {
                if (item.mParent != null) {
                    return result;
                }
            } else if (!mParent.equals(item.mParent)) {
                return result;
            }
        }

        return true;
    }
}
