package com.letv.euitransfer.receive;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.receive.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accessibility service that clicks buttons in the system package installer, but only while
 * auto-install is enabled in the application. It handles no messages itself: handleMessage always
 * returns false.
 */
public class AcsInstallService extends AccessibilityService implements Handler.Callback {

    private static final String TAG = "AcsInstallService";
    private static final String PKG_INSTALLER_NAME = "com.android.packageinstaller";
    private static final String GOOGLE_INSTALL_NAME = "com.google.android.packageinstaller";

    private static final String TV_WIDGET_NAME = "android.widget.TextView";
    private static final String BTN_WIDGET_NAME = "android.widget.Button";
    private Handler mHandler;
    private String btnString;
    private String doneString;

    private HashMap<Integer, Boolean> handleMap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(this);
        // Regex alternation of every button caption that may be clicked, built as "(a|b|c|d|e|f)"
        // from six string resources. The captions therefore follow the device language.
        // canMatchString needs the whole caption to equal one of them.
        btnString = "(" + getString(R.string.le_acs_install) + "|" + getString(R.string.le_acs_complete) + "|" + getString(R.string.le_acs_yunxu) + "|" + getString(R.string.le_acs_commit) + "|" + getString(R.string.le_acs_delete) + "|" + getString(R.string.le_acs_next) + ")";
        // Subset of the captions above that mark a finished step. Clicking a button whose text
        // matches one of these sends the "intent_one_installed" broadcast.
        doneString = "(" + getString(R.string.le_acs_complete) + "|" + getString(R.string.le_acs_commit) + "|" + getString(R.string.le_acs_delete) + ")";
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.e(TAG, "onAccessibilityEvent" + event.getPackageName());
        // Every event is ignored unless auto-install is on, so the service can stay enabled
        // without acting.
        if (!TransferApplication.getInstance().isAutoInstall()) {
            return;
        }
        doProcess(event);
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    private void processAcsEvent(AccessibilityEvent event) {
        if (!event.getPackageName().equals(PKG_INSTALLER_NAME)) {
            return;
        }

        final int eventType = event.getEventType();
        AccessibilityNodeInfo nodeInfo = getRootInActiveWindow();

        LogUtils.i(TAG, " event type :" + eventType);
        if(null != nodeInfo){
            if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                // Window ids that were already acted on are remembered here. Further state or
                // content events for the same window then don't click a second time. Entries are
                // never removed.
                if (handleMap.get(event.getWindowId()) == null) {
                    boolean handled = iterateNodesAndHandle(nodeInfo);
                    if (handled) {
                        LogUtils.i(TAG, " ~~~~ handle event ");
                        handleMap.put(event.getWindowId(), true);
                    }
                } else {
                    LogUtils.i(TAG, " ~~~~ added in map ");
                }
            }
        }
    }

    /**
     * Depth-first search for the first Button whose text exactly equals the install or complete
     * caption. The matching button is clicked and the search stops. Returns false for a null node
     * or when nothing matches.
     */
    private boolean iterateNodesAndHandle(AccessibilityNodeInfo nodeInfo) {
        if (nodeInfo != null) {
            final int count = nodeInfo.getChildCount();
            if (nodeInfo.getClassName().equals(BTN_WIDGET_NAME)) {
                String info = nodeInfo.getText().toString();
                if (info.equals(getString(R.string.le_acs_install))) {
                    LogUtils.i(TAG, "install perform click");
                    nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    return true;
                } else if (info.equals(getString(R.string.le_acs_complete))) {
                    LogUtils.i(TAG, "complete perform click");
                    nodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);

                    int windowid = nodeInfo.getWindowId();
                    LogUtils.i(TAG, "'complete' window id :" + windowid);
                    return true;
                }
            }

            for (int i = 0; i < count; i++) {
                AccessibilityNodeInfo childNodeInfo = nodeInfo.getChild(i);

                boolean pass = iterateNodesAndHandle(childNodeInfo);
                if (pass) {
                    return true;
                }
            }
        }
        return false;
    }

    private void doProcess(AccessibilityEvent event) {
        // Events that have no source node are skipped.
        if (event.getSource() == null) return;

        doClick(event, PKG_INSTALLER_NAME, btnString);
    }

    private void doClick(AccessibilityEvent event, String installPackageName, String text) {
        // Both installer package names are accepted.
        if (event.getPackageName().equals(installPackageName) || event.getPackageName().equals(GOOGLE_INSTALL_NAME)) {
            AccessibilityNodeInfo note = getRootInActiveWindow();
            if (note != null) {
                // The search starts at the active window's root, not at the event source. Buttons
                // outside the changed subtree can therefore be found.
                AccessibilityNodeInfo buttonInfo = matchNoteByTypeAndDes(note, BTN_WIDGET_NAME, text);
                if (buttonInfo != null) {
                    buttonInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    // The broadcast fires only after a "done" caption was clicked, so one
                    // broadcast is sent per finished install screen.
                    if (canMatchString(doneString, buttonInfo.getText().toString())) {
                        Intent myIntent = new Intent("intent_one_installed");
                        sendBroadcast(myIntent);
                    }
                }
            }
        }
    }

    /**
     * Tests whether des as a whole matches the regex str. A pattern that fails to compile gives
     * false instead of throwing.
     */
    private boolean canMatchString(String str, String des) {
        Log.e("installService", str + "--" + des);
        boolean flag = false;
        try {
            Pattern p = Pattern.compile(str);
            Matcher m = p.matcher(des);
            flag = m.matches();
        } catch (Exception e) {

        }
        return flag;
    }

    /**
     * Breadth-first search. tmpList grows while it is walked, so it works as the queue. The root
     * itself is never tested, only its descendants. Null children are queued and then skipped when
     * reached. Returns the first node of className whose text fully matches the regex des, or
     * null.
     */
    private AccessibilityNodeInfo matchNoteByTypeAndDes(AccessibilityNodeInfo rootInfo, String className, String des) {
        List<AccessibilityNodeInfo> tmpList = new ArrayList<>();
        tmpList.add(rootInfo);
        for (int j = 0; j < tmpList.size(); j++) {
            AccessibilityNodeInfo tmpParent = tmpList.get(j);
            if (null != tmpParent) {
                for (int i = 0; i < tmpParent.getChildCount(); i++) {
                    AccessibilityNodeInfo child = tmpParent.getChild(i);
                    if (child != null && child.getClassName().equals(className) && child.getText() != null) {
                        if (canMatchString(des, child.getText().toString())) {
                            return child;
                        }
                    }
                    tmpList.add(child);
                }
            }
        }
        return null;
    }

    /**
     * Same breadth-first walk as matchNoteByTypeAndDes. Instead of a regex match, it compares des
     * by equals() with the content description or the text.
     */
    private AccessibilityNodeInfo findNoteByTypeAndDes(AccessibilityNodeInfo rootInfo, String className, String des) {
        List<AccessibilityNodeInfo> tmpList = new ArrayList<AccessibilityNodeInfo>();
        tmpList.add(rootInfo);
        for (int j = 0; j < tmpList.size(); j++) {
            AccessibilityNodeInfo tmpParent = tmpList.get(j);
            if (null != tmpParent) {
                for (int i = 0; i < tmpParent.getChildCount(); i++) {
                    AccessibilityNodeInfo child = tmpParent.getChild(i);
                    if (child != null && child.getClassName().equals(className)) {
                        if (des.equals(child.getContentDescription()) || des.equals(child.getText())) {
                            return child;
                        }
                    }
                    tmpList.add(child);
                }
            }
        }
        return null;
    }
}
