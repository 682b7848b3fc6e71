/*
 * Parser for Xiaomi push: passes the SDK package, the Xiaomi id and the receive action to the base
 * parser, and reads the text from "content".
 */
package com.talvoria.mi8.push;

import android.content.Intent;

/**
 * 小米推送的解析器：透传消息在 content 中
 */
public class MIPushMessageParser extends NGPushMessageParser {

    public MIPushMessageParser() {
        super("com.xiaomi.mipush.sdk", NGPush.MI_ID, "com.xiaomi.mipush.sdk.RECEIVE_MESSAGE");
    }

    @Override
    protected String getMessage(Intent intent) {
        return intent.getStringExtra("content");
    }
}
