/*
 * Describes one incoming file by name, size, type and an optional count, all kept as strings, plus
 * a sort order that Utils.getOrderByType derives from the type. The typed constructors compute
 * order, while the empty constructor leaves every field to be filled one at a time, as CREATOR
 * does. isIntegrity checks that the required strings are present, compareTo sorts headers by
 * order, and writeToParcel and CREATOR carry the record across a Parcel.
 */
package com.letv.euitransfer.receive.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.letv.euitransfer.receive.util.Utils;

public class FileHeader implements Parcelable, Comparable<FileHeader> {

    public String fileName;
    public String fileSize;
    public String fileType;
    public String fileCount;
    public int order;
    public int versionCode;
    public long fileProSize;

    public FileHeader () {

    }

    public FileHeader (String fileName, String fileSize, String fileType) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileType = fileType;
        order = Utils.getOrderByType(fileType);
    }

    public FileHeader (String fileName, String fileSize, String fileType, String fileCount) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileType = fileType;
        this.fileCount = fileCount;
        order = Utils.getOrderByType(fileType);
    }

    public boolean isIntegrity() {
        // TextUtils.isEmpty treats null and "" alike as missing; fileCount is not checked, so a
        // header built with the three-argument constructor still passes.
        return !TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileSize) && !TextUtils.isEmpty(fileType);
    }

    @Override
    public String toString() {
        return "FileHeader{" +
                "fileName='" + fileName + '\'' +
                ", fileSize='" + fileSize + '\'' +
                ", fileType='" + fileType + '\'' +
                ", fileCount='" + fileCount + '\'' +
                ", order='" + order + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(fileSize);
        dest.writeString(fileType);
        dest.writeString(fileCount);
        dest.writeInt(order);
    }

    public static final Parcelable.Creator<FileHeader> CREATOR = new Parcelable.Creator<FileHeader>() {
        @Override
        public FileHeader createFromParcel(Parcel source) {
            // Reads must follow writeToParcel's sequence exactly, four strings then the int;
            // fields not written there, versionCode and fileProSize, stay at their default 0 on
            // the copy.
            FileHeader fileHeader = new FileHeader();
            fileHeader.fileName = source.readString();
            fileHeader.fileSize = source.readString();
            fileHeader.fileType = source.readString();
            fileHeader.fileCount = source.readString();
            fileHeader.order = source.readInt();
            return fileHeader;
        }

        @Override
        public FileHeader[] newArray(int size) {
            return new FileHeader[size];
        }
    };

    /**
     * By order alone: headers of equal order compare as 0, so a sort keeps them as they came.
     */
    public int compareTo(FileHeader fileHeader) {
        if (this == fileHeader) return 0;
        // Integer.compare is used instead of subtraction, so extreme order values cannot overflow
        // into the wrong sign.
        return Integer.compare(order, fileHeader.order);
    }
}
