/*
 * Opens screens directly by class with explicit intents and checks what each shows and where its
 * buttons lead: the guide reached from the setup wizard, install help, platform choice, the
 * completion summary and the send preparation list. Screens that load in the background run with
 * AsyncTask work diverted into the background list, so settle can run that work on the test thread
 * and drain the main looper in turns until no new work is queued. openPrepareSend and scanAndJoin
 * build on each other to reach the joined network step, which either starts the send screen or,
 * when a backup cannot be written, shows a failure toast.
 */
package com.letv.euitransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.letv.euitransfer.flash.PrepareSendActivity;
import com.letv.euitransfer.flash.SendProcessActivity;
import com.letv.euitransfer.flash.adapter.PrepareAdapter;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.utils.WifiAdmin;
import com.letv.euitransfer.receive.CompleteActivity;
import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.HotspotServerActivity;
import com.letv.euitransfer.receive.InstallAssistActivity;
import com.letv.euitransfer.receive.PlatformSelectActivity;
import com.letv.euitransfer.transfer.TwoPhones;
import com.letv.shared.widget.LeBottomSheet;
import com.letv.zxing.QRcodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screens that other apps or no screen of this version start, opened by explicit intents. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class OutsideScreensTest {
    /**
     * Both storage permissions, granted together or answered as a pair by several tests.
     */
    private static final String[] SD = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the executor override in openPrepareSend; each entry is one AsyncTask's work, held
     * until settle runs it.
     */
    private final List<Runnable> background = new ArrayList<>();

    @Test
    public void wizardOpensTheGuideWhoseButtonOpensTheHotspotAndEndsWithItsResult() {
        shadowOf(app).grantPermissions(SD);
        Intent fromWizard = new Intent().setClassName(app.getPackageName(), FromGuideActivity.class.getName());
        // The wizard can start the guide from outside only if the manifest exports it, so the
        // resolved activity info is checked first.
        assertTrue(app.getPackageManager().resolveActivity(fromWizard, 0).activityInfo.exported);
        FromGuideActivity guide = Robolectric.buildActivity(FromGuideActivity.class, fromWizard).setup().get();
        View eui = guide.findViewById(R.id.eui_receive);
        assertTrue(eui.isEnabled());

        eui.performClick();
        // The click starts the hotspot screen for a result, so it shows up as the next started for
        // result intent, not as a plain start.
        ShadowActivity.IntentForResult hotspot = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(HotspotServerActivity.class.getName(), hotspot.intent.getComponent().getClassName());
        // CLIENT_PLATFORM is a static that the click sets; this button must leave it at 1.
        assertEquals(1, Consts.CLIENT_PLATFORM);
        // the receive chain ends done: the guide hands RESULT_OK back to the wizard
        shadowOf(guide).receiveResult(hotspot.intent, Activity.RESULT_OK, null);
        // receiveResult runs the guide's onActivityResult, which must finish the guide and pass
        // RESULT_OK on as its own result.
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
    }

    @Test
    public void guideAsksForStorageThenOpensTheHotspotOrEndsWithResultOne() {
        // No permission is granted here, so creation asks for storage and the ios button stays
        // disabled until the answer comes.
        FromGuideActivity guide = Robolectric.buildActivity(FromGuideActivity.class).setup().get();
        assertFalse(guide.findViewById(R.id.ios_receive).isEnabled());
        assertEquals(16, shadowOf(guide).getLastRequestedPermission().requestCode);
        // The refusal is answered with the same code 16 the screen asked with.
        guide.onRequestPermissionsResult(16, SD, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof LeBottomSheet);
        // Pressing OK on the bottom sheet must finish the guide with result code 1.
        TwoPhones.tapDialogButton(app.getString(android.R.string.ok));
        assertTrue(guide.isFinishing());
        assertEquals(1, shadowOf(guide).getResultCode());

        // A fresh guide is built before the grant, so it also asks at creation; the grant comes
        // just before the callback, so the checks it makes afterwards pass.
        FromGuideActivity granted = Robolectric.buildActivity(FromGuideActivity.class).setup().get();
        shadowOf(app).grantPermissions(SD);
        granted.onRequestPermissionsResult(16, SD, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(granted.findViewById(R.id.ios_receive).isEnabled());
        ShadowActivity.IntentForResult hotspot = shadowOf(granted).getNextStartedActivityForResult();
        assertEquals(HotspotServerActivity.class.getName(), hotspot.intent.getComponent().getClassName());
        // The granted path must start the hotspot screen with exactly this request code.
        assertEquals(3840, hotspot.requestCode);
    }

    @Test
    public void installAssistShowsTheHelpForEachActionType() {
        // An intent with no action_type extra gets the scan help, with the second tip left empty.
        Activity scanHelp = open(InstallAssistActivity.class, new Intent());
        assertEquals(app.getString(R.string.le_scan1_tip), text(scanHelp.findViewById(R.id.hp_step_tips)));
        assertEquals("", text(scanHelp.findViewById(R.id.two_tips)));

        // An action_type of 1 switches the screen to the three step hotspot help.
        Activity hotspotHelp = open(InstallAssistActivity.class, new Intent().putExtra("action_type", 1));
        assertEquals(app.getString(R.string.le_scan_tip), text(hotspotHelp.findViewById(R.id.hp_step_tips)));
        assertEquals(app.getString(R.string.le_download_transfer), text(hotspotHelp.findViewById(R.id.two_tips)));
        assertEquals(app.getString(R.string.le_web_downlod), text(hotspotHelp.findViewById(R.id.three_tips)));
        // Back sets no result, so the code stays at RESULT_CANCELED, the activity default.
        hotspotHelp.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(hotspotHelp).getResultCode());
    }

    @Test
    public void platformSelectSlidesInAndOpensTheChosenStep() {
        Activity select = open(PlatformSelectActivity.class, new Intent());
        // Half a second of looper time lets the choice buttons finish sliding in before isShown is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(select.findViewById(R.id.receive_eui_imv).isShown());

        select.findViewById(R.id.receive_eui_imv).performClick();
        assertEquals(HotspotServerActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        // The two buttons set CLIENT_PLATFORM differently: 1 for this one and 0 for the other.
        assertEquals(1, Consts.CLIENT_PLATFORM);
        select.findViewById(R.id.receive_ios_imv).performClick();
        assertEquals(InstallAssistActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, Consts.CLIENT_PLATFORM);
    }

    @Test
    public void completeSummarisesAndItsButtonEndsDone() {
        // The summary format takes the size first and the time second, the reverse of the order
        // the extras are put.
        Activity complete = open(CompleteActivity.class, new Intent().putExtra(Consts.SPEND_TIME, "2 min").putExtra(Consts.RECEIVED_SIZE, "3MB"));
        assertEquals(app.getString(R.string.recieved_summary, "3MB", "2 min"), text(complete.findViewById(R.id.rec_summary)));
        complete.findViewById(R.id.rec_confirm_btn).performClick();
        assertTrue(complete.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(complete).getResultCode());
    }

    @Test
    public void prepareSendListsTheCategoriesAndSelectsTheContacts() throws Exception {
        PrepareSendActivity prepare = openPrepareSend();
        RecyclerView list = prepare.findViewById(R.id.send_rcview);
        String[] names = app.getResources().getStringArray(R.array.le_typenames);
        // One laid out row per category name; this relies on the class qualifier making the screen
        // 900 dp tall, so all rows fit as children.
        assertEquals(names.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(list.getChildAt(i).findViewById(R.id.send_type_name)));
        }
        // The count is the single raw contact that openPrepareSend inserted.
        assertEquals("1", text(list.getChildAt(0).findViewById(R.id.send_percent)));
        // The button starts enabled because the contacts start out selected.
        assertTrue(prepare.findViewById(R.id.send_action_btn).isEnabled());

        // a tap on the contacts row takes them out again
        list.getChildAt(0).findViewById(R.id.prepare_root).performClick();
        // settle runs any work the tap queued before the button state is read.
        settle();
        assertFalse(prepare.findViewById(R.id.send_action_btn).isEnabled());
    }

    @Test
    public void prepareSendRowBoundAgainShowsOnlyItsNewItem() throws Exception {
        PrepareSendActivity prepare = openPrepareSend();
        RecyclerView list = prepare.findViewById(R.id.send_rcview);
        // the contacts row is reused for the pictures while its own count is still on its way
        PrepareAdapter.PrepareHolder row = (PrepareAdapter.PrepareHolder) list.findViewHolderForAdapterPosition(0);
        ((PrepareAdapter) list.getAdapter()).bindViewHolder(row, 0);
        ((PrepareAdapter) list.getAdapter()).bindViewHolder(row, 3);
        // settle lets the contacts count that was still queued finish after the rebind; the row,
        // now bound to position 3, must ignore that count and stay without a checkbox or a click.
        settle();
        assertEquals(View.INVISIBLE, row.itemView.findViewById(R.id.data_item_checkbox).getVisibility());
        assertFalse(row.itemView.isClickable());
    }

    @Test
    public void prepareSendScansTheCodeJoinsTheNetworkAndOpensTheSendScreen() throws Exception {
        PrepareSendActivity prepare = openPrepareSend();
        scanAndJoin(prepare);
        // With the scanned network already joined, the next start must be the send screen.
        assertEquals(SendProcessActivity.class.getName(), shadowOf(prepare).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void prepareSendEndsTheWaitWhenABackupFails() throws Exception {
        // the contacts are chosen, but their backup cannot be written: a folder holds its name
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".CacheOfEUI/LetvEuiTransfer/contacts.vcf").mkdirs());
        // An item named contacts is added to the shared category list, so the send step tries to
        // back it up into the blocked path.
        TransferApplication.getInstance().getCategoryDataList().add(new HolderItem(1, "contacts", "", false, 0));
        scanAndJoin(openPrepareSend());
        assertEquals(app.getString(R.string.le_data_type_fail), ShadowToast.getTextOfLatestToast());
        // The wait dialog shown during the backup must no longer be showing after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The send button opens the scanner, whose code names the network this phone is already on. */
    private void scanAndJoin(PrepareSendActivity prepare) throws InterruptedException {
        prepare.findViewById(R.id.send_action_btn).performClick();
        // Running the looper records the scanner start that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult scan = shadowOf(prepare).getNextStartedActivityForResult();
        assertEquals(QRcodeActivity.class.getName(), scan.intent.getComponent().getClassName());

        // this phone is already on the network the code names
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // The SSID equals the ssid in the scanned code, so the app finds itself already on that
        // network.
        shadowOf(joined).setSSID("Receiver");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        WifiAdmin.getmInstance(app).destroy(); // the singleton may hold an earlier test's Application
        // The scanner returns its text under the result extra as JSON with ssid, ip, port, pwd and
        // version keys.
        shadowOf(prepare).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result",
                "{\"ssid\":\"Receiver\",\"ip\":\"127.0.0.1\",\"port\":\"9887\",\"pwd\":\"p\",\"version\":\"2.0\"}"));
        // settle runs the backups queued after joining, then two more seconds of looper time cover
        // delayed starts.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Opens the screen with the read permissions held and one contact; the first frame comes before the list loads. */
    private PrepareSendActivity openPrepareSend() throws InterruptedException {
        // Read access to contacts, messages, the call log and storage is granted before setup, so
        // the list can count each store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALL_LOG, SD[0], SD[1]);
        ContentValues contact = new ContentValues();
        contact.put("account_name", "local");
        // Registers a fresh contacts provider for the authority and puts one raw contact in it;
        // that single row is the 1 that the contacts row later shows.
        Robolectric.buildContentProvider(FakeContactsProvider.class).create(ContactsContract.AUTHORITY).get()
                .insert(ContactsContract.RawContacts.CONTENT_URI, contact);
        // From here on each AsyncTask's work is added to background instead of running, so nothing
        // loads before the first frame and settle decides when it does.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        PrepareSendActivity prepare = Robolectric.buildActivity(PrepareSendActivity.class).setup().get();
        settle();
        return prepare;
    }

    /** Runs the queued background work and the main looper until both are quiet. */
    private void settle() throws InterruptedException {
        // Loops because running a task or idling the looper can queue more tasks; it stops only
        // after a round ends with the queue empty.
        do {
            while (!background.isEmpty()) {
                // Tasks run in the order they were queued, on the test thread.
                background.remove(0).run();
            }
            // The sleep gives threads the app started itself time to post to the main looper
            // before it is idled.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (!background.isEmpty());
    }

    private Activity open(Class<? extends Activity> screen, Intent intent) {
        // setClass replaces any component already on the intent, so callers only supply extras.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
