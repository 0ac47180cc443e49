/*
 * Drives a RecyclerView list of restore rows, one per RestoreInfo, each showing a count text and
 * either a spinner or a state icon. The owner loads rows with updateList and reports progress with
 * setCurrent_type and updateProgress. It marks types done with addCompleteType or refused with
 * setTypeAborted, and clears progress with restoreFinish. typeList mirrors the row order by type
 * so a type can be turned into a position, and onBindViewHolder reads all of this shared state to
 * pick each row's look.
 */
package com.letv.euitransfer.receive.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.receive.data.RestoreInfo;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.Utils;

import java.util.ArrayList;

public class RestoreAdapter2 extends RecyclerView.Adapter<RestoreAdapter2.RestoreHolder> {
    private static final String TAG = "RestoreAdapter2";
    private Context mContext;
    private ArrayList<RestoreInfo> restoreInfos = new ArrayList<RestoreInfo>();
    /**
     * Types whose restore has finished; rows of these types show the finish icon.
     */
    private ArrayList<String> completeType = new ArrayList<String>();
    /**
     * Type now restoring and its restored count as text; setCurrent_type resets the count to "0"
     * when the type changes.
     */
    private String current_type = "";
    private String current_count = "";
    private boolean isAutoApkOn = true;
    /**
     * Types in the same order as restoreInfos, so an index here is a row position.
     */
    private ArrayList<String> typeList = new ArrayList<String>();
    private long nowTime = 0;

    public RestoreAdapter2(Context context) {
        this.mContext = context;
    }

    public RestoreAdapter2(Context context, ArrayList<RestoreInfo> restoreInfos) {
        this.mContext = context;
        this.restoreInfos=restoreInfos;
        setTypeList();
    }

    /**
     * Unlike updateList, this neither rebuilds typeList nor refreshes, so getTypePosition still
     * reflects the earlier list until setTypeList or updateList runs.
     */
    public void setRestoreInfos(ArrayList<RestoreInfo> restoreInfos) {
        this.restoreInfos = restoreInfos;
    }
    public void setTypeList(){
        typeList.clear();
        for (RestoreInfo ri:restoreInfos){
            typeList.add(ri.type);
            LogUtils.i(TAG," add in type list :"+ri.type);
        }
    }

    public void setAutoApkOn(boolean autoApkOn) {
        isAutoApkOn = autoApkOn;
    }
    public void updateList(ArrayList<RestoreInfo> restoreInfos){
        this.restoreInfos = restoreInfos ;
        setTypeList();
        notifyDataSetChanged();
    }
    /**
     * Only a change of type resets the count and refreshes at once, bypassing the throttle;
     * passing the same type again changes nothing.
     */
    public void setCurrent_type(String current_type) {
        if (!this.current_type.equals(current_type)) {
            this.current_type = current_type;
            this.current_count = "0";
            notifyDataSetChanged();
        }
        LogUtils.i(TAG, " current type : " + current_type);
    }

    /**
     * The count is shown on whichever row matches current_type, and the redraw goes through the
     * 500 ms throttle, so rapid updates show only some of the counts.
     */
    public void updateProgress(String type ,String count){
        this.current_count = count ;
        notifySetChanged();
    }


    /**
     * Lets through at most one notifyDataSetChanged per 500 ms; with nowTime starting at 0 the
     * first call always passes, and a call 200 ms after a pass is skipped.
     */
    public void notifySetChanged() {
        if (System.currentTimeMillis() - nowTime >= 500) {
            nowTime = System.currentTimeMillis();
            this.notifyDataSetChanged();
        }
    }


    /**
     * Clears the current type and count without refreshing, so rows change only on the next
     * refresh.
     */
    public void restoreFinish(){
        this.current_count="";
        this.current_type="";

    }

    /**
     * Adds the type even if it is already present, which leaves the contains checks unchanged, and
     * refreshes right away.
     */
    public void addCompleteType(String type){
        this.completeType.add(type);
        this.current_count="0";
        notifyDataSetChanged();
    }
    public class RestoreHolder extends RecyclerView.ViewHolder {

        public ImageView state;
        public TextView type;
        public TextView percent;
        public ProgressBar rotate_pb;
        public ImageView icon;

        public RestoreHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.restore_type_icon);
            type = (TextView) itemView.findViewById(R.id.restore_type);
            percent = (TextView) itemView.findViewById(R.id.restore_percent);
            rotate_pb = (ProgressBar) itemView.findViewById(R.id.restore_rotate_pb);
            state = (ImageView) itemView.findViewById(R.id.restore_state_icon);
        }
    }

    @Override
    public RestoreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate( R.layout.restore_item,parent, false);
        return new RestoreHolder(itemView);
    }
    public int getTypePosition(String type){
        return typeList.indexOf(type);
    }

    /**
     * An out-of-range position, including -1, makes ArrayList.get throw; the exception is caught
     * and null is returned.
     */
    public RestoreInfo getItem(int position){
        RestoreInfo info = null ;
        try {
            info=restoreInfos.get(position);
        }catch (Exception e){

        }
        return info ;
    }

    /**
     * A type not in typeList gives position -1, getItem then yields null so no row is flagged, and
     * any exception from the refresh is caught.
     */
    public void setTypeAborted(String type){
        try {
            int pos = getTypePosition(type);
            RestoreInfo info = getItem(pos);
            if (info != null) {
                info.isRejected = true;
            }
            notifyItemChanged(pos);
        }catch (Exception e){

        }
    }
    @Override
    public void onBindViewHolder(RestoreHolder holder, int position) {
        RestoreInfo restoreInfo = getItem(position);
        String type = restoreInfo.type;
        String total = restoreInfo.totalCount;

        holder.icon.setImageResource(restoreInfo.iconRes);

        holder.type.setText(restoreInfo.nameRes);

        holder.getAdapterPosition();


        // A needed type not yet complete shows rejected, restoring or waiting; a type that is not
        // needed or already complete falls to the last branch, which shows the total alone with
        // the finish icon.
        if (restoreInfo.isNeed&&!completeType.contains(type)) {
            if (restoreInfo.isRejected) {
                // A rejected apk row reads as saved rather than denied.
                if (restoreInfo.type.equals("apk")) {
                    holder.percent.setText(mContext.getString(R.string.le_apk_saved));
                } else {
                    holder.percent.setText(mContext.getString(R.string.le_type_denied));
                }
                dismissProgress(holder);
                holder.state.setImageResource(R.drawable.icon_restore_denied);

            } else {
                if (type.equals(current_type)) {
                    // For example, a count of "3" and a total of "10" read "3/10".
                    holder.percent.setText(current_count.concat("/").concat(total));
                    showProgress(holder);
                    holder.state.setImageResource(R.drawable.icon_restoring);
                    // With automatic apk install off, the restoring apk row keeps the spinner but
                    // replaces the count with the saved message.
                    if (Utils.isTypeApk(type) && !isAutoApkOn) {
                        holder.percent.setText(mContext.getString(R.string.le_apk_saved));
                    }
                } else {
                    dismissProgress(holder);
                    holder.state.setImageResource(R.drawable.icon_restore_waiting);
                    holder.percent.setText("0".concat("/").concat(total));
                }
            }
        }
        else{
            holder.percent.setText(total);
            dismissProgress(holder);
            holder.state.setImageResource(R.drawable.icon_restore_finish);
            }
    }
    /**
     * The visibility checks skip setVisibility when a view is already in the wanted state.
     */
    public void showProgress(RestoreHolder holder){
        if(holder.rotate_pb.getVisibility()!=View.VISIBLE) holder.rotate_pb.setVisibility(View.VISIBLE);
        if(holder.state.getVisibility()!=View.GONE) holder.state.setVisibility(View.GONE);
    }
    public void dismissProgress(RestoreHolder holder){
        if(holder.state.getVisibility()!=View.VISIBLE)  holder.state.setVisibility(View.VISIBLE);
        if(holder.rotate_pb.getVisibility()!=View.GONE) holder.rotate_pb.setVisibility(View.GONE);
    }

    /**
     * Applies the same toggle as showProgress when the flag is true and as dismissProgress when it
     * is false.
     */
    public void setProgressVisible(RestoreHolder holder,boolean rotatable){
        if(rotatable){
            if(holder.rotate_pb.getVisibility()!=View.VISIBLE) holder.rotate_pb.setVisibility(View.VISIBLE);
            if(holder.state.getVisibility()!=View.GONE) holder.state.setVisibility(View.GONE);
        }else{
            if(holder.state.getVisibility()!=View.VISIBLE)  holder.state.setVisibility(View.VISIBLE);
            if(holder.rotate_pb.getVisibility()!=View.GONE) holder.rotate_pb.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        return restoreInfos.size();
    }
}
