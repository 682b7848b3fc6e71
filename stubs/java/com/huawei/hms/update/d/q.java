/*
 * Stand-in for the mobile-services SDK's update client (not served by any registry). A check asks the download
 * site (stubs/server, LATEST) for the newest mobile-services package and compares its version code with the
 * installed app's (none counts as 0): 0 with the package's URL when the site's is newer, 103 (no update) when
 * not, 1 (check failed) when the site cannot be reached.
 * A download is real: the package at the info's URL is copied into the store's file on a thread, reporting
 * 201 with the bytes so far and the total, then 0 (done), 202 (too little space), 203 (broken off before the
 * announced length) or 1 (failed); c() cancels, which reports 13. Results reach the callbacks on the UI thread.
 */
package com.huawei.hms.update.d;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.json.JSONObject;

public class q {
    private static final String SERVICES_PACKAGE = "com.huawei.hwid";
    private static final String LATEST = "http://downloads.example:8096/app/latest?package=" + SERVICES_PACKAGE;
    private final Activity activity;
    private final com.huawei.hms.update.b.e store;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Each check or download has its number; a cancelled or replaced one reports nothing more. */
    private volatile int run;
    private com.huawei.hms.update.b.a.a downloading;

    q(Activity activity, com.huawei.hms.update.b.e store) {
        this.activity = activity;
        this.store = store;
    }

    /** Checks for an update of the mobile-services app. */
    void a(com.huawei.hms.update.b.a.b callback) {
        final int id = ++run;
        new Thread(() -> {
            com.huawei.hms.update.b.a.d info = new com.huawei.hms.update.b.a.d();
            int status;
            try (InputStream in = new URL(LATEST).openStream()) {
                JSONObject latest = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                info.a = latest.getString("url");
                status = latest.getInt("versionCode") > installedVersion() ? 0 : 103;
            } catch (Exception e) {
                status = 1;
            }
            final int result = status;
            main.post(() -> {
                if (id == run) {
                    callback.a(result, result == 0 ? info : null);
                }
            });
        }, "hms-check").start();
    }

    private int installedVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(SERVICES_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Downloads the package the info names; extra is not used here. */
    void a(com.huawei.hms.update.b.a.d info, Object extra, com.huawei.hms.update.b.a.a callback) {
        final int id = ++run;
        downloading = callback;
        new Thread(() -> download(id, info.a, callback), "hms-update").start();
    }

    private void download(int id, String url, com.huawei.hms.update.b.a.a callback) {
        File file = store.a();
        try {
            URLConnection connection = new URL(url).openConnection();
            int total = connection.getContentLength();
            if (total > 0 && file.getParentFile().getUsableSpace() < total) {
                report(id, callback, 202, 0, 0);
                return;
            }
            int done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && id == run; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    report(id, callback, 201, done, total);
                }
            }
            report(id, callback, total > 0 && done < total ? 203 : 0, 0, 0);
        } catch (Exception e) {
            report(id, callback, 1, 0, 0);
        }
    }

    private void report(int id, com.huawei.hms.update.b.a.a callback, int status, int progress, int total) {
        main.post(() -> {
            if (id == run) {
                if (status != 201) {
                    downloading = null;
                }
                callback.a(status, progress, total);
            }
        });
    }

    /** The downloaded package. */
    File b() {
        return store.a();
    }

    /** Cancels the running check or download; a download reports 13. */
    void c() {
        run++;
        com.huawei.hms.update.b.a.a callback = downloading;
        downloading = null;
        if (callback != null) {
            main.post(() -> callback.a(13, 0, 0));
        }
    }
}
