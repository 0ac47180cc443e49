/*
 * Renders one row per transfer category during a send, showing a status icon or spinner and a
 * completed/total size string. Callers push progress through the notify methods: notifyDataLen
 * fills each item's totals, notifyDataStatus supplies a per-id status map, notifyCompleteSize and
 * notifyFaileStatus set the shared byte count, and notifyComplete switches rendering to the
 * SendingModel path. Every notify method ends in the throttled notifyDataSetChanged, and getView
 * reads the fields they set. Once sendingModel is non-null, the status map is no longer consulted.
 * The failure flag turns unfinished rows to the denied icon and lets refreshes skip the throttle.
 */
package com.letv.euitransfer.flash.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.model.ItemDataObj;
import com.letv.euitransfer.flash.model.SendingModel;
import com.letv.euitransfer.flash.utils.StringUtils;
import com.letv.shared.widget.LeCheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataSendAdapter extends BaseAdapter {

    private List<HolderItem> itemLists;
    private Context context;
    private boolean showSize = false;
    /**
     * Maps item_id to a status code: 0 waiting, 1 sending, 2 finished. Ids missing from the map
     * render as 0B with the waiting icon, or the denied icon after a failure.
     */
    private HashMap<Integer, Integer> statusMap = new HashMap<Integer, Integer>();
    /**
     * Bytes sent for the row in status 1. One value is shared by all rows, and getView may lower
     * it.
     */
    private long completeSize;
    /**
     * Time of the last real refresh, measured against the 500 ms throttle window.
     */
    private long lastNotifyTime = 0;
    private String TAG = "DataSendAdapter";
    /**
     * Types of the files still in the SendingModel's sending list. A row whose type is listed here
     * shows as in progress.
     */
    private ArrayList<String> sendingType = new ArrayList<String>();
    /**
     * Set by notifyFaileStatus and cleared by notifyDataStatus. While it is set, unfinished rows
     * show the denied icon and refreshes bypass the throttle.
     */
    private boolean isFaile;
    private LayoutInflater mLayoutInflater;

    private SendingModel sendingModel;
    private final Handler handler = new Handler();
    /**
     * Posted by notifyDataSetChanged to run a deferred refresh. It calls back into the throttle,
     * which lets it through by then.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public DataSendAdapter(Context context, List<HolderItem> mDataLists) {
        this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
        itemLists = mDataLists;
        isFaile = false;
    }

    /**
     * Replaces the map reference without copying it and clears the failure flag, so the next
     * render uses the normal icons.
     */
    public void notifyDataStatus(HashMap<Integer, Integer> hashMap) {
        statusMap = hashMap;
        isFaile = false;
        notifyDataSetChanged();
    }

    /**
     * Copies length and count from objMap onto each item by item_id. An item with no entry makes
     * obj null, and the exception this causes is swallowed, so that item keeps its previous
     * totals.
     */
    public void notifyDataLen(HashMap<Integer, ItemDataObj> objMap) {
        for (HolderItem mItem : itemLists) {
            try {
                ItemDataObj obj = objMap.get(mItem.item_id);
                mItem.total_size = obj.my_length;
                mItem.item_total = obj.my_count;
            } catch (Exception e) {

            }
        }
        this.showSize = true;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Throttles list refreshes to one per 500 ms. A call inside the window is put off to the
        // window's end, so the last update of a burst is still shown. The failure path bypasses
        // the throttle.
        handler.removeCallbacks(refresh);
        if ((System.currentTimeMillis() - lastNotifyTime) >= 500 || isFaile) {
            lastNotifyTime = System.currentTimeMillis();
            super.notifyDataSetChanged();
        } else {
            // Example: with the last refresh at 1000 ms and a call at 1200 ms, the runnable is
            // posted 300 ms later, at 1500 ms, exactly when the window ends.
            handler.postDelayed(refresh, 500 - (System.currentTimeMillis() - lastNotifyTime));
        }
    }

    public void notifyCompleteSize(long completeSize) {
        this.completeSize = completeSize;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds sendingType from model.sendingList, skipping nulls, then copies finished bytes and
     * file counts from sendOverMap, keyed by item type. A type with no entry keeps its old values,
     * because the null lookup throws into the empty catch.
     */
    public void notifyComplete(SendingModel model) {
        this.sendingModel = model;
        this.sendingType.clear();

        for (FileItem item : model.sendingList) {
            if (item != null) {
                sendingType.add(item.getType());
            }
        }

        for (HolderItem item : itemLists) {
            if (item != null && item.type != null) {
                try {
                    ItemDataObj obj = model.sendOverMap.get(item.type);
                    item.complete_size = obj.my_length;
                    item.item_select = obj.my_count;
                } catch (Exception e) {
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Sets the final byte count and the failure flag before refreshing, so this refresh is never
     * deferred.
     */
    public void notifyFaileStatus(long completeSize) {
        this.completeSize = completeSize;
        isFaile = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemLists != null ? itemLists.size() : 0;
    }

    @Override
    public HolderItem getItem(int position) {
        // A bad position or a null list returns null instead of throwing.
        HolderItem dataItem = null;
        try {
            dataItem = itemLists.get(position);
        } catch (Exception e) {
        }
        return dataItem;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.data_item_view, null);
            viewHolder = new ItemHolder();
            viewHolder.select_icon = (LeCheckBox) convertView
                    .findViewById(R.id.data_item_checkbox);
            viewHolder.name_label = (TextView) convertView
                    .findViewById(R.id.data_item_name);
            viewHolder.count_label = (TextView) convertView
                    .findViewById(R.id.data_item_count);
            viewHolder.arrow_icon = (ImageView) convertView
                    .findViewById(R.id.data_item_icon);
            viewHolder.icon_view = (ImageView) convertView
                    .findViewById(R.id.data_item_imageview);
            viewHolder.size_label = (TextView) convertView
                    .findViewById(R.id.data_item_size);
            viewHolder.icon_pb = (ProgressBar) convertView
                    .findViewById(R.id.data_item_pb);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemHolder) convertView.getTag();
        }

        // A recycled row may still hold a previous row's state, so visibility and alpha are reset
        // before binding. The icon alpha is parsed from a string resource with Float.valueOf.
        viewHolder.count_label.setVisibility(View.GONE);
        viewHolder.select_icon.setVisibility(View.GONE);
        viewHolder.icon_view.setAlpha(Float.valueOf(context.getResources().getString(
                R.string.le_icon_alpha)));
        viewHolder.name_label.setAlpha(1f);

        HolderItem item = itemLists.get(position);
        if (item == null)
            return null;

        String sizeString = "";

        //发送过程中
        if (sendingModel != null) {
            // Status is 1 while the item's type is still in the sending list. It is 2 once
            // item_select reaches item_total, or, for item_id below 4, as soon as one unit is
            // done. Otherwise it is 0. Example: item_total 10, item_select 10 and a type not being
            // sent give 2.
            int status = 0;
            if (sendingType != null && item.type != null && sendingType.contains(item.type)) {
                status = 1;
            } else if (item.item_select >= item.item_total) {
                status = 2;
            } else if (item.item_id < 4 && item.item_select >= 1) {
                status = 2;
            }


            int drawableId = getDrawableByStatus(context, status);
            if (drawableId == R.drawable.icon_restoring) {
                viewHolder.icon_pb.setVisibility(View.VISIBLE);
                viewHolder.arrow_icon.setVisibility(View.GONE);
            } else {
                viewHolder.icon_pb.setVisibility(View.GONE);
                viewHolder.arrow_icon.setVisibility(View.VISIBLE);
            }
            viewHolder.arrow_icon.setImageResource(drawableId);

            //处理过大数据
            if (item.complete_size > item.total_size) {
                // The cap is stored on the item itself, so later renders and callers see a
                // complete_size no larger than total_size.
                item.complete_size = item.total_size;
            }

            sizeString = StringUtils.getReadableSize(item.complete_size) + "/"
                    + StringUtils.getReadableSize(item.total_size);
        } else {
            if (statusMap.containsKey(item.item_id)) {
                int status = statusMap.get(item.item_id);
                if(status == 1){
                    // While sending, the shared completeSize is held 1000 bytes under the total,
                    // so the row never reads as complete before status 2. Example: total 5000 with
                    // completeSize 5000 shows 4000, and a total of 800 gives 0 through Math.max.
                    if(completeSize >= item.total_size)
                        completeSize = Math.max(0, item.total_size - 1000);
                    sizeString = StringUtils.getReadableSize(completeSize) + "/"
                            + StringUtils.getReadableSize(item.total_size);
                } else if(status == 2){
                    // Finished rows show only the total size.
                    sizeString = StringUtils.getReadableSize(item.total_size);
                } else {
                    sizeString = "0B" + "/"
                            + StringUtils.getReadableSize(item.total_size);
                }

                int drawableId = getDrawableByStatus(context, status);

                if (drawableId == R.drawable.icon_restoring) {
                    viewHolder.icon_pb.setVisibility(View.VISIBLE);
                    viewHolder.arrow_icon.setVisibility(View.GONE);
                } else {
                    viewHolder.icon_pb.setVisibility(View.GONE);
                    viewHolder.arrow_icon.setVisibility(View.VISIBLE);
                }
                viewHolder.arrow_icon.setImageResource(drawableId);
            } else {
                sizeString = "0B" + "/"
                        + StringUtils.getReadableSize(item.total_size);
                viewHolder.icon_pb.setVisibility(View.GONE);
                viewHolder.arrow_icon.setVisibility(View.VISIBLE);
                // Rows absent from the status map show 0B, and after a failure they switch to the
                // denied icon.
                if (isFaile) {
                    viewHolder.arrow_icon.setImageResource(R.drawable.icon_restore_denied);
                } else {
                    viewHolder.arrow_icon.setImageResource(R.drawable.icon_restore_waiting);
                }
            }

        }

        viewHolder.size_label.setText(sizeString);
        viewHolder.name_label.setText(item.item_name);

        // An icon_id of 0 leaves whatever image the recycled view already had.
        if (item.icon_id != 0) {
            viewHolder.icon_view.setImageDrawable(context.getDrawable(item.icon_id));
        }
        convertView.setBackground(context.getDrawable(R.color.le_list_color));
        return convertView;
    }


    /**
     * Maps a status code to label text. Status 1 reads as not finished after a failure, and 0 or
     * an unknown code gives an empty string.
     */
    public String getStringByStatus(Context context, int status) {

        String myString = "";
        switch (status) {
            case 0:
                break;
            case 1:
                if (isFaile) {
                    myString = context.getString(R.string.status_not_over);
                } else {
                    myString = context.getString(R.string.status_sending);
                }
                break;
            case 2:
                myString = context.getString(R.string.status_over);
                break;
        }

        return myString;
    }

    /**
     * Picks the row icon: waiting for 0 or an unknown code, in progress for 1, finished for 2. A
     * failure turns 0 and 1 into denied but leaves 2 as finished.
     */
    public int getDrawableByStatus(Context context, int status) {

        int id = R.drawable.icon_restore_waiting;
        switch (status) {
            case 0:
                if (isFaile) {
                    id = R.drawable.icon_restore_denied;
                } else {
                    id = R.drawable.icon_restore_waiting;
                }
                break;
            case 1:
                if (isFaile) {
                    id = R.drawable.icon_restore_denied;
                } else {
                    id = R.drawable.icon_restoring;
                }
                break;
            case 2:
                id = R.drawable.icon_restore_finish;
                break;
        }

        return id;
    }


    static class ItemHolder {
        LeCheckBox select_icon;
        TextView divid_line;
        TextView name_label;
        TextView count_label;
        TextView size_label;
        ImageView icon_view;
        ImageView arrow_icon;
        ProgressBar icon_pb;
    }
}
