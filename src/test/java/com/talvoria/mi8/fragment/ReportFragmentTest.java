/*
 * Drives the report tab against the stub server through the app's main screen. The first test
 * checks that the list loads three reports, that a row's pager makes one web page per chart, and
 * that the title picker filters the list and then restores it. The second test rebinds one row's
 * pager three times in a row and checks that only the last report's charts end up in it. The
 * private helpers read the list's adapter and work the picker dialog, and both tests poll with
 * MainTabs.until because loading is asynchronous.
 */
package com.talvoria.mi8.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoria.mi8.MainTabs;
import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.MainTabActivity;
import com.talvoria.mi8.model.ReportModel;
import com.talvoria.mi8.start.Phone;
import com.talvoria.mi8.viewpager.ReportViewPager;
import com.talvoria.mi8.webview.ReportWebview;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {

    private static int count(ListView list) {
        // Returns 0 while the list has no adapter, so the polls below can run before the first
        // load without throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static String title(ListView list, int position) {
        // Each adapter item is a ReportModel, and the title is read from the model rather than
        // from a laid-out row, so it works for rows that are not on screen.
        return ((ReportModel) list.getAdapter().getItem(position)).getTitle();
    }

    /** Picks the metope with this name in the title's picker and confirms. */
    private static void pick(MainTabActivity main, String name) {
        // Tapping the title opens the picker; the poll below waits until the latest AlertDialog is
        // showing and has a list.
        main.findViewById(R.id.report_title).performClick();
        // the picker, not the waiting dialog (also an AlertDialog) shown while the list loads
        assertTrue(MainTabs.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowAlertDialog.getLatestAlertDialog().getListView() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        int index = -1;
        // Keeps the last matching position and stays at -1 when no item has this name.
        for (int i = 0; i < items.getCount(); i++) {
            if (name.equals(items.getItem(i).toString())) {
                index = i;
            }
        }
        // The first picker entry is always expected to be "全部", whatever is chosen.
        assertEquals("全部", items.getItem(0).toString());
        // Selecting an item alone does nothing until the positive button confirms it.
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void reportsLoadThePickerFiltersThemAndARowPagesItsCharts() throws Exception {
        MainTabActivity main = MainTabs.loggedIn();
        MainTabs.tab(main, "报表");
        ListView list = main.findViewById(R.id.report_listview);
        // Waits for all three reports and for at least one laid-out row, because getChildAt(0)
        // below is null until a row exists.
        assertTrue(MainTabs.until(() -> count(list) == 3 && list.getChildCount() > 0));
        assertEquals("月度收支", ((TextView) list.getChildAt(0).findViewById(R.id.listitem_report_title)).getText().toString());
        assertEquals("项目进度", title(list, 2));

        // the first row's pager holds one web page per chart of report R01
        ReportViewPager pager = list.getChildAt(0).findViewById(R.id.listitem_report_viewpager);
        // Two child pages means both chart views of R01 have been created; the adapter count is
        // then checked separately.
        assertTrue(MainTabs.until(() -> pager.getAdapter() != null && pager.getChildCount() == 2));
        assertEquals(2, pager.getAdapter().getCount());
        // The second page has page=1 in its URL, so chart pages are numbered from 0.
        String url = shadowOf((ReportWebview) pager.getChildAt(1).findViewById(R.id.listitem_report_chart)).getLastLoadedUrl();
        assertEquals("http://product.example:8081/bi/chart.html?calc_id=R01&page=1", url);
        // The chart URL is fetched from the stub server to check that it really serves a page.
        assertTrue(new String(MainTabs.fetch(url), StandardCharsets.UTF_8).contains("支出"));

        pick(main, "项目报表");
        // After the filter only one report is left, and it is the one that was third in the full
        // list.
        assertTrue(MainTabs.until(() -> count(list) == 1 && "项目进度".equals(title(list, 0))));
        assertEquals("项目报表", ((TextView) main.findViewById(R.id.report_title)).getText().toString());
        ReportViewPager projectPager = list.getChildAt(0).findViewById(R.id.listitem_report_viewpager);
        // The project report has three charts, so its pager ends up with three pages.
        assertTrue(MainTabs.until(() -> projectPager.getAdapter() != null && projectPager.getAdapter().getCount() == 3));

        // "全部" (empty id) brings back every report
        pick(main, "全部");
        assertTrue(MainTabs.until(() -> count(list) == 3 && list.getChildCount() > 0));
    }

    @Test
    public void aRowReboundBeforeItsChartsArrivePagesOnlyTheNewReport() throws Exception {
        MainTabActivity main = MainTabs.loggedIn();
        MainTabs.tab(main, "报表");
        ListView list = main.findViewById(R.id.report_listview);
        assertTrue(MainTabs.until(() -> count(list) == 3 && list.getChildCount() > 0));
        ReportViewPager pager = list.getChildAt(0).findViewById(R.id.listitem_report_viewpager);
        // a report url without "&RepSrc" gets no charts
        pager.setViewData(new JSONObject("{\"Viewsets\":[{\"Url\":\"/EPM/BiView/index.html?RepCode=R02\"}]}"));
        // R01 has two charts and R03 has three, so the final count shows which binding won.
        pager.setViewData(((ReportModel) list.getAdapter().getItem(0)).getRecord());
        pager.setViewData(((ReportModel) list.getAdapter().getItem(2)).getRecord());
        // Polls for at least three pages, so an R01 result that lands late would still fail the
        // exact check below.
        assertTrue(MainTabs.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 3));
        // The sleep and idle give any stale response time to arrive before the exact count is
        // asserted.
        Thread.sleep(500);
        Phone.idle(100);
        assertEquals(3, pager.getAdapter().getCount());
        String url = shadowOf((ReportWebview) pager.getChildAt(0).findViewById(R.id.listitem_report_chart)).getLastLoadedUrl();
        // The first page must belong to R03 at page 0, not to either of the earlier bindings.
        assertTrue(url, url.contains("calc_id=R03&page=0"));
    }
}
