/*
 * Shows the data categories of the send-preparation screen in a RecyclerView and fills in each
 * row's item count off the main thread. onBindViewHolder draws the fixed parts of a row, then
 * starts a FileDataAsyncTask on one of three executor queues chosen from the position. That task
 * counts the items in the background, then on the main thread updates the row's count text,
 * opacity, checkbox and progress bar. Selection lives in the application's shared restoreList,
 * which binding and the task both read and which toggleSelection edits. After each row's count
 * arrives, the listener's onRefreshLength is called.
 */
package com.letv.euitransfer.flash.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.SendItem;
import com.letv.euitransfer.flash.task.ProviderExecutor;
import com.letv.euitransfer.flash.utils.AppInfoHelper;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.ContactHelper;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.euitransfer.flash.utils.StringUtils;
import com.letv.shared.widget.LeCheckBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

public class PrepareAdapter extends RecyclerView.Adapter<PrepareAdapter.PrepareHolder> {
    private OnItemClickListener onItemClickListener;
    private ArrayList<SendItem> sendItems = new ArrayList<>();
    private Context context;
    /**
     * Passed to every task created by onBindViewHolder; while it is true, a finished task with a
     * nonzero count adds its checkbox row to restoreList, and setting it false stops that for rows
     * bound afterwards.
     */
    private boolean isFirstLoad = true;

    public PrepareAdapter() {
    }

    public PrepareAdapter(Context context) {
        this.context = context;
    }

    public void setIsFirstLoad(boolean isFirstLoad) {
        this.isFirstLoad = isFirstLoad;
    }

    public void setSendItems(ArrayList<SendItem> sendItems) {
        this.sendItems = sendItems;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public PrepareHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_send, parent, false);
        PrepareHolder holder = new PrepareHolder(view);
        // The checkbox ignores its own clicks, so taps reach the root view, whose click listener
        // is set up in PrepareHolder.
        holder.checkBox.setClickable(false);
        return holder;
    }

    @Override
    public void onBindViewHolder(PrepareHolder holder, int position) {
        SendItem sendItem = sendItems.get(position);
        // Rows start unclickable; the count task makes the root clickable again only when it finds
        // at least one item.
        holder.root.setClickable(false);
        holder.type.setText(sendItem.name);
        holder.icon.setImageResource(sendItem.iconId);
        // Rows with an id below 4 use a checkbox that mirrors restoreList membership (compared
        // with SendItem equality); every other row shows the arrow instead.
        if (sendItem.id < 4) {
            holder.arraw_icon.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            if (TransferApplication.getInstance().restoreList.contains(sendItem))
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.arraw_icon.setVisibility(View.VISIBLE);
        }
        FileDataAsyncTask task = new FileDataAsyncTask(sendItem, holder.percent, onItemClickListener, holder, isFirstLoad);
        // Tagging the count view with its task lets onPostExecute drop the result of an older task
        // once the holder has been recycled and bound to a newer one.
        holder.percent.setTag(task);
        // Spread the count loading over three executor queues
        ProviderExecutor.forAuthority(position % 3 + "loaddata").execute(task, new Integer[]{});
    }

    /**
     * A count of 0 disables the row and draws it at half opacity; any other count enables it and
     * restores full opacity.
     */
    public void setViewGray(PrepareHolder holder, int count) {

        if (count == 0) {
            holder.root.setEnabled(false);
            holder.root.setAlpha(0.5f);
        } else {
            holder.root.setEnabled(true);
            holder.root.setAlpha(1f);
        }
    }

    /**
     * Parses a decimal string and falls back to 0 on any failure, e.g. "12" gives 12 while "abc"
     * or null gives 0.
     */
    public static int stringToInteger(String retString) {
        int retInt = 0;
        try {
            retInt = Integer.valueOf(retString);
        } catch (Exception e) {
        }
        return retInt;
    }

    /**
     * Counts one row's items in the background and writes the result into that row; the count view
     * and the item are held through weak references and checked before use, while the holder is
     * held directly.
     */
    private static class FileDataAsyncTask extends AsyncTask<Integer, Void, Integer> implements ProviderExecutor.Preemptable {

        private WeakReference<TextView> mCountText;
        private WeakReference<SendItem> mSendItem;
        private CancellationSignal mSignal;
        private OnItemClickListener onItemClickListener;
        private PrepareHolder prepareHolder;
        private boolean isFirst = true;

        public FileDataAsyncTask(SendItem item, TextView countText, OnItemClickListener clickListener, PrepareHolder prepareHolder, boolean isFirstload) {
            mCountText = new WeakReference<TextView>(countText);
            mSendItem = new WeakReference<SendItem>(item);
            mSignal = new CancellationSignal();
            this.onItemClickListener = clickListener;
            this.prepareHolder = prepareHolder;
            this.isFirst = isFirstload;
        }

        @Override
        public void preempt() {
            cancel(false);
            mSignal.cancel();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // A task cancelled before it starts returns 0 without counting anything.
            if (isCancelled()) {
                return 0;
            }
            // Any failure while counting, including an item that has already been collected, ends
            // in the fallback result of 0.
            try {
                if (mCountText.get() == null)
                    return 0;
                Context context = mCountText.get().getContext();
                return getDataCount(context, mSendItem.get().id);
            } catch (Exception ex) {
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer count) {
            // Nothing to update once the count view has been collected or bound to a newer task.
            if (mCountText.get() == null || mCountText.get().getTag() != this) return;
            if (count > 0 && this.prepareHolder != null)
                this.prepareHolder.root.setClickable(true);
            final SendItem item = this.mSendItem.get();
            if (item == null) return;
            // The count is stored as a string on the shared item, so it stays on the SendItem
            // after the view is gone.
            item.count = count + "";
            // The spinner is replaced by the count text now that a value exists.
            this.prepareHolder.pb_view.setVisibility(View.INVISIBLE);
            this.prepareHolder.percent.setVisibility(View.VISIBLE);

            if (item.id < 4) {
                this.prepareHolder.checkBox.setVisibility(View.VISIBLE);
            } else {
                this.prepareHolder.arraw_icon.setVisibility(View.VISIBLE);
            }

            // Rows with no items are drawn at half opacity, the same threshold setViewGray uses.
            if (count > 0) {
                if (this.prepareHolder != null) {
                    this.prepareHolder.icon.setAlpha(1f);
                    this.prepareHolder.percent.setAlpha(1f);
                    this.prepareHolder.type.setAlpha(1f);
                }
            } else {
                if (this.prepareHolder != null) {
                    this.prepareHolder.icon.setAlpha(0.5f);
                    this.prepareHolder.percent.setAlpha(0.5f);
                    this.prepareHolder.type.setAlpha(0.5f);
                }
            }
            TextView tv_length = mCountText.get();
            if (item.id == Constants.MY_FILE_ID) {
                Log.e("antking", "start");
            }
            if (item != null) {
                // Number of items of this type already selected, read from the application's
                // selection lists.
                long chooseSize = getSelectedCountByType(mCountText.get().getContext(), item.type);
                if (item.id == Constants.MY_FILE_ID) {
                    Log.e("antking", "start2");
                }
                item.choose_count = String.valueOf(chooseSize);
                if (item.id < 4) {
                    tv_length.setText(count + "");
                    // Only on a first load does a checkbox row with items get preselected; on
                    // later loads the user's earlier choices are left as they are.
                    if (this.prepareHolder.checkBox != null && count > 0 && isFirst) {
                        toggleSelection(item);
                        this.prepareHolder.checkBox.setChecked(TransferApplication.getInstance().restoreList.contains(item));
                    }
                } else {
                    if (item.id == Constants.MY_FILE_ID) {
                        // The file row's selected number is the sum of the document, zip and apk
                        // selection lists, the same sum as the "file" branch of
                        // getSelectedCountByType.
                        int selectedCount = TransferApplication.getInstance().getDocumentLists().size() + TransferApplication.getInstance().getZipLists().size() + TransferApplication.getInstance().getApkLists().size();
                        String select_Stirng = selectedCount + "/" + count;
                        tv_length.setText(StringUtils.formatMatchWords("/", select_Stirng, mCountText.get().getContext()));
                    } else {
                        // Other rows show selected over total, e.g. choose_count "3" and count 10
                        // give "3/10", which is passed to formatMatchWords with "/" as the match
                        // text.
                        String select_String = item.choose_count + "/" + count;
                        tv_length.setText(StringUtils.formatMatchWords("/", select_String, mCountText.get().getContext()));
                    }
                }
                if (item.id == Constants.MY_FILE_ID) {
                    Log.e("antking", "start3");
                }
            }

            // Called once per completed task, so the owner hears about every row as its count
            // arrives.
            if (onItemClickListener != null)
                onItemClickListener.onRefreshLength();

            super.onPostExecute(count);
        }

        /**
         * Only adds, never removes, and the contains check keeps a repeated first load from adding
         * the same item twice.
         */
        public void toggleSelection(SendItem sendItem) {
            ArrayList<SendItem> sendLists = TransferApplication.getInstance().restoreList;
            if (!sendLists.contains(sendItem))
                sendLists.add(sendItem);
        }

        /**
         * Maps the item's type string to a selected count; picture counts go through
         * FilesHelper.getImagesCount, and an unknown type gives 0.
         */
        public long getSelectedCountByType(Context context, String type) {
            TransferApplication appContext = (TransferApplication) context.getApplicationContext();
            long count = 0;
            if (type.equals("picture")) {
                count = FilesHelper.getImagesCount(appContext.getImgLists());
            } else if (type.equals("music")) {
                count = appContext.getAudioLists().size();
            } else if (type.equals("video")) {
                count = appContext.getVideoLists().size();
            } else if (type.equals("apk")) {
                count = appContext.getAppsLists().size();
            } else if (type.equals("file")) {
                count = appContext.getDocumentLists().size() + appContext.getZipLists().size() + appContext.getApkLists().size();
            }
            return count;
        }

        /**
         * Picks a counting source by id: below 4 through ContactHelper, MY_IMG_ID through
         * getImgCount, 6 and 7 through getFileDataCount, MY_FILE_ID as the sum of three file
         * kinds, and any other id as the number of user apps. The checks run in this order, so an
         * id that matches an earlier branch never reaches a later one.
         */
        private int getDataCount(Context context, int id) {
            long count = 0;
            if (id < 4) {
                count = ContactHelper.getDataCount(context, id);
            } else if (id == Constants.MY_IMG_ID) {
                count = FilesHelper.getImgCount(context, id);
            } else if (id > 5 && id < 8) {
                count = FilesHelper.getFileDataCount(context, id);
            } else if (id == Constants.MY_FILE_ID) {
                // Other files: documents (23), archives (24) and apk files (25)
                long docCount = FilesHelper.getSelectDocCount(context, Constants.MY_DOCUMENT_ID);
                long zipCount = FilesHelper.getSelectDocCount(context, Constants.MY_ZIP_ID);
                long apkCount = FilesHelper.getSelectDocCount(context, Constants.MY_APK_ID);
                count = docCount + zipCount + apkCount;
                // The per-kind counts are also written into the application's file cache map,
                // keyed by kind id; a failure there is only printed, and the summed count is still
                // returned.
                try {
                    Map<Integer, Integer> fileSizes = TransferApplication.getInstance().getFileCacheSize();
                    fileSizes.put(Constants.MY_DOCUMENT_ID, (int) docCount);
                    fileSizes.put(Constants.MY_ZIP_ID, (int) zipCount);
                    fileSizes.put(Constants.MY_APK_ID, (int) apkCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                count = AppInfoHelper.getUserAppInfoSize(context);
            }
            // Converts the long to an int by way of a string; a value beyond int range makes
            // valueOf throw, which doInBackground turns into 0.
            return Integer.valueOf(count + "");
        }
    }

    @Override
    public int getItemCount() {
        return sendItems.size();
    }


    public interface OnItemClickListener {
        public void onItemClick(View view, int position);

        public void onRefreshLength();
    }

    public SendItem getItem(int position) {
        return sendItems.get(position);
    }

    public boolean restoreIsChecked(SendItem sendItem) {
        if (TransferApplication.getInstance().restoreList.contains(sendItem))
            return true;
        return false;
    }

    /**
     * Flips the item's membership in the shared restoreList and rebinds only that row, which
     * redraws the checkbox from the new state and also starts a fresh count task for it.
     */
    public void toggleSelection(SendItem sendItem, int position) {
        ArrayList<SendItem> sendLists = TransferApplication.getInstance().restoreList;
        if (sendLists.contains(sendItem))
            sendLists.remove(sendItem);
        else
            sendLists.add(sendItem);
        notifyItemChanged(position);
    }

    /**
     * Returns the index of the first item with the given id, or 0 when none matches, which looks
     * the same as a real match at position 0.
     */
    public int getPositionById(int id) {
        for (SendItem item : sendItems) {
            if (item.id == id) {
                return sendItems.indexOf(item);
            }
        }
        return 0;
    }

    /**
     * Caches a row's views; a click on the root is forwarded with the holder's current adapter
     * position, which is RecyclerView.NO_POSITION while the row is being removed.
     */
    public class PrepareHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;
        TextView type;
        TextView percent;
        ImageView arraw_icon;
        LeCheckBox checkBox;
        RelativeLayout root;
        ProgressBar pb_view;

        public PrepareHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.send_type_ic);
            type = (TextView) itemView.findViewById(R.id.send_type_name);
            percent = (TextView) itemView.findViewById(R.id.send_percent);
            arraw_icon = (ImageView) itemView.findViewById(R.id.data_item_icon);
            checkBox = (LeCheckBox) itemView.findViewById(R.id.data_item_checkbox);
            root = (RelativeLayout) itemView.findViewById(R.id.prepare_root);
            pb_view = (ProgressBar) itemView.findViewById(R.id.data_item_pb);
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (PrepareAdapter.this.onItemClickListener != null) {
                onItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

}
