/*
 * Collects the files and data that a phone-to-phone transfer will send, and encodes the messages
 * that describe them. MediaStore queries are built from a category id through getContentUriByID,
 * buildSelectionByID and buildSelectColumns. With select-all on, getImgCount and getSelectDocCount
 * clear and refill the per-category lists held by the TransferApplication singleton.
 * getCountJsonByData and getSendListHeader then read those lists back, sum sizes and counts per
 * category into ItemDataObj records, post the map of records to a Handler and return a JSON
 * summary. Every outgoing text, including per-file headers from getFileJsonData and plain messages
 * from getSendMsg, is prefixed by format with its byte length in six hex digits.
 */
package com.letv.euitransfer.flash.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.AppInfo;
import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.model.ItemDataObj;
import com.letv.euitransfer.flash.model.SendListHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilesHelper {
    public static String TAG = "FilesHelper";
    /**
     * Regex that canMatchString matches against the whole storage-relative path. The .{0,} tails
     * let any file at any depth under either of the two receive folders match, which is how .txt
     * files there get past the depth limit in setSortFiles.
     */
    public static String MATCH_FILE_PATH = "tencent/QQfile_recv/.{0,}|tencent/MicroMsg/Download/.{0,}";
    /**
     * Matched in full against an extension that includes its dot, so only the exact types .html
     * and .xml are kept out of the document list; a path without an extension gives an empty
     * input, which never matches.
     */
    public static String NOSELECTFILE = "(.html|.xml)";
    /**
     * Used as a projection column, so in the grouped image query each row carries the number of
     * images in its bucket; createFileItemObject stores that number as the item's size.
     */
    public static String COUNT = "COUNT(*)";
    public static String BUCKET_ID = "bucket_id";
    public static String BUCKET_DISPLAY_NAME = "bucket_display_name";
    public static String DATA = "_data";
    public static String MODIFIED_DATE = "date_modified";
    /**
     * Volume name passed to every getContentUri call, so all queries cover external storage only.
     */
    public static final String VOLUMENAME = "external";

    // Category ids: 5 image, 6 audio, 7 video, 23 document, 24 zip, 25 apk
    public static Uri getContentUriByID(int which) {
        // Any id outside the listed cases leaves the result null. Videos are read from the generic
        // files table rather than the video table, and buildSelectionByID narrows them by MIME
        // type.
        Uri contentUri = null;
        switch (which) {
            case Constants.MY_IMG_ID:
                contentUri = MediaStore.Images.Media.getContentUri(VOLUMENAME);
                break;
            case Constants.MY_AUDIO_ID:
                contentUri = MediaStore.Audio.Media.getContentUri(VOLUMENAME);
                break;
            case Constants.MY_VIDEO_ID:
                contentUri = MediaStore.Files.getContentUri(VOLUMENAME);
            break;
            case Constants.MY_DOCUMENT_ID:
            case Constants.MY_ZIP_ID:
            case Constants.MY_APK_ID:
                contentUri = MediaStore.Files.getContentUri(VOLUMENAME);
                break;
        }
        return contentUri;
    }

    // format 12289 (0x3001) is the MTP association format, i.e. directories
    public static String buildSelectionByID(int which) {
        // Image and audio ids return null, so their queries take every row of their own media
        // table, while unknown ids exclude only directories. The LIKE tests ignore ASCII case
        // under SQLite rules, so a path ending in .APK also matches.
        String selection = null;
        switch (which) {
            case Constants.MY_VIDEO_ID:
                selection = MediaStore.Files.FileColumns.MIME_TYPE
                        + " LIKE 'video/%' AND format !=12289";
                break;
            case Constants.MY_APK_ID:
                selection = MediaStore.Files.FileColumns.DATA
                        + " " + " LIKE '%.apk' AND format != 12289";
                break;
            case Constants.MY_ZIP_ID:
                // The parentheses keep the OR inside the group, so the directory exclusion applies
                // to both the zip MIME branch and the .rar path branch.
                selection = "("+MediaStore.Files.FileColumns.MIME_TYPE
                        + " == 'application/zip' OR " +MediaStore.Files.FileColumns.DATA +" "+ " LIKE '%.rar') AND format != 12289";
                break;

            case Constants.MY_DOCUMENT_ID:
                // Documents match a text MIME type, the Word, Excel or PDF MIME types, or an
                // Office or OpenDocument extension in the path; the whole OR group is
                // parenthesized so the AND clauses apply to every branch.
                String select = "("+MediaStore.Files.FileColumns.MIME_TYPE
                        + "  LIKE 'text/%'"+" OR "+
                    MediaStore.Files.FileColumns.MIME_TYPE
                        + "=='application/msword'"+" OR "+
                    MediaStore.Files.FileColumns.MIME_TYPE
                        + "=='application/vnd.ms-excel'"+" OR "+
                    MediaStore.Files.FileColumns.DATA
                        + " LIKE " +"'%.pptx'"+" OR "+
                    MediaStore.Files.FileColumns.DATA
                        + " LIKE " +"'%.ppt'"+" OR "+
                    MediaStore.Files.FileColumns.DATA
                        + " LIKE " +"'%.xlsx'"+" OR "+
                    MediaStore.Files.FileColumns.DATA
                        + " LIKE " +"'%.docx'"+" OR "+
                    MediaStore.Files.FileColumns.DATA
                        + " LIKE " +"'%.dotx'"+" OR "+
                    MediaStore.Files.FileColumns.DATA
                        + " LIKE " +"'%.xltx'"+" OR "+
                    MediaStore.Files.FileColumns.DATA
                        + " LIKE " +"'%.potx'"+" OR "+
                    MediaStore.Files.FileColumns.DATA
                        + " LIKE " +"'%.ods'"+" OR "+
                    MediaStore.Files.FileColumns.MIME_TYPE
                        + " == 'application/pdf') AND format != 12289";
                // skip hidden files and folders
                select +=" AND "+MediaStore.Files.FileColumns.DATA
                        + " NOT LIKE '%/.%'";
                selection = select;
                break;


            case Constants.MY_IMG_ID:break;
            case Constants.MY_AUDIO_ID:break;

            default:
                selection = "format !=12289";
                break;
        }
        return selection;
    }

    /**
     * Returns the image count for the category. Without select-all it is the row count of the
     * image table. With select-all it groups images by bucket, rebuilds the shared image list with
     * one item per bucket and sums the per-bucket COUNT(*) values, so the result is still a number
     * of images, not bytes. For example, buckets of 12 and 30 images give two list items and 42.
     */
    public static long getImgCount(Context mContext,int which) {
        long img_count = 0;

        if(!TransferApplication.getInstance().getSelectAll()){
            img_count = getFileDataCount(mContext, which);
        }else{
            Cursor cursor = null;

            try {
                // the selection is closed early so that a GROUP BY can be injected into the query
                cursor = mContext.getContentResolver().query(
                        getContentUriByID(which),
                        buildSelectColumns(Constants.MY_IMG_ID),
                        "1) " + "group by " + BUCKET_ID + " ,(" + "2",
                        null,
                        null);
                if (cursor != null) {

                    // The shared list is cleared before the loop so that a repeated call replaces
                    // the buckets instead of appending duplicates.
                    List<FileItem> lists = getFileItemListByID(which);
                    if(lists != null)
                        lists.clear();

                    while (cursor.moveToNext()) {
                        FileItem obj = createFileItemObject(cursor);
                        img_count += obj.getMSize();
                        if (lists != null && obj != null) {
                            lists.add(obj);
                        }

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getImgCount--->" + e.getMessage());
            }finally{
                // Closing inside its own try ignores both a null cursor, left when the query threw
                // or returned null, and a failing close.
                try{
                    cursor.close();
                }catch(Exception e){
                }
            }
        }


        return img_count;

    }
    /**
     * Returns how many files of the category exist. Without select-all it is a plain row count.
     * With select-all it reads each matching row into a FileItem and, for documents, passes it
     * through setSortFiles into the cleared shared list. The returned size counts every item
     * built, including those setSortFiles rejected, so it can exceed the length of the document
     * list.
     */
    public static long getSelectDocCount(Context mContext,int which) {
        List<FileItem> mLists = null;
        if(!TransferApplication.getInstance().getSelectAll()){
            return getFileDataCount(mContext, which);
        }
        else{
            Cursor cursor = null;

            List<FileItem> docLists = getFileItemListByID(which);
            mLists = new ArrayList<FileItem>();
            try{
                Uri contentUri = getContentUriByID(which);
                String selection = buildSelectionByID(which);

                // These are the _id, date_modified and _data columns that createFileItem(Cursor)
                // reads by name.
                String[] projection = {MediaStore.Files.FileColumns._ID,MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.SIZE };
                // An unknown id gives a null URI, so no query runs, the loop is skipped and the
                // method returns 0.
                if (contentUri != null)
                {
                    cursor = mContext.getContentResolver().query(contentUri, projection, selection, null, null);

                }
                if(cursor != null ){

                    if(docLists != null)
                        docLists.clear();

                    while(cursor.moveToNext()){

                        FileItem obj = createFileItem(cursor);
                        if (obj != null && docLists != null) {
                            // Only documents are filtered and ordered into the shared list here;
                            // for the other ids the rows are only counted in mLists.
                            if(which == Constants.MY_DOCUMENT_ID)
                                setSortFiles(obj,docLists);
                            mLists.add(obj);
                        }

                    }
                }
            }catch(Exception e){
                Log.e(TAG, "getDocCount--->" + e.getMessage());
            }finally{
                try{
                    cursor.close();
                }catch(Exception e){
                }

            }
            return mLists.size();
        }

    }

    /**
     * Filters files by their path under the primary storage (/storage/emulated/0/ on the phone); a
     * path elsewhere is taken whole. A .txt file is appended only if it lies at most one folder
     * deep or below the MATCH_FILE_PATH folders. Other types except .html/.xml are inserted at the
     * front, so they precede all .txt files. The extension checks are case-sensitive.
     */
    public static void setSortFiles(FileItem obj, List<FileItem> docLists){
        String objPath = obj.getFullPath();
        // A path without a dot has the empty type.
        int dot = objPath.lastIndexOf(".");
        String objType = dot < 0 ? "" : objPath.substring(dot);

        // The root ends with a slash, so the cut path has no leading slash, while a path outside
        // primary storage keeps its leading slash.
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
        // For example, /storage/emulated/0/Docs/a.txt gives Docs/a.txt.
        String endPath = objPath.startsWith(rootPath)
                ? objPath.substring(rootPath.length(), objPath.length()) : objPath;
        boolean isMatcher = canMatchString(MATCH_FILE_PATH,endPath);
        if(objType.equals(".txt")){
            String[] str = endPath.split("\\/");
            // Splitting on slashes, Docs/a.txt gives two parts and is kept, while A/B/c.txt gives
            // three and is kept only if MATCH_FILE_PATH matched. A path outside primary storage
            // such as /mnt/x/a.txt gives four parts, the first one empty, so it also needs the
            // match.
            if(str!=null && str.length<3){
                docLists.add(obj);
            }else if(isMatcher){
                docLists.add(obj);
            }
        }else if(!canMatchString(NOSELECTFILE,objType)){
            // Inserting at index 0 puts each later accepted non-text file first, so non-text files
            // end up in reverse cursor order, ahead of all appended .txt files.
            docLists.add(0,obj);
        }
    }


    /**
     * Reports whether the whole input matches the regex, not just a part of it. An invalid pattern
     * or a null input makes it return false instead of throwing. The pattern is compiled again on
     * each call.
     */
    public static boolean canMatchString(String matchString,String input){
        boolean matched = false;
        try{
            Pattern p = Pattern.compile(matchString);
            Matcher m = p.matcher(input);

            matched = m.matches();
        }catch(Exception e){

        }
        return matched;

    }

    /**
     * Counts rows using the same URI and selection as the list queries. The null projection asks
     * for all columns, but only the row count is used. Any exception is logged and yields 0.
     */
    public static long getFileDataCount(Context mContext,int which) {
        long count = 0;
        Cursor cursor = null;

        try{
            Uri contentUri = getContentUriByID(which);
            String selection = buildSelectionByID(which);
            cursor = mContext.getContentResolver().query(contentUri, null, selection, null, null);
            if(cursor != null )
                count = cursor.getCount();
        }catch(Exception e){
            Log.e(TAG, "getFileDataCount--->" + e.getMessage());
        }finally{
            try{
                cursor.close();
            }catch(Exception e){
            }

        }

        return count;
    }
    /**
     * Chooses the row parser by category: image rows come from the grouped bucket query and carry
     * COUNT(*) and bucket columns, while other rows carry _id, date_modified and _data.
     */
    private static FileItem createFIO(int which,Cursor cursor){
        FileItem obj = null;
        if(which == Constants.MY_IMG_ID){
            obj = createFileItemObject(cursor);
        }else {
            obj = createFileItem(cursor);
        }
        return obj;
    }

    /**
     * Returns the list that the TransferApplication singleton holds for the category, or null for
     * ids without one. getImgCount and getSelectDocCount clear and refill what this returns, and
     * the summary methods later read the same getters.
     */
    public static List<FileItem> getFileItemListByID(int which) {
        List<FileItem> lists = null;
        switch (which) {
            case Constants.MY_VIDEO_ID:
                lists = TransferApplication.getInstance().getVideoLists();
                break;
            case Constants.MY_AUDIO_ID:
                lists = TransferApplication.getInstance().getAudioLists();
                break;
            case Constants.MY_APK_ID:
                lists = TransferApplication.getInstance().getApkLists();
                break;
            case Constants.MY_DOCUMENT_ID:
                lists = TransferApplication.getInstance().getDocumentLists();
                break;
            case Constants.MY_IMG_ID:
                lists = TransferApplication.getInstance().getImgLists();
                break;
            case Constants.MY_ZIP_ID:
                lists = TransferApplication.getInstance().getZipLists();
                break;
            default:
                break;
        }

        return lists;
    }
    public static List<AppInfo> getAppItemList() {
        return TransferApplication.getInstance().getAppsLists();
    }


    /**
     * Builds the category summary: one JSON entry per category with type, length in bytes and
     * count, plus the total size, returned with a six-hex-digit length prefix. Along the way it
     * fills a map from category id to ItemDataObj, posts it to myHandler as SOCKET_LOADDATA_OVER
     * and stores the total in the application. Any exception ends the method with null.
     */
    public static String getCountJsonByData(Context mContext, Handler myHandler){
        TransferApplication app = ((TransferApplication) mContext.getApplicationContext());
        HashMap<Integer,ItemDataObj> myDataMap = new HashMap<Integer,ItemDataObj>();
        try{
            ItemDataObj contactObj = null;
            JSONObject countObject = new JSONObject();
            long total_size = 0;
            JSONObject contact_obj = null;
            JSONArray jsonArray = new JSONArray();
            List<HolderItem> catgory = app.getCategoryDataList();
            // Walks the category list from its last entry to its first, sizing calls, contacts and
            // messages from their exported cache files. Each entry must be one of the three ids
            // below; any other leaves contactObj null, and the exception from the put that follows
            // ends the whole method with null.
            for(int i=catgory.size()-1;i>=0;i--){
                HolderItem item = catgory.get(i);
                contact_obj = new JSONObject();
                contactObj = null;
                switch(item.item_id){
                case Constants.MY_CALLS_ID:
                    contactObj = FilesHelper.getItemData("/.CacheOfEUI/LetvEuiTransfer/call.txt", "calls", item);
                    break;
                case Constants.MY_CONTACT_ID:
                    contactObj = FilesHelper.getItemData("/.CacheOfEUI/LetvEuiTransfer/contacts.vcf", "contact", item);
                    break;
                case Constants.MY_MSG_ID:
                    contactObj = FilesHelper.getItemData("/.CacheOfEUI/LetvEuiTransfer/sms.vmsg", "sms", item);
                    break;
                }
                contact_obj.put("type", contactObj.my_type);
                contact_obj.put("length", contactObj.my_length);
                contact_obj.put("count", contactObj.my_count);
                jsonArray.put(contact_obj);
                myDataMap.put(item.item_id, contactObj);
                total_size +=contactObj.my_length;
            }

            // documents, archives and apk files are all reported as "file"
            JSONObject file_obj = new JSONObject();
            long file_length = 0;
            long file_count = 0;
            // Each of the three lists has its own try, so a failure on one still lets the other
            // two count toward the file entry; lists with zero total length add nothing.
            try{
                ItemDataObj docItemObj = FilesHelper.getItemDataByList(TransferApplication.getInstance().getDocumentLists(), "file");
                if(docItemObj != null && docItemObj.my_length > 0){
                    file_length +=docItemObj.my_length;
                    file_count +=docItemObj.my_count;
                }

            }catch(Exception e){

            }

            try{
                ItemDataObj zipItemObj = FilesHelper.getItemDataByList(TransferApplication.getInstance().getZipLists(), "file");
                if(zipItemObj != null && zipItemObj.my_length > 0){
                    file_length += zipItemObj.my_length;
                    file_count += zipItemObj.my_count;
                }
            }catch(Exception e){

            }

            try{
                ItemDataObj apkItemObj = FilesHelper.getItemDataByList(TransferApplication.getInstance().getApkLists(), "file");
                if(apkItemObj != null && apkItemObj.my_length > 0){
                    file_length += apkItemObj.my_length;
                    file_count += apkItemObj.my_count;
                }
            }catch(Exception e){

            }



            // The file entry is emitted only when at least one of the three lists contributed. Its
            // map record is built fresh because it combines three sources.
            if( file_count > 0 ){
                file_obj.put("type", "file");
                file_obj.put("length",file_length);
                file_obj.put("count", file_count);
                jsonArray.put(file_obj);
                ItemDataObj fileItemObj = new ItemDataObj();
                fileItemObj.my_count = file_count;
                fileItemObj.my_length = file_length;
                myDataMap.put(Constants.MY_FILE_ID, fileItemObj);
                total_size +=file_length;
            }


            JSONObject system_obj = new JSONObject();
            long system_length = 0;
            long system_count = 0;
            ItemDataObj systeObj = FilesHelper.getItemDataByList(TransferApplication.getInstance().getSystemDataLists(), "systemappdata");
            if(systeObj != null && systeObj.my_length > 0){
                system_length +=systeObj.my_length;
                system_count += systeObj.my_count;

            }
            try{
                // Cached system entries add to the system totals; if reading them fails, the error
                // is logged and the base system figures stand.
                for(ItemDataObj obj : TransferApplication.getInstance().systemCacheToSendLists){
                    if(obj != null){
                        system_length += obj.my_length;
                        system_count += obj.my_count;
                    }

                }
            }catch(Exception e ){
                Log.e(TAG, e.getMessage(), e);
            }


            if(system_count > 0){

                system_obj.put("type", "systemappdata");
                system_obj.put("length", system_length );
                system_obj.put("count", system_count);
                jsonArray.put( system_obj);
                // The combined totals are written back into systeObj, so the map record includes
                // the cache entries.
                systeObj.my_count = system_count;
                systeObj.my_length = system_length;
                myDataMap.put(Constants.MY_PROVIDER_ID,systeObj);
                total_size += system_length;
            }

            // getImagesItemData expands buckets into individual files, so here the length is the
            // byte total of all images.
            contactObj = FilesHelper.getImagesItemData(mContext);
            if(contactObj != null && contactObj.my_length >0){
                JSONObject img_obj = new JSONObject();
                img_obj.put("type", contactObj.my_type);
                img_obj.put("length", contactObj.my_length );
                img_obj.put("count", contactObj.my_count);
                jsonArray.put( img_obj);
                myDataMap.put(Constants.MY_IMG_ID, contactObj);
                total_size += contactObj.my_length;
            }

            JSONObject video_Obj = new JSONObject();
            contactObj =  FilesHelper.getItemDataByList(TransferApplication.getInstance().getVideoLists(), "video");
            if( contactObj != null && contactObj.my_length > 0){
                video_Obj.put("type", contactObj.my_type);
                video_Obj.put("length", contactObj.my_length );
                video_Obj.put("count", contactObj.my_count);
                jsonArray.put( video_Obj);
                myDataMap.put(Constants.MY_VIDEO_ID, contactObj);
                total_size += contactObj.my_length;
            }

            JSONObject audio_obj = new JSONObject();
            contactObj = FilesHelper.getItemDataByList(TransferApplication.getInstance().getAudioLists(), "music");

            // Unlike video, music is emitted whenever the record exists, even with zero length and
            // count. getItemDataByList returns a record or throws, so a music entry is present
            // whenever this line is reached.
            if(contactObj!=null){
                audio_obj.put("type", contactObj.my_type);
                audio_obj.put("length", contactObj.my_length );
                audio_obj.put("count", contactObj.my_count);
                jsonArray.put( audio_obj);

                myDataMap.put(Constants.MY_AUDIO_ID, contactObj);
                total_size += contactObj.my_length;
            }



            JSONObject app_obj = new JSONObject();
            contactObj = FilesHelper.getItemAppsData(mContext);
            // getItemAppsData always returns a record, so an apk entry is always present.
            if(contactObj != null){
                app_obj.put("type", contactObj.my_type);
                app_obj.put("length", contactObj.my_length );
                app_obj.put("count", contactObj.my_count);
                jsonArray.put( app_obj);
                myDataMap.put(Constants.MY_APPS_ID, contactObj);
                total_size += contactObj.my_length;
            }

            JSONObject appdata_obj = new JSONObject();
            ItemDataObj appdataObj = FilesHelper.getItemDataByList(TransferApplication.getInstance().getAppsDatas(), "appdata");
            if(appdataObj != null && appdataObj.my_length > 0){
                ItemDataObj weixinObj = TransferApplication.getInstance().getMicromItemData();
                long length = appdataObj.my_length;
                long count = appdataObj.my_count;
                // The getMicromItemData figures join the appdata totals only while isLoadCacheData
                // is set; a failure here keeps the base appdata figures.
                if(weixinObj != null){
                    try{
                        if(TransferApplication.getInstance().isLoadCacheData){
                            length += weixinObj.my_length;
                            count += weixinObj.my_count;
                        }
                    }catch(Exception e){
                        Log.e(TAG, e.getMessage(), e);
                    }

                }

                appdata_obj.put("type", appdataObj.my_type);
                appdata_obj.put("length", length );
                appdata_obj.put("count", count);
                jsonArray.put( appdata_obj);
                // Writing the combined figures back keeps the map record in step with the JSON
                // entry.
                appdataObj.my_count = count;
                appdataObj.my_length = length;
                myDataMap.put(Constants.MY_APPDATA_ID, appdataObj);
                total_size += length;
            }

            // Every category record has been added by this point, so the handler receives the
            // complete map before the JSON string is returned.
            myHandler.obtainMessage(Constants.SOCKET_LOADDATA_OVER, myDataMap).sendToTarget();
            countObject.put("total", total_size);
            app.setTotalSize(total_size);
            countObject.put("array", jsonArray);
            String objString = countObject.toString();
            // The length counts the bytes that are written, as the receiver reads that many bytes.
            // For example, a 300-byte JSON gives "12c" and the prefix "00012c".
            String len = Integer.toHexString(objString.getBytes().length);
            StringBuffer sb = new StringBuffer();
            sb.append(format("000000", len));
            sb.append(objString);
            return sb.toString();
        }catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Produces the same summary as getCountJsonByData and also gathers every FileItem to be sent
     * into one list, using the helpers ending in 2, which tag each item with its category type.
     * The returned SendListHeader bundles the prefixed JSON header, the item list and the total
     * size; any exception gives null instead.
     */
    public static SendListHeader getSendListHeader(Context mContext, Handler myHandler, ArrayList<Integer> types){
        TransferApplication app = ((TransferApplication) mContext.getApplicationContext());
        HashMap<Integer,ItemDataObj> myDataMap = new HashMap<Integer,ItemDataObj>();
        SendListHeader myHeader = new SendListHeader();
        ItemDataObj contactObj = null;
        JSONObject countObject = null;
        long total_size = 0;
        List<FileItem> mLists = new ArrayList<FileItem>();
        try{
             countObject = new JSONObject();

            JSONObject contact_obj = null;
            JSONArray jsonArray = new JSONArray();
            List<HolderItem> catgory = app.getCategoryDataList();
            for(int i=catgory.size()-1;i>=0;i--){
                HolderItem item = catgory.get(i);
                contact_obj = new JSONObject();
                contactObj = null;
                // A category listed in types has its cache file read now for its real size; any
                // other gets a placeholder item to be produced later.
                boolean isLoad = types.contains(item.item_id);
                switch(item.item_id){
                case Constants.MY_CALLS_ID:
                    contactObj = FilesHelper.getItemData2("/.CacheOfEUI/LetvEuiTransfer/call.txt", "calls", item,isLoad,"call.txt",item.item_id);
                    break;
                case Constants.MY_CONTACT_ID:
                    contactObj = FilesHelper.getItemData2("/.CacheOfEUI/LetvEuiTransfer/contacts.vcf", "contact", item,isLoad,"contacts.vcf",item.item_id);
                    break;
                case Constants.MY_MSG_ID:
                    contactObj = FilesHelper.getItemData2("/.CacheOfEUI/LetvEuiTransfer/sms.vmsg", "sms", item,isLoad,"sms.vmsg",item.item_id);
                    break;
                }
                contact_obj.put("type", contactObj.my_type);
                contact_obj.put("length", contactObj.my_length);
                contact_obj.put("count", contactObj.my_count);
                mLists.addAll(contactObj.itemLists);
                jsonArray.put(contact_obj);
                myDataMap.put(item.item_id, contactObj);
                total_size +=contactObj.my_length;
            }

            contactObj = FilesHelper.getImagesItemData(mContext);
            if(contactObj != null && contactObj.my_length >0){
                JSONObject img_obj = new JSONObject();
                img_obj.put("type", contactObj.my_type);
                img_obj.put("length", contactObj.my_length );
                img_obj.put("count", contactObj.my_count);
                mLists.addAll(contactObj.itemLists);
                jsonArray.put( img_obj);
                myDataMap.put(Constants.MY_IMG_ID, contactObj);
                total_size += contactObj.my_length;
            }

            JSONObject video_Obj = new JSONObject();
            contactObj =  FilesHelper.getItemDataByList2(TransferApplication.getInstance().getVideoLists(), "video");
            if( contactObj != null && contactObj.my_length > 0){
                video_Obj.put("type", contactObj.my_type);
                video_Obj.put("length", contactObj.my_length );
                video_Obj.put("count", contactObj.my_count);
                jsonArray.put( video_Obj);
                myDataMap.put(Constants.MY_VIDEO_ID, contactObj);
                total_size += contactObj.my_length;
                mLists.addAll(contactObj.itemLists);
            }

            JSONObject audio_obj = new JSONObject();
            contactObj = FilesHelper.getItemDataByList2(TransferApplication.getInstance().getAudioLists(), "music");

            if(contactObj!=null){
                audio_obj.put("type", contactObj.my_type);
                audio_obj.put("length", contactObj.my_length );
                audio_obj.put("count", contactObj.my_count);
                jsonArray.put( audio_obj);

                myDataMap.put(Constants.MY_AUDIO_ID, contactObj);
                total_size += contactObj.my_length;
                mLists.addAll(contactObj.itemLists);
            }

            JSONObject app_obj = new JSONObject();
            contactObj = FilesHelper.getItemAppsData(mContext);
            if(contactObj != null){
                app_obj.put("type", contactObj.my_type);
                app_obj.put("length", contactObj.my_length );
                app_obj.put("count", contactObj.my_count);
                jsonArray.put( app_obj);
                myDataMap.put(Constants.MY_APPS_ID, contactObj);
                total_size += contactObj.my_length;
                mLists.addAll(contactObj.itemLists);
            }

            JSONObject appdata_obj = new JSONObject();
            ItemDataObj appdataObj = FilesHelper.getItemDataByList2(TransferApplication.getInstance().getAppsDatas(), "appdata");
            if(appdataObj != null &&  appdataObj.my_length > 0){
                ItemDataObj weixinObj = TransferApplication.getInstance().getMicromItemData();
                long length = appdataObj.my_length;
                long count = appdataObj.my_count;
                mLists.addAll(appdataObj.itemLists);
                if(weixinObj != null){
                    try{
                        if(TransferApplication.getInstance().isLoadCacheData){
                            length += weixinObj.my_length;
                            count += weixinObj.my_count;
                            // Cache items join the send list only together with their totals, so
                            // the list and the appdata figures stay in step.
                            mLists.addAll(weixinObj.itemLists);
                        }

                    }catch(Exception e){
                        Log.e(TAG, e.getMessage(), e);
                    }

                }

                appdata_obj.put("type", appdataObj.my_type);
                appdata_obj.put("length", length);
                appdata_obj.put("count", count);
                appdataObj.my_length = length;
                appdataObj.my_count = count;
                jsonArray.put( appdata_obj);
                myDataMap.put(Constants.MY_APPDATA_ID, appdataObj);
                total_size += length;
            }

            // Here system data comes after appdata, whereas getCountJsonByData adds it before
            // pictures, so the JSON array order differs between the two methods.
            JSONObject system_obj = new JSONObject();
            long system_length = 0;
            long system_count = 0;
            ItemDataObj systeObj = FilesHelper.getItemDataByList2(TransferApplication.getInstance().getSystemDataLists(), "systemappdata");
            if(systeObj != null && systeObj.my_length > 0){
                system_length +=systeObj.my_length;
                system_count = system_count + systeObj.my_count;
                mLists.addAll(systeObj.itemLists);

            }

            try{
                for(ItemDataObj obj : TransferApplication.getInstance().systemCacheToSendLists){
                    if(obj != null){
                        system_length += obj.my_length;
                        system_count += obj.my_count;
                        mLists.addAll(obj.itemLists);
                    }

                }
            }catch(Exception e ){
                Log.e(TAG, e.getMessage(), e);
            }


            if(system_count > 0){

                system_obj.put("type", "systemappdata");
                system_obj.put("length", system_length );
                system_obj.put("count", system_count);
                systeObj.my_count = system_count;
                systeObj.my_length = system_length;
                jsonArray.put( system_obj);
                myDataMap.put(Constants.MY_PROVIDER_ID,systeObj);
                total_size += system_length;
            }

            // Files come last here, after system data, while getCountJsonByData places the file
            // entry right after calls, contacts and messages.
            JSONObject file_obj = new JSONObject();
            long file_length = 0;
            long file_count = 0;
            try{
                ItemDataObj docItemObj = FilesHelper.getItemDataByList2(TransferApplication.getInstance().getDocumentLists(), "file");
                if(docItemObj != null && docItemObj.my_length > 0){
                    file_length +=docItemObj.my_length;
                    file_count += docItemObj.my_count;
                    mLists.addAll(docItemObj.itemLists);
                }

            }catch(Exception e){

            }

            try{
                ItemDataObj zipItemObj = FilesHelper.getItemDataByList2(TransferApplication.getInstance().getZipLists(), "file");
                if(zipItemObj != null && zipItemObj.my_length > 0){
                    file_length += zipItemObj.my_length;
                    file_count += zipItemObj.my_count;
                    mLists.addAll(zipItemObj.itemLists);
                }

            }catch(Exception e){

            }

            try{
                ItemDataObj apkItemObj = FilesHelper.getItemDataByList2(TransferApplication.getInstance().getApkLists(), "file");
                if(apkItemObj != null && apkItemObj.my_length > 0){
                    file_length += apkItemObj.my_length;
                    file_count += apkItemObj.my_count;
                    mLists.addAll(apkItemObj.itemLists);
                }

            }catch(Exception e){

            }
            if( file_count > 0 ){
                file_obj.put("type", "file");
                file_obj.put("length",file_length);
                file_obj.put("count", file_count);
                jsonArray.put(file_obj);
                ItemDataObj fileItemObj = new ItemDataObj();
                fileItemObj.my_count = file_count;
                fileItemObj.my_length = file_length;
                myDataMap.put(Constants.MY_FILE_ID, fileItemObj);
                total_size +=file_length;
            }


            myHandler.obtainMessage(Constants.SOCKET_LOADDATA_OVER, myDataMap).sendToTarget();
            countObject.put("total", total_size);
            app.setTotalSize(total_size);
            countObject.put("array", jsonArray);

            String objString = countObject.toString();
            String len = Integer.toHexString(objString.getBytes().length);
            StringBuffer sb = new StringBuffer();
            sb.append(format("000000", len));
            sb.append(objString);
            myHeader.setListsHeader(sb.toString());
            myHeader.setmLists(mLists);
            myHeader.setTotalSize(total_size);
            return myHeader;

        }catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }



    /**
     * Sums getMSize over the list and takes the list size as the count; a null list or null
     * element throws to the caller. No item list is attached and the items are not tagged.
     */
    public static  ItemDataObj getItemDataByList(List<FileItem> lists,String type){
        ItemDataObj itemDataObj = new ItemDataObj();
        itemDataObj.my_type = type;
        itemDataObj.my_length = getFilesLength(lists);
        itemDataObj.my_count = lists.size();
        return itemDataObj;
    }

    /**
     * Like getItemDataByList, but it skips null elements, sets each item's type to the category
     * string and attaches a new list holding them, so count and length cover only the non-null
     * items. The type is set on the listed items themselves.
     */
    public static  ItemDataObj getItemDataByList2(List<FileItem> lists,String type){
        ItemDataObj itemDataObj = new ItemDataObj();
        itemDataObj.my_type = type;
        long totalSize = 0;
        ArrayList<FileItem> mLists = new ArrayList<FileItem>();
        FileItem obj = null;
        for(int i =0,size = lists.size();i<size;i++){
            obj = lists.get(i);
            if(obj != null){
                totalSize += obj.getMSize();
                obj.setType(type);
                mLists.add(obj);
            }
        }
        itemDataObj.itemLists = mLists;
        itemDataObj.my_count = mLists.size();
        itemDataObj.my_length = totalSize;
        return itemDataObj;
    }


    /**
     * Sizes a cache file under external storage; a missing file gives length 0, as File.length
     * does. The count comes from the category's item_total, not from the file.
     */
    public static ItemDataObj getItemData(String path,String type,HolderItem item){
        ItemDataObj obj = null;
        try{
            String fullPath = Environment.getExternalStorageDirectory()+path;
            Log.e("rowan", "path:"+fullPath);
            obj = new ItemDataObj();
            obj.my_type = type;
            obj.my_length = new File(fullPath).length();
            obj.my_count = item.item_total;
        }catch(Exception e){
            obj = null;
        }
        return obj;

    }

    /**
     * Wraps one cache file, loaded or placeholder, into a record whose length is the item's size
     * and whose count is the category's item_total; it returns null when no item could be built.
     */
    public static ItemDataObj getItemData2(String path,String type,HolderItem item,boolean isLoad,String name,int item_id){
        try{
            FileItem obj = createFileItem((Environment.getExternalStorageDirectory()+path),name,isLoad,item_id);
            if(obj != null ){
                obj.setType(type);
                ItemDataObj itemDataObj = new ItemDataObj();
                ArrayList<FileItem> mLists = new ArrayList<FileItem>();
                mLists.add(obj);
                itemDataObj.my_type = type;
                itemDataObj.my_length = obj.getMSize();
                itemDataObj.my_count = item.item_total;
                itemDataObj.itemLists = mLists;
                return itemDataObj;
            }
        }catch(Exception e){

        }
        return null;

    }

    // when the file is not loaded yet, a placeholder item with an estimated size of 1 MB is used
    private static FileItem createFileItem(String path,String name,boolean isLoad,int item_id){
        FileItem item = null;
        try{
            // When loaded, the size is read from the file now, so a missing file gives size 0.
            if(isLoad){
                item = createFileItem(path);
            }else{
                item = new FileItem(0,name,null,path,Constants.MY_OTHER_SIZE);
                item.setNeedLoad(true);
                item.setProbablySize(Constants.MY_OTHER_SIZE);
                item.setLoadType(item_id);
            }
        }catch(Exception e){
            item = null;
        }
        return item;
    }



    /**
     * Same as getItemData but for a single file, so the count is fixed at 1.
     */
    public static ItemDataObj getItemDataByFile(String path,String type){
        ItemDataObj obj = null;
        try{
            String fullPath = Environment.getExternalStorageDirectory()+path;
            Log.e("rowan", "path:"+fullPath);
            obj = new ItemDataObj();
            obj.my_type = type;
            obj.my_length = new File(fullPath).length();
            obj.my_count = 1;
        }catch(Exception e){
            obj = null;
        }
        return obj;

    }

    /**
     * Single-file form of getItemData2: the count is 1 and the item list holds the one item; it
     * returns null when no item could be built.
     */
    public static ItemDataObj getItemDataByFile2(String path,String type,boolean isLoad,String name,int typeId){
        try{
            FileItem obj = createFileItem((Environment.getExternalStorageDirectory()+path),name,isLoad,typeId);
            if(obj != null){
                obj.setType(type);
                ArrayList<FileItem> lists = new ArrayList<FileItem>();
                ItemDataObj itemDataObj = new ItemDataObj();
                itemDataObj.my_type = type;
                itemDataObj.my_length = obj.getMSize();
                lists.add(obj);
                itemDataObj.my_count = 1;
                itemDataObj.itemLists = lists;
                return itemDataObj;
            }
        }catch(Exception e){

        }
        return null;

    }

    /**
     * Rebuilds the application's all-apps list from getAppsLists. Each app's source APK becomes an
     * item named by its label plus .apk, tagged apk and sized by the file on disk. The list is
     * cleared first so repeated calls do not duplicate entries, and the returned record points at
     * that same list.
     */
    public static ItemDataObj getItemAppsData(Context mContext){
        ItemDataObj itemDataObj = new ItemDataObj();
        TransferApplication app = ((TransferApplication)mContext.getApplicationContext());
        List<AppInfo> appInfos = app.getAppsLists();
        List<FileItem> appsLists = app.getAllAppsLists();
        appsLists.clear();
        long total_size = 0;
        for(AppInfo info:appInfos){
            FileItem obj = createFileItem(info.sourceDir);
            obj.setmName(info.loadLabel(mContext.getPackageManager())+".apk");
            if(obj != null){
                obj.setType("apk");
                appsLists.add(obj);
                total_size += obj.getMSize();
            }
        }

        itemDataObj.my_type = "apk";
        itemDataObj.my_count = appsLists.size();
        itemDataObj.my_length = total_size;
        itemDataObj.itemLists = appsLists;
        return itemDataObj;

    }

    /**
     * Expands the per-bucket image items that getImgCount left in the image list into one item per
     * image file: for each bucket it queries the image paths by bucket id and sizes each file on
     * disk. The all-images list is cleared and refilled, and the record's count and length are the
     * number of files and their byte total.
     */
    public static ItemDataObj getImagesItemData(Context mContext){
        ItemDataObj itemDataObj = new ItemDataObj();
        itemDataObj.my_type = "picture";
        long total_size = 0;
        TransferApplication app = ((TransferApplication)mContext.getApplicationContext());
        List<FileItem> imgLists = app.getImgLists();
        List<FileItem> imgsLists = app.getAllImagLists();
        Log.e(TAG, "imgLists:" + imgLists.size());
        imgsLists.clear();
        // Holding the lock on the image list stops any other code that also locks it from changing
        // the list during this iteration.
        synchronized (imgLists) {
            for(FileItem item:imgLists){
                Log.e(TAG,"item:"+item.getFullPath());
               if(item != null){
                   // Each bucket has its own try, so a failing query skips only that bucket's
                   // images.
                   try{
                       Cursor cursor = getImgsById(mContext,item.getBucketId());
                       while(cursor.moveToNext()){
                           // Column 0 is _data, the only column that getImgsById projects.
                           String path = cursor.getString(0);
                           FileItem obj = createFileItem(path);
                           if(obj != null){
                               obj.setType("picture");
                               total_size += obj.getMSize();
                               imgsLists.add(obj);
                           }
                       }
                       cursor.close();

                   }catch(Exception e){
                       Log.e(TAG,e.getMessage(),e);
                   }


               }

            }
        }

        itemDataObj.my_count = imgsLists.size();
        itemDataObj.my_length = total_size;
        itemDataObj.itemLists = imgsLists;

        return itemDataObj;
    }

    /**
     * Builds the per-file header using the type the item was tagged with; any exception gives
     * null.
     */
    public static String getFileJsonData(FileItem obj){
        String s = null;
        if(obj != null){
            try{
                s = getFileJsonData(obj,obj.getType());
            }catch(Exception e){

            }
        }

        return s;
    }

    /**
     * Encodes one file's header as JSON with name, actual size, estimated size, type and version
     * code, prefixed by format with its hex byte length. apk items send the display name set by
     * getItemAppsData, other types their full path. A missing file or a directory reports size 0.
     */
    public static String getFileJsonData(FileItem obj,String type){
        String s = null;
        if(obj != null){
            try{
                File file = new File(obj.getFullPath());
                JSONObject fileObject = new JSONObject();
                if(type.equals("apk"))
                fileObject.put("filename", obj.getmName());
                else
                    fileObject.put("filename", obj.getFullPath());
                if(file != null && file.exists() && file.isFile()){
                    fileObject.put("filesize", file.length());
                }else{
                    fileObject.put("filesize", 0);
                }

                fileObject.put("fileprosize", obj.getProbablySize());
                fileObject.put("filetype", type);
                fileObject.put("versioncode", obj.getVersionCode());
                String fileString = fileObject.toString();
                String len = Integer.toHexString(fileString.getBytes().length);
                StringBuffer sb = new StringBuffer();
                sb.append(format("000000", len));
                sb.append(fileString);
                s = sb.toString();
            }catch(Exception e){
                Log.e(TAG, e.getMessage(), e);
            }

        }

        return s;
    }

    /**
     * Prefixes a message with its byte length in six hex digits, counted in the platform default
     * charset, which is UTF-8 on Android; a null message gives null. For example, ok gives
     * 000002ok.
     */
    public static String getSendMsg(String msg){
        String s = null;
        if(msg != null){
            String len = Integer.toHexString(msg.getBytes().length);
            StringBuffer sb = new StringBuffer();
            sb.append(format("000000", len));
            sb.append(msg);
            s = sb.toString();
        }

        return s;
    }

    /**
     * Sums getMSize over the list; a null element throws.
     */
    public static long getFilesLength(List<FileItem> list){
        FileItem obj = null;
        long length = 0;
        for(int i = 0,size = list.size();i<size;i++){
            obj = list.get(i);
            length +=obj.getMSize();
        }
        return length;
    }

    // left-pads string with the leading characters of placeHolder up to its length
    public static String format(String placeHolder,String string) {
        int len = string.length();
        int myLen = placeHolder.length();
        StringBuffer sb = new StringBuffer();
        sb.append(placeHolder.substring(0,myLen-len));
        sb.append(string);
        return sb.toString();
    }

    /**
     * Only images have a projection, the grouped bucket columns that createFileItemObject reads;
     * other ids give null, which asks the provider for all columns.
     */
    public static String[] buildSelectColumns(int which){
        String[] selectColumns = null;
        switch(which){
            case Constants.MY_IMG_ID:
                selectColumns = new String[]{
                        COUNT,
                        BUCKET_ID,
                        BUCKET_DISPLAY_NAME,
                        DATA,
                        MODIFIED_DATE
                    };
                break;
                }
        return selectColumns;
    }
    /**
     * Returns the bucket column as the grouping or ordering key for images and null for any other
     * id.
     */
    public static String buildOrderByCategory(int which){

        String bucketId = null;
        switch(which){
            case Constants.MY_IMG_ID:
                bucketId = BUCKET_ID;
                break;
        }
        return bucketId;
    }

    /**
     * Returns a cursor over the paths of all images in one bucket; the caller must close it.
     */
    public static Cursor getImgsById(Context mContext,long bucket_id){
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = getContentUriByID(Constants.MY_IMG_ID);
        String[] projection = new String[]{DATA};
        return resolver.query(uri, projection, buildSelectionImages(bucket_id), null, null);

    }

    /**
     * For example, id 42 gives bucket_id==42; the id is a number, so no quoting is needed.
     */
    public static String buildSelectionImages(long id) {
        return BUCKET_ID + "==" + id;
    }

    /**
     * Sort clause that orders image folders by bucket name, ascending.
     */
    public static String buildSortOrderImageDir() {
        return BUCKET_DISPLAY_NAME + " asc";
    }
    /**
     * Reads a row of the grouped bucket query. The COUNT(*) value becomes the item's size, so
     * getMSize on a bucket item is its image count. _data gives a path from one of the bucket's
     * rows, and its parent folder is stored too. Any missing column or read failure gives null.
     */
    public static FileItem createFileItemObject(Cursor cursor){
        FileItem obj = null;
        try{
            long length = cursor.getLong(
                    cursor.getColumnIndexOrThrow(COUNT));

            String name = cursor.getString(
                    cursor.getColumnIndexOrThrow(BUCKET_DISPLAY_NAME));
            long bucket_id =  cursor.getLong(cursor.getColumnIndexOrThrow(BUCKET_ID));
            String fullPath = cursor
                .getString(cursor.getColumnIndexOrThrow(DATA));
            String filePath = getFileParent(fullPath);
            obj = new FileItem(0, name, fullPath, filePath,length);
            obj.setBucketId(bucket_id);
        }catch(Exception e){
            obj = null;
        }
        return obj;

    }

    /**
     * Reads a files-table row into an item with its _id and date_modified. The name and parent are
     * split from _data, and the size comes from the file on disk, 0 if it is missing. A row
     * without these columns yields null.
     */
    public static FileItem createFileItem(Cursor cursor) {
        FileItem item = null;
        try {
          long _id = cursor.getLong(
                  cursor.getColumnIndexOrThrow(BaseColumns._ID));

            long date_modified = cursor.getLong(
                    cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED));

            String fullPath = cursor
                    .getString(cursor.getColumnIndexOrThrow(DATA));
            String name = getFileName(fullPath);
            String filePath = getFileParent(fullPath);
            long probablySize = new File(fullPath).length();
          item = new FileItem(0, name, filePath, fullPath, probablySize,_id,date_modified);
        } catch (Exception e) {
        }
        return item;
    }



    /**
     * Directories give null; files keep their own name, path and length.
     */
    public static FileItem createFileItem(File file) {
        FileItem item=null;
        if (file.isDirectory()) {
            item = null;
        } else {
            try {
                item = new FileItem(0, file.getName(),null,file.getPath(),file.length());
            } catch (Exception e) {
            }
        }
        return item;
    }

    /**
     * The path is not checked: a missing file still yields an item, with size 0 from File.length.
     */
    public static FileItem createFileItem(String file_path){
        FileItem item = null;
        try {
            File file = new File(file_path);
            String fullPath = file.getPath();
            String name = getFileName(fullPath);
            long probablySize = file.length();
            item = new FileItem(0, name, null, fullPath, probablySize);
        }catch(Exception e){

        }

        return item;
    }

    /**
     * For example, /sdcard/DCIM/a.jpg gives /sdcard/DCIM; a path without a separator gives the
     * empty string.
     */
    public static String getFileParent(String path) {
        int pos = path.lastIndexOf(File.separator);
        if (pos != -1) {
            return path.substring(0, pos);
        }
        return "";
    }

    /**
     * For example, /sdcard/DCIM/a.jpg gives a.jpg. A path ending in a separator gives the empty
     * string, and so does a path with no separator at all, rather than the path itself.
     */
    public static String getFileName(String path) {
        int pos = path.lastIndexOf(File.separator);
        if (pos != -1) {
            return path.substring(pos + 1);
        }
        return "";
    }

    /**
     * Sums getMSize over the items; for the bucket items built by getImgCount this is the total
     * number of images, not bytes.
     */
    public static long getImagesCount(List<FileItem> lists){

        long count = 0;
        FileItem obj = null;
        for(int i = 0,size = lists.size();i<size;i++){
            obj = lists.get(i);
            count +=obj.getMSize();
        }

        return count;
    }
}
