package com.talvoria.mi8.start.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.talvoria.mi8.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.data.PageMessage;
import cn.jpush.android.ui.PushActivity;
import cn.jpush.android.ui.actions.ActionHandler;

/**
 * Example (J36): a rich push page is open in the PushActivity and its buttons call the ActionHandler, as the
 * page's script does on a phone. Prints what each action did.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionHandlerExample {

    @Test
    public void run() {
        PageMessage message = new PageMessage();
        message.messageId = "1001";
        PushActivity page = Robolectric.buildActivity(PushActivity.class,
                new Intent().setData(Uri.parse("file:///data/page/index.html"))).setup().get();
        ActionHandler handler = new ActionHandler(page, message);

        handler.showToast("活动已开始");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        handler.startActionIntent("com.talvoria.mi8.OPEN", "home");
        System.out.println("started: " + shadowOf(Phone.app()).getNextStartedActivity());
        handler.handleDismissFlags("7", "true", "true");
        SharedPreferences push = Phone.app().getSharedPreferences("standin_push", Context.MODE_PRIVATE);
        System.out.println("reported: result " + push.getInt("result_1001", -1) + ", status " + push.getString("status_1001", ""));
        System.out.println("page closed: " + page.isFinishing());
    }
}
