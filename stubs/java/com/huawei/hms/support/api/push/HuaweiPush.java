/*
 * Stand-in for the HMS push API (not served by any registry): getToken(client).await() issues the push token
 * and delivers it to the app by broadcast (see standin.PushCloud), as the HMS service would.
 */
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;

import standin.PushCloud;

public class HuaweiPush {
    public static final Object PUSH_API = new Object();
    public static final String VENDOR = "com.huawei.hms";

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
