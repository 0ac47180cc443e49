/*
 * Backs a list of installed apps: each row's label and icon load off the UI thread, and its
 * checkbox reflects a selection list held by the TransferApplication. swapResult replaces the data
 * and refreshes. getView reuses row views through an ItemHolder tag, cancels any loader still
 * tagged on the reused views, then queues new label and icon tasks on one of two ProviderExecutor
 * queues picked by row parity. A loader writes its result only while its view's tag is still that
 * loader, so a recycled row never takes an old row's result. The selection methods change the
 * shared application list and then notify; they need mContext, which destroy clears.
 */
package com.letv.euitransfer.flash.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.AppInfo;
import com.letv.euitransfer.flash.task.ProviderExecutor;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.shared.widget.LeCheckBox;

import java.lang.ref.WeakReference;
import java.util.List;

public class AppsAdapter extends BaseAdapter {

    private Context mContext;
    private List<AppInfo> myList;

    private String TAG = "appsAdapter";

    public AppsAdapter(Context context) {
        mContext = context;
    }

    public void swapResult(List<AppInfo> result) {
        LogUtils.e(TAG, "swapresult");
        // The list is kept by reference, not copied; a null list is allowed and makes getCount
        // report 0.
        myList = result;

        this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        LogUtils.e(TAG, "notify");
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        // A null list throws here and the exception is swallowed, so the count falls back to 0.
        try {
            count = myList.size();
        } catch (Exception e) {

        }
        return count;
    }

    @Override
    public AppInfo getItem(int position) {
        LogUtils.e(TAG, "position" + position);
        AppInfo item = null;
        // A null list or an out-of-range position yields null, and getView then returns null for
        // that row.
        try {
            item = myList.get(position);
        } catch (Exception e) {

        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ItemHolder itemHolder = null;
        final Context context = parent.getContext();
        if (view == null) {
            itemHolder = new ItemHolder();

            LayoutInflater li = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.adapter_cursor, parent, false);
            itemHolder.img_icon = (ImageView) view.findViewById(R.id.data_item_imageview);

            itemHolder.name_label = (TextView) view.findViewById(R.id.data_item_name);
            itemHolder.des_label = (TextView) view.findViewById(R.id.data_item_des);
            itemHolder.count_label = (TextView) view.findViewById(R.id.data_item_count);
            itemHolder.select_icon = (LeCheckBox) view.findViewById(R.id.data_item_checkbox);
            itemHolder.divid_line = (TextView) view.findViewById(R.id.data_item_slide);
            view.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) view.getTag();
        }

        final AppInfo info = getItem(position);
        if(info == null){
            return null;
        }
        final ImageView imgView = itemHolder.img_icon;

        // A recycled row may still have loaders running for its previous item. cancel(false) lets
        // the background work finish but stops AsyncTask from calling onPostExecute, so the old
        // result is dropped.
        AppImageAsyncTask task = (AppImageAsyncTask) imgView.getTag();
        if (task != null) {
            task.preempt();
            imgView.setTag(null);
        }

        AppNameAsyncTask oldTask = (AppNameAsyncTask) itemHolder.name_label.getTag();
        if (oldTask != null) {
            oldTask.preempt();
            itemHolder.name_label.setTag(null);
        }

        // Membership uses contains, so it depends on how AppInfo defines equality.
        final boolean selected = getSelectionLists().contains(info);
        itemHolder.des_label.setVisibility(View.GONE);

        AppNameAsyncTask nameAsyncTask = new AppNameAsyncTask(itemHolder.name_label, info);
        itemHolder.name_label.setTag(nameAsyncTask);
        // The key alternates by row, so rows 0, 2, 4 go to "0app" and rows 1, 3, 5 to "1app".
        ProviderExecutor.forAuthority(position % 2 + "app").execute(nameAsyncTask);

        task = new AppImageAsyncTask(info);
        imgView.setTag(task);
        task.setmIconThumb(imgView);
        ProviderExecutor.forAuthority(position % 2 + "app").execute(task);

        itemHolder.select_icon.setClickable(false);
        itemHolder.select_icon.setChecked(selected, false);

        return view;
    }

    /**
     * Inverts obj's membership in the shared list. If the clicked row's holder is available, its
     * checkbox is updated at once, before the notify rebinds every row.
     */
    public void toggleSelection(View v, AppInfo obj) {
        List<AppInfo> selectItems = getSelectionLists();
        final boolean selected = !selectItems.contains(obj);
        ItemHolder itemHolder = null;
        if (v != null) {
            itemHolder = (ItemHolder) v.getTag();
            if (itemHolder != null) {
                itemHolder.select_icon.setChecked(selected,true);

            }
        }
        if (selected) {
            selectItems.add(obj);
        } else {
            selectItems.remove(obj);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Clearing first means select false leaves nothing selected, and select true leaves exactly
     * the current rows selected.
     */
    public void doSelectDeselectAllVisibleItems(boolean select) {
        List<AppInfo> selectItems = getSelectionLists();
        selectItems.clear();
        if (select && myList != null) {
            selectItems.addAll(myList);
        }

        this.notifyDataSetChanged();
    }

    public boolean isSelectAll() {
        // Only sizes are compared: with 10 rows and 10 selected apps this is true, and with no
        // rows and nothing selected it is true as well.
        return getCount() == getSelectionLists().size();
    }

    private List<AppInfo> getSelectionLists() {
        TransferApplication app = (TransferApplication) mContext.getApplicationContext();
        return app.getAppsLists();

    }

    private static class AppImageAsyncTask extends AsyncTask<Void, Void, Drawable>
            implements ProviderExecutor.Preemptable {
        /**
         * Both references are weak, so a queued task does not keep a discarded row or item in
         * memory; if either is gone, the task yields null.
         */
        private WeakReference<ImageView> mIconThumb;
        private WeakReference<AppInfo> info;

        public AppImageAsyncTask(AppInfo in) {

            info = new WeakReference(in);
        }

        public void setmIconThumb(ImageView view) {

            mIconThumb = new WeakReference(view);
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            Drawable d = null;
            if (isCancelled()) {
                return null;
            }
            if (mIconThumb.get() == null) {
                return null;
            }

            final Context context = mIconThumb.get().getContext();
            if (info.get() != null) {
                // Loads the icon resource from the app's own package; a null result leaves the
                // current image unchanged.
                d = context.getPackageManager().getDrawable(info.get().packageName,
                        info.get().icon, info.get());
            }
            return d;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (mIconThumb.get() != null) {
                final ImageView image = mIconThumb.get();
                // The tag check skips results for a row that has since been rebound to another
                // task.
                if (image.getTag() == this && drawable != null) {
                    image.setTag(null);
                    image.setImageDrawable(drawable);
                }
            }

        }

        @Override
        public void preempt() {

            cancel(false);
        }
    }

    private static class AppNameAsyncTask extends AsyncTask<Void, Void, String>
            implements ProviderExecutor.Preemptable {
        private WeakReference<TextView> mIconLabel;
        /**
         * Unlike the icon task, this holds the item strongly, so loadLabel always has an item to
         * use.
         */
        private AppInfo info;

        public AppNameAsyncTask(TextView textView, AppInfo in) {
            mIconLabel = new WeakReference(textView);
            info = in;
        }

        @Override
        protected String doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            if (mIconLabel.get() == null) {
                return null;
            }

            final Context context = mIconLabel.get().getContext();
            // The label comes back as a CharSequence and is turned into a String here.
            return String.valueOf(info.loadLabel(context.getPackageManager()));
        }

        @Override
        protected void onPostExecute(String s) {
            if (mIconLabel.get() != null) {
                final TextView text = mIconLabel.get();
                if (text.getTag() == this && s != null) {
                    text.setTag(null);
                    text.setText(s);
                }
            }
        }

        @Override
        public void preempt() {
            cancel(false);
        }

    }

    static class ItemHolder {
        ImageView img_icon;
        TextView name_label;
        TextView des_label;
        TextView count_label;
        LeCheckBox select_icon;
        TextView divid_line;
    }

    /**
     * After this, any selection call fails because getSelectionLists needs the context.
     */
    public void destroy() {
        mContext = null;
    }
}
