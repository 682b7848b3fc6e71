package com.talvoria.mi8.push;

/**
 * 小米推送的解析器
 */
public class MIPushMessageParser extends NGPushMessageParser {

    public MIPushMessageParser() {
        super("com.xiaomi.mipush.sdk", NGPush.MI_ID);
    }
}
