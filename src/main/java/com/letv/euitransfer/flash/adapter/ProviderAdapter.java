/*
 * Lists provider entries in a ListView, each with a checkbox, and keeps the checked set in the
 * application-wide list from getProviderObjList rather than in the adapter. swapResult replaces
 * the data and redraws. toggleSelection and doSelectDeselectAllVisibleItems edit the shared
 * selection and redraw, and getView reads it back to set each checkbox. The selection is separate
 * from the data, so it outlives a swapResult.
 */
package com.letv.euitransfer.flash.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.ProviderObj;
import com.letv.shared.widget.LeCheckBox;

import java.util.List;

public class ProviderAdapter extends BaseAdapter {

    private Context mContext;

    private List<ProviderObj> myList;

    public ProviderAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the given list itself rather than a copy; null is allowed and reads as an empty list.
     */
    public void swapResult(List<ProviderObj> result) {
        myList = result;

        notifyDataSetChanged();
    }

    public int getCount() {
        try {
            return myList != null ? myList.size() : 0;
        } catch (Exception ex) {
        }

        return 0;
    }

    /**
     * Returns null for a null list or an out-of-range position instead of throwing.
     */
    public ProviderObj getItem(int position) {
        try {
            return myList.get(position);
        } catch (Exception ex) {
        }

        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    static class ItemHolder {
        ImageView img_icon;
        TextView name_label;
        LeCheckBox select_icon;
        TextView divid_line;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = parent.getContext();
        ItemHolder holder = null;
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.adapter_provider, parent, false);
            holder.img_icon = (ImageView) convertView.findViewById(R.id.data_item_imageview);
            holder.name_label = (TextView) convertView.findViewById(R.id.data_item_name);
            holder.select_icon = (LeCheckBox) convertView.findViewById(R.id.data_item_checkbox);

            holder.divid_line = (TextView) convertView.findViewById(R.id.data_item_slide);
            convertView.setTag(holder);
        } else {

            holder = (ItemHolder) convertView.getTag();
        }

        ProviderObj info = getItem(position);
        holder.select_icon.setClickable(false);
        // A missing item makes getView return null, even though a holder was already prepared.
        if (info == null)
            return null;
        boolean isSelected = getSelectionLists().contains(info);
        holder.name_label.setText(info.getName());
        holder.img_icon.setImageDrawable(mContext.getDrawable(info.getIcon_id()));
        // The second argument sets the checkbox without animation while rows are redrawn;
        // toggleSelection passes true for the tapped row.
        holder.select_icon.setChecked(isSelected, false);
        // Only the last row hides its divider, e.g. with 5 items just position 4; a recycled view
        // gets its divider back through the else branch.
        if (position == getCount() - 1) {
            holder.divid_line.setVisibility(View.GONE);
        } else {
            holder.divid_line.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Flips obj in the shared selection. When v carries an ItemHolder tag, its checkbox animates
     * to the new state at once, before notifyDataSetChanged redraws the list.
     */
    public void toggleSelection(View v, ProviderObj obj) {
        ItemHolder holder = null;
        boolean selected = false;
        List<ProviderObj> selItems = getSelectionLists();
        if (!selItems.contains(obj)) {
            selected = true;
        }
        if (v != null) {
            holder = (ItemHolder) v.getTag();
            if (holder != null)
                holder.select_icon.setChecked(selected, true);
        }

        if (selected) {
            selItems.add(obj);

        } else {
            selItems.remove(obj);
        }

        notifyDataSetChanged();
    }

    /**
     * Clears the shared selection and, when select is true, fills it with every current item;
     * deselecting, or a null list, leaves it empty.
     */
    public void doSelectDeselectAllVisibleItems(boolean select) {

        List<ProviderObj> selectedItems = getSelectionLists();
        selectedItems.clear();
        if (select && myList != null) {
            selectedItems.addAll(myList);
        }

        notifyDataSetChanged();
    }

    /**
     * Compares sizes only, e.g. 3 items with 3 selected entries give true; an empty list with
     * nothing selected also gives true.
     */
    public boolean isSelectAll() {
        return getCount() == getSelectionLists().size();
    }

    /**
     * mContext's application must be a TransferApplication, or the cast throws.
     */
    private List<ProviderObj> getSelectionLists() {
        TransferApplication appContext = (TransferApplication) mContext
                .getApplicationContext();
        return appContext.getProviderObjList();
    }
}
