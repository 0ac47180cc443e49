package com.letv.euitransfer.receive;

/**
 * Keys, message codes and protocol strings shared by the receive side.
 */
public class Consts {

    // 6个字节的文件名字
    public static final int FN_LEN = 6;

    /**
     * Buffer size of 100 KiB: 1024 * 100 = 102400 bytes.
     */
    public static final int BF_LEN = 1024 * 100;

    /**
     * Large buffer size of 1 MiB: 1024 * 1024 = 1048576 bytes.
     */
    public static final int BIG_BF_LEN = 1024 * 1024;

    // client platform
    public static final int CLIENT_IOS = 0;
    /**
     * Values for CLIENT_PLATFORM, which stays -1 until the sender's platform is set.
     */
    public static final int CLIENT_EUI = 1;
    public static final int EUI_2 = 2;

    public static final class FILETYPE {
        public static final String CNT = "contact";
        public static final String SMS = "sms";
        public static final String CLG = "calls";
        public static final String PIC = "picture";
        public static final String VID = "video";
        public static final String MIC = "music";
        public static final String APK = "apk";
        public static final String FILE = "file";
        public static final String APD = "appdata";
        public static final String SYSTEM_APD = "systemappdata";
    }

    /**
     * Rec file json key
     */
    public static final String JSONKEY = "total";
    public static final String FT = "filetype";
    public static final String COUNT = "count";
    public static final String TYPE = "type";
    public static final String FZ = "filesize";
    public static final String FPZ = "fileprosize";
    public static final String LENGTH = "length";
    public static final String FN = "filename";
    public static final String OTHER_DATA = "otherdata";
    public static final String FVERSION = "versioncode";
    public static final String JS_ARR = "array";

    public static final String RECEIVE_INFO = "ReceiveInfo";
    // progress bind and broadcast
    public static final String PROGRESS_ACTION = "progress_action";
    public static final String PROGRESS_PARAMS = "progress";
    public static final String RECEIVED_SIZE = "size";
    // bind activity
    public static final String NOW_BIND_ACT = "now_bind";
    public static final String START_MILLIS = "start_millis";
    public static final String SPEND_TIME = "time";

    /**
     * Handler "what" codes. HotspotServerActivity switches on these together with SSMSG codes and
     * its own constants, so any two values used in that switch must differ or it will not compile.
     */
    public static final class MSG {
        public static final int UNUSED = -1;
        public static final int SETUP_BIND = 1;
        public static final int FILE_LIST = 2;
        public static final int PROGR_BIND = 3;
        public static final int PROGR_PARAMS = 4;
        public static final int FILE_RECEIVED = 5;
        public static final int TYPE_CHANGED = 6;
        public static final int CANCEL = 7;
        public static final int FAIL = 9;
        public static final int SEND_BIND = 17;
        public static final int TYPE_CHANGES_INFO = 18;
        public static final int FILE_ERROR_RECEIVED = 17;
        public static final int CHECK_PERMISSION = 16;
        public static final int SERVER_CONCEL = 19;
        public static final int WAIT = 20;
        public static final int TYPE_VERSION_LOW = 52;
        public static final int TYPE_SEND_WAIT = 53;
    }

    /**
     * Server status codes, numbered from 32 up so they stay apart from the MSG codes used in the
     * same handler.
     */
    public static final class SSMSG {
        public static final int SERVER_STARTED = 32;
        public static final int CONNECT_OK = 33;
        public static final int JSON_RECEIVED = 34;
        public static final int FILE_RECEIVED = 35;
        public static final int OVER_SIZE = 36;
        public static final int NEED_IMPORT = 37;
        public static final int APK_FILENAME = 38;
        public static final int SERVER_START_FAILED = 46;
        public static final int SERVER_ORDER_FAILED = 45;
        public static final int DATA_NOT_RECEIVED = 63;
        public static final int SERVER_IO_FAILED = 47;
    }

    /**
     * Text tokens exchanged with the sending device. Both ends must use the same literals.
     */
    public static final class CSMSG {
        public static final String END = "end";
        public static final String OK_RESPONSE = "connect_ok";
        public static final String OK_JSON = "json_ok";
        public static final String OK_FILES = "files_received";
        public static final String ALL_FILE_OVER = "all_file_over";
        public static final String OK_CONCEL = "eui_concel";
        public static final String FILE_CONFIRM = "confirm";
        public static final String LEUI_WAIT = "eui_wait";
        public static final String ACCEPTED = "accepted";
        public static final String EUI_OK = "eui_ok";
        public static final String FILES_RECEIVING = "files_receiving";
        public static final String FILE_PASS = "pass";
        public static final String SEGMENT = "segment";

        // receive files various
        public static final String FILE_ERROR = "files_error";
        public static final String DATA_NOTRECEIVED = "data_error";
        public static final String OVER_SIZE = "over_size";
        public static final String FILE_RECEIVED_ERROR = "file_received_error";
        public static final String HEADER_ERROR = "header_error";
        public static final String HEADER_RECEIVERD_ERROR = "header_received_error";

    }

    public static int PORT = 9887;
    public static String HOTSPOT_IP = "192.168.43.1";

    /**
     * Mutable, and assigned at runtime.
     */
    public static int CLIENT_PLATFORM = -1;
    public static String PATH = "";
    public static final String PATH_NAME = "EuiTransfer";
    public static final String CHARSET = "UTF-8";

    public static final String SYNC_TYPES = "sync_types";
    public static final String SYNC_PROGRESS = "sync_progress";

    /**
     * Restore-phase codes. Values 1 to 7 overlap MSG codes, so they only make sense to a handler
     * that deals with restore alone.
     */
    public static final class RESTORE {
        public static final int MSG_RESTORE_START = 1;  // 开始数据恢复
        public static final int MSG_ONETYPE_START = 2;  // 开始一种新类型数据的恢复
        public static final int MSG_ONETYPE_END = 3;    // 结束一种类型数据的恢复
        public static final int MSG_PROGRESS_UPDATE = 4;  // 恢复单条的进度更新
        public static final int MSG_RESTORE_FINISH = 5;   // 恢复完成
        public static final int MSG_SMS_ABORT = 6;
        public static final int MSG_APK_ABORT = 7;
        public static final int MSG_CHECK_DATALIST = 160;
        public static final int MSG_START = 161;
    }
}
