/*
 * Stand-in for the push SDK's ServiceInterface (not served by any registry): shows a message by opening its
 * page in the PushActivity.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.jpush.android.data.MessageEntity;
import cn.jpush.android.ui.PushActivity;

public class ServiceInterface {

    public static void showMessage(Context context, MessageEntity message) {
        Intent intent = new Intent(context, PushActivity.class);
        intent.setData(Uri.parse(message.targetUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
