/*
 * Builds an ACTION_DIAL Intent that opens the dialer with the request's "phoneNumber" prefilled as
 * a tel: URI.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class RingUpPlugin extends BasePlugin {

    public RingUpPlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        try {
            JSONObject dataObj = new JSONObject(getData());
            String number = dataObj.getString("phoneNumber");
            // If the data can't be parsed or lacks the field, this is skipped and the Intent is
            // returned with no data set.
            intent.setData(Uri.parse("tel:" + number));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return intent;
    }
}
