/*
 * Parser for JPush: passes the JPush package, the JPush id and the SDK's message-received action
 * to the base parser, and reads the text from EXTRA_MESSAGE.
 */
package com.talvoria.mi8.push;

import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送的解析器：自定义消息在 EXTRA_MESSAGE 中
 */
public class JPushMessageParser extends NGPushMessageParser {

    public JPushMessageParser() {
        super("cn.jpush.android", NGPush.JPUSH_ID, JPushInterface.ACTION_MESSAGE_RECEIVED);
    }

    @Override
    protected String getMessage(Intent intent) {
        return intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
    }
}
