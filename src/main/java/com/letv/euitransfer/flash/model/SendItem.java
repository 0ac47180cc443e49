/*
 * Parcelable summary of one send category (id, icon, type, name, count strings and a restore flag)
 * that can be passed between Android components. It sorts by id in descending order and is equal
 * to another item by id alone.
 */
package com.letv.euitransfer.flash.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 发送项实体类
 */
public class SendItem implements Parcelable, Comparable<SendItem> {
    public int id;
    public int iconId;
    /**
     * The no-arg constructor leaves empty strings, with count set to "0"; unparcelling overwrites
     * every field.
     */
    public String type = "";
    public String name = "";
    public String choose_count = "";
    public String total_count = "";
    public String count = "0";
    public boolean isRestore;

    public SendItem() {

    }

    public SendItem(int id, int iconId, String type, String name,
                    String choose_count, String total_count, String count,boolean isRestore) {
        super();
        this.id = id;
        this.iconId = iconId;
        this.type = type;
        this.name = name;
        this.choose_count = choose_count;
        this.total_count = total_count;
        this.count = count;
        this.isRestore=isRestore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Higher ids sort first: an item with id 5 compared to one with id 2 gives -1. Distinct items
     * with equal ids return 1.
     */
    @Override
    public int compareTo(SendItem another) {
        int result = 0;
        if (this != another) {
            if (this.id > another.id) {
                result = -1;
            } else {
                result = 1;
            }
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(iconId);
        out.writeString(type);
        out.writeString(name);
        out.writeString(choose_count);
        out.writeString(total_count);
        out.writeString(count);
        out.writeInt(isRestore?0:1);
    }

    public static final Parcelable.Creator<SendItem> CREATOR = new Parcelable.Creator<SendItem>() {
        @Override
        public SendItem createFromParcel(Parcel source) {
            SendItem si = new SendItem();
            si.id = source.readInt();
            si.iconId = source.readInt();
            si.type = source.readString();
            si.name = source.readString();
            si.choose_count = source.readString();
            si.total_count = source.readString();
            si.count = source.readString();
            si.isRestore=source.readInt()==0;
            return si;
        }

        @Override
        public SendItem[] newArray(int size) {
            return new SendItem[size];
        }

    };

    /**
     * Compares id only; o must be a non-null SendItem for the cast and the field access.
     */
    @Override
    public boolean equals(Object o) {// 重写equals方法
        SendItem to = (SendItem) o;
        if (to.id == this.id) {// 只要该对象的id和当前类对象的id相同，就返回true
            return true;
        }
        return false;
    }

}
