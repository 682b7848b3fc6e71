package com.talvoria.mi8.push;

/**
 * 百度推送的解析器
 */
public class BaiduPushMessageParser extends NGPushMessageParser {

    public BaiduPushMessageParser() {
        super("com.baidu.android.pushservice", NGPush.BAIDU_ID);
    }
}
