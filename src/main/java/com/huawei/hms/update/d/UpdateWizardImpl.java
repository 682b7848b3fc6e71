package com.huawei.hms.update.d;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.huawei.hms.sdk.R;
import com.huawei.hms.update.b.a.a;

public class UpdateWizardImpl extends com.huawei.hms.update.a.b implements a, com.huawei.hms.update.b.a.b {
    private final Activity a;
    private final com.huawei.hms.update.a.a c;
     final q b;
    private com.huawei.hms.update.d.a.a d;
    private com.huawei.hms.update.d.a.a f;
    private com.huawei.hms.update.b.a.d g;
    private com.huawei.hms.update.d.a.b e;
     volatile boolean h;

    public UpdateWizardImpl(Activity activity, com.huawei.hms.update.a.a callback) {
        this.a = activity;
        this.c = callback;
        b = new q(this.a, new com.huawei.hms.update.b.e(this.a));
    }

    final void b() {
        d = new d(a);
        d.a(new y(this));
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        d.b();
    }

    final void f() {
        h = false;
        g();
        b.a(g, null, this);
    }

    final void b(int status, int param, int token) {
        c.a(status, param, token);
    }

    private void b(String str) {
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        Toast.makeText(a, str, Toast.LENGTH_SHORT).show();
    }

    private void c() {
        if (d != null) {
            d.d();
            d = null;
        }
    }

    private void d() {
        com.huawei.hms.update.d.a.a dialog = new l(a);
        dialog.a(new z(this));
        dialog.a(new aa(this));
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        dialog.b();
    }

    private void e() {
        com.huawei.hms.update.d.a.a dialog = new i(a);
        dialog.a(new ab(this));
        dialog.a(new ac(this));
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        dialog.b();
    }

    private void g() {
        e = new o(a);
        e.a(new ad(this));
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        e.b();
    }

    final void h() {
        if (e != null) {
            e.d();
            e = null;
        }
    }

    final void i() {
        f = new a_2(a);
        f.a(new ae(this));
        f.a(new af(this));
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        f.b();
    }

    private void a(String str) {
        com.huawei.hms.update.d.a.a dialog = new g(a);
        dialog.a(str);
        dialog.b();
    }

    private void j() {
        if (f != null) {
            f.d();
            f = null;
        }
    }

    private void k() {
        c.a(b.b());
    }

    @Override
    public void a() {
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        d();
    }

    @Override
    public void a(int downloadStatus, int progress, int max) {
        Log.d("UpdateWizardImpl", "Enter onDownloading, status: " + downloadStatus);
        if (downloadStatus != 201) {
            h();
            if (!h) {
                j();
            }
        }
        switch (downloadStatus) {
            case 0: {
                k();
                return;
            }
            case 1: {
                b(downloadStatus, 0, 0);
                a(a.getString(R.string.hms_download_failure));
                return;
            }
            case 201: {
                b(downloadStatus, progress, max);
                if (e != null) {
                    e.a(progress, max);
                }
                return;
            }
            case 202: {
                b(downloadStatus, 0, 0);
                a(a.getString(R.string.hms_download_no_space));
                return;
            }
            case 203: {
                b(downloadStatus, 0, 0);
                e();
                return;
            }
            default: {
                b(downloadStatus, 0, 0);
                return;
            }
        }
    }

    @Override
    public void a(int status, com.huawei.hms.update.b.a.d result) {
        Log.d("UpdateWizardImpl", "Enter onCheckResult, status: " + status);
        c();
        g = result;
        if (status == 0) {
            b(200, 0, 0);
            f();
        } else {
            b(status, 0, 0);
        }
        switch (status) {
            case 0: {
                return;
            }
            case 1: {
                a(a.getString(R.string.hms_check_failure));
                return;
            }
            case 103: {
                b(a.getString(R.string.hms_check_no_update));
                return;
            }
            default: {
                return;
            }
        }
    }
}
