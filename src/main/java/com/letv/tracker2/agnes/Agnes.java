package com.letv.tracker2.agnes;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.letv.tracker.error.TrackerException;
import com.letv.tracker.msg.proto.AppRequestProto;
import com.letv.tracker.msg.proto.BatchRequestProto;
import com.letv.tracker.msg.proto.EventRequestProto;
import com.letv.tracker.msg.proto.MusicPlayRequestProto;
import com.letv.tracker.msg.proto.PlayRequestProto;
import com.letv.tracker.msg.proto.WidgetRequestProto;
import com.letv.tracker.util.TrackerLog;
import com.letv.tracker2.enums.AppType;
import com.letv.tracker2.enums.Area;
import com.letv.tracker2.enums.CrOpr;
import com.letv.tracker2.enums.HwType;
import com.letv.tracker2.enums.LeUIApp;
import com.letv.tracker2.enums.MsgType;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Process-wide tracker singleton. It owns the configuration, the environment and the message
 * processor thread, and routes every report to that thread's handler.
 */
public final class Agnes {
    private static final String TAG = "AgnesTracker_Agnes";

    private static final String REC_FAILED = "Failed to record message to file : ";
    private static final String PUT_FAILED = "Failed to send msgque, save file : ";

    private PlaySDK playSDK;
    /**
     * A single shared instance. Whichever getInstance overload runs first decides hwtype, area and
     * copr, and later arguments are ignored.
     */
    private static volatile Agnes sInstance = null;

    private MessageProcessor procTr;
    /**
     * Set by the first accepted report so the environment message and the config thread start only
     * once per instance.
     */
    private boolean RptEnv = false;

    private String region = "";
    /**
     * 0 means medium and low messages go out on any available network. Any other value restricts
     * them to Wifi or Ethernet.
     */
    private int sendCond;
    private HwType hwtype;
    private Area area;
    private CrOpr copr;

    private Environment env;
    private Configuration conf;

    /**
     * A TreeMap, so iteration follows sorted key order rather than insertion order. getPlaySDK
     * relies on this order.
     */
    private Map<String, App> appList = new TreeMap<String, App>();

    /**
     * get configuration
     *
     * @return
     */
    public Configuration getConf() {
        return conf;
    }

    /**
     * get hardware type
     *
     * @return
     */
    public HwType getHwtype() {
        return hwtype;
    }

    /**
     * get area
     *
     * @return
     */
    public Area getArea() {
        return area;
    }

    /**
     * set area
     *
     * @param area
     */
    public void setArea(Area area) {
        this.area = area;
    }

    /**
     * private constructor
     */
    private Agnes() {
        sendCond = 0;
        hwtype = HwType.PHONE_COMMON;
        area = Area.CN;

        Area.buildUrls();
        conf = new Configuration();
        Log.i(TAG, "agens ctor no parameters,hwtype:" + hwtype.gethwname() + ",area:" + area.getAreaId());

        env = new Environment();
        procTr = new MessageProcessor();
        // The processor thread starts here, and every send path below posts to its mHandler.
        procTr.start();
    }

    /**
     * private constructor
     *
     * @param phw
     * @param par
     */
    private Agnes(HwType phw, Area par) {
        hwtype = phw;
        sendCond = 0;
        area = par;
        Area.buildUrls();


        conf = new Configuration();
        Log.i(TAG, "agnes ctor,hwtype:" + phw.gethwname() + ",area:" + par.getAreaId());
        env = new Environment();

        procTr = new MessageProcessor();
        procTr.start();
    }

    /**
     * private constructor
     *
     * @param phw
     * @param opr
     */
    private Agnes(HwType phw, CrOpr opr) {
        // This constructor leaves area null and sets copr. The area-or-copr guard in setContext
        // and report still passes because copr is set.
        hwtype = phw;
        sendCond = 0;
        copr = opr;
        CrOpr.buildUrls();

        conf = new Configuration();
        Log.i(TAG, "agnes ctor,hwtype:" + phw.gethwname() + ",area:" + opr.getOprId());
        env = new Environment();

        procTr = new MessageProcessor();
        procTr.start();
    }

    /**
     * get region
     *
     * @return
     */
    public String getRegion() {
        return region;
    }

    /**
     * set region
     *
     * @param region
     */
    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * get copr
     *
     * @return
     */
    public CrOpr getCopr() {
        return copr;
    }

    /**
     * set send condition
     *
     * @param sendCond
     */
    public void setSendCond(int sendCond) {
        this.sendCond = sendCond;
    }

    /**
     * get configuration
     *
     * @return
     */
    public Configuration getConfig() {
        return conf;
    }

    /**
     * get environment
     *
     * @return
     */
    public Environment getEnv() {
        return env;
    }

    /**
     * judge if can send high-priority messages
     *
     * @return
     */
    public boolean canSendHigh() {
        //can send high-priority messages whenever networks is ok
        return env.getNetwork().isNetworkAvaiable();
    }

    /**
     * judge if can send medium-priority messages
     *
     * @return
     */
    public boolean canSendMedium() {
        boolean blnres = false;
        // With sendCond 0, medium is as permissive as high. With sendCond 1 on mobile data only,
        // this returns false.
        if (sendCond == 0) {
            blnres = canSendHigh();//send in anytime if the network is ok
        } else if (env.getNetwork().isWifiConnected() || env.getNetwork().isEthernetConnected()) {
            blnres = true;//otherwise send only on Wifi/Ethernet
        }
        return blnres;
    }

    /**
     * judge if can send low-priority message
     *
     * @return
     */
    public boolean canSendLow() {
        // Same rule as canSendMedium. Changing one without the other makes medium and low diverge.
        boolean blnres = false;
        if (sendCond == 0) {
            blnres = canSendHigh();//send in anytime if the network is ok
        } else if (env.getNetwork().isWifiConnected() || env.getNetwork().isEthernetConnected()) {
            blnres = true;//otherwise send only on Wifi/Ethernet
        }
        return blnres;
    }

    /**
     * send environment message
     */
    public void reportEnv() {
        try {
            // The environment is posted with what 0, the same code used for priority-0 messages in
            // sendMessage.
            Message m = procTr.mHandler.obtainMessage(0, 0, 0, env);
            m.sendToTarget();
        } catch (TrackerException e) {
            TrackerLog.error(TAG, "Env", PUT_FAILED, e);
            try {
                // On a failed post the environment is marked reported and written to the local
                // file at priority 0, so it is kept rather than dropped.
                if (!env.isReported()) {
                    env.setReported(true);
                }
                env.saveToLocal(0);
            } catch (TrackerException ce) {
                TrackerLog.error(TAG, "Env", REC_FAILED, ce);
            }

        }
    }

    /**
     * send message
     *
     * @param priority
     * @param ext
     * @param msg
     * @return
     */
    private boolean sendMessage(int priority, int ext, com.letv.tracker.msg.sbean.Message msg) {
        // Priority codes: -2 drops the message but reports success, -1 and unknown values report
        // failure, and 0, 1 and 2 post with that value as the message's what.
        boolean blnres = true;
        if (priority == -2) {
            //nothing is sent, reported as succeeded
        } else if (priority == -1) {
            blnres = false;
        } else if (priority == 0) {
            try {
                Message m = procTr.mHandler.obtainMessage(0, 0, 0, msg);
                m.sendToTarget();
            } catch (Exception e) {
                TrackerLog.error(TAG, "HighMsg", PUT_FAILED, e);
                blnres = false;
            }
        } else if (priority == 1) {
            try {
                // A null procTr is only logged. The next line then throws, the catch below handles
                // it and false is returned.
                if (procTr == null) {
                    TrackerLog.log(TAG, "", "procTr is null");
                }
                Message m = procTr.mHandler.obtainMessage(1, 0, 0, msg);
                m.sendToTarget();
            } catch (Exception e) {
                TrackerLog.error(TAG, "MediumQueue", PUT_FAILED, e);
                blnres = false;
            }
        } else if (priority == 2) {
            try {
                Message m = procTr.mHandler.obtainMessage(2, 0, 0, msg);
                m.sendToTarget();
            } catch (Exception e) {
                TrackerLog.error(TAG, "LowQueue", PUT_FAILED, e);
                blnres = false;
            }
        } else {
            blnres = false;
        }
        return blnres;
    }

    /**
     * get the instance of Agnes
     *
     * @return
     */
    public static Agnes getInstance() {
        // Double-checked creation under the class lock, so at most one instance is built even if
        // threads race here.
        if (sInstance == null) {
            synchronized (Agnes.class) {
                if (sInstance == null) {
                    sInstance = new Agnes();
                }
            }
        }

        return sInstance;
    }

    /**
     * get the instance of Agnes
     *
     * @param phw
     * @param par
     * @return
     */
    public static Agnes getInstance(HwType phw, Area par) {
        // par must be non-null here, because the constructor logs par.getAreaId().
        if (sInstance == null) {
            synchronized (Agnes.class) {
                if (sInstance == null) {
                    sInstance = new Agnes(phw, par);
                }
            }
        }

        return sInstance;
    }

    /**
     * get the instance of Agnes
     *
     * @param phw
     * @param opr
     * @return
     */
    public static Agnes getInstance(HwType phw, CrOpr opr) {
        if (sInstance == null) {
            synchronized (Agnes.class) {
                if (sInstance == null) {
                    sInstance = new Agnes(phw, opr);
                }
            }
        }

        return sInstance;
    }

    /**
     * set application context
     *
     * @param context
     */
    public void setContext(Context context) {
        // Both are null only when setArea(null) was called on an instance built without an
        // operator. In that case the context is ignored.
        if (area == null && copr == null) {
            Log.i(TAG, "error,setContext:not pass area/operator when create agnes exit");
        } else {
            try {
                // Paths, extra info and environment are all set before the processor is notified.
                // An exception in any of these steps skips the notification.
                conf.setLocalPath(context.getFilesDir().getCanonicalPath());
                conf.setCachePath(context.getCacheDir().getCanonicalPath());
                conf.getExtInfo(context);
                env.init(context);

                // Posted with what 0, arg1 3 and no payload. It is sent only after the steps above
                // have succeeded.
                Message m = procTr.mHandler.obtainMessage(0, 3, 0, null);
                m.sendToTarget();

                Log.i(TAG, "setContext:" + context.getFilesDir().getCanonicalPath());
            } catch (Exception e) {
                Log.e(TAG, "setContext error:" + e.getMessage());
            }
        }
    }

    /**
     * get the version
     *
     * @return
     */
    public String getVersion() {
        return conf.getAgnesVersion();
    }

    /**
     * get the application
     *
     * @param appKey
     * @return
     */
    synchronized public App getApp(String appKey) {
        // Repeated calls with the same key return the same App, so its runId and pending state
        // persist across callers.
        if (appList.containsKey(appKey)) {
            return appList.get(appKey);
        } else {
            // The map key is the raw appKey, even when App stores its id as "ERR:" plus the key.
            // The enum overloads share this map, so whichever call first uses a given key decides
            // which App is kept.
            App app = new App(appKey);
            appList.put(appKey, app);
            return app;
        }
    }

    /**
     * get the application
     *
     * @param type
     * @return
     */
    synchronized public App getApp(AppType type) {
        String appKey = type.getAppId();
        if (appList.containsKey(appKey)) {
            return appList.get(appKey);
        } else {
            App app = new App(type);
            appList.put(appKey, app);
            return app;
        }
    }

    /**
     * get the application
     *
     * @param type
     * @return
     */
    synchronized public App getApp(LeUIApp type) {
        String appKey = type.getId();
        if (appList.containsKey(appKey)) {
            return appList.get(appKey);
        } else {
            App app = new App(type);
            appList.put(appKey, app);
            return app;
        }
    }

    /**
     * Built once and then cached. It stays null until some App is registered, and it is taken from
     * the smallest key, not the first registered App.
     */
    synchronized public PlaySDK getPlaySDK() {
        //PlaySDK is built from the first application in appList
        if (playSDK == null && !appList.isEmpty()) {
            Iterator<Map.Entry<String, App>> iterator = appList.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<String, App> entry = iterator.next();
                App app = entry.getValue();
                playSDK = new PlaySDK(app.getId(), app.getRunId(), app.getVersion());
            }
        }
        return playSDK;
    }

    /**
     * application report interface
     *
     * @param app the application
     */
    public void report(App app) {
        // The same guard as setContext. When both area and copr are null the report is only
        // logged.
        if (area == null && copr == null) {
            Log.i(TAG, "error,report app:not pass area/oprator when create agnes exit");
        } else {
            if (!RptEnv) {
                // The environment message is queued ahead of the first report of any kind, and the
                // config thread starts with it.
                reportEnv();//has no environment data before sending application message,so send the environment data here
                RptEnv = true;
                conf.startConfigThread();
            }

            if (app != null) {
                //refresh IMEI information before sending all kind of messages
                env.refreshIMEIInfo();
                //build message
                AppRequestProto.AppRequest ar = app.bldMsg();
                // bldMsg returns null when nothing is pending or building failed. In both cases
                // nothing is queued.
                if (ar != null) {
                    int cCode = conf.getExt();
                    // All report types use priority 1, so they follow the medium-priority queue.
                    int priority = 1;
                    com.letv.tracker.msg.sbean.App sapp = new com.letv.tracker.msg.sbean.App(cCode, ar);

                    //send message
                    boolean putSucceed = sendMessage(priority, cCode, sapp);

                    if (!putSucceed) {
                        //handle failed message
                        if (procTr.mHandler != null) {
                            try {
                                // On failure the message is posted again with arg1 1 and arg2 set
                                // to the MsgType ordinal, so reordering MsgType changes what arg2
                                // carries.
                                Message m = procTr.mHandler.obtainMessage(priority, 1, MsgType.App.ordinal(), sapp);
                                m.sendToTarget();
                            } catch (Exception e) {
                                TrackerLog.error(TAG, "App", REC_FAILED + ar.getAppId() + "," + e.getMessage());
                            }
                        } else {
                            // Without a handler the message is written to the local file under the
                            // same priority.
                            sapp.saveToLocal(priority);
                        }
                    }
                }
            }
        }
    }

    /**
     * event report interface
     *
     * @param eve the event
     */
    public void report(Event eve) {
        if (area == null && copr == null) {
            Log.i(TAG, "error,report event:not pass area/operator when create agnes exit");
        } else {
            if (!RptEnv) {
                reportEnv();//has no environment data before sending application message,so send the environment data here
                RptEnv = true;
                conf.startConfigThread();
            }

            if (eve != null) {
                //refresh IMEI information before sending all kind of messages
                env.refreshIMEIInfo();
                //build message
                EventRequestProto.EventRequest er = eve.bldMsg();
                if (er != null) {
                    int cCode = conf.getExt();
                    int priority = 1;
                    com.letv.tracker.msg.sbean.Event seve = new com.letv.tracker.msg.sbean.Event(cCode, er);

                    //send message
                    boolean putSucceed = sendMessage(priority, cCode, seve);

                    if (!putSucceed) {
                        //handle failed message
                        if (procTr.mHandler != null) {
                            try {
                                // Same fallback as report(App), tagged with MsgType.Event.
                                Message m = procTr.mHandler.obtainMessage(priority, 1, MsgType.Event.ordinal(), seve);
                                m.sendToTarget();
                            } catch (Exception e) {
                                TrackerLog.error(TAG, "Widget", REC_FAILED + er.getEventId() + e.getMessage());
                            }
                        } else {
                            seve.saveToLocal(priority);
                        }
                    }
                }
            }
        }
    }

    /**
     * widget report interface
     *
     * @param eve the widget
     */
    public void report(Widget eve) {
        if (area == null && copr == null) {
            Log.i(TAG, "error,report widget:not pass area/operator when create agnes exit");
        } else {
            if (!RptEnv) {
                reportEnv();//has no environment data before sending application message,so send the environment data here
                RptEnv = true;
                conf.startConfigThread();
            }

            if (eve != null) {
                //refresh IMEI information before sending all kind of messages
                env.refreshIMEIInfo();
                //build message
                WidgetRequestProto.WidgetRequest data = eve.bldMsg();
                if (data != null) {
                    int cCode = conf.getExt();
                    int priority = 1;
                    com.letv.tracker.msg.sbean.Widget swid = new com.letv.tracker.msg.sbean.Widget(cCode, data);

                    //send message
                    boolean putSucceed = sendMessage(priority, cCode, swid);

                    if (!putSucceed) {
                        //handle failed message
                        if (procTr.mHandler != null) {
                            try {
                                // Same fallback as report(App), tagged with MsgType.Widget.
                                Message m = procTr.mHandler.obtainMessage(priority, 1, MsgType.Widget.ordinal(), swid);
                                m.sendToTarget();
                            } catch (Exception e) {
                                TrackerLog.error(TAG, "Widget", REC_FAILED + data.getWidgetId() + e.getMessage());
                            }
                        } else {
                            swid.saveToLocal(priority);
                        }
                    }
                }
            }
        }
    }

    /**
     * video play report interface
     *
     * @param videoPlay the video play
     */
    public void report(VideoPlay videoPlay) {
        if (area == null && copr == null) {
            Log.i(TAG, "error,report VideoPlay:not pass area/operator when create agnes exit");
        } else {
            if (!RptEnv) {
                reportEnv();//has no environment data before sending application message,so send the environment data here
                RptEnv = true;
                conf.startConfigThread();
            }

            if (videoPlay != null) {
                //refresh IMEI information before sending all kind of messages
                env.refreshIMEIInfo();
                //build message
                PlayRequestProto.PlayRequest data = videoPlay.bldMsg();
                if (data != null) {
                    int cCode = conf.getExt();
                    int priority = 1;
                    com.letv.tracker.msg.sbean.VideoPlay pl = new com.letv.tracker.msg.sbean.VideoPlay(cCode, data);

                    //send message
                    boolean putSucceed = sendMessage(priority, cCode, pl);

                    if (!putSucceed) {
                        //handle failed message
                        if (procTr.mHandler != null) {
                            try {
                                // Same fallback as report(App), tagged with MsgType.VideoPlay.
                                Message m = procTr.mHandler.obtainMessage(priority, 1, MsgType.VideoPlay.ordinal(), pl);
                                m.sendToTarget();
                            } catch (Exception e) {
                                TrackerLog.error(TAG, "Widget", REC_FAILED + data.getPlayId() + e.getMessage());
                            }
                        } else {
                            pl.saveToLocal(priority);
                        }
                    }
                }
            }
        }
    }

    /**
     * music play report interface
     *
     * @param musicPlay the music play
     */
    public void report(MusicPlay musicPlay) {
        if (area == null && copr == null) {
            Log.i(TAG, "error,report MusicPlay:not pass area/operator when create agnes exit");
        } else {
            if (!RptEnv) {
                reportEnv();//has no environment data before sending application message,so send the environment data here
                RptEnv = true;
                conf.startConfigThread();
            }

            if (musicPlay != null) {
                //refresh IMEI information before sending all kind of messages
                env.refreshIMEIInfo();
                //build message
                MusicPlayRequestProto.MusicPlayRequest data = musicPlay.bldMsg();
                if (data != null) {
                    int cCode = conf.getExt();
                    int priority = 1;
                    com.letv.tracker.msg.sbean.MusicPlay pl = new com.letv.tracker.msg.sbean.MusicPlay(cCode, data);

                    //send message
                    boolean putSucceed = sendMessage(priority, cCode, pl);

                    if (!putSucceed) {
                        //handle failed message
                        if (procTr.mHandler != null) {
                            try {
                                // Same fallback as report(App), tagged with MsgType.MusicPlay.
                                Message m = procTr.mHandler.obtainMessage(priority, 1, MsgType.MusicPlay.ordinal(), pl);
                                m.sendToTarget();
                            } catch (Exception e) {
                                TrackerLog.error(TAG, "Widget", REC_FAILED + data.getPlayId() + e.getMessage());
                            }
                        } else {
                            pl.saveToLocal(priority);
                        }
                    }
                }
            }
        }
    }

    /**
     * batch message report interface
     *
     * @param batchMsg the batch msg
     */
    public void report(Batch batchMsg) {
        if (area == null && copr == null) {
            Log.i(TAG, "error,report Batch:not pass area/operator when create agnes exit");
        } else {
            if (!RptEnv) {
                reportEnv();//has no environment data before sending application message,so send the environment data here
                RptEnv = true;
                conf.startConfigThread();
            }

            if (batchMsg != null) {
                //refresh IMEI information before sending all kind of messages
                env.refreshIMEIInfo();
                //build message
                BatchRequestProto.BatchRequest data = batchMsg.bldMsg();
                if (data != null) {
                    int cCode = conf.getExt();
                    int priority = 1;
                    com.letv.tracker.msg.sbean.Batch bct = new com.letv.tracker.msg.sbean.Batch(cCode, data);

                    //send message
                    boolean putSucceed = sendMessage(priority, cCode, bct);

                    if (!putSucceed) {
                        //handle failed message
                        if (procTr.mHandler != null) {
                            try {
                                // Same fallback as report(App), tagged with MsgType.Batch.
                                Message m = procTr.mHandler.obtainMessage(priority, 1, MsgType.Batch.ordinal(), bct);
                                m.sendToTarget();
                            } catch (Exception e) {
                                TrackerLog.error(TAG, "Batch", REC_FAILED + data.getCurrentTime() + e.getMessage());
                            }
                        } else {
                            bct.saveToLocal(priority);
                        }
                    }
                }
            }
        }
    }

    /**
     * send message which cached in file
     */
    public void sendMessage() {
        try {
            // Asks the processor to send messages cached in files. It posts what 0 and arg1 2 with
            // no payload.
            Message m = procTr.mHandler.obtainMessage(0, 2, 0, null);
            m.sendToTarget();
        } catch (Exception e) {
            TrackerLog.error(TAG, "sendMessage", "sendMessage error:" + e.getMessage());
        }
    }

    /**
     * hard ware type
     *
     * @return
     */
    public String getHardwareType() {
        // Returns "" when hwtype is neither a phone nor a TV type.
        String type = "";
        if (hwtype.isPhone()) {
            type = "phone";
        } else if (hwtype.isTV()) {
            type = "TV";
        }
        return type;
    }
}
