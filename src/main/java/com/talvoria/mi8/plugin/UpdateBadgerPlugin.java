/*
 * Records an unread-count message from the page and updates the app badge. updateBadger parses
 * moduleId, unread and content with defaults, stores a timestamped MessageModel in GlobalData and
 * sets the badge through BadgerUtil to GlobalData's counter. It then sends a local
 * ACTION_REFRESH_MESSAGE broadcast with the same three values. Nothing is sent back through the
 * callback.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.talvoria.mi8.model.MessageModel;
import com.talvoria.mi8.server.GlobalData;
import com.talvoria.mi8.utils.ActionUtil;
import com.talvoria.mi8.utils.BadgerUtil;
import com.talvoria.mi8.utils.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBadgerPlugin extends BasePlugin {

    public UpdateBadgerPlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
    }

    public void updateBadger() {
        // Defaults used when a field is absent: module "MEE", unread "0" and empty content.
        String moduleId = "MEE";
        String unread = "0";
        String content = "";
        try {
            JSONObject dataObj = new JSONObject(getData());
            // A single timestamp feeds both the stored millis and the formatted date, so the two
            // always match.
            long time = DateUtil.getCurrentTimeMillis();
            String date = DateUtil.getFormatDate(time);
            if (dataObj.has("moduleId")) {
                moduleId = dataObj.getString("moduleId");
            }
            if (dataObj.has("unread")) {
                unread = dataObj.getString("unread");
            }
            if (dataObj.has("content")) {
                content = dataObj.getString("content");
            }
            MessageModel messageModel = new MessageModel(moduleId, unread, content, date, time);
            GlobalData.addModel(messageModel);
            // The counter is read after addModel, so it comes from the store with this message
            // already added.
            int counter = GlobalData.getBadger();
            BadgerUtil.setBadger(getContext(), counter);
            Intent intent = new Intent(ActionUtil.Action.ACTION_REFRESH_MESSAGE);
            Bundle bundle = new Bundle();
            bundle.putString("moduleId", moduleId);
            bundle.putString("unread", unread);
            bundle.putString("content", content);
            intent.putExtras(bundle);
            // The broadcast is local, so only receivers inside this app that are registered for
            // the action get the three values.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
