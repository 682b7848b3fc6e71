/*
 * Stand-in for the push SDK's ApiUtils (not served by any registry): only the members the rich-page
 * ActionHandler calls. A message status report is kept where the push cloud stand-in keeps its state
 * (preferences "standin_push", key "status_<messageId>", the statuses in order, comma-separated).
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.data.MessageEntity;

public class ApiUtils {

    /** Reports a message status (0 shown, 1 page opened) for the message. */
    public static void reportMessageStatus(Context context, MessageEntity message, int status) {
        SharedPreferences prefs = context.getSharedPreferences("standin_push", Context.MODE_PRIVATE);
        String key = "status_" + message.messageId;
        String old = prefs.getString(key, "");
        prefs.edit().putString(key, old.isEmpty() ? String.valueOf(status) : old + "," + status).commit();
    }

    /** The page's notification type code as the notification builder id the SDK shows it with (here the same number). */
    public static int convertValue(int type) {
        return type;
    }
}
