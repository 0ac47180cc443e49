package com.letv.euitransfer.receive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.letv.euitransfer.R;
import com.letv.euitransfer.receive.wifi.WifiAdmin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The older receive over the Wi-Fi network the phone is on: WifiServerActivity, ReceiveService, TcpServer. */
@RunWith(RobolectricTestRunner.class)
public class WifiServerActivityTest {

    @Test
    public void onWifiItShowsTheCodeOfThatNetworkAndTheServerTakesTheSender() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the radio singleton outlives the Application of an earlier test in this JVM
        ReflectionHelpers.setStaticField(WifiAdmin.class, "mInstance", null);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Office");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the system brings ReceiveService up for the screen's bind
        ReceiveService service = Robolectric.buildService(ReceiveService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, ReceiveService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReceiveService.class), binder);

        WifiServerActivity screen = Robolectric.buildActivity(WifiServerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ReceiveService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        JSONObject code = new JSONObject(decode(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.addr_zx_code)).getDrawable()).getBitmap()));
        assertEquals("Office", code.getString("ssid"));
        assertEquals("127.0.0.1", code.getString("ip"));
        assertEquals(String.valueOf(Consts.PORT), code.getString("port"));

        // the older sender (TcpClient) greets the server with its platform digit
        try (Socket sender = new Socket("127.0.0.1", Consts.PORT)) {
            sender.setSoTimeout(20000);
            sender.getOutputStream().write("eui_ok1".getBytes(StandardCharsets.UTF_8));
            byte[] reply = new byte["connect_ok".length()];
            InputStream in = sender.getInputStream();
            for (int n = 0; n < reply.length; ) {
                n += in.read(reply, n, reply.length - n);
            }
            assertEquals("connect_ok", new String(reply, StandardCharsets.UTF_8));
            // cancel stops the server's threads
            new Messenger(binder).send(Message.obtain(null, 7));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String decode(Bitmap qr) throws Exception {
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }
}
