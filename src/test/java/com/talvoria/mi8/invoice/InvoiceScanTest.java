/*
 * Robolectric tests that drive the invoice flow as a user would: log in, open the scanner, feed it
 * a QR code through a synthetic camera frame or directly through handleDecode, then fill and
 * submit the check form or use manual input. Static helpers wrap each user action and wait on
 * Phone.waitFor, because server replies and dialogs arrive asynchronously. Most tests chain them
 * in the same order: login, then openScanner or start, then a scan, then
 * nextScreen(CheckActivity), then the pickers, then submit. Results are checked through toasts,
 * the latest dialog, and the JSON the scanner returns in its result intent.
 */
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
import com.talvoria.mi8.MainTabs;
import com.talvoria.mi8.R;
import com.talvoria.mi8.start.Phone;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The invoice scanner, manual input, check form and submit (issue 7: J25, J26, J29). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvoiceScanTest {
    /**
     * Comma-separated scan with code 3100194130, number 01234567, amount 1000.00 and date
     * 20240315, which the form checks against; the expected check code 567890 in the first test is
     * the last six digits of the 20-digit field.
     */
    static final String QR_SPECIAL = "01,01,3100194130,01234567,1000.00,20240315,12345678901234567890,A1B2";

    // ---- what the phone and the user do ----

    static Activity login() {
        // The main screen starts with a permission request as its next started activity, so it
        // must be consumed and granted before any later nextScreen peek can see the scanner.
        Activity tabs = MainTabs.loggedIn();
        // the user allows what the main screen asks for (camera among them)
        Intent ask = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        // Every requested permission is granted, so the scanner can open the camera without a
        // further prompt.
        shadowOf(Phone.app()).grantPermissions(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        return tabs;
    }

    /** The scanner as the home grid (needAttachment false) or the bridge's invoiceInput (true) starts it. */
    static MainActivity openScanner(boolean needAttachment) {
        // The extras come from the logged-in user's shared preferences, so login() must run first
        // or they are empty strings.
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
        // Only the invoice mode loads the default org behind a loading dialog; the scan mode
        // ("operation" set) shows none, so waiting there would test a dialog that never appears.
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
        // Copying the callbacks to an array means a callback that changes the holder's list cannot
        // disturb the loop; surfaceCreated is what makes the scanner open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        // A non-null handler shows the camera is open and decoding can start; without this wait,
        // camera below may be null.
        assertTrue(Phone.waitFor(() -> scanner.getHandler() != null, 5000));
        Camera camera = scanner.getCameraManager().camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // An NV21 frame is w*h luma bytes followed by w*h/2 interleaved chroma bytes; for 640x480
        // that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // White luma everywhere, and chroma at 128 (no colour) from w*h onwards, so the frame is a
        // plain white image.
        java.util.Arrays.fill(frame, (byte) 255);
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
        // Half the shorter side, centred: for 640x480, side is 240, x0 is 200 and y0 is 120,
        // leaving a white quiet zone around the code.
        int side = Math.min(w, h) / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        int x0 = (w - side) / 2, y0 = (h - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    // Only luma bytes are written; dark modules become 0 at row y0+y, column x0+x.
                    frame[(y0 + y) * w + x0 + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /**
     * The intent is only peeked while waiting, so Phone.next() can still take it; the wait passes
     * only when the next started activity is of this class, not just any activity.
     */
    static Activity nextScreen(Class<?> type) {
        assertTrue("expected " + type.getSimpleName(), Phone.waitFor(() -> {
            Intent next = shadowOf(Phone.app()).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        }, 10000));
        return Phone.next();
    }

    static void assertToast(String expected) {
        // Matches only the latest toast, so an earlier identical toast satisfies it; tests that
        // repeat a toast reset ShadowToast between attempts.
        assertTrue("toast " + expected + ", got " + ShadowToast.getTextOfLatestToast(),
                Phone.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** The value view of the visible form row with this label. */
    static TextView row(Activity form, String label) {
        // Form rows are label, something, value, so the label's parent is taken and its third
        // child is returned as the value.
        View found = find(form.getWindow().getDecorView(), label);
        assertNotNull("row " + label, found);
        return (TextView) ((ViewGroup) found.getParent()).getChildAt(2);
    }

    private static View find(View view, String label) {
        // Hidden subtrees are skipped, so a label in a collapsed section is not found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // EditTexts are excluded so a field whose typed value equals a label is not mistaken for
        // that label; requiring more than two siblings keeps out detail-card titles, which sit in
        // two-child pairs.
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
        // Peeked before nextScreen consumes it, because receiveResult at the end needs this same
        // request to route the result back to the form.
        Intent request = shadowOf(Phone.app()).peekNextStartedActivity();
        SelectActivity picker = (SelectActivity) nextScreen(SelectActivity.class);
        ListView list = picker.findViewById(R.id.lv1);
        // The loop below never considers the adapter's last item, so a count over 1 means at least
        // one real choice has loaded.
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() > 1, 10000));
        if (search != null) {
            ((SearchView) picker.findViewById(R.id.srv1)).setQuery(search, false);
            // After a search, a count of 2 means exactly one match plus that last item, and the
            // loading dialog must be gone before tapping.
            assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 2 && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        }
        int position = -1;
        // The last matching position wins if a text appears twice.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if (choice.equals(list.getAdapter().getItem(i))) {
                position = i;
            }
        }
        assertTrue(choice + " in the list", position >= 0);
        list.performItemClick(null, position, 0);
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver results between activities by itself, so the picker's
        // result intent is handed to the form by hand.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** 附件 上传: the album hands back a picture, which is uploaded. */
    static File attach(Activity form) throws Exception {
        // A real 40x30 JPEG is written to app storage so the upload has a readable file behind the
        // returned URI.
        File picture = new File(Phone.app().getFilesDir(), "invoice.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Button upload = attachButton(form);
        upload.performClick();
        // The upload button must start the system picker (ACTION_PICK); its request is consumed
        // here and answered with the file URI.
        Intent request = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertToast("附件上传成功");
        // After a successful upload the same button turns into the delete button, which
        // attachmentDeletesAndIsThenRequired relies on.
        assertEquals("删除", upload.getText().toString());
        return picture;
    }

    static Button attachButton(Activity form) {
        // In the 附件 row the upload/delete button is the fourth child, one after the value view
        // that row() returns.
        return (Button) ((ViewGroup) find(form.getWindow().getDecorView(), "附件").getParent()).getChildAt(3);
    }

    /** The verified special invoice's form, filled as the user does before submitting. */
    static void fillSpecialInvoice(Activity form) {
        // 年度 reads 2024 once the form's server data has loaded; picking before then could race
        // with that load overwriting the rows.
        assertTrue(Phone.waitFor(() -> "2024".equals(row(form, "年度").getText().toString()), 10000));
        pick(form, "进项类型", null, "一般采购");
        pick(form, "结构类型", null, "货物采购");
        pick(form, "往来单位", null, "蓝舟办公");
    }

    /** 发票录入成功 shows (after the 正在提交 progress dialog, itself an AlertDialog). */
    static void assertSaved() {
        // The progress dialog is also an AlertDialog, so the message is compared too, or the wait
        // could pass on the progress dialog.
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "发票录入成功".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 10000));
    }

    static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
    }

    // ---- J25 ----

    @Test
    public void scannedInvoiceVerifiesFillsTheFormAndReturnsTheSavedInvoiceToThePage() throws Exception {
        // needAttachment true, so the submit below would be refused without attach().
        login();
        MainActivity scanner = openScanner(true);
        // The camera path is taken here, unlike formFromScan, so the decode from a real frame is
        // covered once end to end.
        showToCamera(scanner, QR_SPECIAL);
        Activity form = nextScreen(CheckActivity.class);
        assertTrue(Phone.texts(form).containsAll(java.util.Arrays.asList(
                "3100194130", "01234567", "2024年03月15日", "1000.00", "130.00", "1130.00", "13.00", "办公桌", "办公椅")));
        fillSpecialInvoice(form);
        assertEquals("上海蓝舟办公用品有限公司", row(form, "销方名称").getText().toString());
        File picture = attach(form);

        form.findViewById(R.id.submitBtn).performClick();
        // With needCallback the scanner finishes with RESULT_OK instead of showing the saved
        // dialog; picPath and invoiceString carry the picture and the submitted form.
        assertTrue(Phone.waitFor(scanner::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(picture.getPath(), result.getStringExtra("picPath"));
        JSONObject main = new JSONObject(result.getStringExtra("invoiceString")).getJSONObject("main");
        assertEquals("3100194130", main.getString("invoicecode"));
        // The form shows the date as 2024年03月15日, but the submitted JSON uses 2024-03-15.
        assertEquals("2024-03-15", main.getString("billdate"));
        // C0001 is the code behind the supplier picked in fillSpecialInvoice; the searched pick in
        // the last test yields C0002.
        assertEquals("C0001", main.getString("scompno"));
        assertEquals("567890", main.getString("checkcode"));
    }

    /** A field of the first detail card. */
    static EditText detail(Activity form, String label) {
        // findDetail returns the first match in tree order, which is the first detail card; the
        // editable field is the title's sibling.
        View title = findDetail(form.getWindow().getDecorView(), label);
        assertNotNull("detail " + label, title);
        return (EditText) ((ViewGroup) title.getParent()).getChildAt(1);
    }

    private static View findDetail(View view, String label) {
        // Unlike find, this does not skip hidden views and requires exactly two children: the
        // title and its field.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())
                && ((ViewGroup) view.getParent()).getChildCount() == 2) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = findDetail(((ViewGroup) view).getChildAt(i), label);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The user types into a field and moves on to the next one. */
    static void type(EditText field, String text, View next) {
        // Focus is moved in and then out because the form recomputes and validates on focus loss;
        // setText alone would leave the derived fields unchanged.
        field.requestFocus();
        field.setText(text);
        next.requestFocus();
    }

    static Activity formFromScan(MainActivity scanner, String qr) {
        // Calling handleDecode directly skips the camera, so these tests need no preview surface
        // or frame.
        scanner.handleDecode(new Result(qr, null, null, BarcodeFormat.QR_CODE));
        return nextScreen(CheckActivity.class);
    }

    @Test
    public void homeGridInvoiceIsSavedWithTheConfirmationThenScansAgain() {
        Activity tabs = login();
        MainTabs.tab(tabs, "首页");
        ListView grid = tabs.findViewById(R.id.home_listview_project);
        // The fourth image of the first home grid row opens the scanner without needCallback, so a
        // submit ends in the saved dialog instead of a result.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.home_listitem_img4).performClick();
        MainActivity scanner = (MainActivity) nextScreen(MainActivity.class);
        assertTrue(Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        Activity form = formFromScan(scanner, QR_SPECIAL);
        fillSpecialInvoice(form);
        form.findViewById(R.id.submitBtn).performClick();
        assertSaved();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the saved dialog starts the scanner again for the next invoice.
        nextScreen(MainActivity.class);
    }

    // ---- J25, without the callback (as the form's own "再录一张" starts the scanner), and J26 ----

    @Test
    public void manualInputVerifiesAndSavesThenRestartsTheScanner() {
        login();
        Bundle extras = new Bundle();
        extras.putString("productURL", pref("address"));
        extras.putString("operatorName", "");
        extras.putString("operatorCode", pref("username"));
        extras.putString("enterpriseNo", pref("esn"));
        extras.putString("productName", "mi8");
        // No needCallback or needAttachment extras, as when the form restarts the scanner itself.
        MainActivity scanner = start(extras);
        scanner.findViewById(R.id.btn_next).performClick();
        Activity input = nextScreen(InvoiceInputActivity.class);
        EditText code = input.findViewById(R.id.invoiceInputNum);
        EditText money = input.findViewById(R.id.invoiceInputMoney);
        // A 12-digit code switches the last field to 校验码, so money then holds a check code
        // (283940) rather than an amount.
        type(code, "031001900104", input.findViewById(R.id.invoiceInputNo));
        assertEquals("校验码", ((TextView) input.findViewById(R.id.invoiceInputMoneyText)).getText().toString());
        ((EditText) input.findViewById(R.id.invoiceInputNo)).setText("87654321");
        ((EditText) input.findViewById(R.id.invoiceInputDate)).setText("20240410");
        money.setText("283940");
        // With code, number, date and check code valid, verification opens the form; the rows
        // below come from the server reply.
        input.findViewById(R.id.invoiceInputBtn).performClick();

        Activity form = nextScreen(CheckActivity.class);
        assertTrue(Phone.texts(form).containsAll(java.util.Arrays.asList("增值税普通发票", "2024年04月10日", "管理咨询服务费", "6.00")));
        assertTrue(Phone.waitFor(() -> "2024".equals(row(form, "年度").getText().toString()), 10000));
        pick(form, "进项类型", null, "员工报销");
        pick(form, "结构类型", null, "现代服务");
        form.findViewById(R.id.submitBtn).performClick();
        assertSaved();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.waitFor(() -> shadowOf(Phone.app()).peekNextStartedActivity() != null, 5000));
        Intent again = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // The restart clears the activities above an existing scanner and passes the same org and
        // address extras on.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(pref("esn"), again.getStringExtra("enterpriseNo"));
        assertEquals(pref("address"), again.getStringExtra("productURL"));
    }

    // ---- J26: the code decides the field, and what is refused before any request ----

    @Test
    public void manualInputChecksCodeNumberDateAndAmount() {
        login();
        MainActivity scanner = openScanner(false);
        scanner.findViewById(R.id.btn_next).performClick();
        Activity input = nextScreen(InvoiceInputActivity.class);
        EditText code = input.findViewById(R.id.invoiceInputNum);
        EditText no = input.findViewById(R.id.invoiceInputNo);
        EditText date = input.findViewById(R.id.invoiceInputDate);
        EditText money = input.findViewById(R.id.invoiceInputMoney);
        TextView moneyLabel = input.findViewById(R.id.invoiceInputMoneyText);
        View verify = input.findViewById(R.id.invoiceInputBtn);

        // A 10-digit code that the checks refuse gives a toast on focus loss already, and again on
        // verify.
        type(code, "1234567890", no);
        assertToast("发票代码有误");
        verify.performClick();
        assertToast("发票代码格式有问题，请校验后再提交");
        type(code, "044031900111", no);
        assertEquals("校验码", moneyLabel.getText().toString());
        // A 10-digit code of the special form instead needs the amount, shown as 开票金额, with a
        // decimal number keyboard.
        type(code, "3100194130", no);
        assertEquals("开票金额", moneyLabel.getText().toString());
        assertEquals(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL, money.getInputType());

        // Seven digits are refused; the number must have eight.
        no.setText("0123456");
        verify.performClick();
        assertToast("发票号码格式有问题，请校验后再提交");
        no.setText("01234567");
        // 2023 is not a leap year, so 29 February fails the date check while 20240315 passes.
        date.setText("20230229");
        verify.performClick();
        assertToast("开票日期格式有问题，请校验后再提交");
        date.setText("20240315");
        verify.performClick();
        assertToast("请先输入专票金额");
        // Now well formed, but the verification reply has 1000.00 for this invoice, so the amount
        // is refused as not matching.
        money.setText("999.00");
        verify.performClick();
        assertToast("开票金额不一致");
        // None of the refusals may open the form.
        assertTrue(shadowOf(Phone.app()).peekNextStartedActivity() == null);
    }

    // ---- J29 ----

    @Test
    public void scanModeReturnsTheScannedText() throws Exception {
        login();
        Bundle extras = new Bundle();
        // With "operation" = "scan" the scanner only reads a code: the invoice buttons at the
        // bottom are hidden and the decoded text is returned unchanged in "data".
        extras.putString("operation", "scan");
        MainActivity scanner = start(extras);
        assertEquals(View.GONE, scanner.findViewById(R.id.include_qrcode_bottom).getVisibility());
        showToCamera(scanner, "https://downloads.example/mi8?from=scan");
        assertTrue(Phone.waitFor(scanner::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("https://downloads.example/mi8?from=scan", shadowOf(scanner).getResultIntent().getStringExtra("data"));
    }

    // ---- J25 error paths ----

    @Test
    public void shortQrAndUnknownInvoiceAreToldAndOpenNothing() {
        login();
        MainActivity scanner = openScanner(false);
        // Seven fields instead of eight are refused as a bad QR before any request.
        scanner.handleDecode(new Result("01,01,3100194130,01234567,1000.00,20240315,123", null, null, BarcodeFormat.QR_CODE));
        assertToast("二维码有误");
        // A valid-looking code whose number ends in 8 instead of 7 is unknown to the server.
        scanner.handleDecode(new Result("01,01,3100194130,01234568,1000.00,20240315,12345678901234567890,A1B2", null, null, BarcodeFormat.QR_CODE));
        assertToast("查无此票");
        assertTrue(shadowOf(Phone.app()).peekNextStartedActivity() == null);
    }

    /** A phone's camera hands a one-shot preview callback one frame (Robolectric's keeps it). */
    @Implements(Camera.class)
    public static class OneShotCamera extends ShadowCamera {
        /**
         * Holds at most one callback; invokePreviewCallback clears it before calling, so a later
         * frame reaches the scanner only if it registered again.
         */
        private Camera.PreviewCallback oneShot;

        @Implementation
        protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            // Robolectric's own camera keeps the callback for every frame; storing it here as a
            // single shot makes a scanner that fails to re-register miss the next frame.
            oneShot = callback;
        }

        @Override
        public void invokePreviewCallback(byte[] frame) {
            Camera.PreviewCallback callback = oneShot;
            oneShot = null;
            if (callback != null) {
                callback.onPreviewFrame(frame, null);
            }
        }
    }

    @Test
    public void scannerTellsWhenTheDefaultOrgCannotBeLoaded() {
        login();
        Bundle extras = new Bundle();
        // the product server unreachable, then an address that does not answer its requests
        for (String address : new String[]{"http://product.example:9", pref("address") + "/mi8"}) {
            // The same Bundle is reused; the new address overwrites the previous one.
            extras.putString("productURL", address);
            start(extras);
            assertToast("取数失败");
            // Reset so the second address cannot pass on the first address's toast.
            ShadowToast.reset();
        }
    }

    @Test
    @Config(shadows = OneShotCamera.class)
    public void scannerScansAgainAfterARejectedCode() throws Exception {
        login();
        MainActivity scanner = openScanner(false);
        showToCamera(scanner, "01,01,3100194130,01234567,1000.00,20240315,123");
        assertToast("二维码有误");
        // Idles so the scanner can restart decoding after the rejection before the next frame
        // arrives.
        Phone.idle(1000);
        // Under OneShotCamera this frame is decoded only if the scanner re-armed its one-shot
        // callback after the first rejection.
        showToCamera(scanner, "01,01,3100194130,01234568,1000.00,20240315,12345678901234567890,A1B2");
        assertToast("查无此票");
        Phone.idle(1000);
        showToCamera(scanner, QR_SPECIAL);
        nextScreen(CheckActivity.class);
    }

    // ---- J25 pickers: search and load more ----

    @Test
    public void pickerLoadsMorePagesAndSearches() {
        login();
        Activity form = formFromScan(openScanner(false), QR_SPECIAL);
        row(form, "经办人").performClick();
        Intent request = shadowOf(Phone.app()).peekNextStartedActivity();
        SelectActivity picker = (SelectActivity) nextScreen(SelectActivity.class);
        ListView list = picker.findViewById(R.id.lv1);
        // A first page of 15 choices plus the trailing item gives 16.
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 16, 10000));
        // Selecting the last position scrolls to the end, which loads the next page, here three
        // more rows for 19.
        list.setSelection(15);
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 19, 10000));
        assertEquals("朱莉", list.getAdapter().getItem(17));
        // typed quickly: only the last search's rows, and no loading dialog left behind
        ((SearchView) picker.findViewById(R.id.srv1)).setQuery("y", false);
        ((SearchView) picker.findViewById(R.id.srv1)).setQuery("yangf", false);
        assertTrue(Phone.waitFor(() -> list.getAdapter().getCount() == 2
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 10000));
        // Holds for 500 ms: a slower reply to the first search must not replace the final rows
        // afterwards.
        assertTrue(!Phone.waitFor(() -> list.getAdapter().getCount() != 2, 500));
        list.performItemClick(null, 0, 0);
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("杨帆", row(form, "经办人").getText().toString());
    }

    @Test
    public void pickedProjectFillsItsOrgWhichTheSubmitSends() throws Exception {
        login();
        MainActivity scanner = openScanner(false);
        Activity form = formFromScan(scanner, QR_SPECIAL);
        fillSpecialInvoice(form);
        pick(form, "项目", null, "华东仓储扩建");
        // Picking a project fills 记账组织 from that project.
        assertEquals("示例科技有限公司浦东分公司", row(form, "记账组织").getText().toString());
        // a corrected tax changes the rate, whose structure list then applies
        type((EditText) row(form, "税额合计"), "90", row(form, "金额合计"));
        pick(form, "结构类型", null, "运输服务");
        form.findViewById(R.id.submitBtn).performClick();
        assertTrue(Phone.waitFor(scanner::isFinishing, 10000));
        JSONObject main = new JSONObject(shadowOf(scanner).getResultIntent().getStringExtra("invoiceString")).getJSONObject("main");
        // account_ocode is sent from the org the project filled in.
        assertEquals("001901", main.getString("account_ocode"));
        assertEquals(0.09, main.getDouble("taxrate"), 1e-6);
    }

    // ---- the rules a submit rests on ----

    @Test
    public void attachmentDeletesAndIsThenRequired() throws Exception {
        login();
        // Attachment required (true), so removing the upload must block the submit.
        Activity form = formFromScan(openScanner(true), QR_SPECIAL);
        fillSpecialInvoice(form);
        attach(form);
        // The upload button now reads 删除; clicking it removes the attachment and turns it back
        // into 上传.
        attachButton(form).performClick();
        assertToast("附件删除成功");
        assertEquals("上传", attachButton(form).getText().toString());
        form.findViewById(R.id.submitBtn).performClick();
        assertToast("请先上传附件");
    }

    @Test
    public void submitChecksTheFormAndSendsComputedAmounts() throws Exception {
        login();
        MainActivity scanner = openScanner(false);
        Activity form = formFromScan(scanner, QR_SPECIAL);
        View submit = form.findViewById(R.id.submitBtn);
        assertTrue(Phone.waitFor(() -> "2024".equals(row(form, "年度").getText().toString()), 10000));
        submit.performClick();
        // The submit checks run in order: 进项类型, then 结构类型, then 往来单位, one toast at a time.
        assertToast("请选择进项类型");
        pick(form, "进项类型", null, "一般采购");
        submit.performClick();
        assertToast("请选择结构类型");
        pick(form, "结构类型", null, "货物采购");
        submit.performClick();
        assertToast("请选择往来单位");
        // The search 华东 narrows the suppliers to one, whose code C0002 is asserted at the end.
        pick(form, "往来单位", "华东", "蓝舟办公(华东仓)");

        EditText total = (EditText) row(form, "价税合计");
        // 1000 + 130 is 1130.00, so 1130.01 fails the sum check.
        total.setText("1130.01");
        submit.performClick();
        assertToast("金额加税额不等于价税合计，请校验后再提交");
        // amount and tax give the total and the rate when the amount field is left
        type((EditText) row(form, "金额合计"), "1000", row(form, "税额合计"));
        // Leaving 金额合计 recomputes the total as amount plus tax, 1000 + 130 = 1130.0, and the rate
        // as 130 / 1000 = 13%.
        assertEquals("1130.0", total.getText().toString());
        assertEquals("13", row(form, "税率(%)").getText().toString());

        // quantity × price gives the detail amount; the server refuses details that do not add up
        type(detail(form, "数量"), "3", detail(form, "名称"));
        // Quantity times unit price: 3 × 300 = 900.0, which makes the detail amounts no longer add
        // up to the invoice amount.
        assertEquals("900.0", detail(form, "金额").getText().toString());
        submit.performClick();
        assertToast("明细金额之和不等于金额合计");
        type(detail(form, "数量"), "2", detail(form, "名称"));
        // the detail amount with its rate gives its tax
        type(detail(form, "金额"), detail(form, "金额").getText().toString(), detail(form, "名称"));
        assertEquals("78.0", detail(form, "税额").getText().toString());

        // the date check also takes a one-digit month
        ((EditText) row(form, "开票日期")).setText("2024年3月15日");
        submit.performClick();
        assertTrue(Phone.waitFor(scanner::isFinishing, 10000));
        JSONObject sent = new JSONObject(shadowOf(scanner).getResultIntent().getStringExtra("invoiceString"));
        JSONObject main = sent.getJSONObject("main");
        assertEquals("1130.0", main.getString("totalat"));
        assertEquals("2024-03-15", main.getString("billdate"));
        assertEquals(0.13, main.getDouble("taxrate"), 1e-6);
        assertEquals("C0002", main.getString("scompno"));
        // bill_type and invo_type are sent for the special invoice picked by this scan.
        assertEquals(1, main.getInt("bill_type"));
        assertEquals("001", main.getString("invo_type"));
        JSONObject first = sent.getJSONArray("detail").getJSONObject(0);
        // The first detail goes out with the 600.0 from quantity 2 and the invoice's rate.
        assertEquals("600.0", first.getString("amount"));
        assertEquals(0.13, first.getDouble("taxrate"), 1e-6);
    }
}
