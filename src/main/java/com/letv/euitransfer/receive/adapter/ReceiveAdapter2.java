/*
 * Drives a RecyclerView list of receive rows, one per TypeInfo, each with a name, an icon, a size
 * or progress text and either a spinner or a state icon. The owner supplies the rows with
 * setTypeInfos. It then reports progress by setting the current type, the amount received for it
 * and the stopped flag, and marks finished types with addReceivedType. onBindViewHolder reads this
 * shared state to choose each row's look, and refreshes pass through a 500 ms throttle.
 */
package com.letv.euitransfer.receive.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.receive.data.TypeInfo;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ReceiveAdapter2 extends RecyclerView.Adapter<ReceiveAdapter2.ReceiveHolder> {
    private static final String TAG = "ReceiveAdapter2";
    private Context context;
    private LayoutInflater inflater;
    /**
     * Lookup from type key to row data, rebuilt by setTypeInfos; addReceivedType only accepts
     * types found here.
     */
    private HashMap<String, TypeInfo> typeMap = new HashMap<String, TypeInfo>();
    /**
     * Types already fully received, kept free of duplicates by addReceivedType.
     */
    private ArrayList<String> reced = new ArrayList<String>();
    private ArrayList<TypeInfo> typeInfos = new ArrayList<TypeInfo>();
    /**
     * Both start as empty strings rather than null because onBindViewHolder calls equals on
     * cur_type and hands cur_type_reced to Utils.calcTypePrgrs.
     */
    private String cur_type = "";
    private String cur_type_reced = "";
    private boolean isStopped = false;
    private long time = 0;
    public ReceiveAdapter2(Context c){
        this.context=c;
        inflater = LayoutInflater.from(c);
    }

    /**
     * Replaces the row list and rebuilds its type map together, so getTypeInfo matches the rows;
     * it does not refresh the list itself.
     */
    public void setTypeInfos(ArrayList<TypeInfo> typeInfos) {
        this.typeInfos = typeInfos;
        LogUtils.i(TAG, "typeInfos-->>"+typeInfos.size());
        typeMap = createTypeMap(typeInfos);
    }

    public void setCur_type(String cur_type) {
        this.cur_type = cur_type;
    }

    public void setIsStopped(boolean isStopped) {
        this.isStopped = isStopped;
    }

    public void setCur_type_reced(String cur_type_reced) {
        this.cur_type_reced = cur_type_reced;
    }

    /**
     * Empty types and types absent from typeMap are dropped, so setTypeInfos must come first;
     * repeating a known type adds nothing but still asks for a refresh.
     */
    public void addReceivedType(String type){
        if (TextUtils.isEmpty(type)) {
            return;
        }
        TypeInfo t = getTypeInfo(type);
        if (t == null) {
            return;
        }
        if (!reced.contains(type))
            reced.add(type);
        notifyDateChange();
    }

    /**
     * Lets through at most one notifyDataSetChanged per 500 ms: with time starting at 0 the first
     * call always refreshes, a call 300 ms later is skipped, and one 600 ms after the first
     * refreshes again.
     */
    public void notifyDateChange(){
        if (System.currentTimeMillis() - time >= 500) {
            time = System.currentTimeMillis();
            this.notifyDataSetChanged();
        }
    }

    public TypeInfo getTypeInfo(String type){
        return typeMap.get(type);
    }
    /**
     * A later entry with the same type replaces an earlier one, because HashMap.put overwrites.
     */
    public static  HashMap <String,TypeInfo> createTypeMap(ArrayList<TypeInfo> typeInfos){
        HashMap <String,TypeInfo> typeMap = new HashMap<String, TypeInfo>();
        for (TypeInfo t:typeInfos) {
            typeMap.put(t.type,t);
        }
        return typeMap;
    }
    public class ReceiveHolder extends RecyclerView.ViewHolder{
        public TextView type;
        public TextView size_perc;
        public ImageView icon ;
        public ProgressBar progressBar;
        public ImageView state;
        public ReceiveHolder(View itemView) {
            super(itemView);
            type = (TextView)itemView.findViewById(R.id.rec_type);
            size_perc = (TextView)itemView.findViewById(R.id.rec_percent);
            icon = (ImageView)itemView.findViewById(R.id.type_icon);
            progressBar = (ProgressBar)itemView.findViewById(R.id.receive_rotate_pb);
            state = (ImageView)itemView.findViewById(R.id.receive_state);

        }
    }

    @Override
    public ReceiveHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate( R.layout.receive_item,parent, false);
        return new ReceiveHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ReceiveHolder holder, int position) {
        // A position outside typeInfos yields null here, and the row is left as it was.
        TypeInfo typeInfo  = getItem(position);
        if (typeInfo == null) {
            return;
        }
        String type = typeInfo.type;
        String total = typeInfo.total_length;
        holder.type.setText(typeInfo.name_res);
        holder.icon.setImageResource(typeInfo.icon_res);
        // A received row shows its total in MB with the finish icon; otherwise the current type
        // gets the spinner and its progress, and any other type shows waiting with zero progress.
        if (reced.contains(type)) {
            holder.size_perc.setText(Utils.totalMB(total));
            dismissProgress(holder);
            holder.state.setImageResource(R.drawable.icon_restore_finish);

        }else {
            if (cur_type.equals(type)) {
                holder.size_perc.setText(Utils.calcTypePrgrs(cur_type_reced, total));
                showProgress(holder);
                holder.state.setImageResource(R.drawable.icon_restoring);

            }else {
                dismissProgress(holder);
                holder.state.setImageResource(R.drawable.icon_restore_waiting);

                holder.size_perc.setText(Utils.calcTypePrgrs("0", total));
            }
            // The stopped flag overrides the icon of every row not yet received, the current one
            // included, but keeps the progress text set above.
            if (isStopped) {
                dismissProgress(holder);
                holder.state.setImageResource(R.drawable.icon_restore_denied);

            }
        }
    }

    public void showProgress(ReceiveHolder holder){
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.state.setVisibility(View.GONE);
    }
    public void dismissProgress(ReceiveHolder holder){
        holder.state.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return typeInfos.size();
    }
    /**
     * ArrayList.get throws for an index out of range, and the exception is caught so the method
     * returns null.
     */
    public TypeInfo getItem(int position){
        TypeInfo info = null ;
        try {
            info=typeInfos.get(position);
        }catch (Exception e){

        }
        return info ;
    }
}
