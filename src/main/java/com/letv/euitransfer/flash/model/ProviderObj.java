package com.letv.euitransfer.flash.model;

/**
 * A system app whose data can be sent (WLAN, clock, notes, browser).
 */
public class ProviderObj {

    private int id;
    private int name;
    private String des;
    private int icon_id;
    private String packageName;

    public ProviderObj(int id, int name, String des, int icon_id, String packageName) {
        this.id = id;
        this.name = name;
        this.des = des;
        this.icon_id = icon_id;
        this.packageName = packageName;
    }

    /**
     * The string resource of the name.
     */
    public int getName() {
        return name;
    }

    public int getIcon_id() {
        return icon_id;
    }
}
