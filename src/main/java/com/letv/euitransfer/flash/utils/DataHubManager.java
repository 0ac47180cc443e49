/*
 * A lazily created process-wide singleton whose public fileItems list lets different parts of the
 * app share one collection of FileItem entries.
 */
package com.letv.euitransfer.flash.utils;

import com.letv.euitransfer.flash.model.FileItem;

import java.util.ArrayList;

public class DataHubManager {

    private static DataHubManager dhManager = null;

    /**
     * Only creation is synchronized. Reads and writes of fileItems go through the list directly,
     * with no locking here.
     */
    public static synchronized DataHubManager getInstance() {
        if (dhManager == null) {
            dhManager = new DataHubManager();
        }
        return dhManager;
    }

    public ArrayList<FileItem> fileItems = new ArrayList<FileItem>();

    private DataHubManager() {
    }
}
