/*
 * Stand-in for the push SDK's Logger (not served by any registry): logs to logcat under the tag "JPush";
 * the calls without a message log the calling method's name.
 */
package cn.jpush.android.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "JPush";

    private static String caller() {
        return new Throwable().getStackTrace()[2].getMethodName();
    }

    public static void debug() {
        Log.d(TAG, caller());
    }

    public static void warn() {
        Log.w(TAG, caller());
    }

    public static void error() {
        Log.e(TAG, caller());
    }

    public static void errorWithTag(String tag, String message) {
        Log.e(TAG, tag + " " + message);
    }
}
