/*
 * Lists transfer categories, each row showing a name, an icon, a checkbox or hidden arrow, and an
 * item count loaded off the UI thread. swrapResult supplies the rows. getView binds them and
 * starts one FiledataAsyncTask per bind, tagging the count label with it so that only the latest
 * task for that label may write its result. Checkbox state lives in the application-wide category
 * list: toggleSelection adds to or removes from it, and getView reads it on every bind.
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
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.task.ProviderExecutor;
import com.letv.euitransfer.flash.utils.AppInfoHelper;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.ContactHelper;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.shared.widget.LeCheckBox;

import java.lang.ref.WeakReference;
import java.util.List;

public class HolderItemAdapter extends BaseAdapter {

    private List<HolderItem> itemList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public HolderItemAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Keeps the caller's list reference without copying it, then refreshes.
     */
    public void swrapResult(List<HolderItem> items) {
        itemList = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList != null ? itemList.size() : 0;
    }

    @Override
    public HolderItem getItem(int position) {
        // A bad position or a null list returns null instead of throwing.
        HolderItem dataItem = null;
        try {
            dataItem = itemList.get(position);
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

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ItemHolder) convertView.getTag();
        }

        // Clicks do not reach the checkbox. Its state changes only through setChecked, here or in
        // toggleSelection.
        viewHolder.select_icon.setClickable(false);

        HolderItem item = itemList.get(position);

        viewHolder.name_label.setText(item.item_name);
        // Rows with can_select false show a checkbox whose state comes from the application-wide
        // category list. The other rows hide it and keep the arrow invisible, as the layout has it.
        if (!item.can_select) {
            viewHolder.arrow_icon.setVisibility(View.GONE);
            viewHolder.select_icon.setVisibility(View.VISIBLE);

            boolean isSelected = getCategoryList().contains(item);
            viewHolder.select_icon.setChecked(isSelected, false);
        } else {
            viewHolder.select_icon.setVisibility(View.GONE);
            viewHolder.arrow_icon.setVisibility(View.INVISIBLE);
        }

        if (item.icon_id != 0) {
            viewHolder.icon_view.setImageDrawable(mContext.getDrawable(item.icon_id));
        }

        // Tagging the label with the new task makes any older task still running for this recycled
        // label drop its result in onPostExecute.
        FiledataAsyncTask task = new FiledataAsyncTask(item.item_id, viewHolder.count_label,
                item.item_select, item.can_select);
        viewHolder.count_label.setTag(task);
        // position % 6 spreads the loads over six executor keys. For example, positions 2 and 8
        // share the key 2loaddata.
        ProviderExecutor.forAuthority(position % 6 + "loaddata").execute(task);
        return convertView;
    }

    /**
     * Flips the item's membership in the shared category list, which relies on HolderItem
     * equality, then updates the checkbox of the given row view if it carries an ItemHolder tag. A
     * null view only changes the list.
     */
    public void toggleSelection(View view, HolderItem item) {

        List<HolderItem> categoryList = getCategoryList();
        boolean selected = !categoryList.contains(item);
        if (selected) {
            categoryList.add(item);
        } else {
            categoryList.remove(item);
        }
        if (view != null) {
            ItemHolder holder = (ItemHolder) view.getTag();
            if (holder != null) {
                holder.select_icon.setChecked(categoryList.contains(item), true);
            }
        }
    }

    private List<HolderItem> getCategoryList() {
        return TransferApplication.getInstance().getCategoryDataList();
    }

    static class ItemHolder {
        LeCheckBox select_icon;
        TextView divid_line;
        TextView name_label;
        TextView count_label;
        ImageView icon_view;
        ImageView arrow_icon;
    }

    private static class FiledataAsyncTask extends AsyncTask<Integer, Void, Integer> implements
            ProviderExecutor.Preemptable {
        /**
         * Held weakly so a pending task does not keep a discarded row alive. If the reference is
         * cleared, the task returns 0 or skips the update.
         */
        private final WeakReference<TextView> mCountText;
        private final CancellationSignal mSignal;
        private int ID;
        private long select_count;
        private boolean showSelect;

        public FiledataAsyncTask(int id, TextView countText, long select_count,
                boolean showSelect) {
            ID = id;
            mCountText = new WeakReference<TextView>(countText);
            mSignal = new CancellationSignal();
            this.select_count = select_count;
            this.showSelect = showSelect;
        }

        /**
         * Marks the task cancelled without interrupting it. doInBackground checks isCancelled only
         * before starting the count.
         */
        @Override
        public void preempt() {
            cancel(false);
            mSignal.cancel();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            if (isCancelled())
                return 0;
            try {
                if (mCountText.get() == null)
                    return 0;
                Context context = mCountText.get().getContext();
                return getDataSize(context, ID);
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Chooses the counter by id: contacts data below 4, a fixed 6 for MY_PROVIDER_ID, file
         * counts for 5 to 7, and the user-app figure for anything else. The long becomes an
         * Integer through its string form, so a value outside int range throws
         * NumberFormatException, which doInBackground catches and reports as 0.
         */
        private int getDataSize(Context context, int id) {
            long ret = 0;
            if (id < 4) {
                ret = ContactHelper.getDataCount(context, id);
            } else if (id == Constants.MY_PROVIDER_ID) {
                ret = 6;
            } else if (id > 4 && id < 8) {
                ret = FilesHelper.getFileDataCount(context, id);
            } else {
                ret = AppInfoHelper.getUserAppInfoSize(context);
            }
            return Integer.valueOf(ret + "");
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mCountText.get() != null) {
                final TextView textView = mCountText.get();
                // Only the task currently tagged on the label writes, and clearing the tag
                // prevents a second write. With showSelect the text is count/select_count, such as
                // 12/3; otherwise it is just 12.
                if (textView.getTag() == this && result != null) {
                    textView.setTag(null);
                    if (showSelect)
                        textView.setText(result + "/" + select_count);
                    else
                        textView.setText(result + "");

                }
            }
        }
    }
}
