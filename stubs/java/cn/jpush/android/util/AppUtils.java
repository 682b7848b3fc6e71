/*
 * Stand-in for the push SDK's AppUtils (not served by any registry): only the members the rich-page
 * ActionHandler calls, done with the platform: links open in the browser, a page's local file opens in
 * the PushActivity, an intent message's URI becomes its intent, values go to preferences "standin_push"
 * and a notification is posted with the NotificationManager.
 */
package cn.jpush.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.URISyntaxException;

import cn.jpush.android.data.IntentMessage;
import cn.jpush.android.data.MessageEntity;
import cn.jpush.android.ui.PushActivity;

public class AppUtils {

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchTarget(Context context, String resourcePath) {
        Intent intent = new Intent(context, PushActivity.class);
        intent.setData(Uri.fromFile(new File(resourcePath)));
        context.startActivity(intent);
    }

    /** The intent the message's intent: URI names (a plain link when it is not one); newTask adds NEW_TASK. */
    public static Intent buildIntent(Context context, MessageEntity message, boolean newTask) {
        String uri = ((IntentMessage) message).intentUri;
        Intent intent;
        try {
            intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void saveValue(Context context, String key, String value) {
        context.getSharedPreferences("standin_push", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Posts a notification with the title and text; the builder id picks its notification id. */
    public static void performAction(Context context, String title, String content, int builderId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("jpush", "push", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, "jpush")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(content)
                .build();
        manager.notify(builderId, notification);
    }
}
