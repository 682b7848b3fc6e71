/*
 * Entry point for incoming push broadcasts: the auto-launch action is handled directly by NGPush,
 * while every other action is copied with its extras into an intent for the parser service,
 * started as a foreground service on O and later.
 */
package com.talvoria.mi8.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * NG 推送消息接收器
 */
public class NGPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if("com.talvoria.push.AUTO_LAUNCH".equals(intent.getAction())) {

            NGPush.getInstance().onAutoLaunch(context);

        } else {
            //通知服务。执行解析 启动自动拉起。
            Intent i = new Intent(context, NGPushMessageParserIntentService.class);
            // Keeping the original action lets the service pick the matching vendor parser.
            i.setAction(intent.getAction());
            i.putExtras(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }
    }
}
