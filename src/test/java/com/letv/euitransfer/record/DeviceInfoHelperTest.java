/*
 * Tests usage-event reporting through the tracker (Agnes) against a local StatsServer. Setup turns
 * background data on, stores a device id and starts the server. It then points MsgSender at the
 * server through a system property and announces the network with a connectivity broadcast. Events
 * are posted to /Event as protobuf EventRequest bodies. Events that fail to send are kept as
 * Event_ files in the unsent directory until a later sendMessage flush delivers them. The last
 * test checks that the tracker's setup returns even when the Wi-Fi service is missing.
 */
package com.letv.euitransfer.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.letv.euitransfer.MainActivity;
import com.letv.euitransfer.R;
import com.letv.tracker.msg.proto.CommonMsgProto;
import com.letv.tracker.msg.proto.EventRequestProto.EventRequest;
import com.letv.tracker.msg.recorder.MessageUtil;
import com.letv.tracker.msg.sender.MsgSender;
import com.letv.tracker2.agnes.Agnes;
import com.letv.tracker2.enums.EventType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoHelperTest {
    private Application app;
    /**
     * Replaced by startServer, so a test can stop the server and later bring up a fresh one with
     * its own URL.
     */
    private StatsServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // devices always report background data on; Robolectric's default is off (no network)
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        // the device's id, put where the tracker reads it (System; a device answers from Secure)
        Settings.System.putString(app.getContentResolver(), "android_id", "5b1e3c2a9f0d4e67");
        // The server and its URL property are in place before the connectivity broadcast, so any
        // send that broadcast sets off has somewhere to go.
        startServer();
        // the phone tells the app that its network is up
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the app's registered receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees it for the next test's setup.
        server.stop();
    }

    @Test
    public void upLoadDeviceReachesStatsServer() throws Exception {
        allowUsageData();
        new DeviceInfoHelper(app).upLoadDevice("1", EventType.Expose, app);

        // awaitEvent waits for the first /Event body to arrive; it is parsed back into the request
        // the tracker built.
        EventRequest er = EventRequest.parseFrom(awaitEvent());
        assertEquals("Expose", er.getEventId());
        assertEquals("1", props(er).get("step"));
        assertEquals(Build.MODEL, props(er).get("model"));
    }

    @Test
    public void reportKeptWhileServerDownGoesOutOnNextFlush() throws Exception {
        allowUsageData();
        // Stopping the server first makes the upload fail, so the event is written to disk
        // instead.
        server.stop();
        new DeviceInfoHelper(app).upLoadDevice("3", EventType.Click, app);
        // Waits for exactly one kept file; a second would mean the event was saved twice.
        waitFor(() -> savedEvents().length == 1);

        startServer();
        // The flush re-sends kept events to the URL that startServer has just set.
        Agnes.getInstance().sendMessage();

        EventRequest er = EventRequest.parseFrom(awaitEvent());
        assertEquals("Click", er.getEventId());
        assertEquals("3", props(er).get("step"));
        // saved without the send-time fields, so the resend carries them once
        assertEquals(1, er.getPropsList().stream().filter(p -> p.getKey().equals("send_time")).count());
        // After the resend succeeds, the kept file is removed.
        waitFor(() -> savedEvents().length == 0);
    }

    @Test
    public void nothingIsPostedUntilTheUserAllowsUsageData() throws Exception {
        // the setting is missing, as on a phone where the user never agreed
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without consent, this click's report must be neither posted nor kept.
        main.findViewById(R.id.send_logo).performClick();
        // The pause gives background threads time to write, so an empty unsent directory means
        // nothing was kept, not merely nothing yet.
        Thread.sleep(2000);
        assertEquals(0, savedEvents().length);

        allowUsageData();
        // The flush comes before the upload, so if the refused click had been kept it would show
        // up as a second /Event body below.
        Agnes.getInstance().sendMessage();
        new DeviceInfoHelper(app).upLoadDevice("2", EventType.Click, app);
        EventRequest er = EventRequest.parseFrom(awaitEvent());
        assertEquals("2", props(er).get("step"));
        assertEquals(1, server.bodies("/Event").size());
        // Consent alone posts no environment report to the server.
        assertTrue(server.bodies("/Environment").isEmpty());
    }

    @Test
    public void phoneWithoutWifiStillStartsTheTracker() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        // the app as such a phone shows it: no Wi-Fi service to look up
        Context phone = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Only the Wi-Fi lookup answers null; every other service comes from the real
                // application.
                return Context.WIFI_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        // setContext runs on a daemon thread so that, if it blocks, the join times out and the
        // leftover thread can't keep the JVM alive.
        Thread start = new Thread(() -> Agnes.getInstance().setContext(phone));
        start.setDaemon(true);
        start.start();
        start.join(10000);
        // A thread still alive after ten seconds means setContext got stuck without Wi-Fi.
        assertFalse(start.isAlive());
    }

    /** The user turns on usage data; the tracker sees it through its settings observer. */
    private void allowUsageData() {
        Settings.System.putInt(app.getContentResolver(), "leui_exp_program_enabled", 1);
        // Idling delivers the settings change to the tracker's observer; the assertion confirms
        // the tracker has seen it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Agnes.getInstance().getEnv().isUserAllowed());
    }

    private void startServer() throws Exception {
        server = new StatsServer();
        // The tracker's sender takes its server address from this system property, so every post
        // goes to the local server.
        System.setProperty(MsgSender.SERVER_PROPERTY, server.url());
    }

    private byte[] awaitEvent() throws InterruptedException {
        waitFor(() -> !server.bodies("/Event").isEmpty());
        return server.bodies("/Event").get(0);
    }

    private static File[] savedEvents() {
        String dir = MessageUtil.getUnsentPath();
        // A missing unsent directory, or a failed listing, yields an empty array instead of null.
        File[] files = dir == null ? null : new File(dir).listFiles((d, name) -> name.startsWith("Event_"));
        return files == null ? new File[0] : files;
    }

    private static Map<String, String> props(EventRequest er) {
        // Properties are turned into a map by key; if a key repeats, the last value wins.
        Map<String, String> props = new HashMap<>();
        for (CommonMsgProto.CommonMsg.Property p : er.getPropsList()) {
            props.put(p.getKey(), p.getValue());
        }
        return props;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart (about ten seconds), then checks once more so a
        // timeout fails as an assertion.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }
}
