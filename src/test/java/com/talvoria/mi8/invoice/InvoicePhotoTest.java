/*
 * Tests taking a photo of an invoice and reading an invoice QR code from the album, through the
 * app's screens and the stub server. The PhotoCamera shadow replaces the device camera and
 * returns, as a JPEG, whatever bitmap is in the static scene field, scaled to the picture size the
 * app asked for. photo() draws these scenes: a table, optionally a paper sheet given by four
 * corners, and optionally a QR code printed on it. takePicture and pickFromAlbum take the app from
 * the home grid's scanner to the screen under test, and the tests then check the crop, the
 * recognised form, the toasts and what happens on cancel.
 */
package com.talvoria.mi8.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvoria.mi8.R;
import com.talvoria.mi8.start.Phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** J27: photograph an invoice, crop it, read it by OCR and verify it. J28: read the invoice QR of an album image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = InvoicePhotoTest.PhotoCamera.class)
public class InvoicePhotoTest {
    /** An invoice QR of an issued invoice in stubs/data (code, number, amount before tax, date, check code). */
    static final String QR = "01,01,3100194130,01234567,1000.00,20240315,,A1B2";

    /** The camera: takes a JPEG of the scene in front of it at the picture size the app set. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Shared between the test and the shadow; takePicture sets it before the camera fires.
         */
        static Bitmap scene;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Uses the picture size the app set in the camera parameters, so the captured image
            // matches what the app expects.
            Camera.Size size = getParameters().getPictureSize();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createScaledBitmap(scene, size.width, size.height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Only the JPEG callback is called; the shutter and raw callbacks are ignored.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** A table, and on it (when given) an invoice sheet with a few printed lines and (when given) its QR code. */
    static Bitmap photo(int w, int h, String qr, float... sheet) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(74, 58, 44));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(150, 120, 90));
        // For a 1280 x 960 scene this is a circle centred at (1152, 816) with a radius of about
        // 58, clear of SHEET.
        canvas.drawCircle(w * 0.9f, h * 0.85f, h * 0.06f, paint);   // a cup on the table
        if (sheet.length == 0) {
            return bitmap;
        }
        Path path = new Path();
        // sheet holds four corners as x, y pairs, so it must have eight values; the loop joins
        // corners 2 to 4 and close() returns to the first.
        path.moveTo(sheet[0], sheet[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(sheet[i], sheet[i + 1]);
        }
        path.close();
        paint.setColor(Color.rgb(246, 244, 236));
        canvas.drawPath(path, paint);
        // Text bars and the QR code are placed from a point 30 pixels inside the first corner; for
        // SHEET that is (206, 174).
        float x0 = sheet[0] + 30;
        float y0 = sheet[1] + 30;
        paint.setColor(Color.rgb(90, 60, 60));
        for (int i = 0; i < 5; i++) {
            // Five bars, each 380 wide and 20 high and 60 apart; for SHEET the first spans x 526
            // to 906 and y 204 to 224.
            canvas.drawRect(x0 + 320, y0 + 30 + i * 60, x0 + 700, y0 + 50 + i * 60, paint);
        }
        if (qr == null) {
            return bitmap;
        }
        // A width and height of 0 make ZXing return the matrix at its smallest size, with one
        // module of quiet zone.
        BitMatrix matrix = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 0, 0,
                Collections.singletonMap(EncodeHintType.MARGIN, 1));
        // Each module is drawn 7 pixels square, which sets the printed QR code's size.
        float module = 7f;
        paint.setColor(Color.BLACK);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    canvas.drawRect(x0 + x * module, y0 + y * module, x0 + (x + 1) * module, y0 + (y + 1) * module, paint);
                }
            }
        }
        return bitmap;
    }

    static Bitmap shown(Activity activity) {
        ImageView cropView = activity.findViewById(R.id.cropView);
        return ((BitmapDrawable) cropView.getDrawable()).getBitmap();
    }

    /** From the home grid's scanner, 拍照识别 opens the photo screen; the camera takes the scene (on-screen button or camera key). */
    static Activity takePicture(Bitmap scene, boolean cameraKey) {
        PhotoCamera.scene = scene;
        InvoiceScanTest.login();
        InvoiceScanTest.openScanner(false).findViewById(R.id.btn_take).performClick();
        Activity screen = InvoiceScanTest.nextScreen(InvoiceActivity.class);
        if (cameraKey) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        } else {
            screen.findViewById(R.id.bnt_takepicture).performClick();
        }
        // Recognition runs in the background; the loading view disappearing within 20 seconds
        // marks its end.
        assertTrue(Phone.waitFor(() -> screen.findViewById(R.id.loadingView).getVisibility() == View.GONE, 20000));
        assertTrue(!screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonLayout).getVisibility());
        return screen;
    }

    /**
     * Corners of a sheet that is a little rotated, going clockwise from the top left: (176, 144),
     * (1128, 192), (1104, 832), (152, 792).
     */
    static final float[] SHEET = {176, 144, 1128, 192, 1104, 832, 152, 792};

    @Test
    public void photoIsCroppedReadAndVerified() throws Exception {
        // a sheet of about 953 x 648 on the camera's 1280 x 960 picture; the app scales by 0.9 before cropping
        Activity screen = takePicture(photo(1280, 960, QR, SHEET), false);
        Bitmap cropped = shown(screen);
        // Expected about 857.7 wide and 583.2 high, allowing 15 pixels either way.
        assertEquals(0.9 * 953, cropped.getWidth(), 15);
        assertEquals(0.9 * 648, cropped.getHeight(), 15);
        // paper up to every corner: the table is cut away
        int w = cropped.getWidth() - 1;
        int h = cropped.getHeight() - 1;
        // Points 6 pixels in from each corner must be paper (246, 244, 236); the table colour (74,
        // 58, 44) fails the red and blue checks.
        for (int[] p : new int[][]{{6, 6}, {w - 6, 6}, {w - 6, h - 6}, {6, h - 6}}) {
            assertTrue(Color.red(cropped.getPixel(p[0], p[1])) > 200 && Color.blue(cropped.getPixel(p[0], p[1])) > 200);
        }

        screen.findViewById(R.id.bnt_enter).performClick();
        Activity form = InvoiceScanTest.nextScreen(CheckActivity.class);
        // 130.00 is the tax and 1130.00 the total, 1000.00 + 130.00; 办公桌 is the item name from the
        // server's reply.
        assertTrue(Phone.texts(form).containsAll(Arrays.asList("3100194130", "01234567", "1000.00", "130.00", "1130.00", "办公桌")));
        String path = form.getIntent().getStringExtra("path");
        // The photo passed to the form is saved under finger/ with a 14-digit name and must not be
        // empty.
        assertTrue(path.matches(".*/finger/\\d{14}\\.jpg") && new File(path).length() > 0);
        assertEquals("3100194130", new org.json.JSONObject(form.getIntent().getStringExtra("result"))
                .getJSONObject("_增值税发票").getJSONObject("_InvoiceCode").getString("#text"));
    }

    @Test
    public void pictureWithoutInvoiceByCameraKeyFindsNoCorners() throws Exception {
        Activity screen = takePicture(photo(1280, 960, null), true);
        // "null": no corners, so the screen keeps the whole picture as taken
        assertEquals(1280, shown(screen).getWidth());
        assertEquals(960, shown(screen).getHeight());
    }

    @Test
    public void photoWithoutReadableInvoiceOpensTheFormWithTheServersReason() throws Exception {
        Activity screen = takePicture(photo(1280, 960, null, SHEET), false);
        screen.findViewById(R.id.bnt_enter).performClick();
        InvoiceScanTest.nextScreen(CheckActivity.class);
        // The form still opens, and the reason the server gives is shown as a toast within 10
        // seconds.
        assertTrue(Phone.waitFor(() -> ShadowToast.showedToast("未识别到发票"), 10000));
    }

    @Test
    public void photoIsReadWhenItsTempFileCannotBeWritten() throws Exception {
        Activity screen = takePicture(photo(1280, 960, QR, SHEET), false);
        // A directory at temp.jpg's path stops a file being written there; the form must still
        // open.
        new File(Environment.getExternalStorageDirectory(), "finger/temp.jpg").mkdirs();
        screen.findViewById(R.id.bnt_enter).performClick();
        InvoiceScanTest.nextScreen(CheckActivity.class);
    }

    @Test
    public void recognitionCancelledForARetakeIsDropped() throws Exception {
        Activity screen = takePicture(photo(1280, 960, QR, SHEET), false);
        screen.findViewById(R.id.bnt_enter).performClick();
        // Cancel is pressed straight after enter, before recognition can finish.
        screen.findViewById(R.id.bnt_cancel).performClick();
        File crashes = new File(screen.getFilesDir(), "crash");
        // For 3 seconds there must be no crash log and no new screen, so the cancelled result is
        // not used.
        assertTrue(!Phone.waitFor(() -> crashes.exists() || shadowOf(Phone.app()).peekNextStartedActivity() != null, 3000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bnt_takepicture).getVisibility());
    }

    /** From the home grid's scanner, 相册 asks the album for an image; the album hands back this one. */
    static MainActivity pickFromAlbum(Bitmap image) {
        InvoiceScanTest.login();
        MainActivity scanner = InvoiceScanTest.openScanner(false);
        scanner.findViewById(R.id.btn_album).performClick();
        Intent pick = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A fixed media URI; the shadow resolver below serves the image's JPEG bytes for it.
        Uri uri = Uri.parse("content://media/external/images/media/42");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        shadowOf(scanner.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(out.toByteArray()));
        // Delivers the album result as if the user had picked that image.
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return scanner;
    }

    @Test
    public void albumImageWithInvoiceQrIsVerified() throws Exception {
        pickFromAlbum(photo(1280, 960, QR, SHEET));
        Activity form = InvoiceScanTest.nextScreen(CheckActivity.class);
        // The QR text is passed on unchanged as the qrString extra.
        assertEquals(QR, form.getIntent().getStringExtra("qrString"));
        // The date 20240315 from the QR code is shown as 2024年03月15日.
        assertTrue(Phone.texts(form).containsAll(Arrays.asList("3100194130", "01234567", "2024年03月15日", "1000.00", "1130.00")));
    }

    @Test
    public void albumImageWithoutQrIsToldSo() throws Exception {
        pickFromAlbum(photo(1280, 960, null, SHEET));
        InvoiceScanTest.assertToast("未能识别到图中的二维码");
    }
}
