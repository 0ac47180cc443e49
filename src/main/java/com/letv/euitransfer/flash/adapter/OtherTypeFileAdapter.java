/*
 * Shows one row per file category, each with an icon, a name, a "selected/total" count and a
 * checkbox. Each bind first shows the count recorded in the application's fileCacheSize map when
 * it is positive. It then preempts the row's pending LoadDataAsyncTask and queues a fresh one on
 * one of three executor lanes. The task counts the category's files through FilesHelper, writes
 * the total into the HolderItem, and updates the count text, the progress bar and the row's
 * dimming. The pending task is kept in count_label's tag, which is how a recycled row finds and
 * cancels its stale load.
 */
package com.letv.euitransfer.flash.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.task.ProviderExecutor;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.euitransfer.flash.utils.StringUtils;
import com.letv.shared.widget.LeCheckBox;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class OtherTypeFileAdapter extends BaseAdapter {
    private Context mContext;
    private String TAG = "OtherTypeFileAdapter";
    private List<HolderItem> itemList;
    private boolean isSelect = true;
    private LayoutInflater mLayoutInflater;
    /**
     * Shared map from category id to last known file count. It is only read here.
     */
    private Map<Integer, Integer> fileCacheSize;

    public OtherTypeFileAdapter(Context context) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(this.mContext);
        fileCacheSize = TransferApplication.getInstance().getFileCacheSize();
    }

    public void swapResult(List<HolderItem> list) {
        this.itemList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        try {
            // A null list throws here, and the exception is caught so the count becomes 0.
            return this.itemList.size();
        } catch (Exception e) {
        }
        return 0;
    }

    @Override
    public HolderItem getItem(int i) {
        try {
            return this.itemList.get(i);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        ItemHolder viewHolder;
        if (contentView == null) {
            // Inflating with a null parent means the layout's root layout params are ignored.
            contentView = this.mLayoutInflater.inflate(R.layout.data_item_view, null);
            viewHolder = new ItemHolder();
            viewHolder.select_icon = (LeCheckBox) contentView.findViewById(R.id.data_item_checkbox);
            viewHolder.name_label = (TextView) contentView.findViewById(R.id.data_item_name);
            viewHolder.count_label = (TextView) contentView.findViewById(R.id.data_item_count);
            viewHolder.arrow_icon = (ImageView) contentView.findViewById(R.id.data_item_icon);
            viewHolder.icon_view = (ImageView) contentView.findViewById(R.id.data_item_imageview);
            viewHolder.divid_line = (TextView) contentView.findViewById(R.id.data_item_slide);
            viewHolder.pb_view = (ProgressBar) contentView.findViewById(R.id.data_item_pb);
            contentView.setTag(viewHolder);
        } else {
            viewHolder = (ItemHolder) contentView.getTag();
        }
        if (viewHolder == null) {
            return null;
        }
        viewHolder.select_icon.setClickable(false);
        try {
            // The last row hides its divider. INVISIBLE keeps the divider's space, so the row
            // height stays the same.
            if (position == getCount() - 1) {
                viewHolder.divid_line.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.divid_line.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        HolderItem item = getItem(position);
        if (item == null) {
            return null;
        }
        // The pending load task of a recycled row is stored on count_label
        LoadDataAsyncTask oldTask = (LoadDataAsyncTask) viewHolder.count_label.getTag();
        if (oldTask != null) {
            // A recycled row's previous load is cancelled so its result cannot overwrite this
            // item's count.
            oldTask.preempt();
            viewHolder.count_label.setTag(null);
        }
        viewHolder.name_label.setText(item.item_name);
        viewHolder.icon_view.setImageResource(item.icon_id);
        try {
            // Unboxing a missing key throws a NullPointerException, which the catch below prints.
            // In that case, and when the count is zero, these views keep whatever state the
            // previous bind left. With 3 selected out of a cached 10, the text is "3/10".
            int cacheSize = fileCacheSize.get(item.item_id);
            if (cacheSize > 0) {
                viewHolder.count_label.setVisibility(View.VISIBLE);
                viewHolder.arrow_icon.setVisibility(View.VISIBLE);
                viewHolder.pb_view.setVisibility(View.INVISIBLE);
                viewHolder.icon_view.setAlpha(1.0F);
                viewHolder.name_label.setAlpha(1.0F);
                viewHolder.count_label.setAlpha(1.0F);
                String select_counts = item.item_select + "/" + cacheSize;
                viewHolder.count_label.setText(StringUtils.formatMatchWords("/", select_counts, mContext));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Views are passed to the task and held weakly there, so a recycled or detached row does
        // not keep them alive.
        LoadDataAsyncTask dataLoadTask = new LoadDataAsyncTask(
                item.item_id, viewHolder.count_label, item.item_select, item, viewHolder, viewHolder.pb_view);
        viewHolder.count_label.setTag(dataLoadTask);
        // The lane is chosen by position modulo 3: position 7 gives "1images" and position 3 gives
        // "0images".
        ProviderExecutor.forAuthority(position % 3 + "images").execute(dataLoadTask, new Integer[0]);
        return contentView;
    }

    /**
     * Counts the files in one category in the background and fills in the row's total when it
     * finishes.
     */
    private static class LoadDataAsyncTask extends AsyncTask<Integer, Void, Long> implements ProviderExecutor.Preemptable {
        private HolderItem item;
        private WeakReference<ItemHolder> myItemHolder;
        private long select_count;
        private final CancellationSignal mSignal;
        private int ID;
        private final WeakReference<TextView> mCountText;
        private WeakReference<ProgressBar> mPbView;

        public LoadDataAsyncTask(int ID, TextView countText, long select_count, HolderItem item, ItemHolder holder, ProgressBar pbView) {
            this.ID = ID;
            this.mCountText = new WeakReference<>(countText);
            this.select_count = select_count;
            this.item = item;
            this.myItemHolder = new WeakReference<>(holder);
            this.mPbView = new WeakReference<>(pbView);
            this.mSignal = new CancellationSignal();
        }

        @Override
        protected Long doInBackground(Integer... integers) {
            if (isCancelled()) {
                // Cancelled before it starts: return 0. AsyncTask does not call onPostExecute for
                // a cancelled task, so this value is never shown.
                return Long.valueOf(0);
            }
            try {
                if (this.mCountText.get() == null) {
                    return Long.valueOf(0);
                }
                // Counts by category id using the view's context. An exception is reported as 0,
                // so the row is dimmed as empty.
                long size = FilesHelper.getFileDataCount(this.mCountText.get().getContext(), this.ID);
                return Long.valueOf(size);
            } catch (Exception e2) {
                return Long.valueOf(0);
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            if (this.mCountText.get() != null) {
                TextView textView = this.mCountText.get();
                ItemHolder itemHolder = this.myItemHolder.get();
                ProgressBar pbView = this.mPbView.get();
                // Once the count arrives, the progress bar is hidden and the count text and arrow
                // are revealed.
                if (pbView.getVisibility() == View.VISIBLE) {
                    pbView.setVisibility(View.GONE);
                }
                if (textView.getVisibility() == View.INVISIBLE) {
                    textView.setVisibility(View.VISIBLE);
                }
                if (itemHolder.arrow_icon.getVisibility() == View.INVISIBLE) {
                    itemHolder.arrow_icon.setVisibility(View.VISIBLE);
                }
                if (this.item != null) {
                    // The total is written back into the HolderItem, so other code that reads
                    // item_total sees the fresh count.
                    this.item.item_total = result.longValue();
                }
                if (itemHolder != null) {
                    // An empty category is drawn at half alpha (0.5); any positive total restores
                    // full opacity.
                    if (result.longValue() > 0) {
                        itemHolder.icon_view.setAlpha(1.0F);
                        itemHolder.name_label.setAlpha(1.0F);
                        textView.setAlpha(1.0F);
                    } else {
                        itemHolder.icon_view.setAlpha(0.5F);
                        itemHolder.name_label.setAlpha(0.5F);
                        textView.setAlpha(0.5F);
                    }
                }
                // The selection count is read from the item when the task finishes, not taken from
                // the value passed in. For 2 selected out of 15 the text is "2/15".
                String select_strng = item.item_select + "/" + result;
                textView.setText(StringUtils.formatMatchWords("/", select_strng, mCountText.get().getContext()));
            }
        }

        @Override
        public void preempt() {
            cancel(false);
            this.mSignal.cancel();
        }
    }

    /**
     * Row view holder stored in each row's tag. Its count_label tag holds that row's pending load
     * task.
     */
    static class ItemHolder {
        ImageView arrow_icon;
        TextView count_label;
        TextView divid_line;
        ImageView icon_view;
        TextView name_label;
        LeCheckBox select_icon;
        ProgressBar pb_view;
    }
}
