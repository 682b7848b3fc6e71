/*
 * Each test drives an UpdateWizardImpl on a new Robolectric activity and watches three outputs:
 * the dialogs it shows, the statuses its callback reports (kept as "status,progress,total" strings
 * in call order) and the package file it hands back. Packages come from a local file URI or from
 * serve, a loopback HTTP server that answers one request and can cut the body short or hold it
 * open. The installed version of the services app is set through Robolectric's package manager.
 * Background work is awaited with Phone.waitFor, and dialog clicks take effect only after the main
 * looper runs.
 */
package com.huawei.hms.update.d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.start.Phone;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J38: the update wizard on an activity, its dialogs and the statuses it reports. */
@RunWith(RobolectricTestRunner.class)
public class UpdateWizardTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Progress reports can add entries in between, so tests read the last entry or search for a
     * given one.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Only the package callback sets this, so it stays null until a download has been handed back.
     */
    private File downloaded;
    private final UpdateWizardImpl wizard = new UpdateWizardImpl(activity, new com.huawei.hms.update.a.a() {
        @Override
        public void a(int status, int progress, int total) {
            statuses.add(status + "," + progress + "," + total);
        }

        @Override
        public void a(File updatePackage) {
            downloaded = updatePackage;
        }
    });

    /**
     * Builds a d with its field a set to the package URL; these tests set no other field.
     */
    private static com.huawei.hms.update.b.a.d info(String url) {
        com.huawei.hms.update.b.a.d info = new com.huawei.hms.update.b.a.d();
        info.a = url;
        return info;
    }

    /** Serves one request for a package of the given length: its first 10 bytes, then the end once told. */
    private static String serve(int length, CountDownLatch end) throws IOException {
        // Port 0 takes any free port; the server listens on loopback only, with a backlog of one.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // The server socket closes right after the first connection is accepted, so any later
            // request, such as a retry, is refused.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                // Content-Length announces the full length, but only 10 bytes follow. With a latch
                // already at zero the socket then closes and the body ends short; with an
                // unreleased latch the connection stays open and the download keeps waiting.
                socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + length + "\r\n\r\n0123456789").getBytes());
                socket.getOutputStream().flush();
                end.await();
            } catch (Exception ignored) {
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/hms.apk";
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps a dialog button (its click arrives through the main looper). */
    private static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Phone.idle(0);
    }

    /**
     * Checks the latest dialog's text, that it is showing, and the last reported status, all
     * together as one expected state.
     */
    private void assertMessage(int text, String status) {
        assertEquals(activity.getString(text), message(latest()));
        assertTrue(latest().isShowing());
        assertEquals(status, statuses.get(statuses.size() - 1));
    }

    @Test
    public void checkedUpdateIsDownloadedWithItsProgressShown() throws Exception {
        File pkg = File.createTempFile("hms", ".apk");
        byte[] bytes = new byte[20000];
        // A non-zero last byte makes a truncated copy fail the array compare below.
        bytes[19999] = 7;
        Files.write(pkg.toPath(), bytes);

        // The first status is 200 with no progress yet, and a progress dialog is showing.
        wizard.a(0, info(pkg.toURI().toString()));
        assertEquals("200,0,0", statuses.get(0));
        AlertDialog progress = latest();
        assertTrue(progress.isShowing());

        // Progress 30 of 60 reported by hand is half, so the text reads 50% and the bar stands at
        // 50.
        wizard.a(201, 30, 60);
        assertEquals("201,30,60", statuses.get(1));
        assertEquals("正在下载 50%", ((TextView) progress.findViewById(R.id.hms_message_text)).getText().toString());
        assertEquals(50, ((ProgressBar) progress.findViewById(R.id.hms_progress_bar)).getProgress());

        // The real copy then reports 20000 of 20000 bytes, hands the file over, and the progress
        // dialog closes.
        assertTrue(Phone.waitFor(() -> downloaded != null, 10000));
        assertTrue(statuses.contains("201,20000,20000"));
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void downloadEndsShowTheirMessageOrRetryDialog() throws Exception {
        // A missing file ends with status 1: the progress dialog closes and a failure dialog
        // appears whose positive button reads 确定.
        wizard.a(0, info(new File("/no/such/package.apk").toURI().toString()));
        AlertDialog progress = latest();
        assertTrue(Phone.waitFor(() -> statuses.contains("1,0,0"), 10000));
        assertFalse(progress.isShowing());
        assertMessage(R.string.hms_download_failure, "1,0,0");
        assertEquals("确定", latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Status 202 given by hand shows the no-space message.
        wizard.a(202, 0, 0);
        assertMessage(R.string.hms_download_no_space, "202,0,0");

        // The server announces 1000 bytes but sends 10 and closes, so 10 of 1000 is reported, then
        // status 203 with the retry dialog.
        wizard.a(0, info(serve(1000, new CountDownLatch(0))));
        assertTrue(Phone.waitFor(() -> statuses.contains("203,0,0"), 10000));
        assertTrue(statuses.contains("201,10,1000"));
        assertMessage(R.string.hms_download_retry_message, "203,0,0");
        tap(latest(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the retry requests the package again, and the one-shot server has closed, so
        // a status 1 must come after the 203.
        assertTrue(Phone.waitFor(() -> statuses.lastIndexOf("1,0,0") > statuses.indexOf("203,0,0"), 10000));
    }

    /** The phone has this version of the mobile-services app. */
    private void installServices(int versionCode) {
        PackageInfo services = new PackageInfo();
        services.packageName = "com.huawei.hwid";
        services.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(services);
    }

    @Test
    public void anOlderInstalledVersionIsOfferedTheUpdateAndDownloadsIt() throws Exception {
        // Version 30000000 is below the 40000300 in the served package, so the wizard offers an
        // update.
        installServices(30000000);
        wizard.a();
        assertEquals(activity.getString(R.string.hms_update_message), message(latest()));
        tap(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.waitFor(() -> downloaded != null, 10000));
        assertEquals("200,0,0", statuses.get(0));
        // The downloaded package is a zip whose package.txt names the services package and that
        // version code.
        try (ZipFile pkg = new ZipFile(downloaded)) {
            String named = new String(pkg.getInputStream(pkg.getEntry("package.txt")).readAllBytes(), "UTF-8");
            assertTrue(named.contains("package=com.huawei.hwid") && named.contains("versionCode=40000300"));
        }
    }

    @Test
    public void theNewestInstalledVersionIsToldThereIsNoUpdate() {
        // The installed version equals the served one.
        installServices(40000300);
        wizard.a();
        tap(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.waitFor(() -> statuses.contains("103,0,0"), 10000));
        // The checking dialog is the second one shown, after the update prompt. It closes when the
        // check ends, and the no-update result comes as a toast.
        AlertDialog checking = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals(activity.getString(R.string.hms_checking), message(checking));
        assertFalse(checking.isShowing());
        assertEquals(activity.getString(R.string.hms_check_no_update), ShadowToast.getTextOfLatestToast());

        // Called with 1 and no info, the wizard shows the check-failure message.
        wizard.a(1, null);
        assertMessage(R.string.hms_check_failure, "1,0,0");
    }

    @Test
    public void cancelledDownloadReportsItAfterConfirming() throws Exception {
        // A latch of one keeps the connection open, so the download is still running when cancel
        // is pressed.
        CountDownLatch end = new CountDownLatch(1);
        wizard.a(0, info(serve(1000, end)));
        AlertDialog progress = latest();
        progress.findViewById(R.id.hms_cancel_button).performClick();
        assertEquals(activity.getString(R.string.hms_abort_message), message(latest()));
        // Declining the abort question leaves the download and its progress dialog in place.
        tap(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(progress.isShowing());

        progress.findViewById(R.id.hms_cancel_button).performClick();
        // Confirming reports status 13. The progress dialog closes once the looper has run, and no
        // package is handed back.
        tap(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.waitFor(() -> statuses.contains("13,0,0"), 10000));
        Phone.idle(100);
        assertFalse(progress.isShowing());
        assertEquals(null, downloaded);
        // Lets the server thread finish so its sockets close.
        end.countDown();
    }
}
