/*
 * Covers launch from the splash screen to the main tabs. The splash counts down from 3 and opens
 * login when the count ends, or at once on skip. Login either toasts a local or server error, or
 * opens MainTabActivity and stores the session in the "mi8" preferences. openLogin skips the
 * splash and takes the next started activity, login fills the three fields and clicks the button,
 * and assertToast polls the latest toast for up to 10 s.
 */
package com.talvoria.mi8.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.talvoria.mi8.R;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.start.Phone;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    /**
     * The preferences file where the app keeps the cookie, the server addresses and the autoLogin
     * flag.
     */
    private static SharedPreferences prefs() {
        return Phone.app().getSharedPreferences("mi8", Context.MODE_PRIVATE);
    }

    private static Activity openLogin() {
        Phone.launch().findViewById(R.id.ad_start_skip).performClick();
        return Phone.next();
    }

    private static void login(Activity login, String custom, String username, String password) {
        ((EditText) login.findViewById(R.id.fragment_pwlogin_custom)).setText(custom);
        ((EditText) login.findViewById(R.id.fragment_pwlogin_username)).setText(username);
        ((EditText) login.findViewById(R.id.fragment_pwlogin_pw)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    private static void assertToast(String expected) {
        // The failure message includes the toast actually shown, or null if none has been shown.
        assertTrue("toast " + expected + ", got " + ShadowToast.getTextOfLatestToast(),
                Phone.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void splashCountsDownAndOpensLogin() {
        Activity splash = Phone.launch();
        assertTrue(splash instanceof AdStartActivity);
        Button skip = splash.findViewById(R.id.ad_start_skip);
        // The button shows the seconds left; after 1 s it reads 2, after 2 s nothing has opened,
        // and only after the third second does login start and the splash finish.
        assertEquals("跳过3", skip.getText().toString());
        Phone.idle(1000);
        assertEquals("跳过2", skip.getText().toString());
        Phone.idle(1000);
        assertNull(Phone.next());
        Phone.idle(1000);
        assertTrue(Phone.next() instanceof LoginActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void skipOpensLoginAtOnceAndOnlyOnce() {
        Activity login = openLogin();
        assertTrue(login instanceof LoginActivity);
        // Waiting past the 3 s countdown shows that the skip cancelled the timer; otherwise a
        // second login would be queued.
        Phone.idle(4000);
        assertNull(Phone.next());
    }

    @Test
    public void backOnTheSplashOpensNothingLater() {
        ActivityController<AdStartActivity> splash = Robolectric.buildActivity(AdStartActivity.class).setup();
        // Back followed by a full teardown before the countdown ends must leave no pending start.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        Phone.idle(4000);
        assertNull(Phone.next());
    }

    @Test
    public void passwordLoginOpensMainTabsAndStoresTheSession() throws Exception {
        Activity login = openLogin();
        login(login, "10001", "demo", "demo123");
        // The login request is asynchronous, so this waits up to 10 s for the next activity.
        assertTrue(Phone.awaitNext(10000) instanceof MainTabActivity);
        assertTrue(login.isFinishing());
        // The stored cookie must be the ASP.NET session cookie from the login response.
        assertTrue(prefs().getString("cookie", "").startsWith("ASP.NET_SessionId="));
        assertEquals("http://product.example:8081", prefs().getString("address", ""));
        assertEquals("http://netcall.example:9090/netcall", prefs().getString("netcallAdr", ""));
        assertTrue(prefs().getBoolean("autoLogin", false));
        // GetPerInfo runs beside the navigation and writes the phone into the stored user info
        DAO dao = new DAO(Phone.app());
        // Polls because the user-info request may finish after the tabs have already opened.
        assertTrue(Phone.waitFor(() -> dao.queryUserinfo("10001", "demo").contains("13800000000"), 10000));
        JSONObject userInfo = new JSONObject(dao.queryUserinfo("10001", "demo")).getJSONObject("userInfo");
        assertEquals("张三", userInfo.getString("name"));
        assertEquals("385190410000009", userInfo.getString("userid"));
    }

    @Test
    public void missingFieldsAreToastedBeforeAnyRequest() {
        Activity login = openLogin();
        // Each empty field gets its own toast, and the customer number is checked before the
        // account.
        login(login, "", "demo", "demo123");
        assertToast("请先输入客户号");
        login(login, "10001", "", "demo123");
        assertToast("请先输入账号");
    }

    @Test
    public void unknownCustomerNumberShowsTheServersMessage() {
        login(openLogin(), "99999", "demo", "demo123");
        assertToast("客户号不存在");
    }

    @Test
    public void wrongPasswordShowsErrmsgAndStaysOnLogin() {
        Activity login = openLogin();
        login(login, "10001", "demo", "wrong");
        assertToast("用户名或密码错误");
        // A refused login keeps the form open and starts nothing.
        assertTrue(!login.isFinishing());
        assertNull(Phone.next());
    }

    /** Base64 of this password holds a "+", which a query must carry percent-encoded. */
    @Test
    public void passwordWhoseBase64HasAPlusLogsIn() {
        // Succeeds only if the server gets the password as typed; a raw '+' in a query string is
        // read as a space.
        login(openLogin(), "10001", "lisi", "pa>>word");
        assertTrue(Phone.awaitNext(10000) instanceof MainTabActivity);
    }

    @Test
    public void nextStartLogsInByItself() {
        // Saved credentials with the remember flag set make the login screen submit on its own,
        // with no field typed.
        SharedPreferencesUtils.getInstance().savePassword(Phone.app(), "10002", "wangwu", "ww2024", true);
        Activity login = openLogin();
        assertTrue(Phone.awaitNext(10000) instanceof MainTabActivity);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerLinkOpensRegisterScreen() {
        openLogin().findViewById(R.id.login_register).performClick();
        // The register link starts RegisterActivity directly, with no server call between.
        assertTrue(Phone.next() instanceof RegisterActivity);
    }
}
