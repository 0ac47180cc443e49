/*
 * Records a switch from one type string to another, held as lastType and nowType, with plain
 * getters and setters and no checks on either value.
 */
package com.letv.euitransfer.receive.data;

public class TypeChangeInfo {

    private String lastType;
    private String nowType;

    public TypeChangeInfo(String lastType, String nowType) {
        this.lastType = lastType;
        this.nowType = nowType;
    }

    public String getLastType() {
        return lastType;
    }

    public void setLastType(String lastType) {
        this.lastType = lastType;
    }

    public String getNowType() {
        return nowType;
    }

    public void setNowType(String nowType) {
        this.nowType = nowType;
    }
}
