/*
 * Robolectric tests of the messages tab shown first after login. They cover its title, tab
 * switching, the banner carousel and its web page, the five module rows and their unread badges, a
 * push message reaching its row, and the news and notice blocks. mainTabs clears the
 * started-activity queue, so openedPage reads only the start caused by the test's tap. openedPage
 * also asserts that this start targets WebViewActivity before it returns the url. Expected urls
 * are VUE followed by a module code and query, for example VUE + "MEA&platform=android".
 */
package com.talvoria.mi8.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoria.mi8.MainTabs;
import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.MainTabActivity;
import com.talvoria.mi8.activity.NormalWebViewActivity;
import com.talvoria.mi8.component.SlideShowView;
import com.talvoria.mi8.start.Phone;
import com.talvoria.mi8.utils.ActionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {
    /**
     * Ends at the module parameter, so a module code is appended directly.
     */
    static final String VUE = "file:///android_asset/Vue/index.html?module=";

    /** Starts the app, logs in as demo and returns the main tabs, as the user gets there. */
    public static MainTabActivity mainTabs() {
        MainTabActivity tabs = MainTabs.loggedIn();
        Phone.idle(100);
        // the permission prompt the main screen asks for is answered by the host
        shadowOf(Phone.app()).clearNextStartedActivities();
        return tabs;
    }

    /** The url of the module page the app asked to open (the web module screen is another issue's). */
    static String openedPage() {
        // Consumes the next start, and throws NullPointerException if the tap started nothing.
        Intent intent = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("com.talvoria.mi8.activity.WebViewActivity", intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    static ViewGroup newsItems(Activity tabs, int block) {
        // Looks up the block first and then its data group, because both the news and the notice
        // blocks use the same inner id.
        return tabs.findViewById(block).findViewById(R.id.comp_newsblock_data);
    }

    static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        // Reads each direct child, so on a ListView only rows that are laid out are counted. A
        // child without a TextView of that id makes getText throw.
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void loginShowsTheMessagesTabAndTheTabsSwitch() {
        MainTabActivity tabs = mainTabs();
        ViewGroup tabRow = tabs.findViewById(R.id.main_tablayout);
        assertEquals("消息", ((TextView) tabRow.getChildAt(0)).getText().toString());
        // Index 0 of the fragment list is the messages fragment added when the tabs open.
        MessageFragment fragment = (MessageFragment) tabs.getSupportFragmentManager().getFragments().get(0);
        assertTrue(fragment.isVisible());
        assertEquals("示例科技有限公司", ((TextView) tabs.findViewById(R.id.message_title)).getText().toString());
        Class<?>[] shown = {MessageFragment.class, HomeFragment.class, ReportFragment.class, SettingFragment.class};
        // Clicking from the last tab back to the first means the first tab, shown at start, is
        // also reached by a switch. At each step exactly one fragment must be visible, and the
        // assertion message names the fragment that fails.
        for (int i = shown.length - 1; i >= 0; i--) {
            tabRow.getChildAt(i).performClick();
            for (Fragment added : tabs.getSupportFragmentManager().getFragments()) {
                assertEquals(added.getClass().getSimpleName(), added.getClass() == shown[i], added.isVisible());
            }
        }
    }

    @Test
    public void bannersShowAndATapOpensItsPage() {
        MainTabActivity tabs = mainTabs();
        // The banner pager exists only after the banners load, so its lookup is polled.
        assertTrue(Phone.waitFor(() -> tabs.findViewById(R.id.viewPager) != null, 10000));
        ViewPager pager = tabs.findViewById(R.id.viewPager);
        // banners for everyone only: the request names no enterprise
        assertEquals(3, pager.getAdapter().getCount());
        Phone.idle(100);
        // Finds the first banner image by view id 0, which this test relies on matching its
        // position.
        ImageView first = pager.findViewById(0);
        assertTrue("banner image loaded", Phone.waitFor(() -> first.getDrawable() != null, 10000));
        first.performClick();
        NormalWebViewActivity page = (NormalWebViewActivity) Phone.next();
        WebView webView = page.findViewById(R.id.normal_webview);
        assertEquals("http://server.example/api/app/bannerPage?id=1", shadowOf(webView).getLastLoadedUrl());

        // the user follows a link: back goes back in the page's history first, then closes
        shadowOf(webView).pushEntryToHistory("http://server.example/api/app/bannerPage?id=1");
        shadowOf(webView).pushEntryToHistory("http://server.example/api/app/bannerPage?id=2");
        // With two history entries the page can go back, so the first back calls goBack once and
        // keeps the page open. The second back finishes it.
        page.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());

        // banners given again replace the carousel: its pager shows them
        SlideShowView slides = tabs.findViewById(R.id.message_slideshowview);
        // List.of and Map.of build immutable collections, which are wrapped in an ArrayList for
        // setImageUrls. The imageUrls key carries the picture and imageUris the page it opens.
        slides.setImageUrls(new ArrayList<>(List.of(Map.of("imageUrls", "http://server.example/api/app/banner/banner2.png", "imageUris", "http://server.example/api/app/bannerPage?id=2"))));
        // The pager is the child second from the end of the slideshow view. A count of 1 matches
        // the single banner given.
        assertEquals(1, ((ViewPager) slides.getChildAt(slides.getChildCount() - 2)).getAdapter().getCount());
    }

    @Test
    public void fiveModuleRowsOpenTheirPagesAndFollowTheRefreshBroadcast() {
        MainTabActivity tabs = mainTabs();
        ListView list = tabs.findViewById(R.id.message_listview);
        assertEquals(5, list.getChildCount());
        assertEquals(List.of("消息自由呼", "预警消息", "审批任务", "新闻", "公告"), texts(list, R.id.listitem_message_title));
        // Row 2 is the third row, whose module code is MEA.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(VUE + "MEA&platform=android", openedPage());

        TextView netcallBadge = tabs.findViewById(R.id.message_netcall).findViewById(R.id.comp_functions_unread);
        TextView appflowBadge = tabs.findViewById(R.id.message_appflow).findViewById(R.id.comp_functions_unread);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(Phone.app());
        // Each refresh carries a module id and an unread count as a string.
        broadcasts.sendBroadcast(new Intent(ActionUtil.Action.ACTION_REFRESH_MESSAGE).putExtra("moduleId", "MMP").putExtra("unread", "3"));
        broadcasts.sendBroadcast(new Intent(ActionUtil.Action.ACTION_REFRESH_MESSAGE).putExtra("moduleId", "MEA").putExtra("unread", "12"));
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the idle lets
        // the receivers update the badges.
        Phone.idle(10);
        assertEquals(View.VISIBLE, netcallBadge.getVisibility());
        assertEquals("3", netcallBadge.getText().toString());
        assertEquals("12", appflowBadge.getText().toString());
        // an empty count is none: the badge goes
        broadcasts.sendBroadcast(new Intent(ActionUtil.Action.ACTION_REFRESH_MESSAGE).putExtra("moduleId", "MMP").putExtra("unread", ""));
        Phone.idle(10);
        assertEquals(View.GONE, netcallBadge.getVisibility());

        // MNI: the news are fetched again
        ViewGroup news = newsItems(tabs, R.id.message_block_news);
        // The test waits for the first load before clearing, so a refill can only come from the
        // broadcast below.
        assertTrue(Phone.waitFor(() -> news.getChildCount() == 3, 10000));
        news.removeAllViews();
        // An MNI refresh carries no count. It triggers a new fetch of the news instead of setting
        // a badge.
        broadcasts.sendBroadcast(new Intent(ActionUtil.Action.ACTION_REFRESH_MESSAGE).putExtra("moduleId", "MNI"));
        assertTrue(Phone.waitFor(() -> news.getChildCount() == 3, 10000));
    }

    @Test
    public void aPushMessageUpdatesItsRowWhileTheTabShows() throws Exception {
        MainTabActivity tabs = mainTabs();
        ListView list = tabs.findViewById(R.id.message_listview);
        JPushInterface.deliverMessage(Phone.app(), new JSONObject().put("messageId", "tab-1").put("moduleId", "MAI")
                .put("content", "端午节放假安排").toString());
        assertTrue(Phone.waitFor(() -> {
            // The services are run on every poll so the pushed message is processed while the test
            // waits.
            Phone.runServices();
            return texts(list, R.id.listitem_message_content).get(4).equals("端午节放假安排");
        }, 15000));
        // One message for MAI, the fifth row, leaves an unread count of 1.
        assertEquals("1", texts(list, R.id.listitem_message_unread).get(4));
    }

    @Test
    public void newsAndNoticesAreListedAndOpenTheirPages() {
        MainTabActivity tabs = mainTabs();
        ViewGroup news = newsItems(tabs, R.id.message_block_news);
        ViewGroup notices = newsItems(tabs, R.id.message_block_notice);
        // Three news and two notices arrive asynchronously, so both counts are polled together.
        assertTrue(Phone.waitFor(() -> news.getChildCount() == 3 && notices.getChildCount() == 2, 10000));
        // the first page of three, newest first
        assertEquals(List.of("公司年度总结大会顺利召开", "新办公楼正式启用", "财务部获评优秀团队"), texts(news, R.id.comp_newsmodule_content));
        assertEquals(List.of("春节放假安排的通知", "关于报销单据提交时间的公告"), texts(notices, R.id.comp_newsmodule_content));
        assertEquals("2024-01-20", ((TextView) news.getChildAt(0).findViewById(R.id.comp_newsmodule_date)).getText().toString());
        assertEquals("公司新闻", ((TextView) news.getChildAt(0).findViewById(R.id.comp_newsmodule_type)).getText().toString());
        // a thumbnail is fetched from the product server; no picture, no image view
        ImageView pic = news.getChildAt(0).findViewById(R.id.comp_newsmodule_pic);
        assertTrue("thumbnail loaded", Phone.waitFor(() -> pic.getDrawable() != null, 10000));
        // The second news item has no picture, so its image view is hidden with GONE instead of
        // shown empty.
        assertEquals(View.GONE, news.getChildAt(1).findViewById(R.id.comp_newsmodule_pic).getVisibility());

        // The block title opens the module page. A tapped item adds toDetail and its key, id for
        // news and phid for notices.
        tabs.findViewById(R.id.message_block_news).findViewById(R.id.comp_newsblock_title).performClick();
        assertEquals(VUE + "MNI&platform=android", openedPage());
        news.getChildAt(1).performClick();
        assertEquals(VUE + "MNI&platform=android&toDetail=true&id=102", openedPage());
        notices.getChildAt(0).performClick();
        assertEquals(VUE + "MAI&platform=android&toDetail=true&phid=201", openedPage());
    }

    @Test
    public void theThreeBlocksOpenTheirModules() {
        MainTabActivity tabs = mainTabs();
        // The three blocks open MMP, MWI and MEA in turn, and each start is consumed before the
        // next tap.
        tabs.findViewById(R.id.message_netcall).performClick();
        assertEquals(VUE + "MMP&platform=android", openedPage());
        tabs.findViewById(R.id.message_warning).performClick();
        assertEquals(VUE + "MWI&platform=android", openedPage());
        tabs.findViewById(R.id.message_appflow).performClick();
        assertEquals(VUE + "MEA&platform=android", openedPage());
    }
}
