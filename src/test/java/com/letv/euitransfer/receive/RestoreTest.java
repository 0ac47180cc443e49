/*
 * Runs a restore end to end on one Robolectric phone. First the real SendService backs up
 * contacts, calls and messages to files. Fresh stores then act as the receiving phone, and
 * RestoreActivity imports those files while the test answers the SMS role request, the APK install
 * through AcsInstallService, and the permission prompts. The hand-off state sits in
 * TransferApplication's shared lists: received fills them as the previous screen would, and backUp
 * empties its own entries when it is done. Results are checked through the restore list's rows and
 * through direct queries on the fake providers.
 */
package com.letv.euitransfer.receive;

import static com.letv.euitransfer.Phone.idleUntil;
import static com.letv.euitransfer.Phone.insert;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.letv.euitransfer.Phone;
import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.SendService;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.euitransfer.receive.data.TypeInfo;
import com.letv.euitransfer.receive.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The receiving phone's RestoreActivity over the files the sender's SendService backed up, with the
 * host's parts (default-SMS role, accessibility setting, package installer, permissions) played here.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with empty stores; sentDataIsRestored replaces them a second time
        // partway through.
        Phone.newPhone();
    }

    @Test
    public void sentDataIsRestored() throws Exception {
        Phone.addContact("张三", "13800000000");
        Phone.addContact("John Smith", "555 0100");
        insert(Uri.parse("content://sms/inbox"), "address", "10086", "body", "你好", "date", 1000, "read", 1);
        insert(Uri.parse("content://sms/sent"), "address", "10010", "body", "ok", "date", 2000, "read", 1);
        insert(CallLog.Calls.CONTENT_URI, "number", "10086", "date", 1000, "duration", 5, "type", 1);
        // A second call with another type and a zero duration, so the call log holds two differing
        // entries.
        insert(CallLog.Calls.CONTENT_URI, "number", "10010", "date", 2000, "duration", 0, "type", 3);
        // backUp must run before the stores are replaced below, because it reads these rows into
        // files.
        backUp();

        // The receiving phone: its call log already holds the first call; one app came too.
        Phone.newPhone();
        // The same call as the sender's first one is already present on the receiving side.
        insert(CallLog.Calls.CONTENT_URI, "number", "10086", "date", 1000, "duration", 5, "type", 1);
        // External storage is reported as mounted before FileUtils.createDir is used for the APK's
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = new File(FileUtils.createDir(), "game.apk");
        // Two bytes are enough because setPackageArchiveInfo provides what parsing the archive
        // would return.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.versionCode = 2;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), game);
        // Both write permissions are held, so unlike the other test no permission request comes
        // up.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALL_LOG);
        // This is the SMS app before the restore; the last assertions expect the role to be handed
        // back to it.
        ShadowSms.setDefaultSmsPackage("com.android.mms");
        // Accessibility is on, and the enabled list names another service and then this app's
        // AcsInstallService, joined by a colon as the setting stores them.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.reader/.Reader:" + app.getPackageName() + "/" + AcsInstallService.class.getName());
        AcsInstallService acs = Robolectric.buildService(AcsInstallService.class).create().get();
        // Auto-install is off until the restore screen runs: the service leaves the installer alone.
        assertEquals(Arrays.asList(), installerScreen(acs, R.string.le_acs_install));
        // Two of each stored kind plus one apk, matching the single game.apk name that received
        // puts in the APK list.
        received("contact", "2", "calls", "2", "sms", "2", "apk", "1");

        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        // Running the looper lets the screen start its role request.
        shadowOf(Looper.getMainLooper()).idle();
        // The role dialog: the user makes this app the SMS app.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(app.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // The default package is changed before the result comes in, so the screen finds itself
        // the SMS app when it checks.
        ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);

        // The system installer gets the APK; the service presses Install, and Done once it is installed, which
        // lets the restore go on.
        idleUntil(RestoreTest::installerAwaited);
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        List<Integer> click = Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK);
        // The button captioned Install must get exactly one click.
        assertEquals(click, installerScreen(acs, R.string.le_acs_install));
        shadowOf(Looper.getMainLooper()).idle();
        // The worker is still parked after the click, so the restore goes on only once the package
        // is really installed.
        assertTrue(installerAwaited());
        shadowOf(app.getPackageManager()).installPackage(game);
        assertEquals(click, installerScreen(acs, R.string.le_acs_complete));
        idleUntil(() -> screen.findViewById(R.id.restore_end_btn).isEnabled());
        // Each row shows its kind and count once its import ends; one row appears for each
        // received kind.
        assertEquals("Contacts 2|Call log 2|Messages 2|Apps 1|", rows(screen));
        assertEquals("张三|13800000000|John Smith|555 0100|", column(ContactsContract.Data.CONTENT_URI, "data1"));
        // Two calls and not three, so the call that was already on this phone is not added again.
        assertEquals("10086 1000|10010 2000|", column(CallLog.Calls.CONTENT_URI, "number || ' ' || date"));
        assertEquals("1 10086 你好|2 10010 ok|", column(Uri.parse("content://sms"), "type || ' ' || address || ' ' || body"));
        // The SMS role goes back to the app that had it.
        Intent giveBack = shadowOf(screen).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, giveBack.getAction());
        assertEquals("com.android.mms", giveBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void deniedAndBrokenKindsAreMarkedAndTheRestImported() throws Exception {
        // Another phone sent a vCard 3.0 card; its messages file lacks a key.
        File dir = new File(FileUtils.getCachePath());
        // The restore reads from this cache folder; this test writes the three files there itself
        // instead of running a backup.
        dir.mkdirs();
        // The card's N, FN and TEL lines must give the name and number rows checked at the end.
        Files.write(new File(dir, Constants.VCF_NAME).toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;;;\r\n"
                + "FN:Jane Doe\r\nTEL;TYPE=CELL:555-0100\r\nEND:VCARD\r\n").getBytes(UTF_8));
        Files.write(new File(dir, Constants.CALL_NAME).toPath(),
                "[{\"type\":\"1\",\"number\":\"10086\",\"date\":\"1\",\"duration\":\"5\"}]".getBytes(UTF_8));
        // Because of this entry, the messages row must end with the le_type_denied text and the
        // SMS store must stay empty.
        Files.write(new File(dir, Constants.MSG_NAME).toPath(),
                "[{\"read\":1,\"date\":\"1\",\"type\":\"1\",\"address\":\"10086\"}]".getBytes(UTF_8));
        // Only contact writing is held, so the screen must ask for the call log permission alone.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        received("contact", "1", "calls", "1", "sms", "1");

        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_CALL_LOG),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // The refusal comes back with code 17; the call log is then marked denied instead of
        // imported.
        screen.onRequestPermissionsResult(17, new String[] {Manifest.permission.WRITE_CALL_LOG},
                new int[] {PackageManager.PERMISSION_DENIED});
        idleUntil(() -> screen.findViewById(R.id.restore_end_btn).isEnabled());

        String failed = app.getString(R.string.le_type_denied);
        // The denied call log and the broken messages show the same text, and there is no Apps row
        // because no apk kind was received.
        assertEquals("Contacts 1|Call log " + failed + "|Messages " + failed + "|", rows(screen));
        assertEquals("Jane Doe|555-0100|", column(ContactsContract.Data.CONTENT_URI, "data1"));
        assertEquals("", column(CallLog.Calls.CONTENT_URI, "number"));
        assertEquals("", column(Uri.parse("content://sms"), "body"));
    }

    /** The installer shows a screen with one button; returns what the service did to the button. */
    private static List<Integer> installerScreen(AcsInstallService acs, int caption) {
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setClassName("android.widget.Button");
        button.setText(acs.getString(caption));
        shadowOf(window).addChild(button);
        shadowOf(acs).setRootInActiveWindow(window);
        // A window state change from the package installer, with the button as its source and the
        // window as the active root, is delivered straight to the service.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.packageinstaller");
        shadowOf(event).setSourceNode(button);
        acs.onAccessibilityEvent(event);
        // Empty when the service left the button alone, or a single ACTION_CLICK when it pressed
        // it.
        return shadowOf(button).getPerformedActions();
    }

    /** Each restore row as "kind state|". */
    private static String rows(RestoreActivity screen) {
        ListView list = screen.findViewById(R.id.restore_listView);
        // populateItems makes the list build its rows, so getChildAt returns them.
        shadowOf(list).populateItems();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.restore_type)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.restore_percent)).getText()).append('|');
        }
        return rows.toString();
    }

    private String column(Uri uri, String column) {
        StringBuilder values = new StringBuilder();
        // Rows come back in _id order, which is insertion order; FakeTelephonyProvider passes the
        // projection to SQLite, so the call and message columns can be SQL expressions.
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, null, null, "_id")) {
            while (c.moveToNext()) {
                values.append(c.getString(0)).append('|');
            }
        }
        return values.toString();
    }

    /** True once the installer step waits for the installer's answer. */
    private static boolean installerAwaited() {
        // Scans every live thread's stack for one in the WAITING state with an importFile frame on
        // it.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.WAITING
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("importFile")));
    }

    /** What ProgressActivity hands on once the whole list came: kinds with counts, file headers, APK names. */
    private static void received(String... kindCounts) {
        ArrayList<TypeInfo> types = new ArrayList<>();
        ArrayList<FileHeader> headers = new ArrayList<>();
        for (int i = 0; i < kindCounts.length; i += 2) {
            String kind = kindCounts[i];
            // Any kind other than contact or sms, apk included, maps to the call file name; for
            // apk the header path below is left empty instead.
            String name = kind.equals("contact") ? Constants.VCF_NAME : kind.equals("sms") ? Constants.MSG_NAME : Constants.CALL_NAME;
            // The size is fixed at 100 and the count is the argument that follows the kind.
            types.add(new TypeInfo(kind, "100", kindCounts[i + 1]));
            headers.add(new FileHeader(kind.equals("apk") ? "" : FileUtils.getCachePath() + "/" + name, "100", kind,
                    kindCounts[i + 1]));
        }
        TransferApplication.getInstance().setTypeInfos(types);
        TransferApplication.getInstance().setFhs(headers);
        // The APK list is always just game.apk, whatever kinds were passed.
        TransferApplication.getInstance().setApkFiles(new ArrayList<>(Arrays.asList("game.apk")));
    }

    /** The sender's SendService backs up the chosen contacts, call log and messages; 104 says all are ready. */
    private static void backUp() throws Exception {
        List<HolderItem> chosen = TransferApplication.getInstance().getCategoryDataList();
        // Ids 1 to 3 mark the three kinds as chosen in the shared list; they are cleared at the
        // end, so later steps start with nothing chosen.
        for (int id = 1; id <= 3; id++) {
            chosen.add(new HolderItem(id, "", null, false, 0));
        }
        List<Integer> heard = new ArrayList<>();
        // Message 1 carries a replyTo messenger on the main looper, which records every reply's
        // what value.
        Message hello = Message.obtain(null, 1);
        hello.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> heard.add(m.what)));
        // startCommand runs onStartCommand with flags 0 and start id 1 before the binding.
        ServiceController<SendService> service = Robolectric.buildService(SendService.class).create().startCommand(0, 1);
        // onBind(null) returns the service's messenger binder, through which the hello message is
        // sent.
        new Messenger(service.get().onBind(null)).send(hello);
        idleUntil(() -> heard.contains(104));
        // The service is destroyed once 104 has been heard, before the test replaces the stores it
        // backed up.
        service.destroy();
        chosen.clear();
    }
}
