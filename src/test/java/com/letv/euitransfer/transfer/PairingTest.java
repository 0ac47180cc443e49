/*
 * Tests pairing through the TwoPhones harness, where one application plays both phones. The
 * receiver shows a code, and the sender picks what to send and opens QRcodeActivity, whose camera
 * frames the test supplies. A code from the receiver is followed from the scan to the data screen.
 * That path stores the receiver's hotspot in NetModel and adds the hotspot to the Wi-Fi networks.
 * Any other code is returned by the scanner but stops there.
 */
package com.letv.euitransfer.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.ShadowHotspotWifiManager;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.NetModel;
import com.letv.euitransfer.flash.utils.WifiAdmin;
import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.InstallAssistActivity;
import com.letv.zxing.QRcodeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** Pairing: the receiver shows its QR code on its hotspot; the sender scans it and joins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspotWifiManager.class)
public class PairingTest {
    private TwoPhones phones;
    /**
     * The shadow of the shared Wi-Fi manager, so the soft AP the receiver opens can be read back.
     */
    private ShadowHotspotWifiManager radio;

    @Before
    public void setUp() throws Exception {
        phones = new TwoPhones(1L << 30);
        // The sender needs data to offer before it can move on from selecting.
        phones.senderHasData();
        radio = Shadow.extract(phones.app.getSystemService(Context.WIFI_SERVICE));
    }

    @After
    public void tearDown() {
        phones.close();
    }

    @Test(timeout = 60000)
    public void senderScansTheReceiversCodeAndJoinsItsHotspot() throws Exception {
        // The raw frame of the receiver's code is kept so the same image can later be fed to the
        // sender's scanner.
        byte[] frame = phones.receiverShowsCode();
        String text = TwoPhones.decode(frame);
        JSONObject code = new JSONObject(text);
        WifiConfiguration ap = radio.getSoftAp();
        assertEquals(ap.SSID, code.getString("ssid"));
        assertEquals(ap.preSharedKey, code.getString("pwd"));
        // The code carries the loopback address, so the sender's connection stays on this machine.
        assertEquals("127.0.0.1", code.getString("ip"));
        assertEquals(String.valueOf(Consts.PORT), code.getString("port"));

        phones.senderSelects();
        QRcodeActivity scanner = phones.senderScans().get();
        assertEquals(phones.app.getString(R.string.le_to_scan_label),
                ((TextView) scanner.findViewById(R.id.qr_title)).getText().toString());
        scanner.findViewById(R.id.qr_help).performClick();
        // A wait of 0 checks that the help button has already started the install-assist screen.
        assertNotNull(phones.nextStarted(InstallAssistActivity.class, 0));

        // The frame is handed to the scanner as a camera image; decoding the receiver's code
        // finishes the scanner with the text as its result.
        TwoPhones.show(scanner, frame);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(text, shadowOf(scanner).getResultIntent().getStringExtra("result"));

        // Hands the scanner's result back to the sender and waits up to ten seconds for the data
        // screen to be started.
        assertNotNull(phones.scanResultReachesDataScreen(scanner, 10000));
        NetModel net = TransferApplication.getInstance().getMyNet();
        // The four fields are compared as one joined string, so a mismatch shows them all at once.
        assertEquals(ap.SSID + " " + ap.preSharedKey + " 127.0.0.1 " + Consts.PORT,
                net.getSSID() + " " + net.getPWD() + " " + net.getIP() + " " + net.getPORT());
        assertEquals("2.0", TransferApplication.getInstance().getVersion());
        WifiManager wifi = (WifiManager) phones.app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        // Wi-Fi configurations keep the network name and key in double quotes, so the expected
        // values are quoted too.
        assertEquals("\"" + ap.SSID + "\" \"" + ap.preSharedKey + "\"", joined.SSID + " " + joined.preSharedKey);
        assertTrue(WifiAdmin.isConnected(phones.app, ap.SSID));
    }

    @Test(timeout = 60000)
    public void scannerOnlyAnswersACodeAndOnlyTheReceiversCodeConnects() throws Exception {
        // The user first refuses the camera: the scanner says why and opens the app's settings,
        // where the user allows it.
        shadowOf(phones.app).denyPermissions(Manifest.permission.CAMERA);
        phones.senderSelects();
        ActivityController<QRcodeActivity> controller = phones.senderScans();
        QRcodeActivity scanner = controller.get();
        // Opening the scanner with the camera denied must make it ask for that permission first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        // The test delivers the user's refusal itself, which brings up the permission sheet.
        scanner.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_set_permission).performClick();
        shadowOf(phones.app).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming stands for the return from the settings screen; with the camera now
        // granted, the sheet is closed.
        controller.pause().resume();
        assertFalse(sheet.isShowing());

        // A blank 200 by 200 frame holds no code, so the scanner keeps running.
        TwoPhones.show(scanner, TwoPhones.frame(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertFalse(scanner.isFinishing());

        // A standard Wi-Fi join code is still read and returned, since the scanner answers any
        // code it decodes.
        TwoPhones.show(scanner, TwoPhones.frame(TwoPhones.code("WIFI:S:cafe;T:WPA;P:secret;;")));
        assertEquals("WIFI:S:cafe;T:WPA;P:secret;;", shadowOf(scanner).getResultIntent().getStringExtra("result"));
        // Because the text is not the receiver's JSON, no data screen starts within three seconds,
        // no network is stored and nothing is joined.
        assertNull(phones.scanResultReachesDataScreen(scanner, 3000));
        assertNull(TransferApplication.getInstance().getMyNet());
        WifiManager wifi = (WifiManager) phones.app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }
}
