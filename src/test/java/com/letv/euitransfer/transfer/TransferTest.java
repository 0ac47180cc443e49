/*
 * Tests the transfer from the sender's data to the receiver's files, progress screens and restore
 * list, all over loopback through TwoPhones. SlowContactsProvider holds the sender's contacts
 * backup at a latch, so a test can check both screens in the middle of a transfer. Several tests
 * play the sender with a raw socket, which follows a fixed order. The socket greets with "eui_ok2"
 * and reads "connect_ok", then sends the count list and reads "json_ok". For each file it sends a
 * header, reads "confirm" and then sends the file's bytes. Messages go through
 * FilesHelper.getSendMsg. tearDown opens the latch before closing the phones, so no query is left
 * waiting.
 */
package com.letv.euitransfer.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import com.letv.euitransfer.flash.tcp.SendClient;
import com.letv.euitransfer.flash.tcp.TcpClient;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.euitransfer.receive.Consts;
import com.letv.euitransfer.receive.ProgressActivity;
import com.letv.euitransfer.receive.RestoreActivity;
import com.letv.euitransfer.receive.data.FileHeader;
import com.letv.zxing.QRcodeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Transfer: the sender's data reaches the receiver, with progress and cancel on both screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspotWifiManager.class)
public class TransferTest {
    private TwoPhones phones;
    /**
     * Set by pairAndSend; the sender's progress screen.
     */
    private SendProcessActivity send;
    /**
     * The receiver's progress screen, built from the intent the receiver started.
     */
    private ProgressActivity receive;

    @After
    public void tearDown() {
        // Opens the latch so a contacts query still waiting returns now instead of after its
        // 60-second bound.
        SlowContactsProvider.gate.countDown();
        // phones is still null if a test failed before creating it.
        if (phones != null) {
            phones.close();
        }
    }

    @Test(timeout = 90000)
    public void dataGoesFromSenderToReceiver() throws Exception {
        File[] files = sendWhileContactsAreBackedUp();
        // The sender's files are read while the transfer is held at the contacts. The receiver
        // later writes to these same paths, so they are compared afterwards.
        byte[][] sent = {Files.readAllBytes(files[0].toPath()), Files.readAllBytes(files[1].toPath()),
                Files.readAllBytes(files[2].toPath())};
        SlowContactsProvider.gate.countDown();
        // Only once the contacts gate is open can both screens reach 100% and the sender show
        // success.
        TwoPhones.idleUntil(() -> send.findViewById(R.id.send_success_mc).getVisibility() == View.VISIBLE
                && "100%".equals(text(send, R.id.send_process_label))
                && "100%".equals(text(receive, R.id.pro_percent)), 30000);
        assertEquals(100, ((ProgressBar) receive.findViewById(R.id.progressBar)).getProgress());
        assertNotNull(phones.nextStarted(RestoreActivity.class, 10000));

        // the app lands in the receiver's folder for apps, under its label
        assertArrayEquals(sent[2], Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "EuiTransfer/笔记.apk").toPath()));
        assertEquals("[笔记.apk]", TransferApplication.getInstance().getApkFiles().toString());
        // Both phones share one file system here, and the receiver keeps pictures and backups at
        // the sender's paths: it finds them there, whole, and lists the backups for restore.
        assertArrayEquals(sent[0], Files.readAllBytes(files[0].toPath()));
        assertArrayEquals(sent[1], Files.readAllBytes(files[1].toPath()));
        Set<String> restore = new TreeSet<>();
        for (FileHeader header : TransferApplication.getInstance().getFhs()) {
            // Each restore entry is reduced to its type and base name. The TreeSet sorts them, so
            // the expected text has a fixed order. The apk entry's base name is empty.
            restore.add(header.fileType + " " + new File(header.fileName).getName());
        }
        assertEquals("[apk , calls call.txt, contact contacts.vcf, sms sms.vmsg]", restore.toString());
    }

    @Test(timeout = 90000)
    public void cancelOnTheSenderStopsBothSides() throws Exception {
        sendWhileContactsAreBackedUp();
        send.findViewById(R.id.btn_concel).performClick();
        // The cancel button asks for confirmation first; tapping le_btn_commit goes ahead with it.
        TwoPhones.tapDialogButton(phones.app.getString(R.string.le_btn_commit));
        TwoPhones.idleUntil(() -> receive.findViewById(R.id.incomplete_layout).getVisibility() == View.VISIBLE
                && send.findViewById(R.id.send_fail_mc).getVisibility() == View.VISIBLE, 20000);
        assertEquals(phones.app.getString(R.string.le_conceled), text(receive, R.id.state_incomplete));
        assertEquals(phones.app.getString(R.string.le_conceled), text(send, R.id.send_fail_label));
        // After a cancel, the receiver no longer accepts connections on its port.
        try (Socket socket = new Socket(Consts.HOTSPOT_IP, Consts.PORT)) {
            throw new AssertionError("the receiver still listens");
        } catch (ConnectException expected) {
        }
    }

    @Test(timeout = 90000)
    public void theSenderServiceEndingStopsItsSend() throws Exception {
        sendWhileContactsAreBackedUp();
        // Only the send service is ended; the receiver has to notice on its own and show the
        // cancel.
        phones.sendService.destroy();
        TwoPhones.idleUntil(() -> receive.findViewById(R.id.incomplete_layout).getVisibility() == View.VISIBLE, 20000);
        assertEquals(phones.app.getString(R.string.le_conceled), text(receive, R.id.state_incomplete));
    }

    @Test(timeout = 60000)
    public void aReplyStillComingInWhenTheSenderLooksIsReadWhole() throws Exception {
        // Port 0 picks a free port; the accepted socket plays the receiver writing its replies.
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket sender = new Socket(InetAddress.getLoopbackAddress(), receiver.getLocalPort());
             Socket replies = receiver.accept()) {
            sender.setSoTimeout(2000);
            // "con" had come when the sender looked, "firm" by the time it read
            InputStream in = new FilterInputStream(sender.getInputStream()) {
                @Override
                public int available() throws IOException {
                    return Math.min(3, super.available());
                }
            };
            replies.getOutputStream().write("confirm".getBytes());
            // Both clients read from the same stream, one after the other, each after its own
            // reply has been written.
            assertEquals("confirm", new SendClient(0, null, sender, 0).getMessage(in));
            replies.getOutputStream().write("confirm".getBytes());
            assertEquals("confirm", new TcpClient(null, null).getMessage(in));
        }
    }

    @Test(timeout = 90000)
    public void receiverRefusesWhatDoesNotFit() throws Exception {
        // With this smaller value the receiver refuses the data, as the assertions below expect.
        phones = new TwoPhones(64 * 1024);
        phones.senderHasData();
        pairAndSend();
        TwoPhones.idleUntil(() -> send.findViewById(R.id.send_fail_mc).getVisibility() == View.VISIBLE
                && phones.hotspot.isFinishing(), 20000);
        assertEquals(phones.app.getString(R.string.le_oversize), text(send, R.id.send_fail_label));
        assertEquals(phones.app.getString(R.string.no_more_memory), ShadowToast.getTextOfLatestToast());
        // The hotspot screen closes with RESULT_CANCELED, and no progress screen is started.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(phones.hotspot).getResultCode());
        assertNull(phones.nextStarted(ProgressActivity.class, 0));
    }

    @Test(timeout = 60000)
    public void receiverAnswersAListThatDoesNotFitOnce() throws Exception {
        // the sending phone is played here by a socket that reads only after the receiver is done
        phones = new TwoPhones(64 * 1024);
        phones.receiverShowsCode();
        try (Socket sender = new Socket(Consts.HOTSPOT_IP, Consts.PORT)) {
            sender.setSoTimeout(10000);
            sender.getOutputStream().write("eui_ok2".getBytes());
            byte[] reply = new byte["connect_ok".length()];
            new DataInputStream(sender.getInputStream()).readFully(reply);
            // A 1,000,000-byte count list that this pair of phones won't take.
            sender.getOutputStream().write(FilesHelper.getSendMsg(
                    "{\"total\":1000000,\"array\":[{\"type\":\"picture\",\"length\":\"1000000\",\"count\":\"1\"}]}")
                    .getBytes());
            // readAllBytes reads until the receiver closes, so an exact "over_size" shows it
            // answered once and then closed.
            assertEquals("over_size", new String(sender.getInputStream().readAllBytes()));
        }
    }

    @Test(timeout = 60000)
    public void aFileBrokenHalfwayTakesBackWhatWasCountedForIt() throws Exception {
        // the sending phone is played here by a socket that stops halfway through its one file
        phones = new TwoPhones(1L << 30);
        phones.receiverShowsCode();
        try (Socket sender = new Socket(Consts.HOTSPOT_IP, Consts.PORT)) {
            sender.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(sender.getInputStream());
            sender.getOutputStream().write("eui_ok2".getBytes());
            in.readFully(new byte["connect_ok".length()]);
            sender.getOutputStream().write(FilesHelper.getSendMsg(
                    "{\"total\":200000,\"array\":[{\"type\":\"apk\",\"length\":\"200000\",\"count\":\"1\"}]}").getBytes());
            in.readFully(new byte["json_ok".length()]);
            // The progress screen is built from the intent the receiver started, so its display
            // can be checked after the break.
            receive = Robolectric.buildActivity(ProgressActivity.class, phones.nextStarted(ProgressActivity.class, 10000)).setup().get();
            sender.getOutputStream().write(FilesHelper.getSendMsg(
                    "{\"filesize\":\"200000\",\"filename\":\"notes.apk\",\"filetype\":\"apk\"}").getBytes());
            byte[] answer = new byte["confirm".length()];
            in.readFully(answer);
            assertEquals("confirm", new String(answer));
            sender.getOutputStream().write(new byte[100000]);
            // Shutting down output ends the stream halfway through the file, at 100,000 of 200,000
            // bytes.
            sender.shutdownOutput();
            // the receiver answers once it has settled the broken file
            assertEquals('f', in.read());
        }
        // the progress it then counted reaches the screen, and stays
        TwoPhones.idleUntil(() -> "0%".equals(text(receive, R.id.pro_percent)), 10000);
        // Idles one more second to show the progress stays at 0% instead of moving afterwards.
        long settled = System.currentTimeMillis() + 1000;
        TwoPhones.idleUntil(() -> System.currentTimeMillis() > settled, 5000);
        assertEquals("0%", text(receive, R.id.pro_percent));
    }

    @Test(timeout = 90000)
    public void aReceiveAfterOneTheSenderCancelledHandsOnOnlyItsOwnApps() throws Exception {
        // the sending phones are played here by sockets, whose every message the network splits in two
        phones = new TwoPhones(1L << 30);
        phones.receiverShowsCode();
        try (Socket sender = new Socket(Consts.HOTSPOT_IP, Consts.PORT)) {
            DataInputStream in = announceApps(sender, 2);
            assertNotNull(phones.nextStarted(ProgressActivity.class, 10000));
            sendApp(sender, in, "first.apk");
            // Cancelling after the first of two apps; because readAllBytes reads to the close, the
            // reply holds the first app's acceptance and the cancel together.
            send(sender, "eui_concel");
            assertEquals("acceptedeui_concel", new String(in.readAllBytes()));
        }
        // the receiver taps receive again, in the same service
        phones.receiverShowsCode();
        try (Socket sender = new Socket(Consts.HOTSPOT_IP, Consts.PORT)) {
            DataInputStream in = announceApps(sender, 1);
            receive = Robolectric.buildActivity(ProgressActivity.class, phones.nextStarted(ProgressActivity.class, 10000)).setup().get();
            sendApp(sender, in, "second.apk");
            // The second receive ends normally, and only its own app is handed on to restore.
            assertEquals("files_received", new String(in.readAllBytes()));
        }
        assertNotNull(phones.nextStarted(RestoreActivity.class, 10000));
        assertEquals("[second.apk]", TransferApplication.getInstance().getApkFiles().toString());
    }

    /** The sender greets the receiver and announces count apps of 1000 bytes each. */
    private static DataInputStream announceApps(Socket sender, int count) throws Exception {
        sender.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(sender.getInputStream());
        sender.getOutputStream().write("eui_ok2".getBytes());
        in.readFully(new byte["connect_ok".length()]);
        // For example, count 2 announces a total of 2000 and one apk entry with length "2000" and
        // count "2".
        send(sender, "{\"total\":" + count * 1000 + ",\"array\":[{\"type\":\"apk\",\"length\":\""
                + count * 1000 + "\",\"count\":\"" + count + "\"}]}");
        in.readFully(new byte["json_ok".length()]);
        return in;
    }

    /** The sender offers the app of that name and, once confirmed, sends its 1000 bytes. */
    private static void sendApp(Socket sender, DataInputStream in, String name) throws Exception {
        send(sender, "{\"filesize\":\"1000\",\"filename\":\"" + name + "\",\"filetype\":\"apk\"}");
        in.readFully(new byte["confirm".length()]);
        sender.getOutputStream().write(new byte[1000]);
    }

    /** Writes the sender's message in two segments, the first ending inside its length prefix. */
    private static void send(Socket sender, String json) throws Exception {
        byte[] message = FilesHelper.getSendMsg(json).getBytes();
        // The first three bytes end inside the length prefix; the 300 ms pause makes them likely
        // to arrive apart from the rest, so the receiver has to put the message back together.
        sender.getOutputStream().write(message, 0, 3);
        Thread.sleep(300);
        sender.getOutputStream().write(message, 3, message.length - 3);
    }

    /**
     * The sender's address book is slow to back up: the phones pair, the rest is sent, and both
     * progress screens show they wait for the contacts. Returns the sender's pictures and app.
     */
    private File[] sendWhileContactsAreBackedUp() throws Exception {
        phones = new TwoPhones(1L << 30);
        // Registered under the contacts authority, so the sender's contacts queries go through the
        // gate.
        Robolectric.buildContentProvider(SlowContactsProvider.class).create(ContactsContract.AUTHORITY);
        File[] files = phones.senderHasData();
        // The closed latch is put in place only after the sender has selected its data, so queries
        // made while selecting pass the open latch, and only the later backup waits.
        pairAndSend(() -> SlowContactsProvider.gate = new CountDownLatch(1));
        Intent progress = phones.nextStarted(ProgressActivity.class, 20000);
        assertNotNull(progress);
        receive = Robolectric.buildActivity(ProgressActivity.class, progress).setup().get();
        String loading = phones.app.getString(R.string.le_isloading);
        // Both screens show the loading text while the contacts are held.
        TwoPhones.idleUntil(() -> loading.equals(text(receive, R.id.pro_percent))
                && loading.equals(text(send, R.id.send_process_label)), 20000);
        return files;
    }

    /** The phones pair through their screens (steps before the scan in between) and the sender starts sending. */
    private void pairAndSend(Runnable... beforeScan) throws Exception {
        byte[] code = phones.receiverShowsCode();
        phones.senderSelects();
        // Steps run between the sender's selection and its scan.
        for (Runnable step : beforeScan) {
            step.run();
        }
        QRcodeActivity scanner = phones.senderScans().get();
        TwoPhones.show(scanner, code);
        // The data screen's intent becomes the sender's progress screen, which starts the send.
        send = Robolectric.buildActivity(SendProcessActivity.class,
                phones.scanResultReachesDataScreen(scanner, 10000)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The contacts provider of a phone whose address book takes long to read: queries wait for the gate. */
    public static class SlowContactsProvider extends FakeContactsProvider {
        /**
         * volatile because tests replace it while provider queries read it on other threads; a
         * count of 0 lets queries pass until a test installs a closed latch.
         */
        static volatile CountDownLatch gate = new CountDownLatch(0);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                // The wait is bounded; on timeout, await returns and the query goes ahead anyway.
                gate.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can still see the interrupt, and
                // the query still returns.
                Thread.currentThread().interrupt();
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }
}
