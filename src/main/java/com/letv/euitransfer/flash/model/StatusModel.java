package com.letv.euitransfer.flash.model;

/**
 * Sending state of one category: status 1 sending, 2 done.
 */
public class StatusModel {

    private int type;
    private int status;

    public StatusModel(int type, int status) {
        this.type = type;
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }
}
