/*
 * Turns a page request of the form {"url": ...} into an Intent that opens NormalWebViewActivity,
 * with the url in the extras bundle.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.talvoria.mi8.activity.NormalWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserPlugin extends BasePlugin {

    public BrowserPlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    /**
     * If the data isn't JSON or lacks "url", the exception is only logged and an Intent with no
     * target class and no extras is returned.
     */
    public Intent getIntent() {
        Intent intent = new Intent();
        try {
            JSONObject dataObj = new JSONObject(getData());
            String url = dataObj.getString("url");
            intent.setClass(getContext(), NormalWebViewActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            intent.putExtras(bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return intent;
    }
}
