/*
 * Parser for Huawei push: passes the HMS package, the Huawei id and the receive action to the base
 * parser, and decodes the "msg_data" byte array as UTF-8.
 */
package com.talvoria.mi8.push;

import android.content.Intent;

import java.nio.charset.Charset;

/**
 * 华为推送的解析器：透传消息是 msg_data 中的 UTF-8 字节
 */
public class HuaweiPushMessageParser extends NGPushMessageParser {

    public HuaweiPushMessageParser() {
        super("com.huawei.hms", NGPush.HUAWEI_ID, "com.huawei.hms.intent.RECEIVE");
    }

    @Override
    protected String getMessage(Intent intent) {
        return new String(intent.getByteArrayExtra("msg_data"), Charset.forName("UTF-8"));
    }
}
