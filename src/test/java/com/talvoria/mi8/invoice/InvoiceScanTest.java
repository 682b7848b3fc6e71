package com.talvoria.mi8.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.MainTabActivity;
import com.talvoria.mi8.start.Phone;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The invoice scanner, manual input, check form and submit (issue 7: J25, J26, J29). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvoiceScanTest {
    static final String QR_SPECIAL = "01,01,3100194130,01234567,1000.00,20240315,12345678901234567890,A1B2";

    // ---- what the phone and the user do ----

    static void login() {
        Activity splash = Phone.launch();
        splash.findViewById(R.id.ad_start_skip).performClick();
        Activity login = Phone.next();
        ((EditText) login.findViewById(R.id.fragment_pwlogin_custom)).setText("10001");
        ((EditText) login.findViewById(R.id.fragment_pwlogin_username)).setText("demo");
        ((EditText) login.findViewById(R.id.fragment_pwlogin_pw)).setText("demo123");
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(Phone.waitFor(login::isFinishing, 10000));
        assertTrue(Phone.next() instanceof MainTabActivity);
        // the user allows what the main screen asks for (camera among them)
        Intent ask = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        shadowOf(Phone.app()).grantPermissions(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    /** The scanner as the home grid (needAttachment false) or the bridge's invoiceInput (true) starts it. */
    static MainActivity openScanner(boolean needAttachment) {
        Bundle bundle = new Bundle();
        bundle.putString("productURL", pref("address"));
        bundle.putString("operatorName", "");
        bundle.putString("operatorCode", pref("username"));
        bundle.putString("enterpriseNo", pref("esn"));
        bundle.putString("productName", "mi8");
        bundle.putBoolean("needAttachment", needAttachment);
        bundle.putBoolean("needCallback", true);
        return start(bundle);
    }

    static MainActivity start(Bundle bundle) {
        Intent intent = new Intent(Phone.app(), MainActivity.class).putExtras(bundle);
        MainActivity scanner = (MainActivity) Phone.start(intent);
        if (!bundle.containsKey("operation")) {
            // 加载中 (the default tax number) goes away when the org arrives
            assertTrue(Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        }
        return scanner;
    }

    static String pref(String key) {
        return SharedPreferencesUtils.getInstance().getValue(Phone.app(), key, "");
    }

    /** The camera shows a frame with this text as a QR code (NV21, the QR in the middle). */
    static void showToCamera(MainActivity scanner, String text) throws Exception {
        SurfaceView surface = scanner.findViewById(R.id.preview_view);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        assertTrue(Phone.waitFor(() -> scanner.getHandler() != null, 5000));
        Camera camera = scanner.getCameraManager().camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
        int side = Math.min(w, h) / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        int x0 = (w - side) / 2, y0 = (h - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    frame[(y0 + y) * w + x0 + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    static Activity nextScreen(Class<?> type) {
        assertTrue("expected " + type.getSimpleName(), Phone.waitFor(() -> {
            Intent next = shadowOf(Phone.app()).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        }, 10000));
        return Phone.next();
    }

    static void assertToast(String expected) {
        assertTrue("toast " + expected + ", got " + ShadowToast.getTextOfLatestToast(),
                Phone.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** The value view of the visible form row with this label. */
    static TextView row(Activity form, String label) {
        View found = find(form.getWindow().getDecorView(), label);
        assertNotNull("row " + label, found);
        return (TextView) ((ViewGroup) found.getParent()).getChildAt(2);
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && !(view instanceof EditText) && label.equals(((TextView) view).getText().toString())
                && view.getParent() instanceof ViewGroup && ((ViewGroup) view.getParent()).getChildCount() > 2) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), label);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Opens the picker of a form row, optionally searches, and taps the row with this text. */
    static void pick(Activity form, String label, String search, String choice) {
        row(form, label).performClick();
        Intent request = shadowOf(Phone.app()).peekNextStartedActivity();
        SelectActivity picker = (SelectActivity) nextScreen(SelectActivity.class);
        ListView list = picker.findViewById(R.id.lv1);
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() > 1, 10000));
        if (search != null) {
            ((SearchView) picker.findViewById(R.id.srv1)).setQuery(search, false);
            assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 2 && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        }
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if (choice.equals(list.getAdapter().getItem(i))) {
                position = i;
            }
        }
        assertTrue(choice + " in the list", position >= 0);
        list.performItemClick(null, position, 0);
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** 附件 上传: the album hands back a picture, which is uploaded. */
    static File attach(Activity form) throws Exception {
        File picture = new File(Phone.app().getFilesDir(), "invoice.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Button upload = attachButton(form);
        upload.performClick();
        Intent request = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertToast("附件上传成功");
        assertEquals("删除", upload.getText().toString());
        return picture;
    }

    static Button attachButton(Activity form) {
        return (Button) ((ViewGroup) find(form.getWindow().getDecorView(), "附件").getParent()).getChildAt(3);
    }

    /** The verified special invoice's form, filled as the user does before submitting. */
    static void fillSpecialInvoice(Activity form) {
        assertTrue(Phone.waitFor(() -> "2024".equals(row(form, "年度").getText().toString()), 10000));
        pick(form, "进项类型", null, "一般采购");
        pick(form, "结构类型", null, "货物采购");
        pick(form, "往来单位", null, "蓝舟办公");
    }

    static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
    }

    // ---- J25 ----

    @Test
    public void scannedInvoiceVerifiesFillsTheFormAndReturnsTheSavedInvoiceToThePage() throws Exception {
        login();
        MainActivity scanner = openScanner(true);
        showToCamera(scanner, QR_SPECIAL);
        Activity form = nextScreen(CheckActivity.class);
        assertTrue(Phone.texts(form).containsAll(java.util.Arrays.asList(
                "3100194130", "01234567", "2024年03月15日", "1000.00", "130.00", "1130.00", "13.00", "办公桌", "办公椅")));
        fillSpecialInvoice(form);
        assertEquals("上海蓝舟办公用品有限公司", row(form, "销方名称").getText().toString());
        File picture = attach(form);

        form.findViewById(R.id.submitBtn).performClick();
        assertTrue(Phone.waitFor(scanner::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(picture.getPath(), result.getStringExtra("picPath"));
        JSONObject main = new JSONObject(result.getStringExtra("invoiceString")).getJSONObject("main");
        assertEquals("3100194130", main.getString("invoicecode"));
        assertEquals("2024-03-15", main.getString("billdate"));
        assertEquals("C0001", main.getString("scompno"));
        assertEquals("567890", main.getString("checkcode"));
    }
}
