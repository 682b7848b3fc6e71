package com.talvoria.mi8.push;

/**
 * 华为推送的解析器
 */
public class HuaweiPushMessageParser extends NGPushMessageParser {

    public HuaweiPushMessageParser() {
        super("com.huawei.hms", NGPush.HUAWEI_ID);
    }
}
