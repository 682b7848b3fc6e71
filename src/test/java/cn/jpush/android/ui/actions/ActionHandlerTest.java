/*
 * Each test builds a PushActivity showing a local page, gives it and a message to an
 * ActionHandler, runs one action and checks what follows through Robolectric: the latest toast,
 * the next intent the app started, whether the page is finishing, and the keys left in the push
 * preferences file. Those keys carry the message id, as in result_42 and status_42, and the file
 * is shared across calls, so a second message in one test gets its own id.
 */
package cn.jpush.android.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import cn.jpush.android.data.IntentMessage;
import cn.jpush.android.data.MessageEntity;
import cn.jpush.android.data.PageMessage;
import cn.jpush.android.ui.PushActivity;

/** J36: the rich page's actions, done by ActionHandler on the PushActivity that shows the page. */
@RunWith(RobolectricTestRunner.class)
public class ActionHandlerTest {

    private static PushActivity page() {
        return Robolectric.buildActivity(PushActivity.class,
                new Intent().setData(Uri.parse("file:///data/page/index.html"))).setup().get();
    }

    /**
     * Sets the id that the preference keys are built from, and returns the same object so the
     * caller can cast it back to its subtype.
     */
    private static MessageEntity message(MessageEntity m) {
        m.messageId = "42";
        return m;
    }

    private static SharedPreferences push() {
        return Phone.app().getSharedPreferences("standin_push", Context.MODE_PRIVATE);
    }

    /**
     * Takes the next started intent off Robolectric's queue; it is null when nothing was started,
     * which is how the tests prove an action started nothing.
     */
    private static Intent started() {
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    @Test
    public void pageActionsShowToastStartActivityAndOpenLink() {
        PushActivity page = page();
        ActionHandler handler = new ActionHandler(page, message(new PageMessage()));

        handler.showToast("已收到");
        assertEquals("已收到", ShadowToast.getTextOfLatestToast());

        handler.startActivityByName(PushActivity.class.getName(), "x");
        assertTrue(Phone.next() instanceof PushActivity);

        // The link opens as a plain ACTION_VIEW of the given URL, and the page finishes after it.
        handler.openLinkAndClose("https://example.org/news");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/news", intent.getDataString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void unknownActivityNameStartsNothing() {
        new ActionHandler(page(), message(new PageMessage())).startActivityByName("no.such.Activity", "x");
        assertNull(started());
    }

    @Test
    public void dismissFlagsReportAndFinishAsTheySay() {
        PushActivity page = page();
        // A numeric first argument is stored as the result, "true" as the second records status
        // "0", and "true" as the third finishes the page.
        new ActionHandler(page, message(new PageMessage())).handleDismissFlags("7", "true", "true");
        assertEquals(7, push().getInt("result_42", -1));
        assertEquals("0", push().getString("status_42", null));
        assertTrue(page.isFinishing());

        PushActivity other = page();
        MessageEntity m = message(new PageMessage());
        // A second id keeps these keys apart from the ones the first call wrote.
        m.messageId = "43";
        // A first argument that is not a number stores 1100 instead, and "false" or "no" writes no
        // status and leaves the page open.
        new ActionHandler(other, m).handleDismissFlags("abc", "false", "no");
        assertEquals(1100, push().getInt("result_43", -1));
        assertNull(push().getString("status_43", null));
        assertFalse(other.isFinishing());
    }

    @Test
    public void openRequestOfAPageMessage() {
        PageMessage withFile = (PageMessage) message(new PageMessage());
        withFile.resourcePath = "/data/page/detail.html";
        // The message has no targetUrl of its own, so it takes the requested URL, but the page
        // opened is its resource file, and status "0,1" is recorded.
        new ActionHandler(page(), withFile).processOpenRequest("https://example.org/a");
        assertEquals("https://example.org/a", withFile.targetUrl);
        Intent intent = started();
        assertEquals(PushActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///data/page/detail.html", intent.getDataString());
        assertEquals("0,1", push().getString("status_42", null));

        PageMessage withUrl = (PageMessage) message(new PageMessage());
        withUrl.targetUrl = "https://example.org/own";
        // A message that has its own targetUrl opens that URL, not the requested one.
        new ActionHandler(page(), withUrl).processOpenRequest("https://example.org/b");
        assertEquals("https://example.org/own", started().getDataString());
    }

    @Test
    public void openRequestOfAnIntentMessageAndOfAnyOther() {
        IntentMessage withIntent = (IntentMessage) message(new IntentMessage());
        withIntent.intentUri = "intent:#Intent;action=com.talvoria.mi8.OPEN;end";
        // The intent message records the URL and starts an intent with the action given in its
        // intentUri.
        new ActionHandler(page(), withIntent).processOpenRequest("https://example.org/c");
        assertEquals("https://example.org/c", withIntent.targetUrl);
        assertEquals("com.talvoria.mi8.OPEN", started().getAction());

        IntentMessage plain = (IntentMessage) message(new IntentMessage());
        // Without an intentUri, the requested URL itself is opened.
        new ActionHandler(page(), plain).processOpenRequest("https://example.org/d");
        assertEquals("https://example.org/d", started().getDataString());

        // A plain MessageEntity, neither a page nor an intent message, starts nothing.
        new ActionHandler(page(), message(new MessageEntity())).processOpenRequest("https://example.org/e");
        assertNull(started());
    }
}
