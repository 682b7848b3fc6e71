package com.talvoria.mi8.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.talvoria.mi8.R;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.model.MessageModel;
import com.talvoria.mi8.utils.ActionUtil;
import com.talvoria.mi8.utils.DateUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各厂商推送解析器的公共部分：认领以厂商包名开头的 action；注册结果交给 NGPush.persistToken；
 * 消息（NG 推送云的 JSON：messageId、moduleId、title、content）去重、回执、更新消息表、通知并刷新消息列表
 */
public abstract class NGPushMessageParser {
    public static final String EXTRA_ID = "registration_id";
    private static final String TAG = "NGPushMessageParser";

    private final String vendor;
    private final String tokenKey;
    private final String messageAction;

    protected NGPushMessageParser(String vendor, String tokenKey, String messageAction) {
        this.vendor = vendor;
        this.tokenKey = tokenKey;
        this.messageAction = messageAction;
    }

    public boolean isMyAction(String action) {
        return action != null && action.startsWith(vendor + ".");
    }

    /**
     * 取出厂商广播里的消息文本
     */
    protected abstract String getMessage(Intent intent);

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((vendor + ".REGISTRATION").equals(action)) {
            NGPush.getInstance().persistToken(context, tokenKey, intent.getStringExtra(EXTRA_ID));
        } else if (messageAction.equals(action) && intent.getExtras() == null) {
            Log.w(TAG, "消息为空: " + action);
        } else if (messageAction.equals(action)) {
            try {
                onMessage(context, new JSONObject(getMessage(intent)));
            } catch (JSONException e) {
                Log.e(TAG, "消息格式错误", e);
            }
        } else {
            Log.w(TAG, "UNKNOW ACTION: " + action);
        }
    }

    private void onMessage(Context context, JSONObject message) throws JSONException {
        String messageId = message.getString("messageId");
        NGPush push = NGPush.getInstance();
        //重复的消息不再处理
        if (!push.insertMessageId(context, messageId, DateUtil.getCurrentTimeMillis())) {
            return;
        }
        push.ack(messageId);

        String moduleId = message.optString("moduleId");
        String title = message.optString("title");
        String content = message.optString("content");
        //当前登录的帐套编号和用户名
        String custom = SharedPreferencesUtils.getInstance().getValue(context, "custom", "");
        String username = SharedPreferencesUtils.getInstance().getValue(context, "username", "");
        DAO dao = new DAO(context);
        int unread = 1;
        int count = 0;//所有模块的未读数
        for (MessageModel model : dao.queryMessage(custom, username)) {
            int n = toInt(model.getUnread());
            if (moduleId.equals(model.getModuleId())) {
                n++;
                unread = n;
                if (TextUtils.isEmpty(title)) {
                    title = model.getTitle();
                }
            }
            count += n;
        }
        dao.updateMessage(custom, username, moduleId, String.valueOf(unread), content, DateUtil.getCurrentTimeMillis());

        showNotification(context, title, content, count);

        //通知消息列表刷新
        Intent intent = new Intent(ActionUtil.Action.ACTION_REFRESH_MESSAGE);
        Bundle bundle = new Bundle();
        bundle.putString("moduleId", moduleId);
        bundle.putString("unread", String.valueOf(unread));
        bundle.putString("content", content);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static int toInt(String unread) {
        try {
            return TextUtils.isEmpty(unread) ? 0 : Integer.parseInt(unread);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 点击通知打开应用；MIUI 上同时设置桌面角标
     */
    private void showNotification(Context context, String title, String content, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch, 0);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //渠道由 NGPushMessageParserIntentService 创建
            builder.setChannelId("CHANNEL_ONE_ID");
        }
        NGNotification notification = "miui".equalsIgnoreCase(NGDevice.getSystem()) ? new XiaomiNotification() : new NGNotification();
        notification.showNotification(context, builder, count);
    }
}
