/*
 * Copies the "text" field of the page's JSON request to the system clipboard as a plain-text clip,
 * then answers the page with an empty string.
 */
package com.talvoria.mi8.plugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipboardPlugin extends BasePlugin {

    public ClipboardPlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    public void copy() {
        try {
            JSONObject dataObj = new JSONObject(getData());
            String text = dataObj.getString("text");
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Text", text);
            clipboardManager.setPrimaryClip(clipData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs outside the try, so the page gets its empty reply even when parsing failed and
        // nothing was copied.
        getCallBackFunction().onCallBack("");
    }
}
