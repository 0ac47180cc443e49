/*
 * Describes one data type offered for restore: its type string, item count, whether it is needed
 * or rejected, and a display order, name string and icon resolved from the type through Utils. The
 * four-argument constructor derives order, nameRes and iconRes, while CREATOR starts from the
 * empty constructor and fills the fields one at a time. compareTo sorts entries by order for
 * display.
 */
package com.letv.euitransfer.receive.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.letv.euitransfer.receive.util.Utils;

public class RestoreInfo implements Parcelable, Comparable<RestoreInfo> {
    public String type;
    public String totalCount;
    public boolean isNeed;
    public boolean isRejected;
    public int order;
    public int iconRes;
    public int nameRes;

    public RestoreInfo () {

    }

    public RestoreInfo (String ty, String count, boolean need, boolean rejected) {
        type = ty;
        totalCount = count;
        isNeed = need;
        isRejected = rejected;
        // order, nameRes and iconRes all come from Utils lookups on the same type; the fields are
        // public, so they are not updated if type is reassigned later.
        order = Utils.getOrderByType(ty);
        nameRes = Utils.getStringIdFromType(type);
        iconRes = Utils.getIconIdFromType(type);
    }

    @Override
    public String toString() {
        return "RestoreInfo{" +
                "type='" + type + '\'' +
                ", totalCount='" + totalCount + '\'' +
                ", isNeed=" + isNeed +
                ", isRejected=" + isRejected +
                ", order=" + order +
                ", nameRes=" + nameRes +
                ", iconRes=" + iconRes +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(totalCount);
        // Booleans go out inverted: true is written as 0 and false as 1, and createFromParcel
        // reads 0 back as true, so isNeed=true → 0 → true round-trips. The writer and the reader
        // must change together.
        dest.writeInt(isNeed ? 0 : 1);
        dest.writeInt(isRejected ? 0 : 1);
        dest.writeInt(order);
    }

    public static final Parcelable.Creator<RestoreInfo> CREATOR = new Parcelable.Creator<RestoreInfo>() {
        @Override
        public RestoreInfo createFromParcel(Parcel source) {
            RestoreInfo info = new RestoreInfo();
            info.type = source.readString();
            info.totalCount = source.readString();
            info.isNeed = source.readInt() == 0 ? true : false;
            info.isRejected = source.readInt() == 0 ? true : false;
            // Read last because order is written last; nameRes and iconRes are not in the parcel
            // and stay 0 on the copy.
            info.order = source.readInt();
            return info;
        }

        @Override
        public RestoreInfo[] newArray(int size) {
            return new RestoreInfo[size];
        }
    };

    /**
     * By order alone: entries of equal order compare as 0, so a sort keeps them as they came.
     */
    public int compareTo(RestoreInfo restoreInfo) {
        if (this == restoreInfo) return 0;
        // Integer.compare avoids the overflow that subtracting two orders could produce.
        return Integer.compare(order, restoreInfo.order);
    }
}
