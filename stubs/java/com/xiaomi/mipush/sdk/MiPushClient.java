/*
 * Stand-in for the MiPush SDK's MiPushClient (not served by any registry): only registerPush, which issues an
 * id and broadcasts it to the app (see standin.PushCloud).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import standin.PushCloud;

public class MiPushClient {
    public static final String VENDOR = "com.xiaomi.mipush.sdk";

    public static void registerPush(Context context, String appId, String appKey) {
        PushCloud.register(context, VENDOR, PushCloud.newId());
    }
}
