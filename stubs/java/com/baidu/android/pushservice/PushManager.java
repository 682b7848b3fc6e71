/*
 * Stand-in for the Baidu push SDK's PushManager (not served by any registry): only startWork. The id it hands
 * the app carries the user and the channel as "user,channel" (see standin.PushCloud for the broadcast). A
 * pass-through message arrives as "com.baidu.android.pushservice.action.MESSAGE" with its text in "message_string"
 * (deliverMessage plays the Baidu service).
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import standin.PushCloud;

public class PushManager {
    public static final String VENDOR = "com.baidu.android.pushservice";

    public static void startWork(Context context, int loginType, String apiKey) {
        PushCloud.register(context, VENDOR, PushCloud.newId() + "," + PushCloud.newId());
    }

    /** The Baidu service's part (for runs): delivers a pass-through message to the app. */
    public static void deliverMessage(Context context, String message) {
        Intent intent = new Intent(VENDOR + ".action.MESSAGE");
        intent.putExtra("message_string", message);
        PushCloud.deliver(context, intent);
    }
}
