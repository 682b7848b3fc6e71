/*
 * Stand-in for the MiPush SDK's MiPushClient (not served by any registry): only registerPush, which issues an
 * id and broadcasts it to the app (see standin.PushCloud). A pass-through message arrives as
 * "com.xiaomi.mipush.sdk.RECEIVE_MESSAGE" with its text in "content" and MiPush's own id in "messageId"
 * (deliverMessage plays the MiPush service).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import standin.PushCloud;

public class MiPushClient {
    public static final String VENDOR = "com.xiaomi.mipush.sdk";

    public static void registerPush(Context context, String appId, String appKey) {
        PushCloud.register(context, VENDOR, PushCloud.newId());
    }

    /** The MiPush service's part (for runs): delivers a pass-through message to the app. */
    public static void deliverMessage(Context context, String message) {
        Intent intent = new Intent(VENDOR + ".RECEIVE_MESSAGE");
        intent.putExtra("content", message);
        intent.putExtra("messageId", PushCloud.newId());
        PushCloud.deliver(context, intent);
    }
}
