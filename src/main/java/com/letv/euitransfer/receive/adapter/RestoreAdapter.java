/*
 * Feeds a list with one row per restore data type, drawing each as finished, denied, restoring or
 * waiting. The caller names the type being restored with setCurrent_type, reports its running
 * count with updateProgress, and marks outcomes with addCompleteType and addFailedType, which
 * build lists checked in getView. Two refresh paths exist: the overridden notifyDataSetChanged
 * drops calls within 500 ms of the last accepted one, while type changes and completion or failure
 * call the base method directly so those states are always drawn.
 */
package com.letv.euitransfer.receive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.receive.data.RestoreInfo;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.euitransfer.receive.util.Utils;
import com.letv.shared.widget.DividerFilter;

import java.util.ArrayList;

public class RestoreAdapter extends BaseAdapter implements DividerFilter {

  private Context mContext;
  private LayoutInflater layoutInflater;
  private ArrayList<RestoreInfo> restoreInfos = new ArrayList<>();
  /**
   * Append-only; getView only asks whether a type is present, so a duplicate entry changes
   * nothing.
   */
  private ArrayList<String> completeType = new ArrayList<>();
  private ArrayList<String> failedType = new ArrayList<>();
  private static final String TAG = "RestoreAdapter";
  /**
   * An empty string means no type is being restored; restoreFinish returns both fields to that
   * state.
   */
  private String current_type = "";
  private String current_count = "";
  private Animation rotate;
  private boolean isTypeChanged = false;

  public RestoreAdapter(Context context) {
    mContext = context;
    layoutInflater = LayoutInflater.from(mContext);
  }

  public RestoreAdapter(Context context, ArrayList<RestoreInfo> infos) {
    mContext = context;
    layoutInflater = LayoutInflater.from(mContext);
    this.restoreInfos = infos;
    initRotateAnim();
  }

  public void setCurrent_type(String type) {
    // Only a different type resets the count to "0" and forces a redraw past the throttle; the
    // same type again only clears isTypeChanged.
    if (!current_type.equals(type)) {
      current_type = type;
      current_count = "0";
      isTypeChanged = true;
      super.notifyDataSetChanged();
    } else {
      isTypeChanged = false;
    }
    LogUtils.i(TAG, " current type : " + type);
    LogUtils.i(TAG, " is type changed : " + isTypeChanged);
  }

  public void updateProgress(String type, String now_count) {
    // current_type is left unchanged, so the count is drawn on whichever row matches current_type.
    isTypeChanged = !type.equals(current_type);
    current_count = now_count;
    notifyDataSetChanged();
  }

  private long nowTime = 0;

  @Override
  public void notifyDataSetChanged() {
    // Calls at 0, 300 and 600 ms refresh only at 0 and 600; the one at 300 is dropped, not
    // deferred.
    if ((System.currentTimeMillis() - nowTime) >= 500) {
      nowTime = System.currentTimeMillis();
      super.notifyDataSetChanged();
    }
  }

  public void updateList(ArrayList<RestoreInfo> infos) {
    // Replaces the list reference and goes through the throttled refresh.
    this.restoreInfos = infos;
    notifyDataSetChanged();
  }

  @Override public int getCount() {
    return restoreInfos.size();
  }

  @Override public long getItemId(int i) {
    // Row ids come from each RestoreInfo's hashCode.
    return restoreInfos.get(i).hashCode();
  }

  @Override public RestoreInfo getItem(int i) {
    return restoreInfos.get(i);
  }

  @Override public View getView(int i, View convertView, ViewGroup viewGroup) {
    RestoreHolder holder;
    final RestoreInfo info = getItem(i);
    final String type = info.type;
    final String total_count = info.totalCount;
    if (convertView == null) {
      convertView = layoutInflater.inflate(R.layout.restore_item, viewGroup, false);
      holder = new RestoreHolder();
      holder.icon = (ImageView) convertView.findViewById(R.id.restore_type_icon);
      holder.type = (TextView) convertView.findViewById(R.id.restore_type);
      holder.percent = (TextView) convertView.findViewById(R.id.restore_percent);
      holder.rotate_pb = (ProgressBar) convertView.findViewById(R.id.restore_rotate_pb);
      holder.state = (ImageView) convertView.findViewById(R.id.restore_state_icon);
      convertView.setTag(holder);
    } else {
      holder= (RestoreHolder) convertView.getTag();
    }

    holder.icon.setImageResource(Utils.getIconIdFromType(type));
    holder.type.setText(Utils.getStringIdFromType(type));

    // Priority: rows not needed or already complete show finished; else rejected or failed rows
    // show denied; else the current type shows restoring and every other row waiting.
    if (info.isNeed && !completeType.contains(type)) {
      if (!info.isRejected && !failedType.contains(type)) {
        if (type.equals(current_type)) {
          // Restoring rows show count over total, for example "3/10".
          holder.percent.setText(current_count + "/" + total_count);
          holder.state.setImageResource(R.drawable.icon_restoring);
          holder.rotate_pb.setVisibility(View.VISIBLE);
          holder.state.setVisibility(View.GONE);
        } else {
          holder.rotate_pb.setVisibility(View.GONE);
          holder.state.setVisibility(View.VISIBLE);
          holder.state.setImageResource(R.drawable.icon_restore_waiting);
          // Waiting rows always show zero done, for example "0/10".
          holder.percent.setText("0" + "/" + total_count);
        }
      } else {
        holder.percent.setText(mContext.getString(R.string.le_type_denied));
        holder.rotate_pb.setVisibility(View.GONE);
        holder.state.setVisibility(View.VISIBLE);
        holder.state.setImageResource(R.drawable.icon_restore_denied);
      }
    } else {
      // Finished rows show only the total count.
      holder.percent.setText(total_count);
      holder.rotate_pb.setVisibility(View.GONE);
      holder.state.setVisibility(View.VISIBLE);
      holder.state.setImageResource(R.drawable.icon_restore_finish);
    }
    return convertView;
  }


  private void initRotateAnim() {
    rotate = AnimationUtils.loadAnimation(mContext, R.anim.rotate_anim);
  }

  /**
   * No refresh is issued here; the cleared type takes effect on the next redraw, when no row
   * matches as restoring.
   */
  public void restoreFinish() {
    current_count = "";
    current_type = "";
  }

  public void addCompleteType(String type) {
    completeType.add(type);
    current_count = "0";
    // Calls the base method so a completion bypasses the 500 ms throttle and is always drawn.
    super.notifyDataSetChanged();
  }

  public void addFailedType(String type) {
    failedType.add(type);
    // Resets the count so the next type does not start with this one's number.
    current_count = "0";
    super.notifyDataSetChanged();
  }

  @Override public boolean topDividerEnabled() {
    return false;
  }

  @Override public boolean bottomDividerEnabled() {
    return false;
  }

  @Override public boolean dividerEnabled(int i) {
    return true;
  }

  @Override public int leftDividerMargin(int i) {
    // Divider inset of 36 dp from the left, converted to pixels for this context.
    return Utils.dip2px(mContext, 36.0f);
  }

  @Override public int rightDividerMargin(int i) {
    return 0;
  }

  @Override public boolean forceDrawDivider(int i) {
    return false;
  }

  class RestoreHolder {
    public ImageView icon;
    public TextView type, percent;
    public ImageView state;
    public ProgressBar rotate_pb;
  }
}
