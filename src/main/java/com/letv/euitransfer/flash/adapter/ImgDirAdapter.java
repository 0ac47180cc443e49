/*
 * Lists image folders as rows, each showing a name, an item count, a path label, a selection
 * checkbox and a thumbnail taken from one image in that folder. getView fills in the text right
 * away and hands the thumbnail to a background task queued on one of two executor lanes. The task
 * queries the content URI that FilesHelper gives, limited to the row's bucket, and takes the first
 * row in the helper's sort order. It then tries a JPEG disk cache keyed by row id and modification
 * time, or else decodes a downsampled bitmap and fills both the memory cache and the disk cache.
 * Selection is not held here: every selection method reads and changes the application's shared
 * image list, then refreshes the rows.
 */
package com.letv.euitransfer.flash.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import com.letv.euitransfer.flash.cache.ThumbnailCache;
import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.task.ProviderExecutor;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.CreateHolder;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.shared.widget.LeCheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class ImgDirAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Target thumbnail size in pixels. It is used as both the decode bound and part of the
     * memory-cache key, and the constructor fixes it at 120.
     */
    private int img_width;
    private List<FileItem> myResult;
    /**
     * Disk cache directory. It must end with a slash because getCacheImage appends the key
     * directly, while saveCacheImage builds the path with File(parent, key).
     */
    private String cacheFile = "/sdcard/.CacheOfEUI/image/";

    public ImgDirAdapter(Context context) {
        this.mContext = context;
        this.img_width = 120;
    }

    /**
     * The reference is replaced as given. Entries in the shared selection list are not pruned to
     * match the new list, so isSelectAll compares the old selections against the new count.
     */
    public void swapResult(List<FileItem> list) {
        this.myResult = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        LogUtils.e("appsAdapter", "getCount()");
        if (myResult != null) {
            return this.myResult.size();
        }
        return 0;
    }

    @Override
    public FileItem getItem(int position) {
        // A null list or an out-of-range position is swallowed here and turned into null, which
        // getView and doSelectDeselectAllVisibleItems check for.
        try {
            return this.myResult.get(position);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow items across swapResult.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ItemHolder itemHolder;
        if (convertView == null) {
            itemHolder = new ItemHolder();
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.adaper_imgdir, parent, false);
            itemHolder.img_icon = (ImageView) convertView.findViewById(R.id.data_item_imageview);
            itemHolder.name_label = (TextView) convertView.findViewById(R.id.data_item_name);
            itemHolder.des_label = (TextView) convertView.findViewById(R.id.data_item_des);
            itemHolder.count_label = (TextView) convertView.findViewById(R.id.data_item_count);
            itemHolder.select_icon = (LeCheckBox) convertView.findViewById(R.id.data_item_checkbox);
            itemHolder.divid_line = (TextView) convertView.findViewById(R.id.data_item_slide);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }
        // Fetched on every bind and only handed to the task for failed loads. The ImageView itself
        // is not reset here, so a recycled row keeps its previous picture until the new task
        // finishes.
        Drawable defaultIcon = this.mContext.getResources().getDrawable(R.drawable.img_default);
        FileItem obj = getFileItemObject(position);
        if (obj == null) {
            return null;
        }
        itemHolder.select_icon.setClickable(false);
        // The checkbox is display-only. On every bind its state is derived from the shared
        // selection list, and contains() depends on FileItem equality.
        itemHolder.select_icon.setChecked(getSelectionLists().contains(obj));
        String path = obj.getFullPath();
        // A display name from CreateHolder for this path takes priority. The item's own name is
        // used only when that lookup returns null.
        String createName = CreateHolder.getCreateName(context, path);
        if (createName != null) {
            itemHolder.name_label.setText(createName);
        } else {
            itemHolder.name_label.setText(obj.getmName());
        }
        itemHolder.count_label.setText("(" + obj.getMSize() + ")");
        itemHolder.des_label.setText(CreateHolder.getPathName(context, path));
        // The task holds the ImageView weakly, so a collected view makes the load end early. Only
        // the row's latest task, the one in its tag, may set its image.
        DirImageAsyncTask task = new DirImageAsyncTask(
                obj.getBucketId(),
                itemHolder.img_icon, defaultIcon, this.img_width, cacheFile);
        itemHolder.img_icon.setTag(task);
        // The lane is chosen by position parity: position 5 gives "1imgdir" and position 4 gives
        // "0imgdir". An earlier task for this row is not preempted; it is only superseded through
        // the tag. The params array is empty because doInBackground ignores it.
        ProviderExecutor.forAuthority(position % 2 + "imgdir").execute(task, new String[0]);
        return convertView;
    }

    public FileItem getFileItemObject(int position) {
        return getItem(position);
    }

    static class ItemHolder {
        TextView count_label;
        TextView des_label;
        TextView divid_line;
        ImageView img_icon;
        TextView name_label;
        LeCheckBox select_icon;
    }

    /**
     * Loads one folder thumbnail off the UI thread. It holds its ImageView weakly, and Preemptable
     * lets the executor cancel it.
     */
    private static class DirImageAsyncTask extends AsyncTask<String, Void, Drawable> implements ProviderExecutor.Preemptable {
        private long bucket_id;
        private String cachePath;
        private Drawable defaultDrawable;
        private WeakReference<ImageView> mIconView;
        private final CancellationSignal mSignal;
        private int width;

        public DirImageAsyncTask(long id, ImageView imgView, Drawable defaultDrawable, int width, String cachePath) {
            this.bucket_id = id;
            this.mIconView = new WeakReference<>(imgView);
            this.defaultDrawable = defaultDrawable;
            this.cachePath = cachePath;
            this.width = width;
            this.mSignal = new CancellationSignal();
        }

        @Override
        public void preempt() {
            // cancel(false) does not interrupt a doInBackground that is already running. It does
            // make AsyncTask skip onPostExecute, so a preempted result is never applied.
            cancel(false);
            this.mSignal.cancel();
        }

        @Override
        protected Drawable doInBackground(String... params) {
            // If the view has already been collected, the task ends with null. onPostExecute then
            // does nothing, because it also finds the view gone.
            if (this.mIconView.get() == null) {
                return null;
            }
            Drawable drawable = null;
            Context context = this.mIconView.get().getContext();
            ContentResolver resolver = context.getContentResolver();
            Uri uri = FilesHelper.getContentUriByID(Constants.MY_IMG_ID);
            Cursor cur = null;
            try {
                // A null URI gives a null drawable, so the default icon is shown if the view still
                // carries this task.
                if (uri != null) {
                    // Only three columns are read, and the selection string restricts the query to
                    // this bucket, so the cursor's first row is the folder's representative image.
                    cur = resolver.query(uri, new String[]{"_id",
                                    "date_modified", "_data"},
                            FilesHelper.buildSelectionImages(this.bucket_id), null, FilesHelper
                                    .buildSortOrderImageDir()
                    );
                    if (cur != null) {
                        // The moveToFirst result is unchecked. On an empty cursor, getLong throws
                        // and the catch below closes the cursor and yields null, so the default
                        // icon is shown.
                        cur.moveToFirst();
                        long id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
                        long date = cur.getLong(cur.getColumnIndexOrThrow("date_modified"));
                        String path = cur.getString(cur.getColumnIndexOrThrow("_data"));
                        // The cursor is closed before any file work, so it stays open only while
                        // the three values are read.
                        cur.close();
                        // Disk cache key built from modification time and row id
                        Bitmap thumb = getCacheImage(id + "_" + date);
                        if (thumb != null) {
                            drawable = new BitmapDrawable(context.getResources(), thumb);
                        } else {
                            // The decode is bounded by a square of width by width pixels. A null
                            // result, such as an unreadable file, falls back to the default icon.
                            thumb = decodeThumbBitmapForFile(path, this.width, this.width);
                            if (thumb == null) {
                                drawable = null;
                            } else {
                                drawable = new BitmapDrawable(context.getResources(), thumb);
                                ThumbnailCache thumbs = TransferApplication.getThumbnailCache(
                                        context, this.width
                                );
                                // The memory-cache key is the path with the width appended, e.g.
                                // "/dcim/a.jpg" becomes "/dcim/a.jpg120".
                                thumbs.put(path + this.width, drawable);
                                // Same disk key as the lookup above: date 1500 and id 42 give
                                // "42_1500", the form CursorAdapter's keys take too.
                                saveCacheImage(id + "_" + date, thumb);
                            }
                        }
                    }
                } else {
                    drawable = null;
                }
            } catch (Exception e) {
                // Any failure in the query, the cache read or the decode yields null, which means
                // the default icon.
                drawable = null;
                if (cur != null) {
                    cur.close();
                }
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // The result is applied only while the view is alive and its tag is still this task. A
            // rebind that stored a newer task makes this result be dropped.
            if (this.mIconView.get() != null && this.mIconView.get().getTag() == this) {
                ImageView imgView = this.mIconView.get();
                if (result != null) {
                    // The tag is cleared only on success. After a failure it still points at this
                    // task when the default icon is set.
                    imgView.setTag(null);
                    imgView.setImageDrawable(result);
                } else {
                    imgView.setImageDrawable(this.defaultDrawable);
                }
            }
        }

        /**
         * Creates the cache directory on demand and writes the bitmap as a JPEG at quality 60.
         * Write errors are ignored, so a missing entry just means the image is decoded again next
         * time.
         */
        private void saveCacheImage(String key, Bitmap bmp) {
            File parent = new File(this.cachePath);
            if (!parent.exists()) {
                parent.mkdirs();
            }
            File file = new File(parent, key);
            try (OutputStream outStream = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 60, outStream);
                outStream.flush();
            } catch (Exception e) {
            }
        }

        /**
         * Returns null when the file is absent. BitmapFactory also returns null for a file it
         * cannot decode, and the caller then falls back to a full decode.
         */
        private Bitmap getCacheImage(String key) {
            String path = this.cachePath + key;
            File file = new File(path);
            if (file.exists()) {
                return BitmapFactory.decodeFile(path);
            }
            return null;
        }

        /**
         * Decodes in two passes. The first reads only the bounds into options; the second uses the
         * sample size computed from them. A null inPreferredConfig lets the decoder pick the pixel
         * format.
         */
        private Bitmap decodeThumbBitmapForFile(String path, int viewWidth, int viewHeight) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = computeScale(options, viewWidth, viewHeight);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = null;
            return BitmapFactory.decodeFile(path, options);
        }

        /**
         * Returns 1 when viewWidth is 0, which avoids dividing by zero, or when the image is no
         * larger than viewWidth on either side. Otherwise it takes the smaller of the two rounded
         * ratios. For a 4000x3000 image at 120: 4000/120 rounds to 33 and 3000/120 to 25, so the
         * sample size is 25.
         */
        private int computeScale(BitmapFactory.Options options, int viewWidth, int viewHeight) {
            int inSampleSize = 1;
            if (!(viewWidth == 0 || viewWidth == 0)) {
                int bitmapWidth = options.outWidth;
                int bitmapHeight = options.outHeight;
                if (bitmapWidth > viewWidth || bitmapHeight > viewWidth) {
                    int widthScale = Math.round(((float) bitmapWidth) / ((float) viewWidth));
                    int heightScale = Math.round(((float) bitmapHeight) / ((float) viewWidth));
                    if (widthScale < heightScale) {
                        inSampleSize = widthScale;
                    } else {
                        inSampleSize = heightScale;
                    }
                }
            }
            return inSampleSize;
        }
    }

    /**
     * Flips the object's membership in the shared list. When a row view is given, its checkbox is
     * animated first; with a null view only the list and the refresh happen. The refresh rebinds
     * the visible rows, which starts new thumbnail tasks.
     */
    public void toggleSelection(View v, FileItem obj) {
        boolean selected;
        List<FileItem> selectItems = getSelectionLists();
        if (selectItems.contains(obj)) {
            selected = false;
        } else {
            selected = true;
        }
        if (v != null) {
            ItemHolder itemHolder = (ItemHolder) v.getTag();
            if (itemHolder != null) {
                itemHolder.select_icon.setChecked(selected, true);
            }
        }
        if (selected) {
            selectItems.add(obj);
            LogUtils.i("toggleSelection add " + obj.getMSize());
        } else {
            selectItems.remove(obj);
        }
        notifyDataSetChanged();
    }

    public void doSelectDeselectAllVisibleItems(boolean select) {
        List<FileItem> selectItems = getSelectionLists();
        // The list is cleared even when selecting, so afterwards it holds exactly this adapter's
        // non-null items. This also drops any entries added elsewhere, and select=false leaves it
        // empty.
        selectItems.clear();
        if (select) {
            for (int i = 0; i < getCount(); i++) {
                FileItem item = getFileItemObject(i);
                if (item != null) {
                    selectItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean isSelectAll() {
        // Only the sizes are compared, so an empty list with no selections counts as all selected.
        return getSelectionLists().size() == getCount();
    }

    private List<FileItem> getSelectionLists() {
        // The list is owned by the application and outlives this adapter. The application context
        // must be a TransferApplication, or the cast fails.
        return ((TransferApplication) this.mContext.getApplicationContext()).getImgLists();
    }
}
