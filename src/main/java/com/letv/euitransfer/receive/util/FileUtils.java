/*
 * Static storage helpers for the receiver on external storage. It resolves the receive folder,
 * falling back to the storage root. It reads and writes whole files as byte arrays. There are two
 * recursive deletes: one removes directories too, the other empties files but keeps every
 * directory. Free-space checks come from StatFs block counts. clearPrivFile empties the cache
 * folder before a session.
 */
package com.letv.euitransfer.receive.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static final String TAG =FileUtils.class.getSimpleName() ;

    /**
     * Uses a fixed folder under the storage root when storage is mounted, creating it if needed.
     * If the media is unmounted or mkdirs fails, it returns the root itself.
     */
    public static String createDir(){
        String defaultPath = getSdRootDir() ;
        String storagePath ;
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            storagePath = Environment.getExternalStorageDirectory()
                    .getPath()
                    + File.separator
                    + "EuiTransfer";
            File existDirFile = new File(storagePath) ;
            if(!existDirFile.exists()){
                boolean created =  existDirFile.mkdirs();
                if(!created){
                    storagePath = defaultPath ;
                };
            }
        }else {
            storagePath = defaultPath ;
        }
        return storagePath ;
    }

    /**
     * Returns null if the file does not exist or an IOException occurs; otherwise the whole
     * content. The output buffer is pre-sized to the file length. Example: a 2500-byte file is
     * copied in chunks of 1024, 1024 and 452.
     */
    public static byte[] read(File file) {
        ByteArrayOutputStream bos = null;
        BufferedInputStream in = null;
        byte[] data = null ;
        if (file.exists()) {
            byte[] buffer = new byte[1024];
            int len = 0;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                bos = new ByteArrayOutputStream((int) file.length());
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();
                data = bos.toByteArray();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return data;
    }

    /**
     * Throws IllegalArgumentException for null data. It returns true once the bytes are flushed
     * and false on any IOException. If parent directories cannot be made, FileOutputStream throws
     * FileNotFoundException, so the result is false.
     */
    public static boolean write(File file, byte[] data) {
        BufferedOutputStream bos = null;
        if (data != null) {
            try {
                checkFileParentExisted(file);
                bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(data);
                bos.flush();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        } else {
            throw new IllegalArgumentException("data is null");
        }
    }

    /**
     * Requires the file to have a parent path; the result of mkdirs is not checked here.
     */
    public static void checkFileParentExisted(File file) {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
    }

    /**
     * Deletes children before their directory, because File.delete removes a directory only when
     * it is empty. A path that is neither file nor directory, such as one that does not exist, is
     * left alone.
     */
    public static void delete(File file) {//清除文件夹下所有文件
        LogUtils.i(TAG," delete file s");
        if (file.isFile()) {
            String fileName =  file.getName() ;
            boolean del = file.delete();
            LogUtils.i(TAG," file delete :"+del +" , fileName:"+fileName);
            return;
        }
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                String fileName =  file.getName() ;
                boolean del = file.delete() ;
                LogUtils.i(TAG," dir delete :"+del+", filename: "+fileName);
                return;
            }
            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            String fileName =  file.getName() ;
            boolean del = file.delete() ;
            LogUtils.i(TAG,"dir delete2 :"+del+", fileName :"+fileName);
        }
    }

    /**
     * Unlike delete, this removes files only and keeps every directory, including the one passed
     * in. Example: for cache/a/b.txt only b.txt is removed and cache and a remain.
     */
    public static void deleteFiles( File file ){
           if (file.isFile()) {
               String fileName =  file.getName() ;
               boolean del = file.delete();
               LogUtils.i(TAG," file delete :"+del +" , fileName:"+fileName);
               return;
           }
           if (file.isDirectory()) {
               File[] childFiles = file.listFiles();
               if (childFiles == null || childFiles.length == 0) {
                   LogUtils.i(TAG," dir is empty "+file.getPath());
                   return;
               }
               for (int i = 0; i < childFiles.length; i++) {
                   LogUtils.i(TAG," delete file in dir :"+file.getPath());
                   deleteFiles(childFiles[i]);
               }
           }else{
               LogUtils.i(TAG," not a file ,not a dir ");
           }
    }

    public  static  void listSubFiles(File file){
        File[] childFiles = file.listFiles();
        if (childFiles == null || childFiles.length == 0) {
            return ;
        }
        for (File  f:childFiles) {
            LogUtils.i(TAG," sub file name: "+f.getName());
        }
    }

    /**
     * Bytes available to the app, computed as available blocks times block size. Example: 1000
     * blocks of 4096 bytes give 4,096,000.
     */
    public static long getAvailableSize(String file){
        StatFs stat = new StatFs(file);
        long count = stat.getAvailableBlocksLong() ; // 可用空间
        long size = stat.getBlockSizeLong() ; //block分区大小
        return count*size ;
    }

    public static String getApkStorePath(){
        return Environment.getExternalStorageDirectory()
                .getPath()
                + File.separator
                + "EuiTransfer";
    }

    public static String getCachePath(){
        return Environment.getExternalStorageDirectory()
                .getPath()+"/.CacheOfEUI/LetvEuiTransfer";
    }

    public static String getSdRootDir(){
        return  Environment.getExternalStorageDirectory()
                .getPath();
    }

    /**
     * listFiles returns null for a missing path or a plain file, so those count as empty too;
     * isPathEmpty follows the same rule.
     */
    public static boolean isDirEmpty( File dir){
          LogUtils.i(TAG," isDirEmpty ");
          File[] files = dir.listFiles() ;
        return files==null||  files.length == 0   ;
    }

    public static boolean isPathEmpty(String path){
        LogUtils.i(TAG," isPathEmpty ");
        File storeDir =  new File(path) ;
        File[] files = storeDir.listFiles() ;
        return files==null||  files.length == 0   ;
    }

    public static boolean isApkPathEmpty(){
       return isPathEmpty( getApkStorePath());
    }

    /**
     * size is a decimal byte count; non-numeric text throws NumberFormatException. The result is
     * true when 512 bytes or fewer would remain. Example: 10,000 available and "9500" requested
     * leave 500, so true.
     */
    public static boolean notEnoughSpace(String size) {
         String path = getSdRootDir() ;
         long available = getAvailableSize(path);
         long total_req  = Long.parseLong(size) ;
         return (available-total_req)<=512L ;

    }

    public static boolean isSdcardFull(){
        String path = getSdRootDir() ;
        long available = getAvailableSize(path);
        boolean full ;
        // Zero available bytes fails the > 0 test, so it reports not full; only 1 to 512 bytes
        // counts as full.
        if(available<=512L&&available>0){
            full = true ;
            LogUtils.i(TAG, "isSdcardFull = true");
        }else {
            full = false ;
            LogUtils.i(TAG, "isSdcardFull = false");
        }
        return full ;

    }

    /**
     * Called by TcpServer.run after a client connects. Through deleteFiles it removes the cached
     * files but leaves the cache directories in place.
     */
    public  static  void clearPrivFile(){
        LogUtils.i(TAG," clear personal data files");
        String path = FileUtils.getCachePath();//数据缓存路径
        File file = new File(path) ;
        LogUtils.i(TAG," private data file path: "+file.getPath());
        FileUtils.deleteFiles(file) ;//数据缓存清空
    }


    /**
     * Uses free blocks rather than available blocks, so it can include blocks reserved by the
     * system. The integer division rounds down to whole MB. Example: 300,000 blocks of 4096 bytes
     * give 1,228,800,000 bytes, which is 1171 MB.
     */
    public  long getSDFreeSize(Context context){
        //取得SD卡文件路径
        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        //获取单个数据块的大小(Byte)
        long blockSize = sf.getBlockSizeLong();
        //空闲的数据块的数量
        long freeBlocks = sf.getFreeBlocksLong();
        //返回SD卡空闲大小
        return (freeBlocks * blockSize)/1024 /1024; //单位MB
    }
}
