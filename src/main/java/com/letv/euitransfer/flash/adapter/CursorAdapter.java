/*
 * Lists one category of files (audio, video, documents, archives or apks), chosen by the id passed
 * to setID; selection and refresh work as in the other adapter. getView shows a cached thumbnail
 * or the default icon right away, then queues a CursorImageAsyncTask on one of three
 * ProviderExecutor queues. The task picks its loader from the id. Video thumbnails are read from,
 * or written to, both a JPEG file cache under cacheFile and the in-memory ThumbnailCache. A reused
 * row's pending task is cancelled, and each task checks the view's tag before writing, so results
 * land only on the row that asked for them.
 */
package com.letv.euitransfer.flash.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import com.letv.euitransfer.flash.cache.ThumbnailCache;
import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.task.ProviderExecutor;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.IconHelper;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.shared.widget.LeCheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class CursorAdapter extends BaseAdapter {
    /**
     * Stays 0 until setID is called; any id that matches no category falls through to the apk list
     * in getSelectionLists.
     */
    private int id;
    private Context mContext;
    private List<FileItem> myItemList;
    /**
     * Cache file names are appended straight onto this string in getCacheImage, so it must end
     * with a slash.
     */
    private String cacheFile = "/sdcard/.CacheOfEUI/image/";

    public CursorAdapter(Context context) {
        mContext = context;
    }

    public void setID(int id) {
        this.id = id;

    }

    public void swapResult(List<FileItem> result) {
        myItemList = result;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        LogUtils.e("appAdapter", "getCount");
        int count = 0;
        try {
            count = myItemList.size();
        } catch (Exception e) {

        }
        return count;
    }

    @Override
    public FileItem getItem(int position) {
        FileItem item = null;
        try {
            item = myItemList.get(position);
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
        // Thumbnails are fetched at size 40, so memory-cache keys are the full path with "40"
        // appended.
        ThumbnailCache cache = TransferApplication.getThumbnailCache(context, 40);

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
            // Freshly inflated rows start with the default icon. If it cannot be loaded, the error
            // is ignored and the row is left without one.
            try {
                itemHolder.img_icon.setImageDrawable(IconHelper.getDefaultDrawable(context, id));
            } catch (Exception e) {

            }
            view.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) view.getTag();
        }
        itemHolder.select_icon.setClickable(false);
        if (null == myItemList) {
            return null;
        }
        final ImageView imgView = itemHolder.img_icon;

        CursorImageAsyncTask task = (CursorImageAsyncTask) imgView.getTag();
        if (task != null) {
            task.preempt();
            imgView.setTag(null);
        }

        final FileItem obj = getFileItemObject(position);

        // This matches the put in the video task: "/m/a.mp4" at size 40 is stored under
        // "/m/a.mp440". Only video thumbnails are ever put, so other categories always start from
        // the default icon.
        Drawable thumb = cache.get(obj.getFullPath() + "40");
        if (thumb != null) {
            itemHolder.img_icon.setImageDrawable(thumb);
        } else {
            itemHolder.img_icon.setImageDrawable(IconHelper.getDefaultDrawable(context, id));
        }

        final boolean selected = getSelectionLists().contains(obj);

        itemHolder.name_label.setText("" + obj.getmName());
        itemHolder.des_label.setVisibility(View.GONE); // 隐藏描述
        itemHolder.count_label.setText("");
        // The disk file name joins id and date, for example "12_1500"; a file with a new date gets
        // a new cache entry instead of the old thumbnail.
        String sImage_key = obj.getId() + "_" + obj.getDate();
        task = new CursorImageAsyncTask(id, itemHolder.img_icon, obj.getFullPath(), 40, sImage_key,
                cacheFile, obj);
        imgView.setTag(task);
        // Rows spread over three queues by position modulo 3: "0images", "1images" and "2images".
        ProviderExecutor.forAuthority(position % 3 + "images").execute(task);
        itemHolder.select_icon.setChecked(selected, false);

        // The divider is hidden only on the last row; with 5 items, only position 4 loses it.
        if (position == getCount() - 1) {
            itemHolder.divid_line.setVisibility(View.GONE);
        } else {
            itemHolder.divid_line.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public FileItem getFileItemObject(int position) {
        return getItem(position);
    }

    public void toggleSelection(View v, FileItem obj) {
        List<FileItem> selectItems = getSelectionLists();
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

    public void doSelectDeselectAllVisibleItems(boolean select) {
        List<FileItem> selectItems = getSelectionLists();
        selectItems.clear();
        if (select) {
            // Rebuilds the selection from the current rows, skipping any position that yields no
            // item.
            for (int i = 0; i < getCount(); i++) {
                FileItem obj = getFileItemObject(i);
                if (obj == null) {
                    continue;
                }
                selectItems.add(obj);
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean isSelectAll() {
        return getSelectionLists().size() == getCount();
    }

    // 6: audio, 7: video, 23: documents, 24: archives, otherwise apks
    private List<FileItem> getSelectionLists() {
        TransferApplication app = (TransferApplication) mContext.getApplicationContext();
        return id == Constants.MY_AUDIO_ID ? app.getAudioLists()
                : id == Constants.MY_VIDEO_ID ? app.getVideoLists()
                        : id == Constants.MY_DOCUMENT_ID ? app.getDocumentLists()
                                : id == Constants.MY_ZIP_ID ? app.getZipLists() : app
                                        .getApkLists();

    }

    /**
     * Loads one row's icon on a background queue, choosing how by the category id captured at
     * construction.
     */
    private static class CursorImageAsyncTask extends AsyncTask<String, Void, Drawable>
            implements ProviderExecutor.Preemptable {
        private int id;
        private WeakReference<ImageView> mIconThumb;
        private String key;
        private String path;
        private int size;
        private String cacheFile;

        public CursorImageAsyncTask(int id, ImageView img, String path, int size, String key,
                String cacheFile, FileItem obj) {
            this.id = id;
            mIconThumb = new WeakReference(img);
            this.path = path;
            this.size = size;
            this.key = key;
            this.cacheFile = cacheFile;
            this.obj = obj;
        }

        private FileItem obj;

        @Override
        public void preempt() {

            cancel(false);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            Drawable d = null;
            if (isCancelled()) {
                return null;
            }

            if (mIconThumb.get() == null) {
                return null;
            }

            final Context context = mIconThumb.get().getContext();
            // Video first tries the JPEG on disk. Only on a miss is a frame extracted, then stored
            // in both the memory cache and on disk, so a disk hit does not refill the memory
            // cache.
            if (id == Constants.MY_VIDEO_ID) {

                Bitmap bm = getCacheImage(key);
                if (bm != null) {
                    d = new BitmapDrawable(context.getResources(), bm);
                } else {
                    bm = IconHelper.getVideoDrawable(context, path);
                    if (bm != null) {
                        d = new BitmapDrawable(context.getResources(), bm);
                    }

                    if (d != null) {
                        TransferApplication.getThumbnailCache(context, size).put(path + size, d);
                        saveCacheImage(key, bm);
                    }
                }

            } else if (id == Constants.MY_APK_ID) {
                // For audio or any other id no branch matches, d stays null, and the row keeps the
                // icon getView gave it.
                d = IconHelper.getAppDrawable(context, obj);
            } else if (id == Constants.MY_DOCUMENT_ID || id == Constants.MY_ZIP_ID) {
                d = IconHelper.getFilesDrawable(context, id, obj.getFullPath());
            }
            return d;

        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (mIconThumb.get() != null) {
                final ImageView image = mIconThumb.get();
                // A task preempted after its background work had finished, or replaced by a newer
                // one, fails this check and leaves the view alone.
                if (image.getTag() == this && drawable != null) {
                    image.setTag(null);
                    image.setImageDrawable(drawable);
                }
            }
        }

        private void saveCacheImage(String key, Bitmap bm) {
            // Creates the cache directory on first use, then writes the bitmap as a JPEG at
            // quality 60. Write errors are swallowed, so the thumbnail is simply extracted again
            // next time.
            File cacheFileDir = new File(cacheFile);
            if (!cacheFileDir.exists()) {
                cacheFileDir.mkdirs();
            }
            File file = new File(cacheFileDir, key);
            try (OutputStream os = new FileOutputStream(file)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 60, os);
                os.flush();
            } catch (Exception e) {

            }
        }

        private Bitmap getCacheImage(String key) {
            String path = cacheFile + key;
            File f = new File(path);
            if (f.exists()) {

                // A file that exists but cannot be decoded gives null, which the caller treats
                // like a miss.
                return BitmapFactory.decodeFile(path);
            }
            return null;
        }
    }

    /**
     * Caches one row's child views in the row's tag so recycled rows skip the findViewById calls.
     */
    static class ItemHolder {
        ImageView img_icon;
        TextView name_label;
        TextView des_label;
        TextView count_label;
        LeCheckBox select_icon;
        TextView divid_line;
    }
}
