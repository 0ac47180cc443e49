/*
 * Holds static path and name strings: an app-private data folder and its tmp subfolder, two sdcard
 * folders, a .tar file suffix and a package name.
 */
package com.letv.euitransfer.appdata;

public class AppDataConfig {
    public static String TransferData = "data/data" + "/com.letv.android.euitransfer";
    /**
     * Built from TransferData once, when the class is initialised, so reassigning TransferData
     * later does not change this value.
     */
    public static String TransferDataTmp = TransferData + "/tmp";
    public static String TransferDataSdcard = "/sdcard/Euitransfer/tmp";
    public static String TransferSystemDataSdcard = "/sdcard/Euitransfer/.systemdata";
    public static String TransferDataFileEnd = ".tar";
    public static String TENCENTPM = "com.tencent.mm";
}
