/*
 * Stand-in for the Baidu push SDK's PushManager (not served by any registry): only startWork. The id it hands
 * the app carries the user and the channel as "user,channel" (see standin.PushCloud for the broadcast).
 */
package com.baidu.android.pushservice;

import android.content.Context;

import standin.PushCloud;

public class PushManager {
    public static final String VENDOR = "com.baidu.android.pushservice";

    public static void startWork(Context context, int loginType, String apiKey) {
        PushCloud.register(context, VENDOR, PushCloud.newId() + "," + PushCloud.newId());
    }
}
