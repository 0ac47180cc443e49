package com.letv.euitransfer.flash.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.letv.euitransfer.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Text helpers shared by the sending and the receiving screens.
 */
public class StringUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};
    /** Transfer types, and the category ids that go with them. */
    private static final List<String> TYPES = Arrays.asList("contact", "calls", "sms", "systemappdata",
            "picture", "music", "video", "apk", "appdata", "file");
    private static final int[] TYPE_IDS = {Constants.MY_CONTACT_ID, Constants.MY_CALLS_ID, Constants.MY_MSG_ID,
            Constants.MY_PROVIDER_ID, Constants.MY_IMG_ID, Constants.MY_AUDIO_ID, Constants.MY_VIDEO_ID,
            Constants.MY_APPS_ID, Constants.MY_APPDATA_ID, Constants.MY_FILE_ID};

    /**
     * text with the first key inside it shown in the action-bar colour.
     */
    public static CharSequence formatMatchKeyWords(String key, String text, Context context) {
        return formatMatchKeyWords(key, text, context, R.color.le_action_bar_color);
    }

    public static CharSequence formatMatchKeyWords(String key, String text, Context context, int colorRes) {
        SpannableString span = new SpannableString(text);
        int start = text.indexOf(key);
        if (start >= 0 && key.length() > 0) {
            span.setSpan(new ForegroundColorSpan(context.getColor(colorRes)), start, start + key.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * "3/40": the part before the separator is highlighted.
     */
    public static CharSequence formatMatchWords(String separator, String text, Context context) {
        int end = text.indexOf(separator);
        return formatMatchKeyWords(end < 0 ? text : text.substring(0, end), text, context);
    }

    /**
     * WifiInfo gives the SSID in quotes; this takes them off.
     */
    public static String quotedToConvertString(String ssid) {
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid == null ? "" : ssid;
    }

    /**
     * e.g. 512B, 1.5MB.
     */
    public static String getReadableSize(long bytes) {
        if (bytes < 1024) {
            return bytes + SIZE_UNITS[0];
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f", size) + SIZE_UNITS[unit];
    }

    /**
     * Bytes per second as a size; the caller adds "/s".
     */
    public static String getSpeedSize(long bytesPerSecond) {
        return getReadableSize(bytesPerSecond);
    }

    /**
     * Seconds as mm:ss, or h:mm:ss from an hour on.
     */
    public static String getLastTime(long seconds) {
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Whole percent of done in total; the caller adds "%".
     */
    public static String getPercentLabel(long done, long total) {
        if (total <= 0) {
            return "0";
        }
        return String.valueOf(done * 100 / total);
    }

    /**
     * Category id of a transfer type, -1 when unknown.
     */
    public static int getIdByType(String type) {
        int index = TYPES.indexOf(type);
        return index < 0 ? -1 : TYPE_IDS[index];
    }

    /**
     * Contacts, calls and messages are restored on the other phone; they are chosen with a check
     * box, not picked item by item.
     */
    public static boolean isRestoreId(int id) {
        return id >= Constants.MY_CONTACT_ID && id <= Constants.MY_MSG_ID;
    }
}
