/*
 * Receives forwarded push intents on a background worker thread, sends a refresh broadcast, then
 * hands each intent to the first vendor parser that claims its action. On Android O and later it
 * promotes itself to a foreground service as soon as it is created, which the
 * startForegroundService launch used on those versions requires. The four parser instances are
 * static, so every instance of the service shares them.
 */
package com.talvoria.mi8.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.talvoria.mi8.R;

public class NGPushMessageParserIntentService extends IntentService {

    private final static String TAG = "MessageParserIntent";

    private static BaiduPushMessageParser baiduParser = new BaiduPushMessageParser();
    private static JPushMessageParser jpushParser = new JPushMessageParser();
    private static HuaweiPushMessageParser huaweiParser = new HuaweiPushMessageParser();
    private static MIPushMessageParser miParser = new MIPushMessageParser();

    public NGPushMessageParserIntentService() {
        super(NGPushMessageParserIntentService.class.getName());
    }



    @Override
    protected void onHandleIntent(Intent intent) {

        // The refresh broadcast below goes out for every intent, including ones whose action no
        // parser recognises, before any parsing happens.
        String action = intent.getAction();

        //发送广播
        sendBroadcast(new Intent("com.talvoria.mi8.REFRESH"));
        // Checks run Baidu, JPush, Huawei, then Mi; an action claimed by several parsers reaches
        // only the first, and one claimed by none is only logged.
        if (baiduParser.isMyAction(action)) {
            baiduParser.onReceive(this, intent);
        } else if (jpushParser.isMyAction(action)) {
            jpushParser.onReceive(this, intent);
        } else if (huaweiParser.isMyAction(action)) {
            huaweiParser.onReceive(this, intent);
        }else if (miParser.isMyAction(action)) {
            miParser.onReceive(this, intent);
        } else {
            Log.w(TAG, "UNKNOW ACTION: " + action);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //开启前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The channel id must match the setChannelId value below, or the foreground
                // notification has no valid channel on O and later.
                NotificationChannel channelOne = new NotificationChannel("CHANNEL_ONE_ID",
                        "CHANNEL_ONE_ID", NotificationManager.IMPORTANCE_HIGH);//其中最后一个参数代表通知重要程度
                channelOne.enableLights(true);//设置提示灯
                channelOne.setLightColor(Color.RED);//设置提示灯颜色
                channelOne.setShowBadge(true);//显示logo
                channelOne.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);//设置锁屏是否可显示通知
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channelOne);//创建渠道

            }
            PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(), 0);
            Notification notification = new Notification.Builder(this)
                    .setChannelId("CHANNEL_ONE_ID")
                    .setTicker("Nature")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("这是一个测试标题")
                    .setContentIntent(intent)
                    .setContentText("这是一个测试内容")
                    .build();
            //指定为前台服务
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Calling startForeground in onCreate meets the startForegroundService requirement
            // before onHandleIntent runs; the id passed must not be 0.
            startForeground(1, notification);
        }
    }
}
