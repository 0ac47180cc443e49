/*
 * Holds the two lists a restore works from, the FileHeader records and a string list kept as
 * apkLists. The getters return the stored lists themselves, so changes made through them show up
 * here.
 */
package com.letv.euitransfer.receive.data;

import java.util.ArrayList;

public class RestoreListInfo {

    private ArrayList<FileHeader> fileHeaders;
    private ArrayList<String> apkLists;

    public RestoreListInfo(ArrayList<FileHeader> fileHeaders, ArrayList<String> apkLists) {
        this.fileHeaders = fileHeaders;
        this.apkLists = apkLists;
    }

    public ArrayList<FileHeader> getFileHeaders() {
        return fileHeaders;
    }

    public void setFileHeaders(ArrayList<FileHeader> fileHeaders) {
        this.fileHeaders = fileHeaders;
    }

    public ArrayList<String> getApkLists() {
        return apkLists;
    }

    public void setApkLists(ArrayList<String> apkLists) {
        this.apkLists = apkLists;
    }
}
