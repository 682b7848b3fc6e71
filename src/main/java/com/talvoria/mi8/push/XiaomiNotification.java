/*
 * Posts a notification and sets the launcher badge count for MIUI. It first tries to attach a
 * MiuiNotification object carrying the count to the builder by reflection; if any step throws, it
 * sends an application-message-update broadcast naming the launch activity instead. In either case
 * the notification is then posted under the id from getNotificationId, as long as the builder is
 * not null.
 */
package com.talvoria.mi8.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;

public class XiaomiNotification extends NGNotification {

    @Override
    public void showNotification(Context context, Notification.Builder builder, int count) {
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PackageManager pm = context.getPackageManager();
        // Resolved before the try block because the fallback broadcast needs the launch component
        // as "package/class".
        ComponentName cn = pm.getLaunchIntentForPackage(context.getPackageName()).getComponent();
        int id = getNotificationId();
        try {
            // MIUI badge count set through reflection
            Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
            Field field = miuiNotification.getClass().getDeclaredField("messageCount");
            field.setAccessible(true);
            field.set(miuiNotification, count);
            // getField finds only a public field on the builder's runtime class; where it is
            // absent, NoSuchFieldException sends control to the fallback broadcast.
            field = builder.getClass().getField("extraNotification");
            field.setAccessible(true);
            field.set(builder, miuiNotification);
        } catch (Exception e) {
            e.printStackTrace();
            // fallback: badge update broadcast
            Intent localIntent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            localIntent.putExtra("android.intent.extra.update_application_component_name", cn.getPackageName() + "/" + cn.getClassName());
            localIntent.putExtra("android.intent.extra.update_application_message_text", count);
            context.sendBroadcast(localIntent);
        } finally {
            if (builder != null) {
                // Runs after either branch, so the badge count is already on the builder or
                // already broadcast before the notification is built and shown.
                notificationMgr.notify(id, builder.build());
            }
        }
    }
}
