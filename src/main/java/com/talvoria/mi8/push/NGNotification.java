package com.talvoria.mi8.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * 推送消息的通知：每条消息一个通知，count 为未读总数
 */
public class NGNotification {
    /** 1 是解析服务的前台通知 */
    private static int lastId = 1;

    public void showNotification(Context context, Notification.Builder builder, int count) {
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder.setNumber(count);
        notificationMgr.notify(getNotificationId(), builder.build());
    }

    public int getNotificationId() {
        synchronized (NGNotification.class) {
            return ++lastId;
        }
    }
}
