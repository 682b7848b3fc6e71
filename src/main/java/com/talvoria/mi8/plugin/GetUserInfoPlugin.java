/*
 * Looks up the stored user record for the current "custom" and "username" preference values and
 * sends the DAO's result string to the page unchanged.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

public class GetUserInfoPlugin extends BasePlugin {

    public GetUserInfoPlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    public void getUserInfo() {
        DAO dao = new DAO(getContext());
        // Both preference lookups fall back to an empty string when nothing is stored.
        String custom = SharedPreferencesUtils.getInstance().getValue(getContext(), "custom", "");
        String username = SharedPreferencesUtils.getInstance().getValue(getContext(), "username", "");
        String userInfoStr = dao.queryUserinfo(custom, username);
        getCallBackFunction().onCallBack(userInfoStr);
    }
}
