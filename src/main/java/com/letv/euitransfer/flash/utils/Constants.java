/*
 * Shared constants for the transfer code. They cover the integer codes sent as Handler message
 * what values, the names of the export files and the cache folder, the provider column names read
 * for calls, messages and wifi records, the integer ids of each data category, and default byte
 * sizes. The category ids are the switch keys used by ContactHelper, DataCreator and IconHelper.
 */
package com.letv.euitransfer.flash.utils;

public class Constants {

    /**
     * 网络通信消息定义
     */
    // socket端异常
    public static final int SOCKET_EXCEPTION = 0;
    // socket 正在连接
    public static final int SOCKET_CONNECTING = 1;
    // socket 发送数据
    public static final int SOCKET_SEND = 2;
    public static final int SOCKET_SUCCESS = 5;
    public static final int SOCKET_CONNECT_SUCESS = 6;
    public static final int SOCKET_CONNECT_FAIL = 7;
    //加载完数据
    public static final int SOCKET_LOADDATA_OVER = 8;
    //超出大小
    public static final int SOCKET_OVERSIZE = 9;
    //发送取消
    public static final int SOCKET_SEND_CANCEL = 161;
    //重发头
    public static final int SOCKET_CREATE_HEADER = 162;
    //数据错误
    public static final int SOCKET_DATA_ERROR = 163;

    // 创建数据
    public static final int APPDATA_CREATE = 100;
    /**
     * DataCreator posts this code with the data type id in arg1 and a Boolean result in obj.
     */
    public static final int DATA_CREATE = 101;
    // 数据发送状态
    public static final int DATA_CHANGE = 102;
    public static final int ALL_DATA_OVER = 104;
    public static final int APPSELECT_CHANGE = 105;
    public static final int APPDATA_UPDATE = 106;
    public static final int APPDATA_OVER = 106;
    public static final int DATA_LOAD_FETCH = 107;
    // 数据发送进度
    public static final int SEND_TMP_PROCESS = 201;
    // 文件发送状态
    public static final int SEND_STATUS_CHANGE = 202;
    // 文件发送进度
    public static final int SEND_TMP_PROCESS2 = 203;
    //发送重置
    public static final int SOCKET_CONCEL = 204;
    public static final int SOCKET_RESTART = 205;

    public static final int SOCKET_VERSION_CHANGE = 206;

    /**
     * 文件记录名称
     */
    public static final String CALL_NAME = "call.txt";
    public static final String MSG_NAME = "sms.vmsg";
    public static final String VCF_NAME = "contacts.vcf";
    public static final String WIFI_NAME = "wifi.txt";

    /**
     * This path is appended directly to the external storage directory string, so it must keep its
     * leading slash. It resolves to a dot-prefixed folder with a subfolder inside it.
     */
    public static final String CACHE_FILEPATH = "/.CacheOfEUI/LetvEuiTransfer";
    //电话记录字段
    public static final String CALL_ID = "_id";
    public static final String ID = "id";
    public static final String CALL_DATE = "date";
    public static final String CALL_DURATION = "duration";
    public static final String CALL_TYPE = "type";
    public static final String CALL_NUMBER = "number";
    //短信字段
    public static final String MSG_ID = "_id";
    public static final String MSG_ADDRESS = "address";
    public static final String MSG_EXTEND_TYPE = "extend_type";
    public static final String MSG_READ = "read";
    public static final String MSG_BODY = "body";
    public static final String MSG_DATE = "date";
    public static final String MSG_TYPE = "type";
    //wifi记录字段
    public static final String WIFI_ID1 = "_id";
    public static final String WIFI_ACCOUNT_TYPE = "account_type";
    public static final String WIFI_ACCOUNT_NAME = "account_name";
    public static final String WIFI_DIRTY = "dirty";
    public static final String WIFI_SOURCEID = "sourceid";
    public static final String WIFI_DELETED = "deleted";
    public static final String WIFI_SYNC1 = "sync1";
    public static final String WIFI_SYNC2 = "sync2";
    public static final String WIFI_SYNC3 = "sync3";
    public static final String WIFI_SYNC4 = "sync4";
    public static final String WIFI_SSID = "ssid";
    public static final String WIFI_PASSWORD = "password";
    public static final String WIFI_SECURITY = "security";
    public static final String WIFI_DISABLED = "disabled";
    public static final String WIFI_INSERT_FLAG = "insert_flag";
    public static final String WIFI_UPDATE_FLAG = "update_flag";

    /**
     * 数据类型
     */

    public static final int MY_CONTACT_ID = 1;
    public static final int MY_CALLS_ID = 2;
    public static final int MY_MSG_ID = 3;
    public static final int MY_PROVIDER_ID = 4;

    public static final int MY_IMG_ID = 5;
    public static final int MY_AUDIO_ID = 6;
    public static final int MY_VIDEO_ID = 7;
    public static final int MY_APPS_ID = 8;//apks

    public static final int WIFI_ID = 10;

    public static final int BLACKLIST_ID = 11;

    public static final int CLOCK_ID = 12;
    public static final int NOTE_ID = 13;
    public static final int CALENDAR_ID = 14;
    public static final int BROSER_ID = 15;//书签收藏
    public static final int MY_APPDATA_ID = 16;
    public static final int MY_SYSTEM_DATA = 17;
    public static final int MY_FILE_ID = 18;

    public static final int EMAIL_ID = 19;


    public static final int TIANQI_ID = 20;
    public static final int ACCOUNT_ID = 21;
    public static final int HOME_ID = 22;
    public static final int MY_DOCUMENT_ID = 23;

    public static final int MY_ZIP_ID = 24;
    public static final int MY_APK_ID = 25;


    /**
     * 默认大小
     */
    public static final long MY_APPDATA_SIZE = 30 * 1024 * 1024 + 40 * 1024 * 1024;
    /**
     * 1 × 1024 × 1024 = 1,048,576 bytes.
     */
    public static final long MY_OTHER_SIZE = 1 * 1024 * 1024;

}
