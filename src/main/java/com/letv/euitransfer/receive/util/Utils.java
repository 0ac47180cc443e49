/*
 * Builds and parses the values a phone exchanges when it receives a transfer, and formats transfer
 * progress for display. It makes a random hotspot name and password, packs them with an address
 * and port into a JSON string, and draws that string as a QR code into an ImageView. It parses the
 * sender's summary JSON into a ReceiveInfo and each file's header JSON into a FileHeader. A set of
 * lookups turns a type string such as "contact" or "picture" into an icon, a label, a sort order,
 * a permission or a storage path. The size, percent, speed and time helpers read byte counts from
 * strings and a start time in epoch milliseconds, and share the 1024-based unit constants.
 */
package com.letv.euitransfer.receive.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.letv.euitransfer.R;
import com.letv.euitransfer.flash.utils.StringUtils;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.euitransfer.receive.data.ReceiveInfo;
import com.letv.euitransfer.receive.data.TypeInfo;
import com.letv.shared.widget.LeTopSlideToastHelper;

import java.io.File;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static final String TAG = "Utils";

    /**
     * Units are binary, so MB is 1048576 and GB is 1073741824. They are floats, so every size
     * comparison and division below uses float arithmetic.
     */
    private static final float KB = 1024;
    private static final float MB = 1024 * 1024;
    private static final float GB = 1024 * 1024 * 1024;


    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
        // example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The same half-up rounding applies. For example, 100 px at density 3.0 gives 33.33 + 0.5,
        // which truncates to 33 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Returns false for a null or empty text, or when ZXing cannot encode it; otherwise it fills
     * the view with a square code 200 dp wide and returns true.
     */
    public static boolean createQRImage(Activity activity, ImageView iv, String url) {
        final int QR_WIDTH = Utils.dip2px(activity, 200);
        final int QR_HEIGHT = Utils.dip2px(activity, 200);
        try {
            boolean flag = false;
            if (url == null || "".equals(url) || url.length() < 1) {
                return flag;
            }
            // 把输入的文本转为二维码
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 考虑中文识别
            // With a zero margin the matrix has no quiet zone, so the code touches the edges of
            // the bitmap.
            hints.put(EncodeHintType.MARGIN, 0); // 边框

            BitMatrix matrix = new QRCodeWriter().encode(url,
                    BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);

            // Row-major layout: the pixel at column x of row y sits at y * width + x, which
            // matches the stride passed to setPixels below.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (matrix.get(x, y)) {
                        // Set cells are opaque black and unset cells opaque white. ARGB_8888 keeps
                        // these values exactly.
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);

            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            iv.setImageBitmap(bitmap);
            flag = true;
            return flag;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void toastLong(Context context, int text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
    public static void toastLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String msg) {
        LeTopSlideToastHelper.getToastHelper(context, 2000, msg, null, null, null, null).show();
    }

    public static void showToast(Context context, int stringId) {
        LeTopSlideToastHelper.getToastHelper(context, 2000, context.getString(stringId), null, null, null, null).show();
    }

    /**
     * The name is "eui", then a random number below 100000 padded to six digits, then "-" and the
     * device name. For example, 4213 gives "eui004213-" followed by Build.DEVICE.
     */
    public static String createApSsid() {
        StringBuilder sb = new StringBuilder();
        sb.append("eui");
        DecimalFormat df = new DecimalFormat("000000");
        Random random = new Random();
        int r = random.nextInt(100000);
        String num = df.format(r);
        sb.append(num);
        sb.append("-").append(Build.DEVICE);
        return sb.toString();
    }

    public static String createApPassword() {
        DecimalFormat df = new DecimalFormat("00000000");
        SecureRandom random = new SecureRandom();
        // The draw comes from SecureRandom and lies in 0 to 9999999. The eight-zero pattern pads
        // it, so 123 becomes "00000123".
        int r = random.nextInt(10000000);
        return df.format(r);
    }

    /**
     * Packs the connection details with a fixed version "2.0". On a JSONException it returns an
     * empty string rather than null.
     */
    public static String createServerInfoJson(String ssid, String ip, String port, String pwd) {
        String json_string = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ssid", ssid);
            jsonObject.put("ip", ip);
            jsonObject.put("port", port);
            jsonObject.put("pwd", pwd);
            jsonObject.put("version", "2.0");
            json_string = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_string;
    }

    /**
     * Returns null when the text is not JSON or has no "array". Each entry's order comes from
     * getOrderByType, so the list can be sorted by type later.
     */
    public static ReceiveInfo parseReceiveJson(String response) {
        ReceiveInfo receiveInfo = new ReceiveInfo();
        try {
            JSONObject jsonObject = new JSONObject(response);
            String totalSize = jsonObject.optString("total");
            long size = Long.parseLong(totalSize);
            JSONArray jsonArray = jsonObject.getJSONArray("array");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsObj = jsonArray.getJSONObject(i);
                TypeInfo t = new TypeInfo();
                t.type = jsObj.getString("type");
                t.total_length = jsObj.getString("length");
                t.count = jsObj.getString("count");
                t.order = getOrderByType(t.type);

                //过滤应用数据和系统应用数据，按照传输完的数据大小计算总进度
                if ("systemappdata".equals(t.type)
                        || "appdata".equals(t.type)) {
                    // App-data entries are taken out of the total and never added to typeInfos.
                    // For example, a total of 1000 with an appdata length of 300 leaves totalSize
                    // "700".
                    size = size - Long.parseLong(t.total_length);
                } else {//过滤大小为0 和 文件个数为0的文件
                    try {
                        // Other entries are dropped when their length or count is zero or not a
                        // number. Their length still stays in the total.
                        if (0 == Long.parseLong(t.total_length)) {
                            continue;
                        }
                        if (Integer.parseInt(t.count) == 0) {
                            continue;
                        }
                    } catch (NumberFormatException ex) {
                        LogUtils.e(TAG, "parse file json error :" + ex.getMessage());
                        continue;
                    }
                    receiveInfo.typeInfos.add(t);
                }
            }
            // The adjusted total is stored as a decimal string, the form calcTypePrgrs,
            // calcPercent and progress parse back.
            receiveInfo.totalSize = String.valueOf(size);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        return receiveInfo;
    }

    /**
     * "filesize", "filename" and "filetype" are required. The two optional keys keep FileHeader's
     * own defaults when absent. Any JSON error returns null instead of a partly filled header.
     */
    public static FileHeader parseFileHeader(String s) {
        FileHeader header = new FileHeader();
        try {
            JSONObject jsObj = new JSONObject(s);
            header.fileSize = jsObj.getString("filesize");
            header.fileName = jsObj.getString("filename");
            header.fileType = jsObj.getString("filetype");
            if (jsObj.has("fileprosize")) {
                header.fileProSize = jsObj.getLong("fileprosize");
            }
            if (jsObj.has("versioncode")) {
                header.versionCode = jsObj.getInt("versioncode");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            header = null;
        }
        return header;
    }


    /**
     * 计算和显示接收进度
     */
    public static String calcTypePrgrs(String pr, String total) {
        // Returns an empty string when either input is empty. Non-numeric input throws
        // NumberFormatException from Float.valueOf.
        String prgrs = "";
        if (!TextUtils.isEmpty(pr) && !TextUtils.isEmpty(total)) {
            float total_size = Float.valueOf(total);
            float recvd_size = Float.valueOf(pr);

            //当接收文件总量大于总共要接收的大小的时候，显示全部接收
            if (recvd_size > total_size) {
                recvd_size = total_size;
            }
            DecimalFormat df = new DecimalFormat("0.0");
            StringBuilder sb = new StringBuilder();
            String unit = "";
            // The unit is chosen from the total alone, and the received amount is shown in that
            // same unit. For example, 524288 of 1572864 gives "0.5MB/1.5MB".
            if (total_size < MB) {
                unit = "KB";
                total_size = bytesToKB(total_size);
                recvd_size = bytesToKB(recvd_size);
            } else if (total_size >= MB && total_size < GB) {
                unit = "MB";
                total_size = bytesToMB(total_size);
                recvd_size = bytesToMB(recvd_size);
            } else if (total_size >= GB) {
                unit = "GB";
                total_size = bytesToGB(total_size);
                recvd_size = bytesToGB(recvd_size);
            }
            prgrs = sb.append(df.format(recvd_size))
                    .append(unit)
                    .append("/")
                    .append(df.format(total_size))
                    .append(unit).toString();
        }
        return prgrs;
    }

    /**
     * 显示花费的时间，单位:h m s
     */
    public static String calcSpendTime(Context context, long start_millis) {
        // Elapsed time is split into h, m and s, each truncated to whole units. For example,
        // 3725 s gives m = 125/60 = 2.08 → "02", s = 5 → "05", h = 1.03 → "01".
        long ctm = System.currentTimeMillis();

        // DOWN rounding truncates, so 59.9 seconds shows "59" and never "60".
        DecimalFormat df = new DecimalFormat("00");
        df.setRoundingMode(RoundingMode.DOWN);
        float lt = (ctm - start_millis) / 1000.0f;
        String m = df.format((lt % 3600) / 60.0f);
        String s = df.format(lt % (60.0f));
        String h = df.format(lt / 3600.0f);

        // The resource format takes three strings in hour, minute, second order. remainTime fills
        // the same format.
        String format = context.getString(R.string.rec_time_spend_hms);
        String result = String.format(format, h, m, s);
        LogUtils.i(TAG, " spend time ___ millis :" + lt + "___ h:" + h + "___ m:" + m + "___s:" + s);
        return result;
    }

    /**
     * 显示的传输进度
     */
    public static String calcPercent(String total, String rec) {
        long totalValue = Long.valueOf(total);
        long recValue = Long.valueOf(rec);
        // Long.valueOf throws NumberFormatException for empty or non-numeric strings. The label
        // itself comes from StringUtils.getPercentLabel with received before total.
        return StringUtils.getPercentLabel(recValue, totalValue) + "%";
    }

    /**
     * Returns a whole percent, truncated, and 0 when the total is 0. For example, 1500000 of
     * 4000000 gives 37.5, which becomes 37. Received beyond the total yields values above 100.
     */
    public static int progress(String total_size, String total_received) {

        float t = Float.parseFloat(total_size);
        float r = Float.parseFloat(total_received);
        int i;
        if (t == 0) {
            i = 0;
        } else {
            float p = r / t * 100.0f;
            i = Float.valueOf(p).intValue();
        }
        return i;
    }

    /**
     * Estimates the time left as the remaining bytes divided by the average speed since
     * start_millis. For example, 25 MB of 100 MB received in 10 s gives 2.5 MB/s, so 75 MB left
     * takes 30 s and formats as "00", "00", "30".
     */
    public static String remainTime(Context context, String total_size, String total_received, long start_millis) {
        DecimalFormat df = new DecimalFormat("00");
        df.setRoundingMode(RoundingMode.DOWN);
        float tr = Float.parseFloat(total_received);
        float ts = Float.parseFloat(total_size);
        // Elapsed time is converted to seconds as a float, so speeds under one second still divide
        // correctly.
        float spendTime = (float) (System.currentTimeMillis() - start_millis) / 1000;
        //平均速度
        float v = tr / spendTime;
        // Nothing received yet means no speed: no time is shown rather than an endless one.
        if (tr == 0) {
            return "";
        }
        // The result is in seconds and is split into h, m and s by the same truncating steps as
        // calcSpendTime.
        float result = (ts - tr) / v;

        String m = df.format((result % 3600) / 60.0f);
        String s = df.format(result % (60.0f));
        String h = df.format(result / 3600.0f);

        String format = context.getString(R.string.rec_time_spend_hms);
        return String.format(format, h, m, s);
    }

    /**
     * 计算平均传输速度，格式为 Mb/s 或 K/s
     */
    public static String CalcSpeed(String total_received, long start_millis) {
        float tr = Float.parseFloat(total_received);
        float t = System.currentTimeMillis() - start_millis;
        String s;
        if (start_millis == 0 || t == 0) {
            s = "";
        } else {
            float result = tr / (t / 1000);
            // Speeds above 1 MB/s use one decimal, and anything up to 1 MB/s shows whole KB. For
            // example, 5 MB in 2 s gives "2.5Mb/s", 300 KB in 1 s gives "300K/s", and exactly 1
            // MB/s gives "1024K/s".
            if (result > MB) {
                DecimalFormat df = new DecimalFormat("0.0Mb/s");
                s = df.format(bytesToMB(result));
            } else {
                DecimalFormat df = new DecimalFormat("0K/s");
                s = df.format(bytesToKB(result));
            }
        }
        return s;
    }

    /**
     * Formats x / total as a percent with two decimals, for example 1 of 3 gives "33.33%".
     * DecimalFormat's percent pattern multiplies by 100 itself.
     */
    public static String getPercent(long x, long total) {
        String result = "";//接受百分比的值
        double x_double = x;
        double total_double = total;
        double tempresult = x_double / total_double;
        //百分比格式，后面不足2位的用0补齐
        DecimalFormat df1 = new DecimalFormat("0.00%");
        result = df1.format(tempresult);
        return result;
    }

    public static float bytesToMB(float total_received) {
        // Dividing by KB twice equals dividing by MB. bytesToGB below divides three times for GB.
        return total_received / KB / KB;
    }

    public static float bytesToKB(float total_received) {
        return total_received / KB;
    }

    public static float bytesToGB(float total_received) {
        return total_received / KB / KB / KB;
    }

    //    KB(千字节), MB（兆字节），GB（吉字节）
    public static String totalMB(String totalSize) {
        float ts = Float.valueOf(totalSize);
        String unit = "";
        if (ts < MB) {
            unit = "KB";
            ts = bytesToKB(ts);
        } else if (ts >= MB && ts < GB) {
            unit = "MB";
            ts = bytesToMB(ts);
        } else if (ts >= GB) {
            unit = "GB";
            ts = bytesToGB(ts);
        }
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(ts) + unit;
    }

    /**
     * True when at least one received type is contacts or call log, the two types that need a
     * write permission in isDeniedType.
     */
    public static boolean isNeedCheckWritePermission(ReceiveInfo receiveInfo) {
        ArrayList<TypeInfo> typeInfos = receiveInfo.typeInfos;
        if (typeInfos == null || typeInfos.isEmpty()) {
            return false;
        }
        for (TypeInfo t : typeInfos) {
            if (t.type.equals("contact") || t.type.equals("calls")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only "contact" and "calls" map to a permission. Every other type returns false without
     * asking PermissionUtils.
     */
    public static boolean isDeniedType(Context context, String s) {
        String per = "";
        if (s.equals("contact")) {
            per = Manifest.permission.WRITE_CONTACTS;
        } else if (s.equals("calls")) {
            per = Manifest.permission.WRITE_CALL_LOG;
        }

        if (TextUtils.isEmpty(per)) {
            return false;
        }
        return PermissionUtils.isDenied(context, per);
    }

    /**
     * Unknown types fall back to the apps icon, the same one used for "apk".
     */
    public static int getIconIdFromType(String type) {
        int resId;
        if (type.equals("contact")) {
            resId = R.drawable.icon_contact;
        } else if (type.equals("picture")) {
            resId = R.drawable.icon_img;
        } else if (type.equals("video")) {
            resId = R.drawable.icon_video;
        } else if (type.equals("calls")) {
            resId = R.drawable.icon_calls;
        } else if (type.equals("sms")) {
            resId = R.drawable.icon_msg;
        } else if (type.equals("music")) {
            resId = R.drawable.icon_audio;
        } else if (type.equals("apk")) {
            resId = R.drawable.icon_apps;
        } else if (type.equals("appdata")) {
            resId = R.drawable.appdata_icon;
        } else if (type.equals("systemappdata")) {
            resId = R.drawable.icon_provider;
        } else if (type.equals("file")) {
            resId = R.drawable.icon_file;
        }else{
            resId = R.drawable.icon_apps;
        }

        return resId;
    }

    public static int getStringIdFromType(String type) {
        // Starts with the "other data" label, so any type not matched below keeps it.
        int resId = R.string.le_other_data;
        if (type.equals("contact")) {
            resId = R.string.contacts_label;
        } else if (type.equals("picture")) {
            resId = R.string.img_label;
        } else if (type.equals("video")) {
            resId = R.string.video_label;
        } else if (type.equals("calls")) {
            resId = R.string.calls_label;
        } else if (type.equals("sms")) {
            resId = R.string.msg_label;
        } else if (type.equals("music")) {
            resId = R.string.audio_label;
        } else if (type.equals("apk")) {
            resId = R.string.apps_label;
        } else if (type.equals("appdata")) {
            resId = R.string.le_app_data;
        } else if (type.equals("systemappdata")) {
            resId = R.string.le_system_data;
        } else if (type.equals("file")) {
            resId = R.string.le_file_label;
        }
        return resId;
    }

    /**
     * Lower numbers sort first. Types not listed get 0 and so sort before contacts.
     */
    public static int getOrderByType(String type) {
        int order = 0;
        if (type.equals("contact")) {
            order = 1;
        } else if (type.equals("calls")) {
            order = 2;
        } else if (type.equals("sms")) {
            order = 3;
        } else if (type.equals("picture")) {
            order = 5;
        } else if (type.equals("video")) {
            order = 6;
        } else if (type.equals("music")) {
            order = 7;
        } else if (type.equals("apk")) {
            order = 8;
        } else if (type.equals("appdata")) {
            order = 9;
        } else if (type.equals("systemappdata")) {
            order = 11;
        } else if (type.equals("file")) {
            order = 12;
        }
        return order;
    }

    /**
     * Returns the count of the first matching entry, or 0 when none matches. Lists built by
     * parseReceiveJson never hold appdata or systemappdata, so those types return 0. A non-numeric
     * count throws.
     */
    public static int getCountByType(ReceiveInfo r, String type) {
        for (TypeInfo t : r.typeInfos) {
            if (type.equals(t.type)) {
                LogUtils.i(TAG, " getCountByType-->>" +t.count);
                return Integer.parseInt(t.count);
            }
        }
        return 0;
    }

    /**
     * Returns the first header whose fileType matches, or null for a null or empty list or no
     * match.
     */
    public static FileHeader getFileHeaderByType(ArrayList<FileHeader> fileHeaders, String type) {
        if (fileHeaders == null || fileHeaders.isEmpty()) {
            return null;
        }
        for (int i = 0; i < fileHeaders.size(); i++) {
            FileHeader fh = fileHeaders.get(i);
            if (fh.fileType.equals(type)) {
                return fh;
            }
        }
        return null;
    }

    /**
     * Copies the list into an array of the same size, keeping its order.
     */
    public static String[] getStringArray(ArrayList<String> scanFileList) {
        int size = scanFileList.size();
        String[] arr = new String[size];
        for (int i = 0; i < size; i++) {
            arr[i] = scanFileList.get(i);
        }
        return arr;
    }

    /**
     * These four types are written to shared storage folders by getPathByFileType.
     */
    public static boolean isNeedScanMedia(String type) {
        return type.equals("video")
                || type.equals("music")
                || type.equals("picture")
                || type.equals("file");
    }

    /**
     * These three types arrive as a single file at the fixed path from getFilePathByType.
     */
    public static boolean isNeedImport(String type) {
        return type.equals("contact")
                || type.equals("calls")
                || type.equals("sms");
    }

    /**
     * Gives the fixed cache file for contacts, call log and SMS under external storage. It returns
     * null for other types or when the storage lookup throws.
     */
    public static String getFilePathByType(String type) {
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (type.equals("contact")) {
                return path + "/.CacheOfEUI/LetvEuiTransfer/contacts.vcf";
            } else if (type.equals("calls")) {
                return path + "/.CacheOfEUI/LetvEuiTransfer/call.txt";
            } else if (type.equals("sms")) {
                return path + "/.CacheOfEUI/LetvEuiTransfer/sms.vmsg";
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Maps the two write permissions back to their type, the reverse of isDeniedType. Any other
     * permission gives an empty string.
     */
    public static String getTypeByPermission(String permission) {
        String type = "";
        if (permission.equals(Manifest.permission.WRITE_CALL_LOG)) {
            type = "calls";
        } else if (permission.equals(Manifest.permission.WRITE_CONTACTS)) {
            type = "contact";
        }

        return type;
    }

    public static boolean isTypeApk(String type) {
        return type.equals("apk");
    }

    public static String getPathByFileType(String type) {
        // Types other than the four media kinds land in the app's hidden cache folder. The folder
        // is created if missing, and the mkdirs result is not checked.
        String path = Environment.getExternalStorageDirectory().getPath() + "/.CacheOfEUI/LetvEuiTransfer";
        if (type.equals("picture")) {
            path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getPath();
        }
        if (type.equals("video")) {
            path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES).getPath();
        }
        if (type.equals("music")) {
            path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC).getPath();
        }
        if (type.equals("file")) {
            path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS).getPath();
        }

        LogUtils.i(TAG, " path:" + path);
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Also returns true when the platform reports no default SMS app at all.
     */
    public static boolean isDefaultSms(Context context) {
        String packages = Telephony.Sms.getDefaultSmsPackage(context);
        android.util.Log.e(TAG, "packages:" + packages);
        if (packages == null) return true;
        if (packages.equalsIgnoreCase(context.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it returns true.
     */
    public static boolean canWriteSettings(Context context) {
        if (isVersionM()) {
            return Settings.System.canWrite(context);
        } else {
            return true;
        }
    }

    public static boolean isPassFile(String fileType) {
        // True for any type outside these eight, for example "appdata" and "systemappdata".
        return !fileType.equals("contact") &&
                !fileType.equals("calls") &&
                !fileType.equals("sms") &&
                !fileType.equals("picture") &&
                !fileType.equals("music") &&
                !fileType.equals("video") &&
                !fileType.equals("apk") &&
                !fileType.equals("file");
    }

    /**
     * Matches API 23 and later, where runtime permissions and Settings.System.canWrite apply.
     */
    public static boolean isVersionM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns false for a null or empty list, and true as soon as one entry has type "apk".
     */
    public static boolean containApkType(ArrayList<TypeInfo> typeInfos) {
        if (typeInfos == null || typeInfos.isEmpty()) {
            return false;
        }
        for (TypeInfo t : typeInfos) {
            if (t.type.equals("apk")) {
                return true;
            }
        }
        return false;
    }
}
