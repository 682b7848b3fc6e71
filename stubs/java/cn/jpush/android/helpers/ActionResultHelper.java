/*
 * Stand-in for the push SDK's ActionResultHelper (not served by any registry): the result code of a message's
 * notification is kept in preferences "standin_push" under "result_<messageId>".
 */
package cn.jpush.android.helpers;

import android.content.Context;

public class ActionResultHelper {

    public static void reportResult(String messageId, int code, Context context) {
        context.getSharedPreferences("standin_push", Context.MODE_PRIVATE).edit()
                .putInt("result_" + messageId, code).commit();
    }
}
