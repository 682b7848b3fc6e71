/*
 * Adds nothing to BasePlugin; it only carries the request data, Context and callback.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;

import com.github.lzyzsd.jsbridge.CallBackFunction;

public class CloseWindowPlugin extends BasePlugin {

    public CloseWindowPlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }
}
