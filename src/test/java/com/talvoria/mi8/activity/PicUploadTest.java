/*
 * Drives the attachment-upload flow end to end under Robolectric. A scanned JSON code on the
 * message tab opens PicUploadActivity. Its camera and album buttons produce pictures that the stub
 * server stores in one directory per session, and its finish button closes that session. The
 * helpers chain in a fixed order: openUpload calls scan; takePhoto writes the photo bytes before
 * answering OK; row runs the looper before it reads the list. A shadow decoder, a media-store
 * provider fed from a static path and a @Before hook that empties FileProvider's cache prepare
 * each test's device.
 */
package com.talvoria.mi8.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talvoria.mi8.R;
import com.talvoria.mi8.fragment.MessageFragment;
import com.talvoria.mi8.fragment.MessageTabTest;
import com.talvoria.mi8.server.Server;
import com.talvoria.mi8.start.Phone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PicUploadTest.FileImageDecoder.class)
public class PicUploadTest {
    /**
     * The only session whose stored files and completion are checked: stored() and the
     * completed-file read look in this GUID's directory alone.
     */
    static final String GUID = "{6F9619FF-8B86-D011-B42D-00C04FC964FF}";
    /** A session no test completes. */
    static final String OPEN_GUID = "{9C1D2E3F-4A5B-4C6D-8E7F-0A1B2C3D4E5F}";

    /** Robolectric's image decoder lacks the file-descriptor form API 35 uses for a file Uri; it reads the file as a stream. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
    public static class FileImageDecoder extends ShadowImageDecoder {
        /**
         * Wraps the descriptor in a FileInputStream and delegates to the stream overload with a 16
         * KiB buffer; this method itself never closes that stream.
         */
        @Implementation(minSdk = 31)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
                throws IOException {
            return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
        }
    }

    /** The device's media store as the album answers it: one image row, whose file is `path`. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric builds in setupContentProvider sees
         * whatever the test set last; null yields a row whose data column is null.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets this single-column cursor with exactly one row, whatever its Uri,
            // projection or selection, so each picked id resolves to the same path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes are never exercised: insert answers null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** FileProvider keeps the folders of the first test's storage in a static cache; each test has its own storage. */
    @Before
    public void forgetStorageOfEarlierTests() throws Exception {
        // Reaches the private static field by reflection; if the field is absent, getDeclaredField
        // throws NoSuchFieldException and every test fails in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A small picture as the camera or the album holds it. */
    private static byte[] image(String format, Color color) throws Exception {
        // A 32x24 RGB picture in one colour; its encoded bytes are later compared byte for byte
        // with what the server stored.
        BufferedImage picture = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 32, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false rather than throwing when no writer exists for the format,
        // which would leave the array empty; only "jpg" and "png" are asked for here.
        ImageIO.write(picture, format, out);
        return out.toByteArray();
    }

    /** Scans the code with the scanner the message tab opens and answers what it read. */
    private static void scan(MainTabActivity tabs, String code) {
        // The click must start an activity for result, which this call consumes; clearing the
        // app's started-activity queue leaves openUpload's peek to see only the upload screen.
        tabs.findViewById(R.id.message_scan).performClick();
        IntentForResult scanner = shadowOf(tabs).getNextStartedActivityForResult();
        shadowOf(Phone.app()).clearNextStartedActivities();
        assertEquals("com.talvoria.mi8.invoice.MainActivity", scanner.intent.getComponent().getClassName());
        assertEquals("scan", scanner.intent.getStringExtra("operation"));
        // Answers as the scanner does: RESULT_OK with the code in the "data" extra.
        shadowOf(tabs).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("data", code));
    }

    private static Path sessionDir(String guid) {
        // Drops every character except letters, digits and '-', so a code like {AB-12} maps to
        // directory AB-12 under the stubserver.uploads root.
        return Paths.get(System.getProperty("stubserver.uploads"), guid.replaceAll("[^A-Za-z0-9-]", ""));
    }

    /** Logs in, scans the code of the given upload session and returns the upload screen it opens. */
    private static PicUploadActivity openUpload(String guid, String ucode, String logid) {
        // Values are spliced into the JSON without escaping, so ucode, logid and guid must contain
        // no quotes or backslashes.
        scan(MessageTabTest.mainTabs(), "{\"T\":\"AttachUpload\",\"UC\":\"" + ucode + "\",\"U\":\"" + logid + "\",\"ID\":\"" + guid + "\"}");
        // The session check answers asynchronously, so this waits up to 10 s for the upload screen
        // to be queued before Phone.next() takes it.
        assertTrue(Phone.waitFor(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null, 10000));
        return (PicUploadActivity) Phone.next();
    }

    /** The camera writes the photo where the app asked for it and answers OK. */
    private static void takePhoto(PicUploadActivity upload, byte[] photo) throws Exception {
        upload.findViewById(R.id.picupload_camera).performClick();
        IntentForResult camera = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the Uri's last segment is used; the file goes to mi8/pictures under external
        // storage, the same folder that noCameraStartsWhenThePhotoFileCannotBeMade blocks.
        Files.write(new File(Environment.getExternalStorageDirectory(), "mi8/pictures/" + output.getLastPathSegment()).toPath(), photo);
        // Null data, as with a camera given EXTRA_OUTPUT: the app must read the photo from the
        // file it named.
        shadowOf(upload).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** The bytes the server stored under the given file name, or null. */
    private static byte[] stored(String name) throws Exception {
        // Server files end in an underscore plus the original name, so a suffix match finds them
        // whatever precedes it.
        File[] files = sessionDir(GUID).toFile().listFiles((dir, file) -> file.endsWith("_" + name));
        // Null when the directory is missing (listFiles gives null) or when zero or several files
        // match, so a duplicate upload also fails the comparison.
        return files == null || files.length != 1 ? null : Files.readAllBytes(files[0].toPath());
    }

    private static String row(PicUploadActivity upload, int row, int id) {
        RecyclerView list = upload.findViewById(R.id.picupload_list);
        // Runs the looper briefly so that pending adapter changes are laid out before the child
        // views are read.
        Phone.idle(20);
        // Indexes laid-out children, so row N means adapter position N only while no row has
        // scrolled off; a row not laid out yet reads as null.
        return list.getChildCount() <= row ? null : ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void scannedCodeOpensUploadAndPhotosReachTheServer() throws Exception {
        PicUploadActivity upload = openUpload(GUID, "0019", "demo");
        byte[] photo = image("jpg", Color.ORANGE);
        takePhoto(upload, photo);
        // Row 0's status turns to the success text once the server accepts the photo; this polls
        // for up to 10 s.
        assertTrue(Phone.waitFor(() -> "上传成功".equals(row(upload, 0, R.id.pic_item_status)), 10000));
        String shotName = row(upload, 0, R.id.pic_item_title);
        // The shot's name is NG_, then 8 digits, an underscore, 6 digits and .jpg; the name is the
        // failure message if it does not match.
        assertTrue(shotName, shotName.matches("NG_\\d{8}_\\d{6}\\.jpg"));
        // The server must hold exactly the bytes the camera wrote, so nothing re-encodes the photo
        // before upload.
        assertArrayEquals(photo, stored(shotName));

        // album: the picked content Uri is resolved to its file
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/album.png");
        picked.getParentFile().mkdirs();
        byte[] image = image("png", Color.CYAN);
        Files.write(picked.toPath(), image);
        // Set before the provider is registered so that its query answers this file's path.
        MediaStoreProvider.path = picked.getAbsolutePath();
        // Registers the provider under authority "media", the authority of the content Uri handed
        // back below, so the app's lookup reaches it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        upload.findViewById(R.id.picupload_album).performClick();
        IntentForResult album = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(upload).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Row 1, because the camera photo occupies row 0.
        assertTrue(Phone.waitFor(() -> "上传成功".equals(row(upload, 1, R.id.pic_item_status)), 10000));
        // Stored under the file's own name, which shows that the content Uri was resolved through
        // the DATA column to the real file.
        assertArrayEquals(image, stored("album.png"));

        // an album picture whose file is not on the phone: its row shows no other row's picture
        MediaStoreProvider.path = new File(picked.getParentFile(), "gone.png").getAbsolutePath();
        upload.findViewById(R.id.picupload_album).performClick();
        album = shadowOf(upload).getNextStartedActivityForResult();
        shadowOf(upload).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertTrue(Phone.waitFor(() -> "gone.png".equals(row(upload, 2, R.id.pic_item_title)), 10000));
        RecyclerView list = upload.findViewById(R.id.picupload_list);
        // A recycled ImageView must not keep the picture of another row, so this row has no
        // drawable at all.
        assertNull(((ImageView) list.getChildAt(2).findViewById(R.id.pic_item_pic)).getDrawable());

        // finish tells the server, which closes the session
        upload.findViewById(R.id.picupload_title_finish).performClick();
        // Finishing waits for the server's answer, hence the poll on isFinishing.
        assertTrue(Phone.waitFor(upload::isFinishing, 10000));
        // The stub server writes a "completed" file into the session directory on close; this test
        // expects it to hold two lines.
        assertEquals(2, Files.readAllLines(sessionDir(GUID).resolve("completed")).size());
    }

    @Test
    public void noCameraStartsWhenThePhotoFileCannotBeMade() throws Exception {
        // Uses the session no test completes, so this test never touches GUID's directory.
        PicUploadActivity upload = openUpload(OPEN_GUID, "0019", "demo");
        // storage unusable: a plain file stands where the photo folder belongs
        new File(Environment.getExternalStorageDirectory(), "mi8").mkdirs();
        // A plain file at mi8/pictures stops the app from creating the folder or any photo file
        // inside it.
        new File(Environment.getExternalStorageDirectory(), "mi8/pictures").createNewFile();
        shadowOf(Phone.app()).clearNextStartedActivities();
        upload.findViewById(R.id.picupload_camera).performClick();
        // No camera intent at all: the photo file must be creatable before the camera is started.
        assertNull(shadowOf(upload).getNextStartedActivityForResult());
    }

    @Test
    public void anAlbumPictureWithoutAFileAddsNoRow() {
        PicUploadActivity upload = openUpload(OPEN_GUID, "0019", "demo");
        // A null DATA path; the app must drop the pick instead of adding a row.
        MediaStoreProvider.path = null;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        upload.findViewById(R.id.picupload_album).performClick();
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // row() gives null when the list has no child at index 0.
        assertEquals(null, row(upload, 0, R.id.pic_item_title));
    }

    @Test
    public void anUploadTheServerRefusesIsShownAsFailed() throws Exception {
        String guid = "{3B2A1C0D-5E6F-4A7B-8C9D-0E1F2A3B4C5D}";
        PicUploadActivity upload = openUpload(guid, "0027", "wangwu");
        // the page that showed the code closes the session meanwhile
        HttpURLConnection close = (HttpURLConnection) new URL("http://product.example:8081/rest/API/attachment/attachupload/Get"
                + "?action=attachuploadcompleted&asr_session_guid=" + URLEncoder.encode(guid, "UTF-8") + "&ucode=0027&logid=wangwu").openConnection();
        // Authorized with the app's access token; the request is sent when getResponseCode is
        // called, and it must answer 200 before any photo is taken.
        close.setRequestProperty("Authorization", Server.getAccesstoken());
        assertEquals(200, close.getResponseCode());
        takePhoto(upload, image("jpg", Color.RED));
        // The upload to the closed session is refused, so row 0 shows the failure text.
        assertTrue(Phone.waitFor(() -> "上传失败".equals(row(upload, 0, R.id.pic_item_status)), 10000));
    }

    @Test
    public void aLoginIdWithAHashOpensItsSessionAndUploads() throws Exception {
        // The '#' would begin a URL fragment if a query carried it unencoded.
        PicUploadActivity upload = openUpload("{8D7C6B5A-4F3E-4D2C-9B1A-0F9E8D7C6B5A}", "0019", "cw#01");
        // The upload screen must receive the login id intact from the scanned code.
        assertEquals("cw#01", upload.getIntent().getStringExtra("U"));
        takePhoto(upload, image("jpg", Color.ORANGE));
        assertTrue(Phone.waitFor(() -> "上传成功".equals(row(upload, 0, R.id.pic_item_status)), 10000));
    }

    @Test
    public void leavingBeforeTheServerAnswersTheScanOpensNothing() throws Exception {
        MainTabActivity tabs = MessageTabTest.mainTabs();
        // Fragment 0 is taken as the MessageFragment; its handler is kept so that it can still be
        // inspected after the activity is destroyed.
        MessageFragment messages = (MessageFragment) tabs.getSupportFragmentManager().getFragments().get(0);
        scan(tabs, "{\"T\":\"AttachUpload\",\"UC\":\"0019\",\"U\":\"demo\",\"ID\":\"" + GUID + "\"}");
        // Destroys the tabs right after the scan, while the session check is still in flight.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(tabs);
        // the answer (open the upload screen, or the server's error) waits on the main thread
        BooleanSupplier answered = () -> messages.handler.hasMessages(5) || messages.handler.hasMessages(6);
        // Sleeps on the wall clock without running the main looper, so the answer stays queued
        // where hasMessages can see it; it gives up after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !answered.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(answered.getAsBoolean());
        // Only now does the looper deliver the queued answer; the destroyed screen must not start
        // the upload activity from it.
        Phone.idle(10);
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }

    @Test
    public void codesThatAreNotAnUploadSessionAreRefused() {
        MainTabActivity tabs = MessageTabTest.mainTabs();
        // Text that is not JSON is refused with a toast.
        scan(tabs, "not a json code");
        assertEquals("无效的二维码", ShadowToast.getTextOfLatestToast());
        // Reset so that the wait below sees only toasts from the next scan.
        ShadowToast.reset();

        // the server does not know the session: its error is shown, nothing opens
        scan(tabs, "{\"T\":\"AttachUpload\",\"UC\":\"0019\",\"U\":\"demo\",\"ID\":\"{00000000-0000-0000-0000-000000000000}\"}");
        // The server's error for a session it does not know is shown as a toast, and no activity
        // starts.
        assertTrue(Phone.waitFor(() -> "上传会话不存在".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }
}
