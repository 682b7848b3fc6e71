/*
 * Exercises each row of the settings tab through the app's real screens, with the stub server
 * behind them. The tests cover the profile screen, self-defined approval settings and how they are
 * stored, the update check with its install-permission step, clearing the cache, opening the cloud
 * app, the share QR code and logging out. Most tests start with tap, which logs in, opens the "设置"
 * tab and clicks one row. The other helpers answer the app's dialogs, wait for toasts and read the
 * single package.txt entry from a downloaded archive. Activities started by the app are picked up
 * with Phone.next or from the shadow application's started intents.
 */
package com.talvoria.mi8.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talvoria.mi8.MainTabs;
import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.AboutActivity;
import com.talvoria.mi8.activity.LoginActivity;
import com.talvoria.mi8.activity.MainTabActivity;
import com.talvoria.mi8.activity.QrcodeActivity;
import com.talvoria.mi8.activity.SelfdefActivity;
import com.talvoria.mi8.activity.UserInfoActivity;
import com.talvoria.mi8.component.ShowField;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.start.Phone;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * The app's own package name, used to change its installed versionCode in the package manager.
     */
    private static final String PACKAGE = "com.talvoria.mi8";

    /** Logs in, opens the settings tab and taps the row with this id. */
    private static MainTabActivity tap(int id) {
        MainTabActivity main = MainTabs.loggedIn();
        MainTabs.tab(main, "设置");
        main.findViewById(id).performClick();
        return main;
    }

    /** Answers the shown "是/否" dialog. */
    private static void answer(int button) {
        // Works on the framework AlertDialog; the app's custom alerts are handled by alert()
        // instead.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idles briefly so the work started by the button runs before the caller checks its
        // effects.
        Phone.idle(100);
    }

    /** Taps a button of the latest dialog.Alert once it shows this title. */
    private static void alert(String title, int button) {
        // Matches on the text in R.id.alert_title, because several of these alerts can open one
        // after another.
        assertTrue(title, MainTabs.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_title)).getText().toString())));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private static boolean toast(String text) {
        // Polls until the latest toast has exactly this text.
        return MainTabs.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String package_txt(InputStream in) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // The archive must have package.txt as its first entry; readAllBytes then returns the
            // rest of that entry only.
            assertEquals("package.txt", zip.getNextEntry().getName());
            return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void profileShowsTheStubUsersData() {
        tap(R.id.setting_title_layout);
        Activity info = Phone.next();
        assertTrue(info instanceof UserInfoActivity);
        ShowField phone = info.findViewById(R.id.userinfo_phone);
        // The profile loads asynchronously, so the test waits for the phone field; the other
        // fields are read straight after, on the assumption that the same load fills them.
        assertTrue(MainTabs.until(() -> "13800000000".equals(phone.getValueText())));
        assertEquals("张三", ((ShowField) info.findViewById(R.id.userinfo_name)).getValueText());
        assertEquals("demo", ((ShowField) info.findViewById(R.id.userinfo_id)).getValueText());
        assertEquals("财务部", ((ShowField) info.findViewById(R.id.userinfo_org)).getValueText());
        assertEquals("zhangsan@example.com", ((ShowField) info.findViewById(R.id.userinfo_email)).getValueText());
    }

    @Test
    public void selfDefinedChoiceAndSwitchSurviveReopening() throws Exception {
        MainTabActivity main = tap(R.id.setting_self_defined);
        Activity selfdef = Phone.next();
        selfdef.findViewById(R.id.selfdef_appflow_sort).performClick();
        // Self-defined settings use the support-library AlertDialog, not the framework one the
        // answer helper reads.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // performItemClick needs a real row view, so one is built from the adapter for position 0.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        ((Switch) selfdef.findViewById(R.id.selfdef_appflow_auto_next_switch)).performClick();
        // Finishing and reopening the screen proves the values come back from storage rather than
        // from the old views.
        selfdef.finish();

        main.findViewById(R.id.setting_self_defined).performClick();
        Activity reopened = Phone.next();
        assertEquals("先审在上", ((TextView) reopened.findViewById(R.id.selfdef_appflow_sort_value)).getText().toString());
        // The tab was never changed, so "任务" is its default.
        assertEquals("任务", ((TextView) reopened.findViewById(R.id.selfdef_appflow_tab_value)).getText().toString());
        assertTrue(((Switch) reopened.findViewById(R.id.selfdef_appflow_auto_next_switch)).isChecked());
        assertFalse(((Switch) reopened.findViewById(R.id.selfdef_appflow_history_hidden_switch)).isChecked());
        // what getSettingInfo hands to the web pages
        JSONObject config = new DAO(Phone.app()).queryAllConfig("10001", "demo");
        // Item 0 of the sort picker, shown as "先审在上", is stored as "before".
        assertEquals("before", config.getString("approvalHistorySort"));
        // Turning the auto-next switch on stores "1".
        assertEquals("1", config.getString("appflowAutoNext"));
    }

    @Test
    public void storedSettingValuesMapToTheirLabelsAndUnknownOnesToTheDefaults() {
        // Stores the login under the same ids as the config rows below, so the screen reads those
        // rows.
        SharedPreferencesUtils.getInstance().savePassword(Phone.app(), "10001", "demo", "demo123", false);
        new DAO(Phone.app()).addToConfig("10001", "demo", new String[]{"approvalPage", "approvalHistorySort", "approvalFormHidden"},
                new String[]{"form", "unknown", "none"});
        Activity selfdef = Phone.start(new Intent(Phone.app(), SelfdefActivity.class));
        assertEquals("表单", ((TextView) selfdef.findViewById(R.id.selfdef_appflow_tab_value)).getText().toString());
        // "unknown" is not a known sort value, so the screen falls back to "后审在上".
        assertEquals("后审在上", ((TextView) selfdef.findViewById(R.id.selfdef_appflow_sort_value)).getText().toString());
        assertEquals("不展开", ((TextView) selfdef.findViewById(R.id.selfdef_appflow_form_hidden_value)).getText().toString());
    }

    @Test
    public void newerVersionDownloadsAndOpensTheInstaller() throws Exception {
        tap(R.id.setting_about);
        Activity about = Phone.next();
        about.findViewById(R.id.detect_Update).performClick();
        alert("发现新版本1.1", R.id.alert_positive);
        // no permission to install yet: the settings screen, then the installer
        alert("是否跳转至设置页面开启安装权限", R.id.alert_positive);
        Intent settings = shadowOf(about).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Returning RESULT_OK from that settings page makes the app go on and start the installer.
        shadowOf(about).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded file is handed to the installer through the app's content provider rather
        // than as a file path.
        assertEquals("content://com.talvoria.mi8.provider/mi8_download/mi8_1.1.apk", install.getData().toString());
        File apk = new File(Environment.getExternalStorageDirectory(), "mi8/mi8_1.1.apk");
        // The downloaded archive's package.txt names versionCode=2.
        assertTrue(package_txt(new FileInputStream(apk)).contains("versionCode=2"));
    }

    @Test
    public void sameVersionSaysItIsTheNewest() {
        // Setting the installed versionCode to 2 makes it equal to the one the server offers, so
        // no update is offered.
        shadowOf(Phone.app().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).versionCode = 2;
        tap(R.id.setting_about);
        Phone.next().findViewById(R.id.detect_Update).performClick();
        assertTrue(toast("当前已是最新版本"));
    }

    @Test
    public void clearCacheDeletesFilesOnlyAfterConfirming() throws Exception {
        Context app = Phone.app();
        // One file in each of four places the clear-cache action deletes: the app cache, the mi8
        // folder and its pictures folder on external storage, and the app's external OriPicture
        // folder.
        File[] files = {new File(app.getCacheDir(), "page.tmp"),
                new File(Environment.getExternalStorageDirectory(), "mi8/report.pdf"),
                new File(Environment.getExternalStorageDirectory(), "mi8/pictures/NG_1.jpg"),
                new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "OriPicture/HomePic_1.jpg")};
        for (File file : files) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        MainTabActivity main = tap(R.id.setting_clear_cache);
        // Answering no must leave every file in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        for (File file : files) {
            assertTrue(file.exists());
        }
        main.findViewById(R.id.setting_clear_cache).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(toast("清理完成"));
        for (File file : files) {
            // The failing path is passed as the message, so it shows which place was not cleared.
            assertFalse(file.getPath(), file.exists());
        }
    }

    @Test
    public void cloudAppOpensItsDownloadPageWhenNotInstalled() throws Exception {
        tap(R.id.setting_ngcloud);
        Intent intent = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The page is fetched before the URL is checked, so a wrong URL shows up as an error when
        // it is fetched.
        String page = new String(MainTabs.fetch(intent.getData().toString()), StandardCharsets.UTF_8);
        assertEquals("http://downloads.example:8096/mobile/onlinesite/app.html", intent.getData().toString());
        // The leading .* is greedy, so with several links on the page this keeps the last href.
        String link = page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        assertTrue(package_txt(new ByteArrayInputStream(MainTabs.fetch(link))).contains("package=server.ngcloud.app"));
    }

    @Test
    public void installedCloudAppIsStartedItself() {
        PackageInfo cloud = new PackageInfo();
        cloud.packageName = "server.ngcloud.app";
        // Registering a package with this name makes the app see the cloud app as installed.
        shadowOf(Phone.app().getPackageManager()).installPackage(cloud);
        tap(R.id.setting_ngcloud);
        Intent intent = shadowOf(Phone.app()).getNextStartedActivity();
        // When the app is installed, its main activity is started directly instead of the download
        // page.
        assertEquals(new ComponentName("server.ngcloud.app", "server.ngcloud.app.MainActivity"), intent.getComponent());
    }

    @Test
    public void shareQrDecodesToTheDownloadLink() throws Exception {
        tap(R.id.setting_qrcode);
        Activity qrcode = Phone.next();
        assertTrue(qrcode instanceof QrcodeActivity);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qrcode.findViewById(R.id.qrcode_icon)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // ZXing's RGBLuminanceSource needs the pixels as one ARGB int per pixel, row by row.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("http://downloads.example:8096/app/app.html", text);
        // The decoded link is also fetched, to check that it serves the page for version 1.1.
        assertTrue(new String(MainTabs.fetch(text), StandardCharsets.UTF_8).contains("mi8 1.1"));
    }

    @Test
    public void exitTurnsAutoLoginOffResetsTheDeviceTokenAndShowsLogin() throws Exception {
        // The reset that is sent for this user and device is read back as a system property under
        // this key.
        String key = stubserver.SettingApi.DEVICE_TOKEN + "demo_0019";
        // Cleared first, so the wait below passes only when the exit writes it again.
        System.clearProperty(key);
        MainTabActivity main = tap(R.id.setting_btn_exit);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The default true is passed so that a missing value would fail the check.
        assertFalse(SharedPreferencesUtils.getInstance().getValue(Phone.app(), "autoLogin", true));
        assertTrue(main.isFinishing());
        Activity login = Phone.next();
        assertTrue(login instanceof LoginActivity);
        assertTrue(MainTabs.until(() -> System.getProperty(key) != null));
        JSONObject reset = new JSONObject(System.getProperty(key));
        assertEquals("n", reset.getString("devicetoken"));
        // The reset sends devicetoken "n" and an empty uuid.
        assertEquals("", reset.getString("uuid"));
        Phone.idle(3000);
        // After three seconds of idling the login screen is still open, so it does not finish on
        // its own.
        assertFalse(login.isFinishing());
    }
}
