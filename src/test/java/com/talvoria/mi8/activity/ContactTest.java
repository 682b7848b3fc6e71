/*
 * Tests the contact browser opened from the message tab. ContactActivity shows one level of the
 * organisation at a time in a ContactFragment: tapping an organisation row opens the next level,
 * the toolbar's back button pops a level or, at the top, finishes the screen, and tapping a person
 * opens PersonDetailActivity. The helpers read the shown level's rows once they have loaded, tap a
 * row or go back, and each runs the main looper briefly so fragment changes and callbacks are
 * applied. The test data is one company with three departments and people under them.
 */
package com.talvoria.mi8.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoria.mi8.R;
import com.talvoria.mi8.component.ShowField;
import com.talvoria.mi8.fragment.ContactFragment;
import com.talvoria.mi8.fragment.MessageTabTest;
import com.talvoria.mi8.start.Phone;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    /**
     * Taps the contact entry on the main tabs and returns the activity that tap started.
     */
    private static ContactActivity openContacts() {
        MainTabActivity tabs = MessageTabTest.mainTabs();
        tabs.findViewById(R.id.message_contact).performClick();
        return (ContactActivity) Phone.next();
    }

    /**
     * Runs the looper first so a pending fragment transaction is done; the fragment now in the
     * container is the level on show.
     */
    private static ContactFragment level(ContactActivity contacts) {
        Phone.idle(10);
        return (ContactFragment) contacts.getSupportFragmentManager().findFragmentById(R.id.contact_container);
    }

    /** The names of the shown level, once loaded; an organisation row ends with " >". */
    private static List<String> rows(ContactActivity contacts, int count) {
        ListFragment fragment = level(contacts);
        // Waits for the row count and not just the adapter, because rows arrive from the server
        // after the fragment exists. A wrong count fails here after ten seconds.
        assertTrue(Phone.waitFor(() -> fragment.getListAdapter() != null && fragment.getListView().getChildCount() == count, 10000));
        ListView list = fragment.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View row = list.getChildAt(i);
            // A visible right-hand view marks an organisation row.
            boolean org = row.findViewById(R.id.listitem_contact_right).getVisibility() == View.VISIBLE;
            names.add(((TextView) row.findViewById(R.id.listitem_contact_name)).getText() + (org ? " >" : ""));
        }
        return names;
    }

    private static void tap(ContactActivity contacts, int position) {
        ListView list = level(contacts).getListView();
        // The position also serves as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        Phone.idle(10);
    }

    private static void back(ContactActivity contacts) {
        // The toolbar's left button is the in-screen back: it pops a level, or finishes the screen
        // at the top.
        contacts.findViewById(R.id.contact_toolbar).findViewById(R.id.toolbar_left_btn).performClick();
        Phone.idle(10);
    }

    @Test
    public void contactsDrillDownAndBackUp() {
        ContactActivity contacts = openContacts();
        assertEquals(List.of("示例科技有限公司 >"), rows(contacts, 1));
        tap(contacts, 0);
        // Opening the company takes the fragment to level 2. Index 1 below is 财务部, which holds two
        // people.
        assertEquals(2, level(contacts).getmLevel());
        assertEquals(List.of("总经办 >", "财务部 >", "工程部 >"), rows(contacts, 3));
        tap(contacts, 1);
        assertEquals(List.of("张三", "赵六"), rows(contacts, 2));
        back(contacts);
        assertEquals(List.of("总经办 >", "财务部 >", "工程部 >"), rows(contacts, 3));
        back(contacts);
        assertEquals(List.of("示例科技有限公司 >"), rows(contacts, 1));
        assertTrue(!contacts.isFinishing());
        // A third back, made at the top level, finishes the activity.
        back(contacts);
        assertTrue(contacts.isFinishing());
    }

    @Test
    public void aRecreatedScreenKeepsTheShownLevelAndBackStillPopsIt() {
        MessageTabTest.mainTabs().findViewById(R.id.message_contact).performClick();
        // Building the screen from the intent the tab started gives a controller that can recreate
        // it.
        ActivityController<ContactActivity> screen = Robolectric.buildActivity(ContactActivity.class,
                shadowOf(Phone.app()).getNextStartedActivity()).setup();
        rows(screen.get(), 1);
        tap(screen.get(), 0);
        rows(screen.get(), 3);
        // After recreation the department level is still shown, and one back returns to the
        // company without finishing, so the level stack survived.
        ContactActivity contacts = screen.recreate().get();
        assertEquals(List.of("总经办 >", "财务部 >", "工程部 >"), rows(contacts, 3));
        back(contacts);
        assertEquals(List.of("示例科技有限公司 >"), rows(contacts, 1));
        assertTrue(!contacts.isFinishing());
    }

    @Test
    public void aFailureAnsweredAfterTheUserWentBackShowsNothing() {
        ContactActivity contacts = openContacts();
        rows(contacts, 1);
        // the server is out of reach; the user opens the next level and goes back before it answers
        SharedPreferencesUtils.getInstance().setValue(Phone.app(), "address", "http://127.0.0.1:9");
        ListView list = level(contacts).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Commits the new level now, so the back below pops it rather than the company level.
        contacts.getSupportFragmentManager().executePendingTransactions();
        contacts.findViewById(R.id.contact_toolbar).findViewById(R.id.toolbar_left_btn).performClick();
        // Clears earlier toasts, so only one caused by the late failure would count.
        ShadowToast.reset();
        // The condition is never true, so this just lets 1.5 seconds pass for the failure to come
        // back.
        Phone.waitFor(() -> false, 1500);
        assertNull(ShadowToast.getTextOfLatestToast());
        // The company level is still the one shown.
        assertEquals(List.of("示例科技有限公司 >"), rows(contacts, 1));
    }

    @Test
    public void personDetailShowsThePersonAndOpensSmsAndDialer() {
        ContactActivity contacts = openContacts();
        rows(contacts, 1);
        tap(contacts, 0);
        rows(contacts, 3);
        tap(contacts, 1);
        rows(contacts, 2);
        tap(contacts, 0);
        PersonDetailActivity person = (PersonDetailActivity) Phone.next();
        TextView name = person.findViewById(R.id.persondetail_name);
        // The detail screen fills its fields after a load, so the test waits for the name before
        // reading the other fields.
        assertTrue(Phone.waitFor(() -> "张三".equals(name.getText().toString()), 10000));
        assertEquals("财务部", ((TextView) person.findViewById(R.id.persondetail_dept)).getText().toString());
        assertEquals("会计", ((ShowField) person.findViewById(R.id.persondetail_position)).getValueText());
        assertEquals("385190410000009", ((ShowField) person.findViewById(R.id.persondetail_username)).getValueText());
        assertEquals("zhangsan@example.com", ((ShowField) person.findViewById(R.id.persondetail_email)).getValueText());

        person.findViewById(R.id.persondetail_sms).performClick();
        Intent sms = shadowOf(Phone.app()).getNextStartedActivity();
        // SMS goes to a send-to screen with an smsto: URI, and the call button opens the dialer
        // with a tel: URI.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000000", sms.getDataString());
        person.findViewById(R.id.persondetail_call).performClick();
        Intent dial = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000000", dial.getDataString());
    }

    @Test
    public void personWithoutNumberToastsInsteadOfSmsOrCall() {
        ContactActivity contacts = openContacts();
        rows(contacts, 1);
        tap(contacts, 0);
        rows(contacts, 3);
        // The first department holds one person, who has no phone number.
        tap(contacts, 0);
        assertEquals(List.of("孙七"), rows(contacts, 1));
        tap(contacts, 0);
        PersonDetailActivity person = (PersonDetailActivity) Phone.next();
        TextView name = person.findViewById(R.id.persondetail_name);
        assertTrue(Phone.waitFor(() -> "孙七".equals(name.getText().toString()), 10000));
        person.findViewById(R.id.persondetail_sms).performClick();
        Phone.idle(10);
        assertEquals("电话号码不存在", ShadowToast.getTextOfLatestToast());
        // Cleared so the next toast checked is the call button's own.
        ShadowToast.reset();
        person.findViewById(R.id.persondetail_call).performClick();
        Phone.idle(10);
        assertEquals("电话号码不存在", ShadowToast.getTextOfLatestToast());
        // Neither button started an activity.
        assertEquals(null, shadowOf(Phone.app()).getNextStartedActivity());
    }
}
