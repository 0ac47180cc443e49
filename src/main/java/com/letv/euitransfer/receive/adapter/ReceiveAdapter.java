/*
 * Feeds a list with one row per received data type, drawing each as waiting, receiving, stopped or
 * finished. setTypeInfos supplies the rows and builds a lookup by type over the same objects;
 * updateReveingMode copies finished size and count from a ReceiveingMode snapshot into those
 * objects and records which types are in its sending list. getView derives each row's state from
 * those counters, that list and the isStopped flag, and refreshes are throttled to one per 500 ms.
 */
package com.letv.euitransfer.receive.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.euitransfer.receive.data.ReceiveingMode;
import com.letv.euitransfer.receive.data.TypeInfo;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.Utils;
import com.letv.shared.widget.DividerFilter;

import java.util.ArrayList;
import java.util.HashMap;

public class ReceiveAdapter extends BaseAdapter implements DividerFilter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the same TypeInfo objects as typeInfos, so counter updates made through either are
     * seen by both; rebuilt on each setTypeInfos.
     */
    private HashMap<String, TypeInfo> typeMap = new HashMap<>();
    private HashMap<String, TypeInfo> receiveTypes = new HashMap<>();
    private ArrayList<TypeInfo> typeInfos = new ArrayList<>();
    /**
     * When true, every unfinished row shows the denied icon in place of its waiting or receiving
     * state.
     */
    private boolean isStopped = false;
    private static final String TAG = "ReceiveAdapter";

    /**
     * Types named in the latest sending list; replaced wholesale on each update.
     */
    private ArrayList<String> receingTyps = new ArrayList<>();


    public ReceiveAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setTypeInfos(ArrayList<TypeInfo> typeInfos) {
        this.typeInfos = typeInfos;
        LogUtils.i(TAG,"typeInfos-->>"+typeInfos.size());
        typeMap = createTypeMap(typeInfos);
    }

    public void setIsStopped(boolean isStopped) {
        this.isStopped = isStopped;
    }

    @Override
    public int getCount() {
        return typeInfos.size();
    }


    @Override
    public TypeInfo getItem(int position) {
        return typeInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final TypeInfo typeInfo = getItem(position);
        final String type = typeInfo.type;
        final String total = typeInfo.total_length;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.receive_item, parent, false);
            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.rec_type);
            holder.size_perc = (TextView) convertView.findViewById(R.id.rec_percent);
            holder.state = (ImageView) convertView.findViewById(R.id.rec_state);
            holder.icon_pb = (ProgressBar) convertView.findViewById(R.id.rec_pb);
            holder.icon = (ImageView) convertView.findViewById(R.id.type_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.type.setText(Utils.getStringIdFromType(type));
        holder.icon.setImageResource(Utils.getIconIdFromType(type));


        // A row is unfinished only while both finished count and finished size are below their
        // totals, so reaching either marks it done: count "5" with over_count 5 is finished even
        // if bytes remain. count and total_length are decimal strings parsed here; a non-numeric
        // value throws NumberFormatException.
        if (typeInfo.over_count < Long.valueOf(typeInfo.count) && typeInfo.over_size < Long.valueOf(total)) {
            if (receingTyps.contains(type)) {//正在接收
                holder.state.setVisibility(View.GONE);
                holder.icon_pb.setVisibility(View.VISIBLE);
                // Receiving and waiting rows show the same progress text; only the indicator
                // differs.
                holder.size_perc.setText(Utils.calcTypePrgrs(typeInfo.over_size + "", total));
            } else {
                holder.state.setVisibility(View.VISIBLE);
                holder.icon_pb.setVisibility(View.GONE);
                holder.state.setImageResource(R.drawable.icon_restore_waiting);
                holder.size_perc.setText(Utils.calcTypePrgrs(typeInfo.over_size + "", total));
            }
            // Applied after the receiving check so the stopped icon wins, while the progress text
            // is kept.
            if (isStopped) {
                holder.state.setVisibility(View.VISIBLE);
                holder.icon_pb.setVisibility(View.GONE);
                holder.state.setImageResource(R.drawable.icon_restore_denied);
            }
        } else {
            holder.state.setVisibility(View.VISIBLE);
            holder.icon_pb.setVisibility(View.GONE);
            // Finished rows show the total size in place of progress.
            holder.size_perc.setText(Utils.totalMB(total));
            holder.state.setImageResource(R.drawable.icon_restore_finish);
        }
        return convertView;
    }

    public void updateReveingMode(ReceiveingMode mode) {
        if (mode != null) {
            // Cleared first so types that left the sending list fall back to waiting.
            receingTyps.clear();
            for (FileHeader fileHeader : mode.sendingList) {
                receingTyps.add(fileHeader.fileType);
            }
            for (TypeInfo typeInfo : typeInfos) {
                try {
                    // Types missing from overMap keep their previous counters.
                    TypeInfo item = mode.overMap.get(typeInfo.type);
                    if (item != null) {
                        typeInfo.over_size = item.over_size;
                        typeInfo.over_count = item.over_count;
                    }
                } catch (Exception e) {
                    Log.e("ReceiveAdapter", e.getMessage(), e);
                }


            }
            notifyDataChanged();
        }
    }

    private long nowTime = 0;

    public void notifyDataChanged() {
        // A call within 500 ms of the last accepted one is dropped, not postponed: calls at 0, 300
        // and 600 ms refresh only at 0 and 600.
        if ((System.currentTimeMillis() - nowTime) >= 500) {
            nowTime = System.currentTimeMillis();
            notifyDataSetChanged();
        }
    }

    public TypeInfo getTypeInfo(String type) {
        return typeMap.get(type);
    }


    /**
     * With duplicate type keys the later TypeInfo overwrites the earlier one.
     */
    public static HashMap<String, TypeInfo> createTypeMap(ArrayList<TypeInfo> typeInfos) {
        HashMap<String, TypeInfo> typeMap = new HashMap<>();
        for (TypeInfo t : typeInfos) {
            typeMap.put(t.type, t);
        }
        return typeMap;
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
    public boolean dividerEnabled(int i) {
        return true;
    }

    @Override
    public int leftDividerMargin(int i) {
        // Divider inset of 36 dp from the left, converted to pixels for this context.
        return Utils.dip2px(context, 36);
    }

    @Override
    public int rightDividerMargin(int i) {
        return 0;
    }

    @Override
    public boolean forceDrawDivider(int i) {
        return false;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    public final class ViewHolder {
        public TextView type;
        public TextView size_perc;
        public ImageView state;
        public ProgressBar icon_pb;
        public ImageView icon;
    }


}
