/*
 * Describes one selectable send category, with its id, name, description, icon, selection counts
 * and sizes held as public fields. Ordering and equality both use item_id only.
 */
package com.letv.euitransfer.flash.model;

/**
 * 显示发送项实体类
 */
public class HolderItem implements Comparable<HolderItem> {
    public long item_select;
    public long item_total;
    public int item_id;
    public String item_name;
    public String item_des;
    public boolean can_select;

    public int item_status;
    public int icon_id;
    public String type;
    public boolean loadCompleted;
    public long total_size;
    public long complete_size;


    /**
     * The description goes in item_des; the int item_status field is left unset.
     */
    public HolderItem(int item_id, String item_name, String item_des,
                      boolean can_select, int icon_id) {
        super();
        this.item_id = item_id;
        this.item_name = item_name;
        this.item_des = item_des;
        this.can_select = can_select;
        this.icon_id = icon_id;

    }

    /**
     * Same as the first constructor, but it also records the category type string.
     */
    public HolderItem(int item_id, String item_name, String item_des,
                      boolean can_select, int icon_id, String type) {
        super();
        this.item_id = item_id;
        this.item_name = item_name;
        this.item_des = item_des;
        this.can_select = can_select;
        this.icon_id = icon_id;
        this.type = type;
    }

    /**
     * Any two HolderItems with the same item_id are equal, so list contains and remove work by id
     * alone; o must be a HolderItem.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this != o) {// 如果不等，判断是否为空，如果是空，返回false，如果不为空，判断id是否相等
            if (o == null) {
                return result;
            } else {
                HolderItem items = (HolderItem) o;
                if (this.item_id != items.item_id) {
                    return result;
                }
            }
        }
        return true; // 只以id判断为排重方式
    }

    /**
     * Sorts ascending by item_id. Two distinct objects never return 0, so two items with id 3
     * compare as -1 in either order.
     */
    @Override
    public int compareTo(HolderItem another) {
        int result = 0;
        if (this != another) {
            if (this.item_id > another.item_id) {
                result = 1;
            } else {
                result = -1;
            }
        }
        return result;
    }

}
