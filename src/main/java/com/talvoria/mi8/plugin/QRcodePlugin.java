/*
 * Starts the scanning screen by building an intent for MainActivity with the "operation" extra set
 * to "scan".
 */
package com.talvoria.mi8.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.talvoria.mi8.invoice.MainActivity;

/**
 * 扫一扫：打开扫码界面（票据扫描的 scan 模式），扫到的内容以 {"data": ...} 回给页面
 */
public class QRcodePlugin extends BasePlugin {

    public QRcodePlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // "scan" selects the scanning mode of the screen; the intent carries no other data.
        bundle.putString("operation", "scan");
        intent.putExtras(bundle);
        intent.setClass(getContext(), MainActivity.class);
        return intent;
    }
}
