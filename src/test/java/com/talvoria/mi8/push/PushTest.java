/*
 * Runs end-to-end Robolectric checks of the push module. Each test starts on a phone where the app
 * already holds a push id. It then drives vendor SDK deliveries, restarts and process ends, and
 * checks what the push cloud recorded in per-device JSON files under target/pushcloud, plus the
 * local token file, the message table, notifications and broadcasts. The helpers run, await and
 * settle differ in whether they advance the main looper and services, which lets a test hold
 * main-thread deliveries back. terminate and restart clear the NGPush singleton by reflection, so
 * the next getInstance acts like a fresh process.
 */
package com.talvoria.mi8.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.android.pushservice.PushManager;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.talvoria.mi8.HostApplication;
import com.talvoria.mi8.MainTabs;
import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.AdStartActivity;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.model.MessageModel;
import com.talvoria.mi8.start.Phone;
import com.talvoria.mi8.utils.ActionUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import cn.jpush.android.api.JPushInterface;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Each test is a new phone, and a phone has a device id (Robolectric gives none). */
    private static Context app;

    // ---- what the push cloud got (stubs/server/stubserver/PushCloudApi writes it under target/pushcloud)

    private static JSONObject file(String name) {
        // A missing file yields an empty JSONObject, so counts read 0 before the cloud has stored
        // anything for this device.
        try {
            File file = new File("target/pushcloud", name);
            return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (Exception e) {
            // Read or parse errors, such as a half-written file, fail the test instead of reading
            // as empty.
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject cloud() {
        // The file name joins the package name and the device uuid, so app must already be set by
        // pushStarted. The file is reread on every call, so repeated polls see new uploads.
        return file("com.talvoria.mi8_" + NGPushUtil.getDeviceUuid(app) + ".json");
    }

    private static int count(String kind) {
        // An absent kind counts as 0. Otherwise the value is the number of uploads of that kind,
        // in arrival order.
        return cloud().has(kind) ? cloud().optJSONArray(kind).length() : 0;
    }

    private static JSONObject sent(String kind, int index) throws Exception {
        // Index 0 is the first upload of that kind. A missing kind or index throws and fails the
        // test.
        return cloud().getJSONArray(kind).getJSONObject(index);
    }

    private static JSONObject tokens() throws Exception {
        // Reads the ids push stored locally; the assertions expect the keys huaweiId, jpushId,
        // miId and baiduId.
        return new JSONObject(new String(Files.readAllBytes(new File(DirectoryUtil.getPropertiesDirectory(app), "ngpush_token.json").toPath()), StandardCharsets.UTF_8));
    }

    // ---- the phone

    /** Runs the main thread and the services the app starts until the condition holds. */
    private static boolean run(BooleanSupplier condition) {
        // Every poll runs the app's services before checking. On timeout after 15 s it returns
        // false, so the enclosing assertTrue fails.
        return Phone.waitFor(() -> {
            Phone.runServices();
            return condition.getAsBoolean();
        }, 15000);
    }

    /** Waits without running the main thread (what it would deliver stays undelivered). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 s on the test thread and never idles the looper. A queued
        // broadcast, such as the auto-launch probe, therefore stays undelivered.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** Waits until push has nothing left to do in the background; with phone, also runs the main thread and services. */
    private static void settle(boolean phone) throws Exception {
        // Reads NGPush's private pool by reflection, so this depends on that field's name and on
        // it holding a ThreadPoolExecutor.
        Field field = NGPush.class.getDeclaredField("cachedThreadPool");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(NGPush.getInstance());
        // The loop exits only after five checks in a row, 50 ms apart, find the pool quiet. Any
        // newly submitted task resets the streak to zero.
        for (int quiet = 0; quiet < 5; Thread.sleep(50)) {
            if (phone) {
                Phone.runServices();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Quiet means every submitted task has completed and, when the phone runs, the main
            // looper has nothing pending.
            quiet = pool.getCompletedTaskCount() == pool.getTaskCount() && (!phone || shadowOf(Looper.getMainLooper()).isIdle()) ? quiet + 1 : 0;
        }
    }

    /**
     * The process ends (what MyApplication.onTerminate does; a new process has a new NGPush). The probe it sends
     * reaches the app's receiver only where the phone lets it launch the app.
     */
    private static void terminate(boolean autoLaunchAllowed) throws Exception {
        // destroy runs before the singleton is cleared, so the old instance does its own shutdown
        // and sends its probe.
        NGPush.getInstance().destroy(app);
        Field instance = NGPush.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Setting the static INSTANCE to null makes the next getInstance build a new NGPush.
        instance.set(null, null);
        if (autoLaunchAllowed) {
            // Idling the main looper delivers the queued probe to the app's receiver. Without
            // this, the probe is never received, like a phone that blocks auto-launch.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next start of the app: MyApplication starts push again. */
    private static void restart() throws Exception {
        Field instance = NGPush.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // The singleton is cleared first, so init runs on a new instance, as on a new process
        // start.
        instance.set(null, null);
        NGPush.getInstance().init(app);
    }

    @Before
    public void pushStarted() {
        // Set before waiting, because cloud() and the id lookups all read this field.
        app = Phone.app();
        // MyApplication starts push on its own thread as soon as storage is granted; the cloud answers a push id
        assertTrue(Phone.waitFor(() -> !NGPushUtil.getPushId(app).isEmpty(), 15000));
    }

    // ---- J30 registration

    @Test
    public void startStoresTheFourIdsAndRegistersTheDeviceOnce() throws Exception {
        Phone.launch();
        // Launching lets the start's services run until exactly one device registration reaches
        // the cloud.
        assertTrue(run(() -> count("device") == 1));
        JSONObject tokens = tokens();
        JSONObject device = sent("device", 0);
        assertEquals("", tokens.getString("huaweiId")); // no HMS app on this phone
        assertEquals("", device.getString("huaweiId"));
        assertEquals(JPushInterface.getRegistrationID(app), tokens.getString("jpushId"));
        assertEquals(tokens.getString("jpushId"), device.getString("jpushId"));
        assertEquals(tokens.getString("miId"), device.getString("miId"));
        // The stored Baidu value is "user,channel", and only the channel part is sent. For
        // example, "user1,channel1" goes out as "channel1".
        assertEquals(tokens.getString("baiduId").split(",")[1], device.getString("baiduId"));
        assertEquals(Build.MODEL, device.getString("model"));
        // The push id the cloud issued and the one stored locally must match.
        assertEquals(cloud().getString("pushId"), NGPushUtil.getPushId(app));
        JSONObject environment = sent("environment", 0);
        assertFalse(environment.getBoolean("hwMobileService"));
        assertEquals(NGPushUtil.getDeviceUuid(app), environment.getString("deviceId"));

        // A restart with unchanged ids and app version must not register again, so both counts
        // stay at 1.
        restart();
        settle(true);
        assertEquals(1, count("device"));
        assertEquals(1, count("environment"));
    }

    @Test
    public void registrationWaitsForEveryIdAndSendsTheBaiduChannel() throws Exception {
        // the start's own registrations wait in services that this test does not run
        NGPush push = NGPush.getInstance();
        // Because services are not run, only the ids set here and those already stored reach
        // registration.
        push.persistToken(app, NGPush.BAIDU_ID, "user1,channel1");
        settle(false);
        // Registration waits until every id is present, so the Baidu id alone sends nothing.
        assertEquals(0, count("device")); // the Mi id is missing
        push.persistToken(app, NGPush.MI_ID, "mi1");
        // Phone.waitFor does not run services, so this upload comes from the Mi id arriving and
        // completing the set.
        assertTrue(Phone.waitFor(() -> count("device") == 1, 10000));
        JSONObject device = sent("device", 0);
        assertEquals("channel1", device.getString("baiduId"));
        assertEquals("mi1", device.getString("miId"));
        assertEquals("", device.getString("huaweiId")); // the failed HMS connection stored ""
        assertEquals(JPushInterface.getRegistrationID(app), device.getString("jpushId"));
    }

    @Test
    public void aNewHuaweiIdOrANewVersionRegistersAgain() throws Exception {
        assertTrue(run(() -> count("device") == 1));
        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        // Installing a package named com.huawei.hwid makes the HMS connection succeed on the next
        // start. The resulting non-empty Huawei id triggers a second device registration.
        shadowOf(app.getPackageManager()).installPackage(hms);
        restart();
        assertTrue(run(() -> count("device") == 2));
        String huaweiId = tokens().getString("huaweiId");
        assertFalse(huaweiId.isEmpty());
        assertEquals(huaweiId, sent("device", 1).getString("huaweiId"));
        // A changed Huawei id resends only the device data, not the environment.
        assertEquals(1, count("environment"));

        // Raising the app's versionCode to 2 makes the next start send both environment and device
        // again. That gives environment 2 and device 3, now with hwMobileService true.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        restart();
        assertTrue(run(() -> count("environment") == 2 && count("device") == 3));
        assertTrue(sent("environment", 1).getBoolean("hwMobileService"));
    }

    @Test
    public void newIdsThatAFailedRegistrationSentAreSentAgain() throws Exception {
        assertTrue(run(() -> count("device") == 1));
        settle(true);
        // the cloud cannot store what it got, so it answers 500
        File jam = new File("target/pushcloud", "com.talvoria.mi8_" + NGPushUtil.getDeviceUuid(app) + ".json.tmp");
        // A directory at the .tmp path keeps the cloud from writing its file, which produces the
        // 500 the comment above describes.
        assertTrue(jam.mkdirs());
        NGPush.getInstance().persistToken(app, NGPush.MI_ID, "mi2");
        // This registration fails while the blocker is in place, and settle lets the failed
        // attempt finish.
        settle(false);
        assertTrue(jam.delete());
        // Persisting the same id again must trigger a new upload, so a failed send must not count
        // the id as registered.
        NGPush.getInstance().persistToken(app, NGPush.MI_ID, "mi2");
        assertTrue(Phone.waitFor(() -> count("device") == 2, 10000));
        assertEquals("mi2", sent("device", 1).getString("miId"));
    }

    // ---- J31 messages

    private static String message(String id, String moduleId, String content) throws Exception {
        // The message id is suffixed with the device uuid, and acked builds its lookup key the
        // same way, so acks from other devices in acks.json do not match.
        return new JSONObject().put("messageId", id + "-" + NGPushUtil.getDeviceUuid(app)).put("moduleId", moduleId)
                .put("content", content).toString();
    }

    private static String unread(DAO dao, String custom, String username, String moduleId) {
        // Returns "unread:content" for the first row with this module id, or null when the user
        // has no such row.
        for (MessageModel model : dao.queryMessage(custom, username)) {
            if (model.getModuleId().equals(moduleId)) {
                return model.getUnread() + ":" + model.getContent();
            }
        }
        return null;
    }

    /** The rows the messages tab seeds on its first opening. */
    private static DAO messageRows(String custom, String username) {
        DAO dao = new DAO(app);
        // Seeds only when the user has no rows, so calling this twice never duplicates them. There
        // are five modules, each with a title.
        if (dao.queryMessage(custom, username).isEmpty()) {
            LinkedList<MessageModel> rows = new LinkedList<>();
            for (String[] row : new String[][]{{"MMP", "消息自由呼"}, {"MWI", "预警消息"}, {"MEA", "审批任务"}, {"MNI", "新闻"}, {"MAI", "公告"}}) {
                rows.add(new MessageModel(row[0], 0, "", row[1], "", "", 0));
            }
            dao.addToMessage(custom, username, rows);
        }
        return dao;
    }

    private static List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Each notification is rendered as "title:text" for comparison with the expected
            // strings.
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ":" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    private static boolean acked(String... ids) {
        JSONObject acks = file("acks.json");
        for (String id : ids) {
            // An id counts as acked only when its entry is exactly 1. optInt gives 0 for a missing
            // entry.
            if (acks.optInt(id + "-" + NGPushUtil.getDeviceUuid(app)) != 1) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void aMessageFromEachVendorUpdatesItsRowNotifiesAndIsAckedOnce() throws Exception {
        MainTabs.loggedIn();
        DAO dao = messageRows("10001", "demo");
        List<String> refreshed = new ArrayList<>();
        // Records every refresh broadcast as "moduleId:unread:content" so the order and values can
        // be checked.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed.add(intent.getStringExtra("moduleId") + ":" + intent.getStringExtra("unread") + ":" + intent.getStringExtra("content"));
            }
        }, new IntentFilter(ActionUtil.Action.ACTION_REFRESH_MESSAGE));

        JPushInterface.deliverMessage(app, message("m1", "MEA", "请审批报销单"));
        // Waiting between the two MEA messages makes the second one see the first. Its row then
        // shows 2 unread with the newer content.
        assertTrue(run(() -> refreshed.size() == 1));
        PushManager.deliverMessage(app, message("m2", "MEA", "请审批采购单"));
        assertTrue(run(() -> refreshed.size() == 2));
        HuaweiPush.deliverMessage(app, message("m3", "MMP", "您有一个未接来电"));
        MiPushClient.deliverMessage(app, message("m4", "MNI", "公司新闻"));
        // The Huawei and Mi messages go to different modules, so each of those rows ends with 1
        // unread.
        assertTrue(run(() -> refreshed.size() == 4 && acked("m1", "m2", "m3", "m4")));
        assertEquals("MEA:2:请审批采购单", refreshed.get(1));
        assertEquals("2:请审批采购单", unread(dao, "10001", "demo", "MEA"));
        assertEquals("1:您有一个未接来电", unread(dao, "10001", "demo", "MMP"));
        assertEquals("1:公司新闻", unread(dao, "10001", "demo", "MNI"));
        // The MWI row received no message and keeps its seeded values.
        assertEquals(":", unread(dao, "10001", "demo", "MWI"));
        assertTrue(notifications().contains("审批任务:请审批报销单"));
        assertTrue(notifications().contains("新闻:公司新闻"));
        // The notification count is kept so the duplicate below can be shown to add none.
        int shown = notifications().size();

        // the same message again, from any vendor, changes nothing
        MiPushClient.deliverMessage(app, message("m1", "MEA", "请审批报销单"));
        settle(true);
        assertEquals(4, refreshed.size());
        assertEquals("2:请审批采购单", unread(dao, "10001", "demo", "MEA"));
        assertEquals(shown, notifications().size());
        assertTrue(acked("m1"));
    }

    @Test
    public void aMessageAfterABroadcastWithoutExtrasOrAfterDestroyIsHandled() throws Exception {
        // A broadcast without extras must be tolerated. The message sent after destroy must still
        // be processed and acked.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName()));
        settle(true);
        NGPush.getInstance().destroy(app);
        JPushInterface.deliverMessage(app, message("m6", "MEA", "请审批报销单"));
        assertTrue(run(() -> acked("m6")));
    }

    @Test
    public void onMiuiTheBadgeShowsAllUnreadMessages() throws Exception {
        // Overriding the MIUI version property selects the badge broadcast path.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        // These preferences tell push which custom and user rows to count.
        app.getSharedPreferences("mi8", Context.MODE_PRIVATE).edit().putString("custom", "10001").putString("username", "demo").commit();
        // MWI holds 3 unread. The MEA message adds 1, so the badge must show 4.
        messageRows("10001", "demo").updateMessage("10001", "demo", "MWI", "3", "库存预警", 0);
        JPushInterface.deliverMessage(app, message("m5", "MEA", "请审批报销单"));
        assertTrue(run(() -> !notifications().isEmpty() && notifications().contains("审批任务:请审批报销单")));
        Intent badge = null;
        // The last matching broadcast is kept. If none was sent, badge stays null and the
        // assertion fails with an exception.
        for (Intent intent : shadowOf(Phone.app()).getBroadcastIntents()) {
            if ("android.intent.action.APPLICATION_MESSAGE_UPDATE".equals(intent.getAction())) {
                badge = intent;
            }
        }
        assertEquals(4, badge.getIntExtra("android.intent.extra.update_application_message_text", 0));
        assertEquals("com.talvoria.mi8/com.talvoria.mi8.activity.AdStartActivity",
                badge.getStringExtra("android.intent.extra.update_application_component_name"));
    }

    @Test
    public void aMessageIdIsKnownForTwoDaysAfterTheLatestMessage() throws Exception {
        NGPush push = NGPush.getInstance();
        // Trace: a at t is new, and a at t+1 is a repeat. b at t+2d is new. a at t+2d is still
        // known, because exactly two days have not yet expired it.
        long t = 1_000_000_000_000L;
        long twoDays = 48L * 60 * 60 * 1000;
        assertTrue(push.insertMessageId(app, "a", t));
        assertFalse(push.insertMessageId(app, "a", t + 1));
        assertTrue(push.insertMessageId(app, "b", t + twoDays));
        // settle lets the pool finish the background work queued by the insert before the next
        // lookup.
        settle(false);
        assertFalse(push.insertMessageId(app, "a", t + twoDays));
        // c at t+2d+1 moves the latest time more than two days past a's, so a becomes new again
        // while b is still known.
        assertTrue(push.insertMessageId(app, "c", t + twoDays + 1));
        settle(false);
        assertTrue(push.insertMessageId(app, "a", t + twoDays + 1));
        assertFalse(push.insertMessageId(app, "b", t + twoDays + 1));
    }

    // ---- J32 auto-launch probe

    @Test
    public void terminateProbesAndTheNextStartReportsAutoLaunchOn() throws Exception {
        terminate(true);
        restart();
        // The probe was delivered before the process ended, so the next start reports ON with the
        // current push id.
        assertTrue(run(() -> count("autolaunch") == 1));
        assertEquals("ON", sent("autolaunch", 0).getString("autoLaunch"));
        assertEquals(cloud().getString("pushId"), sent("autolaunch", 0).getString("pushId"));
    }

    @Test
    public void autoLaunchIsReportedOnlyWhenItChanges() throws Exception {
        terminate(false);
        restart();
        // await keeps the looper still, so the probe sent by this terminate stays undelivered and
        // the report is OFF.
        assertTrue(await(() -> count("autolaunch") == 1));
        assertEquals("OFF", sent("autolaunch", 0).getString("autoLaunch"));
        terminate(false);
        restart();
        settle(false);
        // A second OFF in a row sends no report, so the count stays at 1.
        assertEquals(1, count("autolaunch"));
        terminate(true);
        restart();
        // Switching to ON is a change, so it becomes the second report.
        assertTrue(run(() -> count("autolaunch") == 2));
        assertEquals("ON", sent("autolaunch", 1).getString("autoLaunch"));
    }

    /** A Huawei-branded phone: its brand is set before the app starts. */
    public static class HuaweiPhone extends HostApplication {
        @Override
        public void onCreate() {
            // The brand is set before super.onCreate, so the push start already sees a HUAWEI
            // phone.
            ShadowBuild.setBrand("HUAWEI");
            super.onCreate();
        }
    }

    @Test
    @Config(application = HuaweiPhone.class)
    public void onAHuaweiPhoneWithoutMobileServicesTheStartAsksToInstallThem() {
        // With HMS not installed, the start shows a toast asking the user to install it.
        assertTrue(Phone.waitFor(() -> "为保证推送效果,请打开华为应用市场下载华为移动服务".equals(ShadowToast.getTextOfLatestToast()), 15000));
    }

    // ---- J33 foreground and background

    @Test
    public void backgroundAndBackReachJPush() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the splash screen through resume, which must mark JPush as resumed.
        ActivityController<AdStartActivity> splash = Robolectric.buildActivity(AdStartActivity.class, launch).setup();
        assertTrue(jpushResumed());
        // pause and stop must clear the flag, and restart through resume must set it again.
        splash.pause().stop();
        assertFalse(jpushResumed());
        splash.restart().start().resume();
        assertTrue(jpushResumed());
    }

    private static boolean jpushResumed() {
        // JPushInterface.onResume and onPause write this flag, so it shows the last lifecycle call
        // JPush received.
        return app.getSharedPreferences("standin_push", Context.MODE_PRIVATE).getBoolean("jpush_resumed", false);
    }
}
