package com.talvoria.mi8;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvoria.mi8.activity.MainTabActivity;
import com.talvoria.mi8.start.Phone;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Test helpers: the app from its start to the main tabs, a tab tap, a plain fetch. */
public final class MainTabs {
    private MainTabs() {
    }

    /** Launches the app, skips the splash and logs in as the stub user demo of customer 10001. */
    public static MainTabActivity loggedIn() {
        Phone.launch().findViewById(R.id.ad_start_skip).performClick();
        Activity login = Phone.next();
        ((EditText) login.findViewById(R.id.fragment_pwlogin_custom)).setText("10001");
        ((EditText) login.findViewById(R.id.fragment_pwlogin_username)).setText("demo");
        ((EditText) login.findViewById(R.id.fragment_pwlogin_pw)).setText("demo123");
        login.findViewById(R.id.login_btn).performClick();
        // the login finishes and starts the tabs on an OkHttp thread
        return (MainTabActivity) Phone.awaitNext(10000);
    }

    /** Taps the tab with this title. */
    public static void tab(Activity main, String title) {
        ViewGroup tabs = main.findViewById(R.id.main_tablayout);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            if (tab instanceof TextView && title.equals(((TextView) tab).getText().toString())) {
                tab.performClick();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** Runs the main thread, letting time pass, until the condition holds. */
    public static boolean until(java.util.function.BooleanSupplier condition) {
        return Phone.waitFor(() -> {
            Phone.idle(20);
            return condition.getAsBoolean();
        }, 10000);
    }

    public static byte[] fetch(String url) throws IOException {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(url + " " + response.code(), response.isSuccessful());
            return response.body().bytes();
        }
    }
}
