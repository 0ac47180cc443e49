/*
 * Tests the older receive path under Robolectric: the screen shows a QR code, and ReceiveService
 * runs a server that a real loopback socket can reach. Before each test, the WifiAdmin singleton
 * is cleared and ReceiveService is created by hand. Its binder is then registered so the
 * activity's bindService gets that same instance. Each test then sets up a network state, builds
 * WifiServerActivity and reads the code back through the code helper. The last test shows that
 * destroying the service closes its listening port.
 */
package com.letv.euitransfer.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.letv.euitransfer.R;
import com.letv.euitransfer.ShadowHotspotWifiManager;
import com.letv.euitransfer.receive.wifi.WifiAdmin;
import com.letv.euitransfer.transfer.TwoPhones;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The older receive, over the Wi-Fi network the phone is on or a hotspot it opens: WifiServerActivity, ReceiveService, TcpServer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspotWifiManager.class)
public class WifiServerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can send messages to the same service the screen is bound to, through a
     * Messenger.
     */
    private IBinder binder;

    @Before
    public void systemRunsReceiveServiceForTheScreensBind() {
        // the radio singleton outlives the Application of an earlier test in this JVM
        ReflectionHelpers.setStaticField(WifiAdmin.class, "mInstance", null);
        // create() runs onCreate, which is what starts the server; onBind supplies the binder
        // without a real bind.
        binder = Robolectric.buildService(ReceiveService.class).create().get().onBind(new Intent(app, ReceiveService.class));
        // From here on, any bindService the app makes for this component is answered with the
        // binder above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReceiveService.class), binder);
    }

    @Test
    public void onWifiItShowsTheCodeOfThatNetworkAndTheServerTakesTheSender() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Office");
        // A loopback address means the ip the code carries is one the test's own socket can
        // connect to.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Wi-Fi must also look connected to ConnectivityManager, not only have connection info,
        // for the screen to take the Wi-Fi branch.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // setup() runs create, start and resume, so the screen has drawn its code by the time
        // get() returns.
        WifiServerActivity screen = Robolectric.buildActivity(WifiServerActivity.class).setup().get();
        // Runs the main-looper work queued during setup, such as the service-connection callback,
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReceiveService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        JSONObject code = code(screen);
        assertEquals("Office", code.getString("ssid"));
        assertEquals("127.0.0.1", code.getString("ip"));
        // The port travels in the code as a string, so it is compared as String.valueOf of the
        // int.
        assertEquals(String.valueOf(Consts.PORT), code.getString("port"));

        // the older sender (TcpClient) greets the server with its platform digit
        try (Socket sender = new Socket("127.0.0.1", Consts.PORT)) {
            // With a read timeout, a server that never answers fails the test instead of hanging
            // it.
            sender.setSoTimeout(20000);
            sender.getOutputStream().write("eui_ok1".getBytes(StandardCharsets.UTF_8));
            byte[] reply = new byte["connect_ok".length()];
            InputStream in = sender.getInputStream();
            // read may return fewer bytes than asked, so the loop goes on until all ten bytes of
            // "connect_ok" have come.
            for (int n = 0; n < reply.length; ) {
                n += in.read(reply, n, reply.length - n);
            }
            assertEquals("connect_ok", new String(reply, StandardCharsets.UTF_8));
            // cancel stops the server's threads
            new Messenger(binder).send(Message.obtain(null, 7));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void withoutWifiItsDialogOpensAHotspotAndShowsItsCode() throws Exception {
        // The hotspot branch puts this static in the code instead of a looked-up address, so it is
        // pointed at loopback.
        Consts.HOTSPOT_IP = "127.0.0.1";
        WifiServerActivity screen = Robolectric.buildActivity(WifiServerActivity.class).setup().get();
        View noWifi = screen.findViewById(R.id.no_wifi_action);
        // The click opens a confirm dialog; tapping OK starts the hotspot and leaves the button
        // disabled so it can't be started twice.
        noWifi.performClick();
        TwoPhones.tapDialogButton(app.getString(android.R.string.ok));
        assertFalse(noWifi.isEnabled());

        // The shadow keeps the soft-AP configuration the app opened, so the code can be compared
        // against its real name and key.
        WifiConfiguration ap = ((ShadowHotspotWifiManager) Shadow.extract(app.getSystemService(Context.WIFI_SERVICE))).getSoftAp();
        JSONObject code = code(screen);
        assertEquals(ap.SSID, code.getString("ssid"));
        assertEquals(ap.preSharedKey, code.getString("pwd"));
        assertEquals("127.0.0.1", code.getString("ip"));
    }

    @Test
    public void theServerStopsListeningWhenTheSystemEndsTheService() throws Exception {
        // Only onCreate runs, with no bind, so the server is started by the service alone.
        ServiceController<ReceiveService> service = Robolectric.buildService(ReceiveService.class).create();
        int port = Consts.PORT;
        service.destroy();
        // Connecting to a port with no listener throws ConnectException; reaching the body means
        // the port still accepts.
        try (Socket sender = new Socket("127.0.0.1", port)) {
            throw new AssertionError("the server still listens");
        } catch (ConnectException expected) {
        }
    }

    /**
     * Reads the QR bitmap from the screen's image view and decodes it with ZXing; decode throws if
     * the image holds no code.
     */
    private static JSONObject code(WifiServerActivity screen) throws Exception {
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.addr_zx_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies the ARGB pixels row by row, with the stride equal to the width, into the layout
        // RGBLuminanceSource expects.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }
}
