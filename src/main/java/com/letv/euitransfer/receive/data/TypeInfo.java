/*
 * Tracks one transfer type: its type string, item count and total length as strings, the progress
 * counters over_size and over_count, and an order derived from the type. The three-argument
 * constructor sets order via Utils.getOrderByType, and CREATOR rebuilds an entry through the empty
 * constructor. compareTo sorts entries by that order.
 */
package com.letv.euitransfer.receive.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.letv.euitransfer.receive.util.Utils;

public class TypeInfo implements Parcelable, Comparable<TypeInfo>{
    public String type;
    public String count;
    public String total_length; // 此类型全部共占多少bytes
    public long over_size; // 此类型的文件已经接收完成多少bytes
    /**
     * Number of this type's files received so far, kept as a long next to over_size.
     */
    public long over_count;
    public int order;

    public TypeInfo() {
    }

    /**
     * The argument order is type, then total_length, then count, so callers must pass the length
     * before the count.
     */
    public TypeInfo(String type, String total_length, String count) {
        this.type = type;
        this.total_length = total_length;
        this.count = count;
        order = Utils.getOrderByType(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(total_length);
        dest.writeString(count);
        // Only type, total_length, count and order are written, in that sequence; over_size and
        // over_count start at 0 on a copy built by CREATOR.
        dest.writeInt(order);
    }

    public static final Parcelable.Creator<TypeInfo> CREATOR = new Parcelable.Creator<TypeInfo>() {

        @Override
        public TypeInfo createFromParcel(Parcel source) {
            TypeInfo info = new TypeInfo();
            info.type = source.readString();
            info.total_length = source.readString();
            info.count = source.readString();
            info.order = source.readInt();
            return info;
        }

        @Override
        public TypeInfo[] newArray(int size) {
            return new TypeInfo[size];
        }
    };

    @Override
    public String toString() {
        return "TypeInfo{" +
                "type='" + type + '\'' +
                ", total_length='" + total_length + '\'' +
                ", count='" + count + '\'' +
                ", order='" + order + '\'' +
                '}';
    }

    /**
     * By order alone: equal orders give 0, so a sort keeps such entries as they came.
     */
    public int compareTo(TypeInfo info) {
        if (this == info) return 0;
        // Integer.compare keeps large opposite-sign orders from overflowing, as subtraction could.
        return Integer.compare(order, info.order);
    }
}
