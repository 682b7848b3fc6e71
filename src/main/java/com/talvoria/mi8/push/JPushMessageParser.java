package com.talvoria.mi8.push;

/**
 * 极光推送的解析器
 */
public class JPushMessageParser extends NGPushMessageParser {

    public JPushMessageParser() {
        super("cn.jpush.android", NGPush.JPUSH_ID);
    }
}
