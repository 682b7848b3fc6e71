/*
 * Parser for Baidu push: passes the Baidu service package, the Baidu id and the message action to
 * the base parser, and reads the text from "message_string".
 */
package com.talvoria.mi8.push;

import android.content.Intent;

/**
 * 百度推送的解析器：透传消息在 message_string 中
 */
public class BaiduPushMessageParser extends NGPushMessageParser {

    public BaiduPushMessageParser() {
        super("com.baidu.android.pushservice", NGPush.BAIDU_ID, "com.baidu.android.pushservice.action.MESSAGE");
    }

    @Override
    protected String getMessage(Intent intent) {
        return intent.getStringExtra("message_string");
    }
}
