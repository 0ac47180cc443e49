/*
 * Carries a total size string and the list of per-type TypeInfo entries, and moves both across a
 * Parcel.
 */
package com.letv.euitransfer.receive.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ReceiveInfo implements Parcelable {
    public String totalSize = "";
    /**
     * Starts as an empty list so that createFromParcel can fill it in place with readTypedList.
     */
    public ArrayList<TypeInfo> typeInfos = new ArrayList<TypeInfo>();

    public ReceiveInfo() {
    }

    public ReceiveInfo(String ts, ArrayList<TypeInfo> lists) {
        totalSize = ts;
        typeInfos = lists;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(totalSize);
        // writeTypedList writes the element count and then each TypeInfo through its own
        // writeToParcel; createFromParcel reads back the same sequence after the size string.
        dest.writeTypedList(typeInfos);
    }

    public static final Creator<ReceiveInfo> CREATOR = new Creator<ReceiveInfo>() {
        @Override
        public ReceiveInfo createFromParcel(Parcel source) {
            ReceiveInfo info = new ReceiveInfo();
            info.totalSize = source.readString();
            source.readTypedList(info.typeInfos, TypeInfo.CREATOR);
            return info;
        }

        @Override
        public ReceiveInfo[] newArray(int size) {
            return new ReceiveInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ReceiveInfo{" +
                "totalSize='" + totalSize + '\'' +
                ", typeInfos=" + typeInfos.toString() +
                '}';
    }
}
