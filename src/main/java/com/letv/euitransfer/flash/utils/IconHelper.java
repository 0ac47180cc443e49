/*
 * Picks icons for items in the transfer lists. It builds video thumbnails, chooses fixed type
 * icons by category id and file-name text, and loads the real launcher icon from an APK file on
 * disk, falling back to a generic app icon when the archive can't be parsed.
 */
package com.letv.euitransfer.flash.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.letv.euitransfer.R;
import com.letv.euitransfer.flash.model.FileItem;

public class IconHelper {

    /**
     * This returns a micro-size frame thumbnail for the video at the given path. The context
     * argument is not used.
     */
    public static Bitmap getVideoDrawable(Context mContext, String file) {
        return ThumbnailUtils.createVideoThumbnail(file,
                MediaStore.Images.Thumbnails.MICRO_KIND);
    }

    /**
     * 获得默认图标
     */
    public static Drawable getDefaultDrawable(Context context, int id) {
        // Only the audio, video, document, archive and APK ids have an icon here. Any other id
        // returns null.
        Drawable drawable = null;
        switch (id) {
            case Constants.MY_AUDIO_ID:
                drawable = context.getResources().getDrawable(R.drawable.ic_fso_type_audio);
                break;
            case Constants.MY_VIDEO_ID:
                drawable = context.getResources().getDrawable(R.drawable.ic_fso_type_video);
                break;
            case Constants.MY_DOCUMENT_ID:
                drawable = context.getResources().getDrawable(R.drawable.ic_fso_type_text);
                break;
            case Constants.MY_ZIP_ID:
                drawable = context.getResources().getDrawable(R.drawable.ic_fso_type_zip);
                break;
            case Constants.MY_APK_ID:
                drawable = context.getResources().getDrawable(R.drawable.ic_fso_type_app);
                break;
        }
        return drawable;
    }

    /**
     * 获取文件图标
     */
    public static Drawable getFilesDrawable(Context mContext, int id, String endPathName) {
        // Extensions are matched with contains, not endsWith, and are tested in order. So
        // "a.txt.zip" gets the text icon, "data.xlsx" gets the spreadsheet icon, and any ".docx"
        // name is already caught by ".doc".
        switch (id) {
            case Constants.MY_DOCUMENT_ID:
                if (endPathName.contains(".txt")) {
                    return mContext.getResources().getDrawable(R.drawable.ic_fso_type_text);
                } else if (endPathName.contains(".doc") || endPathName.contains(".docx")) {
                    return mContext.getResources().getDrawable(R.drawable.ic_fso_type_document);
                } else if (endPathName.contains(".ppt")) {
                    return mContext.getResources().getDrawable(R.drawable.ic_fso_type_presentation);
                } else if (endPathName.contains(".pdf")) {
                    return mContext.getResources().getDrawable(R.drawable.ic_fso_type_pdf);
                } else if (endPathName.contains(".html")) {
                    return mContext.getResources().getDrawable(R.drawable.ic_fso_type_markup_document);
                } else if (endPathName.contains(".xls")) {
                    return mContext.getResources().getDrawable(R.drawable.ic_fso_type_spreadsheet);
                }
                // 未匹配的文档继续按压缩包处理
            case Constants.MY_ZIP_ID:
                if (endPathName.contains(".zip")) {
                    return mContext.getResources().getDrawable(R.drawable.ic_fso_type_zip);
                } else if (endPathName.contains(".rar")) {
                    return mContext.getResources().getDrawable(R.drawable.ic_fso_type_rar);
                }
                return mContext.getResources().getDrawable(R.drawable.ic_fso_type_compress);
            // Every other id, audio and video included, gets the app icon.
            default:
                return mContext.getResources().getDrawable(R.drawable.ic_fso_type_app);
        }
    }

    /**
     * 获得应用图标
     */
    public static Drawable getAppDrawable(Context mContext, FileItem obj) {
        Drawable drawable = null;

        String filepath = obj.getFullPath();

        // 先得到应用程序的包管理器
        PackageManager pm = mContext.getPackageManager();
        // getPackageArchiveInfo parses the APK file without installing it and returns null when
        // the file isn't a readable package.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(filepath,
                PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // 必须加这两句，不然下面icon获取是default icon而不是应用包的icon
            appInfo.sourceDir = filepath;
            appInfo.publicSourceDir = filepath;
            // 得到应用程序的图标
            drawable = pm.getDrawable(appInfo.packageName, appInfo.icon, appInfo);
        } else {
            // A file that isn't a parsable APK gets the bundled generic apps icon.
            drawable = mContext.getResources().getDrawable(
                    R.drawable.icon_apps);
        }
        return drawable;
    }
}
