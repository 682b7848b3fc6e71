/*
 * Robolectric tests of the home tab after a demo login. They cover the date and weather line, the
 * two module grids of four slots a row, and whether a tapped module opens a web page, opens the
 * invoice scanner or is refused with a dialog. They also cover the package carousel, its detail
 * screen and the full package list. The Geocoder shadow answers every reverse lookup with one
 * address in the city a test sets. Each test begins with openHome, which drains the
 * started-activity queue, so getNextStartedActivity later sees only starts caused by the test's
 * own taps.
 */
package com.talvoria.mi8.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoria.mi8.MainTabs;
import com.talvoria.mi8.R;
import com.talvoria.mi8.activity.BlockDetailActivity;
import com.talvoria.mi8.activity.ModuleDetailActivity;
import com.talvoria.mi8.activity.ModuleListActivity;
import com.talvoria.mi8.activity.WebViewActivity;
import com.talvoria.mi8.component.ModuleBlock;
import com.talvoria.mi8.invoice.MainActivity;
import com.talvoria.mi8.start.Phone;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Naming DeviceGeocoder in the class-level Config applies the shadow to every test in this class,
 * not only the weather test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeFragmentTest.DeviceGeocoder.class)
public class HomeFragmentTest {

    /** The device's geocoder: every place lies in the city set here (the AMap stand-in makes its own Geocoder). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so a value set by a test is read by whichever Geocoder the app creates. A test
         * must set it before opening the home screen, or the address it returns has whatever
         * locality the field holds at that moment.
         */
        static String city;

        @Implementation
        protected static boolean isPresent() {
            // Returning true lets any presence check in the app see a geocoder as available.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only the locality is filled. Latitude, longitude and maxResults are ignored, so any
            // coordinate resolves to the city, and the list holds exactly one address even when
            // maxResults is 0.
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            return Collections.singletonList(address);
        }
    }

    /** Logs in from the app's start and opens the home tab. */
    private static Activity openHome() {
        Activity main = MainTabs.loggedIn();
        MainTabs.tab(main, "首页");
        Phone.idle(100);
        // the main screen's permission request goes to the system, not to the app's screens
        while (shadowOf(Phone.app()).getNextStartedActivity() != null) {
            // The loop stops only once the queue is empty, letting queued work run for a short
            // while between polls, so a start posted late is still drained.
            Phone.idle(10);
        }
        return main;
    }

    /** Taps the module in the given row and slot of a home grid list. */
    private static void tapModule(Activity home, int listId, int row, int imageId) {
        ListView list = home.findViewById(listId);
        // Asks the adapter for a fresh row view instead of finding an on-screen child, so the
        // click runs the listener the adapter binds for that row and slot. Rows count from 0: row
        // 1 with img3 is the third slot of the second row.
        list.getAdapter().getView(row, null, list).findViewById(imageId).performClick();
    }

    private static Intent waitForStart() {
        // A one-element array lets the lambda keep the intent it polls, because a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the condition has to store it.
        // Polling ends at the first start or at the 10000 limit.
        Phone.waitFor(() -> (started[0] = shadowOf(Phone.app()).getNextStartedActivity()) != null, 10000);
        assertNotNull("an activity is started", started[0]);
        return started[0];
    }

    private static String textOf(Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the id is not in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // J12
    @Test
    public void homeShowsTodayAndTheWeatherOfTheDevicesCity() {
        // Fine location is granted before the home screen opens, so the fragment may read the last
        // known GPS fix.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceGeocoder.city = "杭州市";
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.27);
        location.setLongitude(120.15);
        LocationManager manager = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is enabled and holds a last fix at 30.27, 120.15. The shadow geocoder
        // turns that fix into the city set above.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        Activity home = openHome();
        // The expected text uses the same pattern and the current time, so the weekday name comes
        // from the default locale, as in the app.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd EEEE").format(new Date()), textOf(home, R.id.home_date));
        // The weather line is the city, a space and the condition. It is filled in asynchronously,
        // so the test polls for it.
        assertTrue(Phone.waitFor(() -> "杭州市 多云".equals(textOf(home, R.id.home_weather)), 10000));
    }

    @Test
    public void gridsHoldFourModulesARow() {
        Activity home = openHome();
        ListView work = home.findViewById(R.id.home_listview);
        ListView project = home.findViewById(R.id.home_listview_project);
        // Two rows at four modules a row means each grid holds five to eight modules.
        assertEquals(2, work.getAdapter().getCount());
        assertEquals(2, project.getAdapter().getCount());
        // Slot 2 of the second row is filled and slot 3 is empty, so that row holds two modules.
        // Since tests below tap slot 4 of row 0, the project grid holds six.
        View lastRow = project.getAdapter().getView(1, null, project);
        assertEquals("合同管理", ((TextView) lastRow.findViewById(R.id.home_listitem_name2)).getText().toString());
        assertEquals("", ((TextView) lastRow.findViewById(R.id.home_listitem_name3)).getText().toString());
        // the list reuses the first row's view for the last row: its empty slots show no module
        View reused = project.getAdapter().getView(1, project.getAdapter().getView(0, null, project), project);
        assertEquals("", ((TextView) reused.findViewById(R.id.home_listitem_name3)).getText().toString());
        // each list is as tall as its rows, so its last row shows whole
        for (ListView list : new ListView[]{work, project}) {
            // A child count of 2 means both rows are laid out, and a last-row bottom within the
            // list height means no row is clipped.
            assertTrue(list.getChildCount() == 2 && list.getChildAt(1).getBottom() <= list.getHeight());
        }
    }

    // J13
    @Test
    public void grantedModuleOpensItsPage() {
        Activity home = openHome();
        tapModule(home, R.id.home_listview_project, 1, R.id.home_listitem_img1);
        Intent page = waitForStart();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The url is an asset page, with the module code and the platform as query parameters.
        assertEquals("file:///android_asset/React/index.html?module=materialManager&platform=android",
                page.getStringExtra("url"));
    }

    @Test
    public void rightsDecideWhetherAModuleOpens() {
        Activity home = openHome();
        // 印章管理 asks two keys; demo holds only the second
        tapModule(home, R.id.home_listview, 1, R.id.home_listitem_img3);
        // waitForStart consumes the start it returns, so each later tap is checked against a fresh
        // queue.
        assertEquals("file:///android_asset/Vue/index.html?module=MSC&platform=android", waitForStart().getStringExtra("url"));
        // 考勤 asks no key and opens the Ext page at once
        tapModule(home, R.id.home_listview, 0, R.id.home_listitem_img4);
        assertEquals("file:///android_asset/Ext/index.html?module=MWA&platform=android", waitForStart().getStringExtra("url"));
        // 公告: demo holds none of its keys
        tapModule(home, R.id.home_listview, 1, R.id.home_listitem_img2);
        // A refused module shows a dialog instead of starting an activity, so the test polls for a
        // showing dialog.
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("无功能权限", ((TextView) alert.findViewById(R.id.alert_msg)).getText().toString());
        // Pressing the positive button must dismiss the dialog. The empty queue afterwards shows
        // the refusal started nothing.
        alert.findViewById(R.id.alert_positive).performClick();
        assertTrue(!alert.isShowing());
        assertEquals(null, shadowOf(Phone.app()).getNextStartedActivity());
    }

    @Test
    public void invoiceModuleOpensTheScanner() {
        Activity home = openHome();
        // Slot 4 of row 0 in the project grid starts the scanner activity. It passes the product
        // server, operator code and enterprise number as extras instead of a url.
        tapModule(home, R.id.home_listview_project, 0, R.id.home_listitem_img4);
        Intent scanner = waitForStart();
        assertEquals(MainActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("http://product.example:8081", scanner.getStringExtra("productURL"));
        assertEquals("demo", scanner.getStringExtra("operatorCode"));
        assertEquals("0019", scanner.getStringExtra("enterpriseNo"));
    }

    /**
     * Scans only the direct children of the group and returns the block whose id is P001, whatever
     * its position. It returns null when no such block is attached, and the caller's performClick
     * then throws.
     */
    private static ModuleBlock firstBlock(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ModuleBlock && "P001".equals(((ModuleBlock) child).getBlockId())) {
                return (ModuleBlock) child;
            }
        }
        return null;
    }

    // J14
    @Test
    public void packageBlockOpensItsDetailAndAModuleItsPage() {
        Activity home = openHome();
        ViewPager pager = home.findViewById(R.id.home_block_viewPager);
        // The pager's adapter is set once the packages load, so the test polls for it before
        // counting.
        assertTrue(Phone.waitFor(() -> pager.getAdapter() != null, 10000));
        assertEquals(3, pager.getAdapter().getCount());
        Phone.idle(100);
        firstBlock(pager).performClick();
        Activity detail = Phone.next();
        assertTrue(detail instanceof BlockDetailActivity);
        assertEquals("移动审批套餐", textOf(detail, R.id.blockdetail_title));
        assertTrue(Phone.waitFor(() -> "99".equals(textOf(detail, R.id.blockdetail_price)), 10000));
        assertEquals("审批任务、预警消息与报表，随时随地处理", textOf(detail, R.id.blockdetail_content_description));
        ListView modules = detail.findViewById(R.id.blockdetail_modules_list);
        // Two rows, with the second slot of row 1 invisible, so that last row shows a single
        // module.
        assertEquals(2, modules.getAdapter().getCount());
        View lastRow = modules.getAdapter().getView(1, null, modules);
        assertEquals(View.INVISIBLE, lastRow.findViewById(R.id.blockdetail_module_item_text2).getVisibility());
        // Tapping the second slot of row 0 opens that module's own detail screen.
        modules.getAdapter().getView(0, null, modules).findViewById(R.id.blockdetail_module_item_text2).performClick();
        Phone.idle(10);
        Activity module = Phone.next();
        assertTrue(module instanceof ModuleDetailActivity);
        assertEquals("预警消息", textOf(module, R.id.moduledetail_name));
        // getCreatedFromResId confirms the icon was inflated from the warning drawable resource,
        // not just that some image is set.
        assertEquals(R.drawable.warning, shadowOf(((android.widget.ImageView) module.findViewById(R.id.moduledetail_icon))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void packageDetailBuyAndContactDialAndUnknownPackageIsRefused() {
        // The detail screen is started directly with the package id and title as extras, without
        // passing through the home tab.
        Activity detail = Phone.start(new Intent(Phone.app(), BlockDetailActivity.class)
                .putExtra("blockId", "P003").putExtra("blockdetailTitle", "行政办公套餐"));
        assertTrue(Phone.waitFor(() -> "59".equals(textOf(detail, R.id.blockdetail_price)), 10000));
        detail.findViewById(R.id.blockdetail_buy).performClick();
        // Buy starts ACTION_DIAL with the number as a tel: URI. ACTION_DIAL only opens the dialer,
        // so it needs no call permission.
        Intent dial = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        detail.findViewById(R.id.blockdetail_contact).performClick();
        // Contact dials too; only the action is checked here.
        assertEquals(Intent.ACTION_DIAL, shadowOf(Phone.app()).getNextStartedActivity().getAction());

        Activity unknown = Phone.start(new Intent(Phone.app(), BlockDetailActivity.class)
                .putExtra("blockId", "P999").putExtra("blockdetailTitle", "?"));
        // An unknown package id leads to a toast, and the price field stays empty.
        assertTrue(Phone.waitFor(() -> "套餐不存在".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("", textOf(unknown, R.id.blockdetail_price));
    }

    // J15
    @Test
    public void allPackagesListOpensTheTappedPackage() {
        Activity home = openHome();
        home.findViewById(R.id.home_advertising).performClick();
        Activity list = Phone.next();
        assertTrue(list instanceof ModuleListActivity);
        RecyclerView recycler = list.findViewById(R.id.modulelist_recyclerview);
        // The item count is polled until the three packages arrive, the same count the home
        // carousel showed.
        assertTrue(Phone.waitFor(() -> recycler.getAdapter().getItemCount() == 3, 10000));
        Phone.idle(100);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, hence
        // the idle above. Position 1 is the second package.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity detail = Phone.next();
        assertEquals("项目管理套餐", textOf(detail, R.id.blockdetail_title));
        assertTrue(Phone.waitFor(() -> "199".equals(textOf(detail, R.id.blockdetail_price)), 10000));
    }
}
