package com.talvoria.mi8.push;

import android.content.Context;
import android.content.Intent;

/**
 * 各厂商推送解析器的公共部分：认领以厂商包名开头的 action，注册结果交给 NGPush.persistToken
 */
public abstract class NGPushMessageParser {
    public static final String EXTRA_ID = "registration_id";

    private final String vendor;
    private final String tokenKey;

    protected NGPushMessageParser(String vendor, String tokenKey) {
        this.vendor = vendor;
        this.tokenKey = tokenKey;
    }

    public boolean isMyAction(String action) {
        return action != null && action.startsWith(vendor + ".");
    }

    public void onReceive(Context context, Intent intent) {
        if ((vendor + ".REGISTRATION").equals(intent.getAction())) {
            NGPush.getInstance().persistToken(context, tokenKey, intent.getStringExtra(EXTRA_ID));
        }
    }
}
