/*
 * Collects device details for push registration. It puts brand, manufacturer, model and OS release
 * into a JSON object, and reports "miui" as the system name when the MIUI version property is set.
 */
package com.talvoria.mi8.push;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息，用于推送云注册
 */
public class NGDevice {

    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("brand", Build.BRAND);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("osVersion", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 系统名：有 MIUI 版本属性时为 "miui"，否则为 "android"
     */
    public static String getSystem() {
        try {
            // SystemProperties is not in the public SDK, so it is reached by reflection; any
            // failure falls through to "android".
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String miui = (String) get.invoke(null, "ro.miui.ui.version.name");
            // An unset property comes back as an empty string, which also counts as plain Android.
            if (miui != null && !miui.isEmpty()) {
                return "miui";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "android";
    }
}
