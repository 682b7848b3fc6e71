/*
 * Base type for the bridge plugins: each holds the page's raw request string, a Context and the
 * bridge callback. Subclasses either parse that string and answer through the callback, or
 * override getIntent to return an Intent built from it.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;
import android.content.Intent;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import org.json.JSONObject;

public class BasePlugin {
    private String data;//参数
    private CallBackFunction callBackFunction;
    private Context context;//上下文

    public BasePlugin(String data, Context context, CallBackFunction callBackFunction) {
        this.data = data;
        this.context = context;
        this.callBackFunction = callBackFunction;
    }

    /**
     * Sends the result to the page as its JSON text. The callback must be set and resultObj must
     * be non-null, since toString is called on it.
     */
    public void finishPlugin(JSONObject resultObj) {
        callBackFunction.onCallBack(resultObj.toString());
    }

    public CallBackFunction getCallBackFunction() {
        return callBackFunction;
    }

    public Context getContext() {
        return context;
    }

    public String getData() {
        return data;
    }

    public void setCallBackFunction(CallBackFunction callBackFunction) {
        this.callBackFunction = callBackFunction;
    }

    /**
     * Returns null by default; plugins that open a screen or a system action override it.
     */
    public Intent getIntent() {
        return null;
    }
}
