/*
 * Wires four push SDKs (Huawei HMS, JPush, Baidu, Xiaomi) into one process-wide singleton,
 * collects their registration ids and registers the device with a backend through JSON POSTs. init
 * must run first: it opens the message database, starts each SDK, and queues the environment
 * report and the auto-launch check on the shared thread pool. Token updates go through
 * persistToken, which merges them into a JSON file and starts registerDeviceOnCloud. That method
 * posts only once all ids are known. Received message ids pass through insertMessageId, which
 * drops duplicates against a SQLite table pruned to two days. destroy closes the database and
 * pool, drops the singleton and sends an auto-launch probe broadcast, which the next init
 * evaluates.
 */
package com.talvoria.mi8.push;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.android.pushservice.PushManager;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class NGPush {
    public static final String AUTO_LAUNCH_ACTION = "com.talvoria.push.AUTO_LAUNCH";

    public static final String HUAWEI_ID = "huaweiId";
    public static final String BAIDU_ID = "baiduId";
    public static final String JPUSH_ID = "jpushId";
    public static final String MI_ID = "miId";
    public static final String DEVICE_ID = "deviceId";

    /**
     * Base of the four endpoint URLs; every request to them is a JSON POST made by ack or
     * httpPost.
     */
    private static final String SERVER_ADDRESS = "https://api.example";
    private static final String REGISTER_DEVICE_URL = SERVER_ADDRESS +  "/ngpush/mobile/device";
    private static final String ACK_URL = SERVER_ADDRESS + "/ngpush/mobile/ack";
    private static final String ENVIRONMENT_URL = SERVER_ADDRESS + "/ngpush/mobile/environment";
    private static final String AUTO_LAUNCH_URL = SERVER_ADDRESS + "/ngpush/mobile/environment/autolaunch";
    private static final String TAG = NGPush.class.getName();
    /**
     * Serializes registerDeviceOnCloud runs across pool threads, so a run that follows a
     * successful one sees the saved version and ids and returns without posting again.
     */
    private static final Object REGISTER_LOCK = new Object();
    /**
     * Kept in DirectoryUtil's properties directory; holds one JSON object that maps the SDK id
     * keys to their tokens, merged by persistToken.
     */
    private static final  String TOKEN_PERSIST_FILE_NAME = "ngpush_token.json";
    private static final String HW_MOBILE_SERVICES_PACKAGE_NAME = "com.huawei.hwid";
    private static final String HW_FRAMEWORK_PACKAGE_NAME = "com.huawei.android.hsf";

    /**
     * 48 * 60 * 60 * 1000 = 172,800,000 ms; cleanDB deletes message ids older than this, measured
     * from the newly inserted message's timestamp.
     */
    private static long TWO_DAY_IN_MIL_SEC = 48 * 60 * 60 * 1000;
    private static NGPush INSTANCE = null;



    private SQLiteDatabase writableDB;
    private SQLiteDatabase readableDB;
    private NGPushDBHelper pushDBHelper;
    /**
     * Shared by every background task in this class; destroy shuts it down.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Built and connected in init; getHuaweiToken needs it to be connected.
     */
    private HuaweiApiClient client;


    private NGPush() {
    }

    /**
     * Synchronized on the class, so the reset in destroy runs under the same monitor.
     */
    public static synchronized NGPush getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new NGPush();
        }
        return INSTANCE;
    }


    /**
     * Opens both handles from one helper; init calls it, and insertMessageId calls it when any
     * handle is still null.
     */
    private void initDB(Context context) {
        pushDBHelper = new NGPushDBHelper(context);
        writableDB = pushDBHelper.getWritableDatabase();
        readableDB = pushDBHelper.getReadableDatabase();
    }

    /**
     * The database is opened first; the Huawei connection is asynchronous, so onConnected or
     * onConnectionFailed runs after init returns.
     */
    public synchronized void init(final Context context)   {

        initDB(context);
        client = new HuaweiApiClient.Builder(context)
                .addApi(HuaweiPush.PUSH_API)
                .addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected() {
                        // Only starts the token request on the pool; the result of await is
                        // discarded there.
                        getHuaweiToken();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // Stores an empty Huawei id so registration does not wait on Huawei:
                        // registerDeviceOnCloud only needs huaweiId to be non-null and treats an
                        // empty one as unchanged.
                        persistToken(context, "huaweiId","");
                        try {
                            System.out.println("华为推送获取id失败："+result.getErrorCode());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("NGPUSH", result.getErrorCode()+"");
                        JSONObject jsonObject = NGDevice.getDeviceInfo(context);
                        try {
                            String brand = jsonObject.getString("brand");
                            String manufacturer = jsonObject.getString("manufacturer");
                            String model = jsonObject.getString("model");
                            // Toasts only when brand, manufacturer or model reads huawei in any
                            // letter case; a missing field throws JSONException, which is caught
                            // below, so nothing is shown.
                            if ("huawei".equals(brand.toLowerCase()) || "huawei".equals(manufacturer.toLowerCase())|| "huawei".equals(model.toLowerCase())) {
                                // Code 1 asks the user to download the Huawei mobile services from
                                // the app market, code 2 asks them to upgrade it; other codes show
                                // nothing.
                                switch (result.getErrorCode()) {
                                    case 1:
                                        Toast.makeText(context,
                                                "为保证推送效果,请打开华为应用市场下载华为移动服务", Toast.LENGTH_LONG).show();
                                        break;
                                    case 2:
                                        Toast.makeText(context,
                                                "为保证推送效果,请打开华为应用市场升级华为移动服务", Toast.LENGTH_LONG).show();
                                        break;
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).build();
        // The callbacks above run later, once the connection attempt finishes.
        client.connect();

        JPushInterface.setDebugMode(false);
        JPushInterface.init(context);

        //百度推送
        PushManager.startWork(context,
                0,
                NGPushUtil.getMetaValue(context, "api_key"));

        //小米推送
        String miId = NGPushUtil.getMetaValue(context, "com.talvoria.push.mi.appid");
        // The first two characters of both manifest values are dropped before they are passed to
        // MiPushClient.
        miId = miId.substring(2);
        String miKey = NGPushUtil.getMetaValue(context, "com.talvoria.push.mi.appkey");
        miKey = miKey.substring(2);
        MiPushClient.registerPush(context, miId, miKey);

        // Both calls only queue work on the pool, so init returns without waiting on the network.
        sendMobileEnvironmentInfo(context);
        checkAutoLaunchStatus(context);
    }

    /**
     * Forwards the host's lifecycle to JPush; onResume does the same for resume.
     */
    public void onPause(Context context) {
        JPushInterface.onPause(context);
    }

    public void onResume(Context context) {
        JPushInterface.onResume(context);
    }

    /**
     * The pool is shut down before the probe is sent; sendAutoLaunchAction uses only NGPushUtil
     * state and a broadcast, so it still runs after that.
     */
    public synchronized void destroy(Context context) {
        writableDB.close();
        readableDB.close();
        pushDBHelper.close();
        cachedThreadPool.shutdown();
        // A later use in this process gets a new NGPush, with its own database and pool.
        synchronized (NGPush.class) { INSTANCE = null; }
        sendAutoLaunchAction(context);
    }

    /**
     * Returns silently when not connected; await blocks a pool thread, not the caller.
     */
    private void getHuaweiToken() {
        if (!client.isConnected()) {
            return;
        }

        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                HuaweiPush.HuaweiPushApi.getToken(client).await();
            }
        });
    }

    /**
     * Fire-and-forget: the response code is only logged and a failed request is not retried.
     */
    public void ack(final String messageId) {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    URL url = new URL(ACK_URL);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("charset", "utf-8");
                    JSONObject param= new JSONObject();
                    try {
                        // If put fails, an empty JSON object is still posted.
                        param.put("messageId", messageId);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    byte[] paramData = param.toString().getBytes("UTF-8");
                    httpURLConnection.setRequestProperty("Content-Length", Integer.toString(paramData.length));
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.getOutputStream().write(paramData);
                    int responseCode = httpURLConnection.getResponseCode();
                    Log.d(TAG, "response code" + responseCode);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });

    }

    /**
     * Read, merge and write happen under this instance's lock, so concurrent token updates keep
     * each other's keys. Every call, even one that changes nothing, then queues a registration
     * attempt with the full merged set.
     */
    public synchronized void persistToken(Context context, String key, String val) {
        File propertiesDir = DirectoryUtil.getPropertiesDirectory(context);
        File tokenFile = new File(propertiesDir, TOKEN_PERSIST_FILE_NAME);
        try {
            JSONObject jsonObject = new JSONObject();
            if (!tokenFile.exists()) {
                // A new file starts from an empty object.
                tokenFile.createNewFile();
            } else {
                BufferedReader reader = new BufferedReader(new FileReader(tokenFile));
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    String line = reader.readLine();
                    while (line != null) {
                        stringBuilder.append(line);
                        line = reader.readLine();
                    }
                } finally {
                    reader.close();
                }
                // Content that is not a JSON object throws here, and the catch skips both the
                // write and the registration.
                jsonObject = new JSONObject(stringBuilder.toString());
            }
            jsonObject.put(key, val);
            FileOutputStream fileOutputStream = new FileOutputStream(tokenFile);
            try {
                // Replaces the whole file, encoded with the platform default charset.
                fileOutputStream.write(jsonObject.toString().getBytes());
            } finally {
                fileOutputStream.close();
            }
            // Passes the merged object, so registration also sees ids saved by earlier calls.
            registerDeviceOnCloud(context, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the pool under REGISTER_LOCK. Posts only when every id is known and something it
     * compares has changed, and records a success so later calls can skip.
     */
    public void registerDeviceOnCloud(final Context context, final JSONObject tokens) {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (REGISTER_LOCK) {
                        String huaweiId = tokens.has(HUAWEI_ID) ? tokens.getString(HUAWEI_ID) : null;
                        String baiduId = tokens.has(BAIDU_ID) ? tokens.getString(BAIDU_ID) : null;
                        String jPushId = tokens.has(JPUSH_ID) ? tokens.getString(JPUSH_ID) : null;
                        String miId = tokens.has(MI_ID) ? tokens.getString(MI_ID) : null;

                        if (jPushId == null) {
                            // A missing jpushId key falls back to the SDK's current registration
                            // id.
                            jPushId = JPushInterface.getRegistrationID(context);
                        }
                        // Huawei and Mi ids may be empty strings, but Baidu and JPush ids must be
                        // non-empty. Example: huaweiId "", miId "m1", baiduId "a,b" and any JPush
                        // id passes.
                        boolean isReadyToRegister =
                                huaweiId != null && baiduId != null && !baiduId.isEmpty()
                                && jPushId != null && !jPushId.isEmpty() && miId != null;
                        if (!isReadyToRegister) {
                            return;
                        }

                        String deviceId = NGPushUtil.getDeviceUuid(context);
                        String cloudRegistedVersion = NGPushUtil.getCloudRegistedVersion(context);
                        String appVersion = NGPushUtil.getAppVersion(context);
                        // Skips only when this app version is already registered and the Huawei
                        // and Mi ids match the last saved ones; empty ids count as matching. A
                        // change to the Baidu or JPush id alone causes no new post for the same
                        // app version.
                        if (cloudRegistedVersion.equals(appVersion)) {
                            Map<String, String> userInfo = NGPush.getUserInfo(context);
                            boolean hasLastUserInfo = true;
                            boolean isSameHuaweiId = TextUtils.isEmpty(huaweiId) || huaweiId.equals(userInfo.get("huaweiId"));
                            boolean isSameMiId = TextUtils.isEmpty(miId) || miId.equals(userInfo.get("miId"));
                            hasLastUserInfo = hasLastUserInfo && isSameHuaweiId && isSameMiId;
                            if (hasLastUserInfo) {
                                return;
                            }
                            System.console();
                        }

                        JSONObject param = new JSONObject();
                        param.put("huaweiId", huaweiId);
                        param.put("miId", miId);
                        param.put("jpushId", jPushId);
                        if (!baiduId.isEmpty()) {
                            // Sends the second comma-separated field, so "x,y,z" becomes "y". A
                            // non-empty value with no comma throws ArrayIndexOutOfBoundsException,
                            // which the outer catch takes, so no post is made.
                            baiduId = baiduId.split(",")[1];
                        }
                        param.put("baiduId", baiduId);
                        param.put("deviceId", deviceId);
                        param.put("packageName", context.getPackageName());
                        JSONObject deviceInfos = NGDevice.getDeviceInfo(context);
                        Iterator<String> stringIterator = deviceInfos.keys();
                        while (stringIterator.hasNext()) {
                            String key = stringIterator.next();
                            String val = deviceInfos.getString(key);
                            // Device info keys are copied flat into the body, and any of them
                            // overwrites a same-named key set above.
                            param.put(key, val);
                        }
                        JSONObject httpPostResult = httpPost(REGISTER_DEVICE_URL, param);
                        // If httpPost failed before a response code arrived, the result has no
                        // "code", getInt throws and the outer catch ends the run with nothing
                        // saved.
                        int code = httpPostResult.getInt("code");
                        // The version, push id and the ids sent are recorded only on 200, so any
                        // other result retries on the next token update.
                        if (code == 200) {
                            try {
                                SharedPreferences sharedPreferences = context.getSharedPreferences("ngpush", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = sharedPreferences.edit();
                                edit.putString("huaweiId", huaweiId);
                                edit.putString("miId", miId);
                                // If this throws, it is only logged, and the version and push id
                                // below are still saved.
                                edit.commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            NGPushUtil.setCloudRegistedVersion(context, appVersion);
                            // The response body text becomes the push id;
                            // sendMobileEnvironmentInfo stores it the same way, so whichever
                            // succeeds last wins.
                            String pushId = httpPostResult.getString("data");
                            NGPushUtil.setPushId(context, pushId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Ids saved by the last successful registration; a missing value is "".
     */
    public static Map<String, String> getUserInfo(Context context) {

        // Uses the same preferences file and keys that registerDeviceOnCloud writes after a 200.
        SharedPreferences sh = context.getSharedPreferences("ngpush", Context.MODE_PRIVATE);
        String huaweiId = sh.getString("huaweiId", "");
        String miId = sh.getString("miId", "");
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("huaweiId", huaweiId);
        userInfo.put("miId", miId);
        return userInfo;
    }

    /**
     * Second half of the probe started by sendAutoLaunchAction; a sendAt of 0 means no probe is
     * pending.
     */
    private void checkAutoLaunchStatus(final Context context) {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                long autoLaunchActionSendAt = NGPushUtil.getAutoLaunchActionSendAt(context);
                long autoLaunchActionReceivedAt = NGPushUtil.getAutoLaunchActionReceivedAt(context);
                if (autoLaunchActionSendAt == 0) {
                    return;
                }
                String autoLaunchStatus = NGPushUtil.getAutoLaunchStatus(context);
                if ("UNKNOWN".equals(autoLaunchStatus)) {
                    // Resolves a pending probe: a receivedAt still at 0 means onAutoLaunch was
                    // never reached, so OFF; otherwise ON. Example: last status ON, broadcast not
                    // delivered, result OFF, which differs and is posted.
                    autoLaunchStatus = autoLaunchActionReceivedAt == 0 ? "OFF" : "ON";
                    NGPushUtil.setAutoLaunchStatus(context, autoLaunchStatus);
                }

                String lastAutoLaunchStatus = NGPushUtil.getLastAutoLaunchStatus(context);
                if (!lastAutoLaunchStatus.equals(autoLaunchStatus)) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("autoLaunch", autoLaunchStatus);
                        jsonObject.put("pushId", NGPushUtil.getPushId(context));

                        JSONObject httpPostResult = httpPost(AUTO_LAUNCH_URL, jsonObject);
                        // sendAt is cleared below whatever the outcome, so later checks do nothing
                        // until another probe is sent.
                        if (httpPostResult.getInt("code") == 200) {
                            NGPushUtil.setAutoLaunchStatus(context, autoLaunchStatus);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                NGPushUtil.setAutoLaunchActionSendAt(context, 0);
            }
        });
    }

    /**
     * Records when the probe broadcast arrived; checkAutoLaunchStatus reads this time to decide
     * ON.
     */
    public void onAutoLaunch(Context context) {
        Log.d(TAG, "On AUTO Launch");
        NGPushUtil.setAutoLaunchActionReceivedAt(context, System.currentTimeMillis());
    }

    /**
     * While a probe is pending (status UNKNOWN and sendAt set), it only rebroadcasts and keeps the
     * original timestamps. Otherwise it saves the current status as last, marks UNKNOWN and stamps
     * sendAt.
     */
    public void sendAutoLaunchAction(Context context) {
        String autoLaunchStatus = NGPushUtil.getAutoLaunchStatus(context);
        if ("UNKNOWN".equals(autoLaunchStatus) && NGPushUtil.getAutoLaunchActionSendAt(context) != 0) {
            sendBroadcastIntent(context);
            return;
        }
        NGPushUtil.setLastAutoLaunchStatus(context, autoLaunchStatus);
        NGPushUtil.setAutoLaunchStatus(context, "UNKNOWN");
        NGPushUtil.setAutoLaunchActionSendAt(context, System.currentTimeMillis());
        // Cleared before the broadcast so that an arrival stamped by onAutoLaunch is not wiped
        // afterwards.
        NGPushUtil.setAutoLaunchActionReceivedAt(context, 0);
        sendBroadcastIntent(context);
    }

    private void sendBroadcastIntent(Context context) {
        Intent autoLaunchIntent = new Intent();
        autoLaunchIntent.setAction(AUTO_LAUNCH_ACTION);
        // An explicit component plus FLAG_INCLUDE_STOPPED_PACKAGES (API 12+) lets the broadcast
        // reach NGPushMessageReceiver even when the app is in the stopped state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            autoLaunchIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        autoLaunchIntent.setComponent(new ComponentName(context, NGPushMessageReceiver.class));
        context.sendBroadcast(autoLaunchIntent);
    }

    /**
     * Returns true for a first-seen id and false for a duplicate. It is synchronized like
     * findRecordByMessageId and cleanDB, so check-then-insert is atomic and the background cleanup
     * waits for this lock.
     */
    public synchronized boolean  insertMessageId(final Context context, String messageId,final long timestamp) {
        if (pushDBHelper == null || writableDB == null || readableDB == null) {
            // Opens the database when init has not set it up on this instance.
            initDB(context);
        }
        List<String> messageIds = findRecordByMessageId(messageId);
        if (messageIds.size() > 0) {
            Log.i("NGPUSH", "消息已经存在");
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(NGPushDBSchema.MessageEntry.COLUMN_MESSAGE_ID, messageId);
        values.put(NGPushDBSchema.MessageEntry.COLUMN_TIMESTAMP, timestamp);
        writableDB.insert(NGPushDBSchema.MessageEntry.TABLE_NAME, null, values);
        // Pruning runs off the caller's thread and is measured from this message's timestamp, not
        // the current time.
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                cleanDB(timestamp);
            }
        });

        return true;
    }



    /**
     * Reports at most once per app version: a 200 stores the app version as the environment
     * version, so the check below returns. A NameNotFoundException from the NGPushUtil calls
     * aborts before anything is queued.
     */
    private void sendMobileEnvironmentInfo(final Context context) {
        try {
            final String appVersion = NGPushUtil.getAppVersion(context);
            String environmentVersion = NGPushUtil.getEnvironmentVersion(context);
            if (environmentVersion.equals(appVersion)) {
                return;
            }
            // Read on the caller's thread and captured by the task.
            final String deviceId = NGPushUtil.getDeviceUuid(context);
            cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    boolean hasHwFramework = false;
                    boolean hasHwMobileServices = false;
                    // Each flag is set only on an exact package-name match.
                    for(NGPushUtil.InstalledAppInfo appInfo : NGPushUtil.listInstalledApp(context)) {
                        String packageName = appInfo.getPackageName();
                        if (HW_FRAMEWORK_PACKAGE_NAME.equals(packageName)) {
                            hasHwFramework = true;
                        } else if (HW_MOBILE_SERVICES_PACKAGE_NAME.equals(packageName)) {
                            hasHwMobileServices = true;
                        }
                    }

                    boolean isMiui = "miui".equalsIgnoreCase(NGDevice.getSystem());

                    JSONObject params = new JSONObject();
                    try {
                        params.put("hwFramework", hasHwFramework);
                        params.put("hwMobileService", hasHwMobileServices);
                        params.put("miui", isMiui);
                        params.put("deviceId", deviceId);
                        params.put("packageName", context.getPackageName());
                        // Always sent as UNKNOWN here; checkAutoLaunchStatus posts the resolved
                        // value to the auto-launch endpoint.
                        params.put("autoLaunch", "UNKNOWN");
                        JSONObject result = httpPost(ENVIRONMENT_URL, params);
                        if (result.getInt("code") == 200) {
                            NGPushUtil.setEnvironmentVersion(context, appVersion);
                            String pushId = result.getString("data");
                            NGPushUtil.setPushId(context, pushId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns every stored row with this id, newest first; insertMessageId only uses the count.
     */
    private synchronized List<String> findRecordByMessageId(String messageId) {
        String[] projection = {
                NGPushDBSchema.MessageEntry.COLUMN_MESSAGE_ID
        };

        // Filter results WHERE message_id matches
        String selection = NGPushDBSchema.MessageEntry.COLUMN_MESSAGE_ID + " = ?";
        String[] selectionArgs = { messageId};

        // Newest first
        String sortOrder =
                NGPushDBSchema.MessageEntry.COLUMN_TIMESTAMP + " DESC";

        List<String> itemIds = new ArrayList<>();
        Cursor cursor = readableDB.query(
                NGPushDBSchema.MessageEntry.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                sortOrder               // The sort order
        );
        while(cursor.moveToNext()) {
            String itemId = cursor.getString(
                    cursor.getColumnIndexOrThrow(NGPushDBSchema.MessageEntry.COLUMN_MESSAGE_ID));
            itemIds.add(itemId);
        }
        cursor.close();
        return itemIds;
    }

    /**
     * Negative timestamps skip pruning. Example: a timestamp of 1,000,000,000,000 deletes rows
     * with a timestamp below 999,827,200,000.
     */
    private synchronized void cleanDB(long timestamp) {
        if(timestamp < 0) {
            return;
        }
        // Define 'where' part of query.
        String selection = NGPushDBSchema.MessageEntry.COLUMN_TIMESTAMP + " < ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { String.valueOf(timestamp  - TWO_DAY_IN_MIL_SEC)};
        // Issue SQL statement.
        writableDB.delete(NGPushDBSchema.MessageEntry.TABLE_NAME, selection, selectionArgs);
    }


    /**
     * Never throws; failures are logged and the partial result is returned. "code" is set once the
     * response code is known and "data" only after the whole body is read, so callers must treat a
     * missing key as failure.
     */
    private JSONObject httpPost(String endPointUrl, JSONObject params) {
        JSONObject result = new JSONObject();
        try {
            byte[] paramData = params.toString().getBytes("UTF-8");
            URL url = new URL(endPointUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("charset", "utf-8");

            httpURLConnection.setRequestProperty("Content-Length", Integer.toString(paramData.length));
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.getOutputStream().write(paramData);
            int responseCode = httpURLConnection.getResponseCode();
            result.put("code", responseCode);
            StringBuilder sb = new StringBuilder();
            InputStream inputStream = null;
            // Only 200, 201 and 202 read the normal body. Anything else reads the error stream,
            // which may be null, and then ends in the catch with "code" set but no "data".
            if (responseCode == 200 || responseCode == 201 || responseCode == 202) {
                inputStream = httpURLConnection.getInputStream();
            } else {
                inputStream = httpURLConnection.getErrorStream();
            }

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            String utf8Response = null;
            while ((utf8Response = in.readLine()) != null) {
                sb.append(utf8Response);
            }
            result.put("data", sb.toString());
            in.close();
            httpURLConnection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e));
        }
        return result;
    }


}
