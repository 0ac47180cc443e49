/*
 * Shows send items in a ListView with the item_send layout, labeling each row with its type string
 * and an icon looked up from that type. Each row's holder is kept in its tag, so recycled views
 * skip findViewById. As a DividerFilter it draws a divider after each row except the last, none
 * above the first, each inset 36dp from the left.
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
import com.letv.euitransfer.flash.model.SendItem;
import com.letv.euitransfer.receive.util.Utils;
import com.letv.shared.widget.DividerFilter;
import com.letv.shared.widget.LeCheckBox;

import java.util.ArrayList;

public class SendAdapter extends BaseAdapter implements DividerFilter {
    private Context mContext;
    private ArrayList<SendItem> sendItems = new ArrayList<>();
    private LayoutInflater inflater;

    public SendAdapter() {
    }

    public SendAdapter(Context context) {
        this.mContext = context;
        inflater = LayoutInflater.from(this.mContext);
    }

    public SendAdapter(Context context, ArrayList<SendItem> sendItems) {
        this.mContext = context;
        // Keeps the caller's list itself rather than a copy, and leaves inflater for getView to
        // create.
        this.sendItems = sendItems;
    }

    public void setSendItems(ArrayList<SendItem> sendItems) {
        this.sendItems = sendItems;
    }

    @Override
    public int getCount() {
        return sendItems.size();
    }

    @Override
    public SendItem getItem(int position) {
        // Throws for a position outside the list.
        return sendItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SendHolder holder = null;
        SendItem sendItem = getItem(position);
        if (convertView == null) {
            // Not every constructor sets up the inflater
            if (inflater == null)
                inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_send, parent, false);
            holder = new SendHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.send_type_ic);
            holder.type = (TextView) convertView.findViewById(R.id.send_type_name);
            holder.percent = (TextView) convertView.findViewById(R.id.send_percent);
            holder.checkBox = (LeCheckBox) convertView.findViewById(R.id.data_item_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (SendHolder) convertView.getTag();
        }
        // Checkbox clicks are turned off so taps go to the list row rather than the checkbox.
        holder.checkBox.setClickable(false);
        holder.type.setText(sendItem.type);
        // The icon comes from the type string through Utils.getIconIdFromType, not from the item's
        // iconId as in PrepareAdapter.
        holder.icon.setImageResource(Utils.getIconIdFromType(sendItem.type));
        return convertView;
    }

    class SendHolder {
        ImageView icon;
        TextView type;
        TextView percent;
        LeCheckBox checkBox;
    }

    @Override
    public boolean topDividerEnabled() {
        return false;
    }

    @Override
    public boolean bottomDividerEnabled() {
        return false;
    }

    @Override
    public boolean dividerEnabled(int position) {
        return true;
    }

    @Override
    public int leftDividerMargin(int position) {
        // Insets each divider 36dp from the left, converted to pixels by Utils.dip2px with the
        // stored context.
        return Utils.dip2px(mContext, 36.0F);
    }

    @Override
    public int rightDividerMargin(int position) {
        return 0;
    }

    @Override
    public boolean forceDrawDivider(int position) {
        return false;
    }
}
