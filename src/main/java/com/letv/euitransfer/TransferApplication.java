/*
 * Holds process-wide transfer state, reached through the static sApp that onCreate sets and
 * getInstance returns. It keeps the per-category lists of files and apps loaded or chosen for
 * sending, plus receive-side data such as TypeInfo, FileHeader entries and APK paths. It also
 * keeps count maps, several flags, a thumbnail cache sized from the memory class, and the
 * WifiAdmin used for hotspot, Wi-Fi and mobile data. Getters hand out the live collections, so
 * screens read and change the shared state directly. dispose empties most of the lists, and
 * convertToHolderItems rebuilds categoryDataList from restoreList.
 */
package com.letv.euitransfer;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.letv.euitransfer.flash.cache.ThumbnailCache;
import com.letv.euitransfer.flash.model.AppInfo;
import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.model.ItemDataObj;
import com.letv.euitransfer.flash.model.NetModel;
import com.letv.euitransfer.flash.model.ProviderObj;
import com.letv.euitransfer.flash.model.SendItem;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.euitransfer.receive.data.TypeInfo;
import com.letv.euitransfer.receive.wifi.WifiAdmin;
import com.letv.tracker2.agnes.Agnes;
import com.letv.tracker2.enums.CrOpr;
import com.letv.tracker2.enums.HwType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferApplication extends Application {

    /**
     * Each getter returns this same list object, not a copy, and dispose clears its contents in
     * place.
     */
    private List<FileItem> documentLists = new ArrayList<FileItem>();
    private List<FileItem> zipLists = new ArrayList<FileItem>();
    private List<FileItem> apkLists = new ArrayList<FileItem>();
    private List<FileItem> videoLists = new ArrayList<FileItem>();
    private List<FileItem> audioLists = new ArrayList<FileItem>();
    private List<FileItem> imgLists = new ArrayList<>();
    private List<FileItem> allImagLists = new ArrayList<>();//全部图片集合
    private List<AppInfo> appsLists = new ArrayList<AppInfo>();
    private List<FileItem> allAppsLists = new ArrayList<FileItem>();//全部应用
    private List<ProviderObj> providerObjList = new ArrayList<>();
    private List<HolderItem> categoryDataList = new ArrayList<>();//展示需要发送的数据List<HolderItem> 类别
    private List<FileItem> appsDatas = new ArrayList<>();//封装从系统读取的所有应用的数据，包括系统应用
    private List<AppInfo> appsDatasSelect = new ArrayList<>();//封装选择发送的应用数据
    private List<FileItem> systemDataLists = new ArrayList<FileItem>();
    /**
     * Public and not cleared by dispose. The same holds for restoreList, typeInfos, fhs, apkFiles
     * and both Integer maps.
     */
    public List<ItemDataObj> systemCacheToSendLists = new ArrayList<ItemDataObj>();
    private ArrayList<TypeInfo> typeInfos = new ArrayList<>();
    private ArrayList<FileHeader> fhs = new ArrayList<>();
    private ArrayList<String> apkFiles = new ArrayList<>();
    /**
     * Returned by getFileCountLists. Neither map is cleared by dispose.
     */
    private Map<Integer, Integer> fileCacheMap = new HashMap<Integer, Integer>();
    public ArrayList<SendItem> restoreList = new ArrayList<SendItem>();
    private Map<Integer, Integer> fileCacheSize = new HashMap<Integer, Integer>();
    private List<Integer> loadCompletedList = new ArrayList<Integer>();//加载完成的集合列表
    private boolean autoInstall = false;//全局变量，是否设置自动后台安装应用
    /**
     * A settable value that starts at "1.0", separate from the fixed APPVERSION constant.
     */
    private String version = "1.0";
    public boolean isLoadCacheData = false;//加载过缓存数据的标志
    public ItemDataObj micromItemData = new ItemDataObj();
    public ItemDataObj noteItemData = new ItemDataObj();
    public boolean isDataRemind = false;//数据提醒是否勾选
    public boolean isSystemRemind = false;//系统提醒是否勾选
    private boolean isSelectAll = false;//顶锁全选是否是点击过的
    public static final String APPVERSION = "2.0";
    private boolean isMobileDataOpened=false;

    public ArrayList<TypeInfo> getTypeInfos() {
        return typeInfos;
    }

    /**
     * Setters swap in a new list object. Any caller still holding the old reference keeps seeing
     * the old list.
     */
    public void setTypeInfos(ArrayList<TypeInfo> typeInfos) {
        this.typeInfos = typeInfos;
    }

    public ArrayList<FileHeader> getFhs() {
        return fhs;
    }

    public void setFhs(ArrayList<FileHeader> fhs) {
        this.fhs = fhs;
    }

    public List<FileItem> getAppsDatas() {
        return appsDatas;
    }

    public ArrayList<String> getApkFiles() {
        return apkFiles;
    }

    public void setApkFiles(ArrayList<String> apkFiles) {
        this.apkFiles = apkFiles;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<Integer, Integer> getFileCountLists() {
        return fileCacheMap;
    }

    public ItemDataObj getMicromItemData() {
        return micromItemData;
    }


    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    /**
     * Assigned in onCreate. getInstance returns null if called before that.
     */
    public static TransferApplication sApp;
    private ThumbnailCache mThumbNails;
    /**
     * Written only by getThumbnailCache and read back through getSize.
     */
    private int mSize;
    private WifiAdmin wifiAdmin;

    public int getSize() {
        return mSize;
    }

    public List<FileItem> getAllAppsLists() {
        return allAppsLists;
    }

    public void setSelectAll(boolean isSelectAll) {
        this.isSelectAll = isSelectAll;
    }

    public boolean getSelectAll() {
        return isSelectAll;
    }

    public Map<Integer, Integer> getFileCacheSize() {
        return fileCacheSize;
    }

    public List<Integer> getLoadCompletedList() {
        return loadCompletedList;
    }

    private NetModel myNet;

    public NetModel getMyNet() {
        return myNet;
    }

    public void setMyNet(NetModel myNet) {
        this.myNet = myNet;
    }

    public List<FileItem> getAllImagLists() {
        return allImagLists;
    }

    public List<HolderItem> getCategoryDataList() {
        return categoryDataList;
    }

    public void setCategoryDataList(List<HolderItem> categoryDataList) {
        this.categoryDataList = categoryDataList;
    }

    /**
     * Empties categoryDataList, then adds one HolderItem for each SendItem in restoreList order,
     * with the restore flag inverted. For example, an item with isRestore true gives a HolderItem
     * built with false. An empty restoreList leaves the list empty.
     */
    public void convertToHolderItems() {
        categoryDataList.clear();
        if (!restoreList.isEmpty()) {
            for (SendItem si : restoreList) {
                HolderItem hi = new HolderItem(si.id, si.name, null, !si.isRestore, si.iconId);
                categoryDataList.add(hi);
            }
        }
    }

    public List<AppInfo> getAppsDatasSelect() {
        return appsDatasSelect;
    }

    public void setAppsDatasSelect(List<AppInfo> appsDatasSelect) {
        this.appsDatasSelect = appsDatasSelect;
    }

    public List<AppInfo> getAppsLists() {
        return appsLists;
    }

    public List<FileItem> getVideoLists() {
        return videoLists;
    }

    public List<FileItem> getDocumentLists() {
        return documentLists;
    }

    public List<FileItem> getZipLists() {
        return zipLists;
    }

    public List<FileItem> getApkLists() {
        return apkLists;
    }

    public List<FileItem> getAudioLists() {
        return audioLists;
    }

    public List<ProviderObj> getProviderObjList() {
        return providerObjList;
    }

    public List<FileItem> getImgLists() {
        return imgLists;
    }

    private long totalSize;

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setImgLists(List<FileItem> imgLists) {
        this.imgLists = imgLists;
    }

    public static TransferApplication getInstance() {
        return sApp;
    }

    /**
     * Reaches the instance through the given context rather than sApp. It records size as a side
     * effect and returns the one cache built in initCache, whatever size is passed.
     */
    public static ThumbnailCache getThumbnailCache(Context context, int size) {
        TransferApplication app = (TransferApplication) context.getApplicationContext();
        ThumbnailCache thumbnails = app.mThumbNails;
        app.mSize = size;
        return thumbnails;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of onCreate so that getInstance works as soon as the application is
        // created.
        sApp = TransferApplication.this;
        initCache();
        wifiAdmin = WifiAdmin.getInstance(this);
        // Gives the tracking library the application context.
        Agnes.getInstance(HwType.PHONE_LETV, CrOpr.GuoGuang).setContext(this);
    }

    private void initCache() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Memory class is in megabytes, so 256 becomes 268435456 bytes. A quarter of that,
        // 67108864, is passed to ThumbnailCache.
        int memoryClassBytes = am.getMemoryClass() * 1024 * 1024;
        int cacheSize = memoryClassBytes / 4;  //ThumbNails
        mThumbNails = new ThumbnailCache(cacheSize);
    }


    public WifiAdmin getWifiAdmin() {
        return wifiAdmin;
    }

    public void openWifi() {
        wifiAdmin.openWifi();
    }

    public void openMobileData() {
        // Turns mobile data on through WifiAdmin. isMobileDataOpened is tracked on its own and
        // changes only through setMobileDataOpened.
        wifiAdmin.setMobileData(true);
    }

    public boolean getIsMobileDataOpened() {
        return isMobileDataOpened;
    }

    public void setMobileDataOpened(boolean mobileDataOpened) {
        isMobileDataOpened = mobileDataOpened;
    }

    public List<FileItem> getSystemDataLists() {
        return systemDataLists;
    }

    /**
     * Delegates to WifiAdmin, which MainActivity also uses to reopen Wi-Fi afterwards.
     */
    public void closeAp() {
        wifiAdmin.closeWifiAp();
    }

    public void updateLastWifiAndAp() {
        wifiAdmin.updateWifiAndApInLast();
    }

    /**
     * Clears contents but keeps the same list objects, so references already handed out stay valid
     * and become empty.
     */
    public void dispose() {
        videoLists.clear();
        audioLists.clear();
        documentLists.clear();
        zipLists.clear();
        apkLists.clear();
        imgLists.clear();
        allImagLists.clear();
        appsLists.clear();
        allAppsLists.clear();
        providerObjList.clear();
        categoryDataList.clear();
        loadCompletedList.clear();
        appsDatas.clear();
        appsDatasSelect.clear();
        systemDataLists.clear();
    }
}
