/*
 * Reads the logged-in user's stored profile JSON from the local database and pulls single fields
 * out of its userInfo object. Both methods look the record up by the saved custom and username
 * preferences.
 */
package com.talvoria.mi8.utils;

import android.content.Context;

import com.talvoria.mi8.database.DAO;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoUtil {

    /**
     * 从数据库中查询已登录用户的公司名称
     */
    public static String getOname(Context context) {
        String custom = SharedPreferencesUtils.getInstance().getValue(context, "custom", "");
        String username = SharedPreferencesUtils.getInstance().getValue(context, "username", "");
        DAO dao = new DAO(context);
        // Each call opens a new DAO and repeats the same query, so reading several fields means
        // several database lookups.
        String userinfoJson = dao.queryUserinfo(custom, username);
        String oname = "";
        try {
            // If the stored text is not valid JSON, or it lacks userInfo or oname, the
            // JSONException is caught and an empty string is returned.
            JSONObject object = new JSONObject(userinfoJson);
            oname = object.getJSONObject("userInfo").getString("oname");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oname;
    }

    /**
     * 从数据库中查询已登录用户的用户真实姓名
     */
    public static String getTrueName(Context context) {
        String custom = SharedPreferencesUtils.getInstance().getValue(context, "custom", "");
        String username = SharedPreferencesUtils.getInstance().getValue(context, "username", "");
        DAO dao = new DAO(context);
        String userinfoJson = dao.queryUserinfo(custom, username);
        String name = "";
        try {
            // The same fallback applies here: bad JSON or a missing name field gives an empty
            // string.
            JSONObject object = new JSONObject(userinfoJson);
            name = object.getJSONObject("userInfo").getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }
}
