package com.letv.euitransfer.transfer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.letv.euitransfer.FakeContactsProvider;
import com.letv.euitransfer.FakeMediaProvider;
import com.letv.euitransfer.FakeTelephonyProvider;
import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.DataSelectActivity;
import com.letv.euitransfer.flash.SendProcessActivity;
import com.letv.euitransfer.flash.SendService;
import com.letv.euitransfer.flash.model.AppInfo;
import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.HotspotServerActivity;
import com.letv.euitransfer.receive.service.NewReceiveService;
import com.letv.euitransfer.receive.wifi.WifiAdmin;
import com.letv.tracker.msg.sender.MsgSender;
import com.letv.zxing.QRcodeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The receiving and the sending phone in one test JVM, with their host parts (providers,
 * camera, Wi-Fi radio, storage) and the steps users take on their screens. The phones talk over
 * real sockets on 127.0.0.1; the services run as the system would run them for the screens.
 */
public class TwoPhones {
    static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 480;

    final Application app = RuntimeEnvironment.getApplication();
    final NewReceiveService receiveService;
    final ServiceController<SendService> sendService;
    HotspotServerActivity hotspot;
    DataSelectActivity select;
    private Intent scanRequest;

    /** Both phones, the receiver's storage with freeBytes free. */
    TwoPhones(long freeBytes) {
        // the hotspot's address is loopback here, and the usage statistics may only reach loopback
        Consts.HOTSPOT_IP = "127.0.0.1";
        // each test is a fresh start of the phones: drop Wi-Fi helpers kept from an earlier test's application
        ReflectionHelpers.setStaticField(com.letv.euitransfer.flash.utils.WifiAdmin.class, "mInstance", null);
        ReflectionHelpers.setStaticField(WifiAdmin.class, "mInstance", null);
        ReflectionHelpers.setField(app, "wifiAdmin", WifiAdmin.getInstance(app));
        System.setProperty(MsgSender.SERVER_PROPERTY, "http://127.0.0.1:9");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        Robolectric.buildContentProvider(FakeContactsProvider.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(FakeTelephonyProvider.class).create(Telephony.Sms.CONTENT_URI.getAuthority());
        Robolectric.buildContentProvider(FakeTelephonyProvider.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(FakeMediaProvider.class).create(MediaStore.AUTHORITY);
        receiveService = Robolectric.buildService(NewReceiveService.class).create().get();
        bind(NewReceiveService.class, receiveService.onBind(null));
        sendService = Robolectric.buildService(SendService.class).create();
        bind(SendService.class, sendService.get().onBind(null));
    }

    private void bind(Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /**
     * The sender's data: a contact, a message and a call in its providers, two pictures of one
     * album (one named in Chinese) in its media store, and an app, selected as the apps screen
     * leaves it. Returns the pictures and the app's file.
     */
    File[] senderHasData() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue("data1", "张三").withValue("data2", "三").withValue("data3", "张").build());
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        ContentValues sms = new ContentValues();
        sms.put("address", "10086");
        sms.put("body", "你好");
        sms.put("date", 1500000000000L);
        sms.put("read", 1);
        resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "10010");
        call.put(CallLog.Calls.DATE, 1500000000000L);
        call.put(CallLog.Calls.DURATION, 60);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        resolver.insert(CallLog.Calls.CONTENT_URI, call);

        File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File[] files = {new File(album, "IMG_0001.jpg"), new File(album, "照片.jpg"),
                new File(app.getCacheDir(), "app/com.example.notes/base.apk")};
        Random random = new Random(7);
        for (File file : files) {
            byte[] bytes = new byte[300000 + random.nextInt(200000)];
            random.nextBytes(bytes);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        }
        for (int i = 0; i < 2; i++) {
            ContentValues image = new ContentValues();
            image.put("_data", files[i].getPath());
            image.put("_size", files[i].length());
            image.put("mime_type", "image/jpeg");
            image.put("bucket_id", 1);
            image.put("bucket_display_name", album.getName());
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        }
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.sourceDir = files[2].getPath();
        notes.applicationInfo.nonLocalizedLabel = "笔记";
        shadowOf(app.getPackageManager()).installPackage(notes);
        TransferApplication.getInstance().getAppsLists()
                .add(new AppInfo(app.getPackageManager().getApplicationInfo(notes.packageName, 0)));
        return files;
    }

    /** The receiver taps receive; returns the QR code it shows, as a camera frame. */
    byte[] receiverShowsCode() {
        hotspot = Robolectric.buildActivity(HotspotServerActivity.class).setup().get();
        ImageView code = hotspot.findViewById(R.id.zxhp_code);
        idleUntil(() -> code.getDrawable() != null, 10000);
        return frame(((BitmapDrawable) code.getDrawable()).getBitmap());
    }

    /** The sender opens the data screen, which counts and selects the contacts, messages, calls and pictures. */
    void senderSelects() {
        select = Robolectric.buildActivity(DataSelectActivity.class).setup().get();
        idleUntil(() -> TransferApplication.getInstance().getCategoryDataList().size() == 3
                && select.findViewById(R.id.button).isEnabled(), 10000);
    }

    /** The system runs the service the data screen started; the sender taps send and the scanner opens. */
    ActivityController<QRcodeActivity> senderScans() {
        sendService.startCommand(0, 0);
        select.findViewById(R.id.button).performClick();
        idle(200);
        scanRequest = nextStarted(QRcodeActivity.class, 0);
        return Robolectric.buildActivity(QRcodeActivity.class, scanRequest).setup();
    }

    /** The camera shows the scanner a preview frame. */
    static void show(QRcodeActivity scanner, byte[] frame) {
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The scanner's result reaches the data screen; returns the screen it starts within waitMs, or null. */
    Intent scanResultReachesDataScreen(QRcodeActivity scanner, long waitMs) {
        shadowOf(select).receiveResult(scanRequest, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return nextStarted(SendProcessActivity.class, waitMs);
    }

    /** The next start of that screen, from any screen, within waitMs; null when none. */
    Intent nextStarted(Class<?> screen, long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            idle(50);
        }
    }

    static String decode(byte[] frame) throws Exception {
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                frame, FRAME_WIDTH, FRAME_HEIGHT, 0, 0, FRAME_WIDTH, FRAME_HEIGHT, false)))).getText();
    }

    /** A QR code of the text, as a picture. */
    static Bitmap code(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                picture.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        return picture;
    }

    /** A camera preview frame (NV21) showing the picture centred on white. */
    static byte[] frame(Bitmap picture) {
        byte[] data = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        Arrays.fill(data, (byte) 0xff);
        int left = (FRAME_WIDTH - picture.getWidth()) / 2, top = (FRAME_HEIGHT - picture.getHeight()) / 2;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                data[(top + y) * FRAME_WIDTH + left + x] = (byte) picture.getPixel(x, y);
            }
        }
        return data;
    }

    /** Taps the button of that label on the dialog shown last. */
    public static void tapDialogButton(String label) {
        Button button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        button.performClick();
        idle(50);
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = find(((ViewGroup) view).getChildAt(i), label);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /** Runs the main thread's posted work until the condition holds; fails after timeoutMs. */
    static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The receiver's server closes; the statistics stay on loopback, as reports may still be on their way. */
    void close() {
        receiveService.closeReceiveServer();
    }
}
