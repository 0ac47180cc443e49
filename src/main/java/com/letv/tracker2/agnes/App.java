package com.letv.tracker2.agnes;

import com.letv.tracker.msg.RequestBuilder;
import com.letv.tracker.msg.bean.Action;
import com.letv.tracker.msg.bean.Version;
import com.letv.tracker.msg.proto.AppRequestProto;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.util.TrackerLog;
import com.letv.tracker2.enums.AppStore;
import com.letv.tracker2.enums.AppType;
import com.letv.tracker2.enums.EventType;
import com.letv.tracker2.enums.Key;
import com.letv.tracker2.enums.LeUIApp;
import com.letv.tracker2.enums.TriggerSourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Collects pending user, store, actions and properties for one application. bldMsg drains them
 * into a single request.
 */
public final class App {
    private static final String TAG = "AgnesTracker_App";

    private String userId; //user id
    /**
     * True only while userId has changed since the last bldMsg. bldMsg sends the id once and then
     * clears the flag.
     */
    private boolean userChanged = false;

    private AppStore appStore;
    /**
     * True only while the store has changed since the last bldMsg. It is cleared once the store is
     * sent.
     */
    private boolean storeChanged = false;

    /**
     * A HashMap, so properties appear in the request in no particular order. A repeated key
     * overwrites the earlier value.
     */
    private Map<String, String> props = new HashMap<String, String>();
    private List<Action> acts = new ArrayList<Action>();
    private Version version;
    private long timestamp;

    private String id;
    private String runId;
    /**
     * get app id
     *
     * @return
     */
    public String getId() {
        return id;
    }


    /**
     * get app run id
     *
     * @return
     */
    public String getRunId() {
        return runId;
    }

    /**
     * get version
     *
     * @return
     */
    public Version getVersion() {
        return version;
    }

    /***
     * ctor
     * @param id [app id]; ids that belong to AppType or LeUIApp get the prefix "ERR:"
     */
    App(String id) {
        // Ids that match an AppType or LeUIApp id are stored as "ERR:" plus the id, so a free-form
        // id never equals an enum id.
        if (!AppType.isExsited(id) && !LeUIApp.isExsited(id)) {
            version = new Version();
            this.id = id;
        } else {
            version = new Version();
            this.id = "ERR:" + id;
        }
        // A fresh random UUID with its dashes removed, giving 32 hex characters. Each App instance
        // has its own runId.
        runId = UUID.randomUUID().toString().replace("-", "");
        // Captured once at construction. Every message built by this App carries this same
        // currentTime.
        timestamp = System.currentTimeMillis();
    }

    /***
     *
     * @param appType enum type data
     */
    App(AppType appType) {
        version = new Version();
        id = appType.getAppId();
        runId = UUID.randomUUID().toString().replace("-", "");
        timestamp = System.currentTimeMillis();
    }

    /***
     *
     * @param leApp enum type data
     */
    App(LeUIApp leApp) {
        version = new Version();
        id = leApp.getId();
        runId = UUID.randomUUID().toString().replace("-", "");
        timestamp = System.currentTimeMillis();
    }

    /**
     * [unify user account]
     *
     * @param uid
     */
    public void setSignedUserId(String uid) {
        userId = uid;
        // A null id turns the pending flag off, so bldMsg never passes null to setUserId.
        if (uid == null) {
            userChanged = false;
        } else {
            userChanged = true;
        }
    }

    /**
     * [unify user account]
     *
     * @return user id
     */
    public String getSignedUserId() {
        return userId;
    }

    /**
     * set the application store what the application belong to
     *
     * @param store [googlemarket,wandoujia]
     */
    public void setAppStore(AppStore store) {
        appStore = store;
        storeChanged = true;
    }

    /**
     * get the application store what the application belong to
     *
     * @return application store
     */
    public String getAppStore() {
        return appStore.toString();
    }

    /***
     *
     * @param ch [channel id]
     */
    public void setChannel(String ch) {
        if (ch != null) {
            props.put("channel", ch);
        }
    }

    /***
     *
     * @param from [entrance]
     */
    public void setStartFrom(String from) {
        if (from != null) {
            props.put("startFrom", from);
        }
    }

    /***
     *
     * @param trsrc [trigger resource type]
     */
    public void setTriggerSource(TriggerSourceType trsrc) {
        props.put("agnes_triggersource", trsrc.getId());
    }

    /**
     * [custom property] if propName exists in the enum type named Key,
     * add prefix "ERR:" to the parameter propName
     *
     * @param propName
     * @param propValue
     */
    public void addProp(String propName, String propValue) {
        if (!Key.isExsited(propName)) {
            // A null value is stored as "", because the property builder takes a non-null string.
            props.put(propName, propValue == null ? "" : propValue);
        } else {
            props.put("ERR:" + propName, propValue == null ? "" : propValue);
        }
    }

    /**
     * [custom property] stored under the key id of the Key enum
     *
     * @param propName  of the Key eunm
     * @param propValue
     */
    public void addProp(Key propName, String propValue) {
        props.put(propName.getKeyId(), propValue == null ? "" : propValue);
    }

    /**
     * [custom stats] if propName exists in the enum type named Key,
     * add prefix "ERR:stats_" to the parameter propName, otherwise "stats_"
     *
     * @param propName
     * @param propValue
     */
    public void addStats(String propName, String propValue) {
        if (!Key.isExsited(propName)) {
            // For example, addStats("load", "12") stores "stats_load". A name that exists in Key
            // is stored as "ERR:stats_" plus the name.
            props.put("stats_" + propName, propValue == null ? "" : propValue);
        } else {
            props.put("ERR:stats_" + propName, propValue == null ? "" : propValue);
        }
    }

    /**
     * [custom stats] stored under "stats_" plus the key id of the Key enum
     *
     * @param propName
     * @param propValue
     */
    public void addStats(Key propName, String propValue) {
        props.put("stats_" + propName.getKeyId(), propValue == null ? "" : propValue);
    }

    /**
     * get property
     *
     * @return
     */
    public Map<String, String> getProps() {
        return props;
    }

    /**
     * [launch application] events
     */
    public void run() {
        Action action = new Action("run");
        acts.add(action);
    }

    /**
     * [loading process]
     */
    public void ready() {
        Action action = new Action("ready");
        acts.add(action);
    }

    /**
     * [move to background] events
     */
    public void deactive() {
        Action action = new Action("deactive");
        acts.add(action);
    }

    /**
     * [move to background] events
     *
     * @param location
     */
    public void deactive(String location) {
        Action action = new Action("deactive");
        action.setDes(location);
        acts.add(action);
    }

    /**
     * [exit application] events
     */
    public void exit() {
        Action action = new Action("exit");
        acts.add(action);
    }

    /**
     * [exit application] events
     *
     * @param location
     */
    public void exit(String location) {
        Action action = new Action("exit");
        action.setDes(location);
        acts.add(action);
    }

    /**
     * [login] events
     *
     * @param username
     */
    public void login(String username) {
        Action action = new Action("login");
        action.setDes(username);
        acts.add(action);
        // The action is recorded before the user id is set. The next message therefore carries
        // both the login action and the user id.
        setSignedUserId(username);
    }

    /**
     * [logout] events
     */
    public void logout() {
        Action action = new Action("logout");
        // The current user is captured as the action's description before it is cleared.
        action.setDes(getSignedUserId());
        acts.add(action);
        setSignedUserId(null);
    }

    /**
     * [customized application events]
     *
     * @param type enum type of EventType
     * @return
     */
    public Event createEvent(EventType type) {
        // The event inherits this App's id, runId and version.
        return new Event(id, runId, version, type);
    }

    /**
     * [customized application events]
     * if type exists in the enum named EventType, then
     * add prefix string "ERR:" to the parameter type
     *
     * @param type event type name
     * @return
     */
    public Event createEvent(String type) {
        // Names that exist in EventType become "ERR:" plus the name, keeping free-form names apart
        // from enum names.
        if (!EventType.isExsited(type)) {
            return new Event(id, runId, version, type);
        } else {
            return new Event(id, runId, version, "ERR:" + type);
        }
    }

    /**
     * [widget event] is a special name for click event
     *
     * @param widgetId
     * @return
     */
    public Widget createWidget(String widgetId) {
        return new Widget(id, runId, version, widgetId);
    }

    /***
     * [video play event] events
     * @return
     */
    public VideoPlay createVideoPlay() {
        return new VideoPlay(id, runId, version);
    }

    /***
     * [music play event] events
     * @return
     */
    public MusicPlay createMusicPlay() {
        return new MusicPlay(id, runId, version);
    }

    /**
     * build application message
     *
     * @return
     */
    public AppRequestProto.AppRequest bldMsg() {
        AppRequestProto.AppRequest ar = null;
        try {
            AppRequestProto.AppRequest.Builder ab = AppRequestProto.AppRequest.newBuilder();
            // A request is built only if something is pending or the version is complete.
            // Otherwise the method returns null.
            boolean anyUpdate = false;
            if (userChanged) {
                ab.setUserId(userId);
                anyUpdate = true;
                userChanged = false;
            }
            if (storeChanged) {
                ab.setAppStore(getAppStore());
                anyUpdate = true;
                storeChanged = false;
            }
            if (!acts.isEmpty()) {
                for (Action ac : acts) {
                    CommonMsgProto.CommonMsg.Action ca = RequestBuilder.buildAction(ac);
                    ab.addActions(ca);
                }
                // Actions are cleared as soon as they are copied. Each action is sent at most
                // once.
                acts.clear();
                anyUpdate = true;
            }
            if (!props.isEmpty()) {
                for (Map.Entry<String, String> prop : props.entrySet()) {

                    CommonMsgProto.CommonMsg.Property.Builder cp = CommonMsgProto.CommonMsg.Property.newBuilder();
                    cp.setKey(prop.getKey());
                    cp.setValue(prop.getValue());
                    ab.addProps(cp);
                }
                props.clear();
                anyUpdate = true;
            }
            // A version with its required fields always counts as an update. With a complete
            // version every call yields a request, even when nothing else is pending.
            if (version.hasRequiredFields()) {
                anyUpdate = true;
            }

            if (anyUpdate) {
                if (version.hasRequiredFields()) {
                    CommonMsgProto.CommonMsg.Version ver = RequestBuilder.buildVersion(version);
                    ab.setAppVersion(ver);
                }
                ab.setCurrentTime(timestamp);
                ab.setAppId(id);

                // app_run_id is added after the caller's properties have been cleared, so it
                // appears in every built request.
                CommonMsgProto.CommonMsg.Property.Builder cp = CommonMsgProto.CommonMsg.Property.newBuilder();
                cp.setKey("app_run_id");
                cp.setValue(runId);
                ab.addProps(cp);
                String startid = RequestBuilder.getStartId();
                // Agnes.getInstance() creates the default singleton, with PHONE_COMMON and CN, if
                // none exists yet.
                String type = Agnes.getInstance().getHardwareType();
                ab.setStartId(startid);
                ab.setHardwareType(type);
                ar = ab.build();
                ar = RequestBuilder.addAgnesFields(ar, false);
            } else {
                TrackerLog.log(TAG, "", "app:" + id + ",empty message");
            }
        } catch (Exception e) {
            // Any exception returns null. Pending fields already cleared above are not restored.
            TrackerLog.error(TAG, "", "failed to build app request", e);
        }

        return ar;
    }
}
