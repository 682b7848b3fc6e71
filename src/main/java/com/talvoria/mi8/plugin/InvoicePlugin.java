/*
 * Builds the Intent that opens the invoice module's MainActivity. Its extras come from stored
 * preferences, not from the page request: the stored address becomes productURL, the stored
 * username becomes operatorCode and the stored esn becomes enterpriseNo. The request data is never
 * read here.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.talvoria.mi8.invoice.MainActivity;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

public class InvoicePlugin extends BasePlugin {

    public InvoicePlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        String url = SharedPreferencesUtils.getInstance().getValue(getContext(), "address", "");
        String esn = SharedPreferencesUtils.getInstance().getValue(getContext(), "esn", "");
        String username = SharedPreferencesUtils.getInstance().getValue(getContext(), "username", "");
        // Missing preferences pass through as empty strings, because each lookup defaults to "".
        bundle.putString("productURL", url);
        // operatorName is always empty and productName is fixed to "mi8"; both boolean flags below
        // are always true.
        bundle.putString("operatorName", "");
        bundle.putString("operatorCode", username);
        bundle.putString("enterpriseNo", esn);
        bundle.putString("productName", "mi8");
        bundle.putBoolean("needAttachment", true);
        bundle.putBoolean("needCallback", true);
        intent.putExtras(bundle);
        intent.setClass(getContext(), MainActivity.class);
        return intent;
    }
}
