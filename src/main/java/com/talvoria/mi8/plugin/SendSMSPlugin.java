/*
 * Builds an ACTION_SENDTO Intent addressed to an smsto: URI, with the message in the "sms_body"
 * extra. Both come from the request's "phoneNumbers" array and "body" field.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSMSPlugin extends BasePlugin {

    public SendSMSPlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    @Override
    public Intent getIntent() {
        String smsBody = "";
        String to = "";
        try {
            JSONObject dataObj = new JSONObject(getData());
            JSONArray numbers = dataObj.getJSONArray("phoneNumbers");
            // Only the first number is used. An empty or missing array throws, leaving both values
            // empty; a missing "body" keeps the number but sends an empty body.
            to = numbers.get(0).toString();
            smsBody = dataObj.getString("body");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
        intent.putExtra("sms_body", smsBody);
        return intent;
    }
}
