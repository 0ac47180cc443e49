package com.letv.euitransfer.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.euitransfer.FakeContactsProvider;
import com.letv.euitransfer.R;
import com.letv.euitransfer.ShadowHotspotWifiManager;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.SendProcessActivity;
import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.ProgressActivity;
import com.letv.euitransfer.receive.RestoreActivity;
import com.letv.euitransfer.receive.data.FileHeader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Transfer: the sender's data reaches the receiver, with progress and cancel on both screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspotWifiManager.class)
public class TransferTest {
    private TwoPhones phones;
    private SendProcessActivity send;
    private ProgressActivity receive;

    @After
    public void tearDown() {
        SlowContactsProvider.gate.countDown();
        phones.close();
    }

    @Test(timeout = 90000)
    public void dataGoesFromSenderToReceiver() throws Exception {
        phones = new TwoPhones(1L << 30);
        File[] files = phones.senderHasData();
        List<byte[]> sent = new ArrayList<>();
        for (File file : files) {
            sent.add(Files.readAllBytes(file.toPath()));
        }
        pairAndSend();
        receiverShowsProgress();
        TwoPhones.idleUntil(() -> send.findViewById(R.id.send_success_mc).getVisibility() == View.VISIBLE
                && "100%".equals(text(receive, R.id.pro_percent)), 30000);
        assertEquals(100, ((ProgressBar) receive.findViewById(R.id.progressBar)).getProgress());
        assertNotNull(phones.nextStarted(RestoreActivity.class, 10000));
        // The app lands in the receiver's folder for apps, under its label.
        assertArrayEquals(sent.get(2), Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "EuiTransfer/笔记.apk").toPath()));
        assertEquals("[笔记.apk]", TransferApplication.getInstance().getApkFiles().toString());
        // Both phones share one file system here and the receiver keeps pictures and backups at the
        // sender's paths: it finds them there, whole, and lists the backups for restore.
        assertArrayEquals(sent.get(0), Files.readAllBytes(files[0].toPath()));
        assertArrayEquals(sent.get(1), Files.readAllBytes(files[1].toPath()));
        StringBuilder restore = new StringBuilder();
        for (FileHeader header : TransferApplication.getInstance().getFhs()) {
            restore.append(header.fileType).append(' ').append(new File(header.fileName).getName()).append(';');
        }
        assertEquals("sms sms.vmsg;calls call.txt;contact contacts.vcf;apk ;", restore.toString());
    }

    @Test(timeout = 90000)
    public void cancelOnTheSenderStopsBothSides() throws Exception {
        phones = new TwoPhones(1L << 30);
        // the sender's address book is slow to back up, so the transfer waits for it
        Robolectric.buildContentProvider(SlowContactsProvider.class).create(ContactsContract.AUTHORITY);
        phones.senderHasData();
        pairAndSend(() -> SlowContactsProvider.gate = new CountDownLatch(1));
        receiverShowsProgress();
        String loading = phones.app.getString(R.string.le_isloading);
        TwoPhones.idleUntil(() -> loading.equals(text(receive, R.id.pro_percent)), 20000);

        send.findViewById(R.id.btn_concel).performClick();
        TwoPhones.tapDialogButton(phones.app.getString(R.string.le_btn_commit));
        TwoPhones.idleUntil(() -> receive.findViewById(R.id.incomplete_layout).getVisibility() == View.VISIBLE
                && send.findViewById(R.id.send_fail_mc).getVisibility() == View.VISIBLE, 20000);
        assertEquals(phones.app.getString(R.string.le_conceled), text(receive, R.id.state_incomplete));
        assertEquals(phones.app.getString(R.string.le_conceled), text(send, R.id.send_fail_label));
        try (Socket socket = new Socket(Consts.HOTSPOT_IP, Consts.PORT)) {
            throw new AssertionError("the receiver still listens");
        } catch (ConnectException expected) {
        }
    }

    @Test(timeout = 90000)
    public void receiverRefusesWhatDoesNotFit() throws Exception {
        phones = new TwoPhones(64 * 1024);
        phones.senderHasData();
        pairAndSend();
        TwoPhones.idleUntil(() -> send.findViewById(R.id.send_fail_mc).getVisibility() == View.VISIBLE
                && phones.hotspot.isFinishing(), 20000);
        assertEquals(phones.app.getString(R.string.le_oversize), text(send, R.id.send_fail_label));
        assertEquals(phones.app.getString(R.string.no_more_memory), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(phones.hotspot).getResultCode());
        assertNull(phones.nextStarted(ProgressActivity.class, 0));
    }

    private void pairAndSend(Runnable... beforeScan) throws Exception {
        byte[] code = phones.receiverShowsCode();
        phones.senderSelects();
        for (Runnable step : beforeScan) {
            step.run();
        }
        com.letv.zxing.QRcodeActivity scanner = phones.senderScans();
        TwoPhones.show(scanner, code);
        Intent next = phones.scanResultReachesDataScreen(scanner, 10000);
        send = Robolectric.buildActivity(SendProcessActivity.class, next).setup().get();
    }

    /** The receiver's screen opens the progress screen once the sender's list is accepted. */
    private void receiverShowsProgress() {
        Intent progress = phones.nextStarted(ProgressActivity.class, 20000);
        assertNotNull(progress);
        receive = Robolectric.buildActivity(ProgressActivity.class, progress).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The contacts provider of a phone whose address book takes long to read: queries wait for the gate. */
    public static class SlowContactsProvider extends FakeContactsProvider {
        static volatile CountDownLatch gate = new CountDownLatch(0);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                gate.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }
}
