/*
 * Maps data categories to content provider Uris, counts their rows, and exports all contacts as
 * vCards. Categories can be looked up by a string key such as "sms" or by an integer id from
 * Constants, and the count methods use those lookups. SMS counts skip the Uri lookup and add the
 * inbox and sent boxes. backupContacts writes contacts.vcf into the same cache folder that
 * CallHelper uses.
 */
package com.letv.euitransfer.flash.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.android.vcard.VCardComposer;
import com.letv.euitransfer.receive.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class ContactHelper {
    private static String name = ContactsContract.Contacts.DISPLAY_NAME;
    private static String number = ContactsContract.CommonDataKinds.Phone.NUMBER;
    private static String id = ContactsContract.Contacts.Photo.CONTACT_ID;

    private static Uri content_uri = ContactsContract.Contacts.CONTENT_URI;
    private static Uri calls_uri = CallLog.Calls.CONTENT_URI;

    /**
     * Both Uri lookups map messages to the inbox Uri alone. Only getMSGCount also queries the sent
     * box.
     */
    public static Uri msg_uri = Uri.parse("content://sms/inbox");
    public static Uri sendMsg_uri = Uri.parse("content://sms/sent");

    /**
     * This recognises only "contact", "calls" and "sms". The key "wifi" and any other string give
     * null, and a null type throws NullPointerException from the string switch.
     */
    public static Uri getUriByType(String type) {
        Uri uri = null;
        switch (type) {
            case "contact":
                uri = content_uri;
                break;
            case "calls":
                uri = calls_uri;
                break;
            case "sms":
                uri = msg_uri;
                break;
            case "wifi":
                break;
        }
        return uri;
    }

    /**
     * 获取联系人,通话记录,短信的总数
     *
     * @param type    数据类型
     */
    public static int getDataCount(Context context, String type) {
        // For example, "sms" returns the inbox count plus the sent count. "wifi" returns 0 because
        // its Uri is null, and a null cursor also gives 0.
        int count = 0;
        if (type.equals("sms")) {
            return getMSGCount(context);
        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = getUriByType(type);
        if (uri != null) {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 根据数据类型获取联系人,通话记录,短信的Uri
     *
     * @param id      数据类型
     */
    public static Uri getDataUriByID(int id) {
        // Ids 4 to 8 are listed but leave the Uri null, which is the same result as any id not
        // listed.
        Uri uri = null;
        switch (id) {
            case Constants.MY_CONTACT_ID:
                uri = content_uri;
                break;
            case Constants.MY_CALLS_ID:
                uri = calls_uri;
                break;
            case Constants.MY_MSG_ID:
                uri = msg_uri;
                break;
            case Constants.MY_PROVIDER_ID:
                break;
            case Constants.MY_IMG_ID:
                break;
            case Constants.MY_AUDIO_ID:
                break;
            case Constants.MY_VIDEO_ID:
                break;
            case Constants.MY_APPS_ID:
                break;
        }
        return uri;
    }

    /**
     * 获取备份数据的总数
     */
    public static long getDataCount(Context context, int id) {
        // This works like the string-keyed overload but returns long and logs the row count.
        // Message id 3 goes to getMSGCount.
        int count = 0;
        if (id == Constants.MY_MSG_ID) {
            return getMSGCount(context);
        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = getDataUriByID(id);
        if (uri != null) {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
                LogUtils.i("ContactHelper", " contact cursor count :" + count);
                cursor.close();
            }
        }
        return count;
    }

    public static int getMSGCount(Context context) {
        // Each box adds its row count, so 10 inbox rows and 4 sent rows give 14. A box whose query
        // returns null adds nothing.
        Uri[] uris = {msg_uri, sendMsg_uri};

        int count = 0;
        for (Uri uri : uris) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                count = count + cursor.getCount();
                cursor.close();
            }
        }
        return count;
    }

    public static boolean backupContacts(Context context) {
        boolean isSuccess = false;
        try {
            String dir_path = Environment.getExternalStorageDirectory() + Constants.CACHE_FILEPATH;
            File dir = new File(dir_path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            //生成文件
            String path = dir_path + "/" + Constants.VCF_NAME;
            // The composer is initialised with null arguments and its entry count is read before
            // any file is opened.
            VCardComposer composer = new VCardComposer(context,
                    -1073741824, true);
            composer.init(null, null);
            int count = composer.getCount();
            LogUtils.i("backupContacts", " composer getCount :" + count);
            // With no contacts the method reports success without writing, so any contacts.vcf
            // left from an earlier run stays on disk.
            if (count == 0) {
                isSuccess = true;
                return isSuccess;
            }

            // Opening with append set to false truncates any earlier contacts.vcf. The loop then
            // writes each vCard string whole until the composer is past its last entry.
            OutputStreamWriter vcfw = new OutputStreamWriter(new FileOutputStream(path, false), "UTF-8");
            while (composer != null && !composer.isAfterLast()) {
                String vCard = composer.createOneEntry();
                vcfw.write(vCard, 0, vCard.length());
                vcfw.flush();
            }
            vcfw.close();
            isSuccess = true;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Every exception is printed and leaves isSuccess false, so the caller only sees a
            // failed backup.
            e.printStackTrace();
        }

        return isSuccess;
    }

}
