/*
 * Stand-in for the JPush Android SDK's JPushInterface (not served by any registry): only the members the app
 * calls. Registration issues an id and broadcasts it to the app (see standin.PushCloud); onResume/onPause
 * record whether the app is in the foreground. A custom message arrives as ACTION_MESSAGE_RECEIVED with the text
 * in EXTRA_MESSAGE and JPush's own id in EXTRA_MSG_ID (deliverMessage plays the JPush service).
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import standin.PushCloud;

public class JPushInterface {
    public static final String VENDOR = "cn.jpush.android";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        PushCloud.register(context, VENDOR, PushCloud.newId());
    }

    public static String getRegistrationID(Context context) {
        return PushCloud.issuedId(context, VENDOR);
    }

    public static void onResume(Context context) {
        context.getSharedPreferences("standin_push", Context.MODE_PRIVATE).edit().putBoolean("jpush_resumed", true).commit();
    }

    public static void onPause(Context context) {
        context.getSharedPreferences("standin_push", Context.MODE_PRIVATE).edit().putBoolean("jpush_resumed", false).commit();
    }

    /** The JPush service's part (for runs): delivers a custom message to the app. */
    public static void deliverMessage(Context context, String message) {
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_MSG_ID, PushCloud.newId());
        PushCloud.deliver(context, intent);
    }
}
