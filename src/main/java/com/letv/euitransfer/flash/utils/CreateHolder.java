/*
 * Gives display names to well-known storage folders. nameString is an ordered list of folder
 * paths, and createList maps lowercase folder paths to string resource ids. getCreateName looks a
 * path up case-insensitively and returns the localised label, and getPathName swaps the storage
 * root prefix for the localised phone label.
 */
package com.letv.euitransfer.flash.utils;

import android.content.Context;

import com.letv.euitransfer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CreateHolder {

    public static List<String> nameString = new ArrayList<>();

    /**
     * Keys are stored in lowercase to match the lowercasing in getCreateName.
     * "/storage/emulated/0/pictures" appears in nameString but has no entry here, so its name
     * lookup returns null.
     */
    public static HashMap<String, Integer> createList = new HashMap<>();

    static {
        nameString.add("/storage/emulated/0/kuwomusic/picture");
        nameString.add("/storage/emulated/0/bluetooth");
        nameString.add("/storage/emulated/0/download/bluetooth");
        nameString.add("/storage/emulated/0/download/browser");
        nameString.add("/storage/emulated/0/tencent/qq_images");
        nameString.add("/storage/emulated/0/tencent/micromsg/download");
        nameString.add("/storage/emulated/0/tencent/micromsg/weixin");

        nameString.add("/storage/emulated/0/download");
        nameString.add("/storage/emulated/0");
        nameString.add("/storage/emulated/0/pictures");
        nameString.add("/storage/emulated/0/pictures/screenshots");
        nameString.add("/storage/emulated/0/dcim/screenshots");
        nameString.add("/storage/emulated/0/dcim");
        nameString.add("/storage/emulated/0/dcim/camera");

        createList.put("/storage/emulated/0/kuwomusic/picture", R.string.le_kuwo_name);
        createList.put("/storage/emulated/0/bluetooth", R.string.le_bluetooth_name);
        createList.put("/storage/emulated/0/download/bluetooth", R.string.le_bluetooth_name);
        createList.put("/storage/emulated/0/download/browser", R.string.le_browser_name);
        createList.put("/storage/emulated/0/tencent/qq_images", R.string.le_qq_image);
        createList.put("/storage/emulated/0/tencent/micromsg/download", R.string.le_weixin_down);
        createList.put("/storage/emulated/0/tencent/micromsg/weixin", R.string.le_weixin_name);
        createList.put("/storage/emulated/0/download", R.string.le_download);

        createList.put("/storage/emulated/0", R.string.le_myphone);
        createList.put("/storage/emulated/0/pictures/screenshots", R.string.le_screenshots);
        createList.put("/storage/emulated/0/dcim/screenshots", R.string.le_screenshots);
        createList.put("/storage/emulated/0/dcim/camera", R.string.le_camera);
        createList.put("/storage/emulated/0/dcim", R.string.le_camera);
    }

    /**
     * 获得指定路径的显示名称
     */
    public static String getCreateName(Context context, String path) {
        // Locale.ROOT keeps lowercasing independent of the device language. For example,
        // "/storage/emulated/0/DCIM/Camera" becomes a key that maps to le_camera.
        String pathTo = path.toLowerCase(Locale.ROOT);
        if (createList.containsKey(pathTo)) {
            return context.getString(createList.get(pathTo));
        }
        // Unmapped paths return null, so callers must supply their own label.
        return null;
    }

    /**
     * 创建文件路径名称
     */
    public static String getPathName(Context context, String paths) {
        // This prefix check is case-sensitive. For example, "/storage/emulated/0/dcim" becomes the
        // le_myphone text followed by "/dcim", while other paths come back unchanged.
        if (paths.startsWith("/storage/emulated/0")) {
            paths = paths.replaceFirst("/storage/emulated/0", context.getString(R.string.le_myphone));
        }
        return paths;
    }
}
