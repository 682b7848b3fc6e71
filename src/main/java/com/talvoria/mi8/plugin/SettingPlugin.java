/*
 * Reads all configuration for the user named by the stored "custom" and "username" preferences
 * through the DAO and sends it to the page as JSON text.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import org.json.JSONObject;

public class SettingPlugin extends BasePlugin {

    public SettingPlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    public void getSettingInfo() {
        DAO dao = new DAO(getContext());
        String custom = SharedPreferencesUtils.getInstance().getValue(getContext(), "custom", "");
        String username = SharedPreferencesUtils.getInstance().getValue(getContext(), "username", "");
        JSONObject jsonObj = dao.queryAllConfig(custom, username);
        // The whole reply is the toString of the object queryAllConfig returns, so that object
        // must be non-null.
        getCallBackFunction().onCallBack(jsonObj.toString());
    }
}
