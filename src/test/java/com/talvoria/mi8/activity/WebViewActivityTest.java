package com.talvoria.mi8.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.rajesh.zlbum.ui.AlbumActivity;
import com.talvoria.mi8.MainTabs;
import com.talvoria.mi8.R;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.invoice.MainActivity;
import com.talvoria.mi8.server.Server;
import com.talvoria.mi8.start.Phone;
import com.talvoria.mi8.utils.ActionUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The module page (WebViewActivity) and its 18 bridge handlers, each called through the page-side object
 * window.NativeBridge as the page calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String PAGE = "file:///android_asset/Vue/index.html?module=MEA&platform=android";

    private MainTabActivity tabs;
    private WebViewActivity page;
    private BridgeWebView webView;
    private int seq;

    /** Logs in as demo and taps the 审批任务 (MEA) row of the messages tab, which opens the module page. */
    @Before
    public void openModulePage() {
        tabs = MainTabs.loggedIn();
        Phone.idle(100);
        ListView rows = tabs.findViewById(R.id.message_listview);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.listitem_message_title);
            if ("审批任务".equals(title.getText().toString())) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        page = (WebViewActivity) Phone.next();
        webView = page.findViewById(R.id.webview_content);
    }

    /** The page calls a Java handler through window.NativeBridge; returns the callback id. */
    private String call(String handler, String data) {
        String callbackId = "js_cb_" + (++seq);
        ((BridgeWebView.PageSide) shadowOf(webView).getJavascriptInterface("NativeBridge")).callHandler(handler, data, callbackId);
        Phone.idle(10);
        return callbackId;
    }

    /** What Java answered to the page's callback, or null when it has not answered (yet). */
    private String answerTo(String callbackId) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "WebViewJavascriptBridge._handleResponseFromNative(" + JSONObject.quote(callbackId) + ",";
        if (script == null || !script.startsWith(prefix)) {
            return null;
        }
        return args(script, prefix)[0];
    }

    /** The string arguments of a script Java ran in the page, after the prefix. */
    private static String[] args(String script, String prefix) {
        try {
            JSONArray args = new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]");
            String[] strings = new String[args.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = args.getString(i);
            }
            return strings;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(script, e);
        }
    }

    private JSONObject waitAnswer(String callbackId) throws Exception {
        assertTrue("no answer to " + callbackId, Phone.waitFor(() -> answerTo(callbackId) != null, 10000));
        return new JSONObject(answerTo(callbackId));
    }

    /** The page handler Java called last, with its data, or null. */
    private String[] pageCall() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "WebViewJavascriptBridge._handleMessageFromNative(";
        if (script == null || !script.startsWith(prefix)) {
            return null;
        }
        return args(script, prefix);
    }

    private static Intent started() {
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    private ShadowActivity.IntentForResult startedForResult() {
        return shadowOf(page).getNextStartedActivityForResult();
    }

    @Test
    public void moduleTapLoadsTheBundledPageWithTheBridge() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        for (String front : new String[]{"Vue", "React", "Ext"}) {
            String html = new String(readAll(page.getAssets().open(front + "/index.html")), StandardCharsets.UTF_8);
            assertTrue(html.contains("<script src=\"../module.js\">"));
        }
        String script = new String(readAll(page.getAssets().open("module.js")), StandardCharsets.UTF_8);
        assertTrue(script.contains("WebViewJavascriptBridgeReady") && script.contains("'backEvent'")
                && script.contains("'getUserInfo'") && script.contains("query.module"));
    }

    @Test
    public void theBundledPageMayNotReachOtherOriginsAsAFile() {
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void onlyTheBundledPagesGetLocationAndOnlyForThisVisit() {
        List<String> asked = new ArrayList<>();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        GeolocationPermissions.Callback answer = (origin, allow, retain) -> asked.add(origin + " " + allow + " " + retain);
        chrome.onGeolocationPermissionsShowPrompt("file://", answer);
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example", answer);
        assertEquals(List.of("file:// true false", "https://maps.example false false"), asked);
    }

    @Test
    public void closeWindowClosesThePage() throws Exception {
        String id = call("closeWindow", "{}");
        assertTrue(waitAnswer(id).getBoolean("isSuccess"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void backSendsBackEventToThePageWhichDecides() throws Exception {
        page.onBackPressed();
        String[] sent = pageCall();
        assertEquals("backEvent", sent[0]);
        assertFalse(page.isFinishing());
        // the page answers backEvent and then asks to close
        ((BridgeWebView.PageSide) shadowOf(webView).getJavascriptInterface("NativeBridge")).respond(sent[2], "{}");
        call("closeWindow", "{}");
        assertTrue(page.isFinishing());
    }

    @Test
    public void takePhotoStartsTheCameraAndAnswersTheImagePath() throws Exception {
        String id = call("takePhoto", "{}");
        ShadowActivity.IntentForResult camera = startedForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.talvoria.mi8.provider", output.getAuthority());
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSONObject answer = waitAnswer(id);
        assertTrue(answer.getBoolean("isSuccess"));
        File photo = new File(answer.getString("imageURL"));
        assertTrue(photo.exists());
        assertEquals(output.getLastPathSegment(), photo.getName());
    }

    @Test
    public void cancelledCameraAlbumOrScanAnswerNothing() throws Exception {
        for (String handler : new String[]{"takePhoto", "openPhotoLibrary", "qrcodeScan", "invoiceInput"}) {
            String id = call(handler, "{}");
            shadowOf(page).receiveResult(startedForResult().intent, Activity.RESULT_CANCELED, new Intent());
            Phone.idle(100);
            assertNull(handler, answerTo(id));
        }
    }

    @Test
    public void openPhotoLibraryAnswersThePickedFilesPath() throws Exception {
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        String id = call("openPhotoLibrary", "{}");
        ShadowActivity.IntentForResult album = startedForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals("image/*", album.intent.getType());
        shadowOf(page).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(picked.getAbsolutePath(), waitAnswer(id).getString("imageURL"));
    }

    @Test
    public void ringUpStartsTheDialerWithTheNumber() {
        call("ringUp", "{\"phoneNumber\":\"13800000000\"}");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000000", dial.getDataString());
    }

    @Test
    public void sendSmsStartsTheSmsScreenWithTheFirstNumberAndBody() {
        call("sendSMS", "{\"phoneNumbers\":[\"13800000001\",\"13800000002\"],\"body\":\"会议改到三点\"}");
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000001", sms.getDataString());
        assertEquals("会议改到三点", sms.getStringExtra("sms_body"));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        Phone.idle(2000); // the location client asks the device for a fix every 2 s
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void startLocationSendsEachFixToThePageUntilStopLocation() throws Exception {
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(waitAnswer(call("startLocation", "{}")).getBoolean("isSuccess"));
        shadowOf(locationManager).simulateLocation(fix(39.9, 116.4));
        Phone.idle(10);
        String[] sent = pageCall();
        assertEquals("updateLocation", sent[0]);
        JSONObject first = new JSONObject(sent[1]);
        assertTrue(first.getBoolean("isSuccess"));
        assertEquals(39.9, first.getDouble("latitude"), 1e-9);
        shadowOf(locationManager).simulateLocation(fix(31.2, 121.5));
        Phone.idle(10);
        assertEquals(121.5, new JSONObject(pageCall()[1]).getDouble("longitude"), 1e-9);

        String lastScript = shadowOf(webView).getLastEvaluatedJavascript();
        call("stopLocation", "{}");
        shadowOf(locationManager).simulateLocation(fix(22.5, 114.1));
        Phone.idle(10);
        assertEquals(lastScript, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void startLocationWithoutPermissionTellsThePageWhy() throws Exception {
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        call("startLocation", "{}");
        Phone.idle(10);
        String[] sent = pageCall();
        assertEquals("updateLocation", sent[0]);
        JSONObject answer = new JSONObject(sent[1]);
        assertFalse(answer.getBoolean("isSuccess"));
        assertEquals(12, answer.getInt("errCode"));
    }

    private String upload(String requestUrl, File file) {
        return call("uploadFile", "{\"requestURL\":" + JSONObject.quote(requestUrl) + ",\"extraParams\":{\"busId\":\"B01\"},"
                + "\"file\":{\"fileURL\":" + JSONObject.quote(file.getAbsolutePath())
                + ",\"fileKey\":\"file\",\"fileName\":\"" + file.getName() + "\",\"mimeType\":\"image/jpeg\"}}");
    }

    private static String address() {
        return Phone.app().getSharedPreferences("mi8", Context.MODE_PRIVATE).getString("address", "");
    }

    @Test
    public void uploadFileSendsTheFileAndAnswersTheServersResponse() throws Exception {
        File file = new File(page.getCacheDir(), "receipt.jpg");
        byte[] bytes = "JPEG-bytes-\u0000\u00ff".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(file.toPath(), bytes);
        JSONObject answer = waitAnswer(upload(address() + "/rest/api/file/upload", file));
        assertTrue(answer.getBoolean("isSuccess"));
        JSONObject stored = new JSONObject(answer.getString("responseData")).getJSONObject("data");
        assertEquals("receipt.jpg", stored.getString("fileName"));
        assertEquals(bytes.length, stored.getInt("size"));
        // the server keeps the very bytes under the id it answered
        byte[] back = readAll(new java.net.URL(stored.getString("url")).openStream());
        assertEquals(new String(bytes, StandardCharsets.ISO_8859_1), new String(back, StandardCharsets.ISO_8859_1));
        assertTrue(stored.getString("url").contains(stored.getString("id")));
    }

    @Test
    public void uploadFileRefusedByTheServerAnswersTheError() throws Exception {
        File file = new File(page.getCacheDir(), "a.jpg");
        Files.write(file.toPath(), new byte[]{1});
        JSONObject answer = waitAnswer(upload(address() + "/rest/api/file/nowhere", file));
        assertFalse(answer.getBoolean("isSuccess"));
        assertEquals("服务器接口异常", answer.getString("errMsg"));
    }

    @Test
    public void uploadFileOfAMissingFileOrWithoutExtraParamsAnswersTheError() throws Exception {
        assertFalse(waitAnswer(upload(address() + "/rest/api/file/upload", new File(page.getCacheDir(), "gone.jpg"))).getBoolean("isSuccess"));
        File file = new File(page.getCacheDir(), "a.jpg");
        Files.write(file.toPath(), new byte[]{1});
        assertFalse(waitAnswer(call("uploadFile", "{\"requestURL\":\"" + address() + "/rest/api/file/upload\",\"file\":{\"fileURL\":"
                + JSONObject.quote(file.getAbsolutePath()) + ",\"fileKey\":\"file\",\"fileName\":\"a.jpg\",\"mimeType\":\"image/jpeg\"}}")).getBoolean("isSuccess"));
    }

    @Test
    public void getUserInfoAnswersTheStoredUserInfo() throws Exception {
        Phone.waitFor(() -> new DAO(Phone.app()).queryUserinfo("10001", "demo").contains("13800000000"), 10000);
        JSONObject userInfo = waitAnswer(call("getUserInfo", "{}")).getJSONObject("userInfo");
        assertEquals("385190410000009", userInfo.getString("userid"));
        assertEquals("demo", userInfo.getString("logid"));
        assertEquals(Server.getAccesstoken(), userInfo.getString("Authorization"));
        assertTrue(userInfo.getString("Sign").length() > 0 && userInfo.getString("AppInfo").length() > 0);
    }

    /** A file viewer on the phone that opens any file it is handed. */
    private static void installViewer() {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Phone.app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** TBS shows its "open with" list; the user picks the viewer, once. Returns what the viewer was handed. */
    private static Intent openWithViewer() {
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getClass().getName().startsWith("com.tencent.smtt"), 10000));
        Dialog chooser = ShadowDialog.getLatestDialog();
        ((View) textView(chooser, "com.example.viewer.ViewActivity").getParent().getParent().getParent()).performClick();
        textView(chooser, "仅此一次").performClick();
        Phone.idle(10);
        return started();
    }

    private static View textView(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void openFileDownloadsAnHttpFileThenOpensIt() throws Exception {
        installViewer();
        call("openFile", "{\"url\":\"" + address() + "/rest/files/handbook.txt\"}");
        Intent view = openWithViewer();
        File saved = new File(Environment.getExternalStorageDirectory(), "mi8/handbook.txt");
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/data/webfiles/handbook.txt")), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.talvoria.mi8.provider/mi8_download/handbook.txt", view.getDataString());
    }

    @Test
    public void openFileOpensALocalPathDirectly() throws Exception {
        installViewer();
        File local = new File(Environment.getExternalStorageDirectory(), "mi8/docs/plan.txt");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "计划".getBytes(StandardCharsets.UTF_8));
        call("openFile", "{\"url\":" + JSONObject.quote(local.getAbsolutePath()) + "}");
        assertEquals("content://com.talvoria.mi8.provider/mi8_download/docs/plan.txt", openWithViewer().getDataString());
    }

    @Test
    public void openFileOfAMissingFileOpensNoViewer() {
        installViewer();
        call("openFile", "{\"url\":\"" + address() + "/rest/files/missing.txt\"}");
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(Phone.waitFor(() -> !waiting.isShowing(), 10000));
        assertFalse(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != waiting, 1000));
    }

    @Test
    public void openFileOpensAPickedGalleryPicture() throws Exception {
        installViewer();
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/b.jpg");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        String id = call("openPhotoLibrary", "{}");
        shadowOf(page).receiveResult(startedForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        call("openFile", "{\"url\":" + JSONObject.quote(waitAnswer(id).getString("imageURL")) + "}");
        assertEquals("content://com.talvoria.mi8.provider/external/DCIM/b.jpg", openWithViewer().getDataString());
    }

    @Test
    public void aFileUploadedUnderAChineseNameOpensFromItsUrl() throws Exception {
        installViewer();
        File file = new File(page.getCacheDir(), "会议纪要.txt");
        byte[] bytes = "三点开会".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        JSONObject answer = waitAnswer(upload(address() + "/rest/api/file/upload", file));
        call("openFile", "{\"url\":" + JSONObject.quote(new JSONObject(answer.getString("responseData")).getJSONObject("data").getString("url")) + "}");
        Intent view = openWithViewer();
        assertEquals("三点开会", new String(readAll(Phone.app().getContentResolver().openInputStream(view.getData())), StandardCharsets.UTF_8));
    }

    /** The phone's launcher, which shows badges it is sent by broadcast. */
    private static void installBadgeLauncher() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        shadowOf(Phone.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ResolveInfo badges = new ResolveInfo();
        badges.activityInfo = new ActivityInfo();
        badges.activityInfo.packageName = "com.example.launcher";
        badges.activityInfo.name = "com.example.launcher.BadgeReceiver";
        shadowOf(Phone.app().getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), badges);
    }

    private static int lastBadge() {
        int count = -1;
        for (Intent intent : shadowOf(Phone.app()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void updateBadgerSetsTheBadgeToTheSumOfEachModulesLatestUnread() throws Exception {
        installBadgeLauncher();
        List<Intent> refreshes = new ArrayList<>();
        LocalBroadcastManager.getInstance(Phone.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.add(intent);
            }
        }, new IntentFilter(ActionUtil.Action.ACTION_REFRESH_MESSAGE));
        call("updateBadger", "{\"moduleId\":\"MEA\",\"unread\":\"3\",\"content\":\"新的审批\"}");
        int before = lastBadge();
        call("updateBadger", "{\"moduleId\":\"MMP\",\"unread\":\"2\"}");
        assertEquals(before + 2, lastBadge());
        call("updateBadger", "{\"moduleId\":\"MEA\",\"unread\":\"1\"}");
        assertEquals(before, lastBadge());
        assertEquals(3, refreshes.size());
        assertEquals("MEA", refreshes.get(2).getStringExtra("moduleId"));
        assertEquals("1", refreshes.get(2).getStringExtra("unread"));
        // the messages tab shows the module's new count
        TextView unread = tabs.findViewById(R.id.message_appflow).findViewById(R.id.comp_functions_unread);
        assertEquals("1", unread.getText().toString());
    }

    @Test
    public void showImageOpensTheAlbumAtTheIndex() {
        call("showImage", "{\"imageUrls\":[\"http://product.example:8081/rest/a.jpg\",\"/sdcard/DCIM/b.jpg\"],\"currentPage\":1}");
        Intent album = started();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        List<?> images = (List<?>) album.getSerializableExtra("extra_image");
        assertEquals("http://product.example:8081/rest/a.jpg", images.get(0));
        assertEquals("file:///sdcard/DCIM/b.jpg", images.get(1));
        assertEquals(1, album.getIntExtra("extra_index", -1));
    }

    @Test
    public void showImagePastTheEndStartsAtTheFirst() {
        call("showImage", "{\"imageUrls\":[\"http://product.example:8081/rest/a.jpg\"],\"currentPage\":1}");
        assertEquals(0, started().getIntExtra("extra_index", -1));
    }

    @Test
    public void invoiceInputStartsTheInvoiceFlowAndAnswersItsResult() throws Exception {
        String id = call("invoiceInput", "{}");
        ShadowActivity.IntentForResult invoice = startedForResult();
        assertEquals(MainActivity.class.getName(), invoice.intent.getComponent().getClassName());
        assertEquals(address(), invoice.intent.getStringExtra("productURL"));
        assertEquals("demo", invoice.intent.getStringExtra("operatorCode"));
        assertEquals("0019", invoice.intent.getStringExtra("enterpriseNo"));
        assertTrue(invoice.intent.getBooleanExtra("needCallback", false));
        assertNull(invoice.intent.getStringExtra("operation"));
        shadowOf(page).receiveResult(invoice.intent, Activity.RESULT_OK,
                new Intent().putExtra("picPath", "/sdcard/mi8/inv.jpg").putExtra("invoiceString", "{\"fpdm\":\"1100\"}"));
        JSONObject answer = waitAnswer(id);
        assertEquals("/sdcard/mi8/inv.jpg", answer.getString("filePath"));
        assertEquals("{\"fpdm\":\"1100\"}", answer.getString("invoiceData"));
    }

    @Test
    public void qrcodeScanStartsTheScannerAndAnswersTheData() throws Exception {
        String id = call("qrcodeScan", "{}");
        ShadowActivity.IntentForResult scan = startedForResult();
        assertEquals(MainActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("scan", scan.intent.getStringExtra("operation"));
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("data", "https://example.org/q?x=1"));
        assertEquals("https://example.org/q?x=1", waitAnswer(id).getString("data"));
    }

    @Test
    public void clipboardCopyPutsTheTextOnTheClipboard() {
        String id = call("clipboardCopy", "{\"text\":\"合同编号 HT-2024-01\"}");
        ClipboardManager clipboard = (ClipboardManager) Phone.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("合同编号 HT-2024-01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("", answerTo(id));
    }

    @Test
    public void showContactCardOpensThePerson() {
        call("showContactCard", "{\"userId\":\"385190410000012\"}");
        Intent person = started();
        assertEquals(PersonDetailActivity.class.getName(), person.getComponent().getClassName());
        assertEquals("385190410000012", person.getStringExtra("username"));
    }

    @Test
    public void getSettingInfoAnswersTheSavedConfig() throws Exception {
        new DAO(Phone.app()).addToConfig("10001", "demo", new String[]{"approvalPage", "appflowAutoNext"}, new String[]{"form", "1"});
        new DAO(Phone.app()).addToConfig("10001", "lisi", new String[]{"approvalPage"}, new String[]{"task"});
        JSONObject config = waitAnswer(call("getSettingInfo", "{}"));
        assertEquals("form", config.getString("approvalPage"));
        assertEquals("1", config.getString("appflowAutoNext"));
        assertEquals(2, config.length());
    }

    @Test
    public void openWebBrowserOpensThePlainWebView() {
        call("openWebBrowser", "{\"url\":\"https://example.org/help\"}");
        Intent browser = started();
        assertEquals(NormalWebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.org/help", browser.getStringExtra("url"));
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
