/*
 * Stand-in for the JPush Android SDK's JPushInterface (not served by any registry): only the members the app
 * calls. Registration issues an id and broadcasts it to the app (see standin.PushCloud); onResume/onPause
 * record whether the app is in the foreground.
 */
package cn.jpush.android.api;

import android.content.Context;

import standin.PushCloud;

public class JPushInterface {
    public static final String VENDOR = "cn.jpush.android";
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
}
