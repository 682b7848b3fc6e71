/*
 * Stand-in for the HMS push API (not served by any registry): getToken(client).await() issues the push token
 * and delivers it to the app by broadcast (see standin.PushCloud), as the HMS service would. A pass-through
 * message arrives as "com.huawei.hms.intent.RECEIVE" with its UTF-8 bytes in "msg_data" (deliverMessage plays
 * the HMS service).
 */
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;

import com.huawei.hms.api.HuaweiApiClient;

import java.nio.charset.StandardCharsets;

import standin.PushCloud;

public class HuaweiPush {
    public static final Object PUSH_API = new Object();
    public static final String VENDOR = "com.huawei.hms";

    /** The HMS service's part (for runs): delivers a pass-through message to the app. */
    public static void deliverMessage(Context context, String message) {
        Intent intent = new Intent(VENDOR + ".intent.RECEIVE");
        intent.putExtra("msg_data", message.getBytes(StandardCharsets.UTF_8));
        PushCloud.deliver(context, intent);
    }

    public static class HuaweiPushApi {
        public static TokenResult getToken(HuaweiApiClient client) {
            return new TokenResult(client);
        }
    }

    public static class TokenResult {
        private final HuaweiApiClient client;

        TokenResult(HuaweiApiClient client) {
            this.client = client;
        }

        public String await() {
            return PushCloud.register(client.getContext(), VENDOR, PushCloud.newId());
        }
    }
}
