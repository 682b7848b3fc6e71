/*
 * Builds an Intent for PersonDetailActivity from the request's "userId" field, passing it on under
 * the extra key "username".
 */
package com.talvoria.mi8.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.talvoria.mi8.activity.PersonDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactPlugin extends BasePlugin {

    public ContactPlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    @Override
    public Intent getIntent() {
        // Defaults to an empty string, so bad JSON or a missing "userId" still yields an Intent
        // for PersonDetailActivity, carrying "" as the username.
        String userId = "";
        try {
            JSONObject dataObj = new JSONObject(getData());
            userId = dataObj.getString("userId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClass(getContext(), PersonDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("username", userId);
        intent.putExtras(bundle);
        return intent;
    }
}
