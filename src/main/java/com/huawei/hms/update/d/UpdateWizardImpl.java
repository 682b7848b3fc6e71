/*
 * Runs an update flow through a chain of dialogs on the given activity, reporting each step's
 * status to the callback through b(int, int, int). b() shows a check dialog. When the check result
 * arrives, a(int, d) closes that dialog and stores the update info. A zero status is reported as
 * 200 and f starts the download with a progress dialog. Later download callbacks in a(int, int,
 * int) update progress or close the dialogs and show a message, retry or result.
 */
package com.huawei.hms.update.d;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.huawei.hms.sdk.R;
import com.huawei.hms.update.b.a.a;

public class UpdateWizardImpl extends com.huawei.hms.update.a.b implements a, com.huawei.hms.update.b.a.b {
    private final Activity activity;
    private final com.huawei.hms.update.a.a callback;
     /**
      * f hands it updateInfo and this; reportDownloadedFile forwards its b() result to the
      * callback.
      */
     final q b;
    private com.huawei.hms.update.d.a.a checkDialog;
    private com.huawei.hms.update.d.a.a abortDialog;
    private com.huawei.hms.update.b.a.d updateInfo;
    private com.huawei.hms.update.d.a.b downloadDialog;
     /**
      * f clears it before each download; while it is false, any non-progress download status also
      * closes the abort dialog.
      */
     volatile boolean h;

    public UpdateWizardImpl(Activity activity, com.huawei.hms.update.a.a callback) {
        this.activity = activity;
        this.callback = callback;
        b = new q(this.activity, new com.huawei.hms.update.b.e(this.activity));
    }

    final void b() {
        checkDialog = new d(activity);
        checkDialog.a(new y(this));
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        checkDialog.b();
    }

    final void f() {
        h = false;
        showDownloadDialog();
        // Passes a null second argument; updateInfo must already be set by a(int, d).
        b.a(updateInfo, null, this);
    }

    final void b(int status, int param, int token) {
        callback.a(status, param, token);
    }

    private void showToast(String str) {
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
    }

    private void dismissCheckDialog() {
        if (checkDialog != null) {
            checkDialog.d();
            checkDialog = null;
        }
    }

    private void showUpdateDialog() {
        com.huawei.hms.update.d.a.a dialog = new l(activity);
        dialog.a(new z(this));
        dialog.a(new aa(this));
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        dialog.b();
    }

    private void showRetryDialog() {
        com.huawei.hms.update.d.a.a dialog = new i(activity);
        dialog.a(new ab(this));
        dialog.a(new ac(this));
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        dialog.b();
    }

    private void showDownloadDialog() {
        downloadDialog = new o(activity);
        downloadDialog.a(new ad(this));
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        downloadDialog.b();
    }

    final void h() {
        // Nulling the field lets the progress branch skip updates once the dialog is gone.
        if (downloadDialog != null) {
            downloadDialog.d();
            downloadDialog = null;
        }
    }

    final void i() {
        abortDialog = new a_2(activity);
        abortDialog.a(new ae(this));
        abortDialog.a(new af(this));
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        abortDialog.b();
    }

    private void showMessageDialog(String str) {
        com.huawei.hms.update.d.a.a dialog = new g(activity);
        dialog.a(str);
        dialog.b();
    }

    private void dismissAbortDialog() {
        if (abortDialog != null) {
            abortDialog.d();
            abortDialog = null;
        }
    }

    private void reportDownloadedFile() {
        callback.a(b.b());
    }

    @Override
    public void a() {
        com.huawei.hms.a.a_2.a("must be called on ui-thread.");
        showUpdateDialog();
    }

    @Override
    public void a(int downloadStatus, int progress, int max) {
        Log.d("UpdateWizardImpl", "Enter onDownloading, status: " + downloadStatus);
        // Any status other than progress (201) ends the download, so the progress dialog is always
        // closed.
        if (downloadStatus != 201) {
            h();
            if (!h) {
                dismissAbortDialog();
            }
        }
        switch (downloadStatus) {
            case 0: {
                // Success hands the downloaded result to the callback instead of reporting a
                // status code.
                reportDownloadedFile();
                return;
            }
            case 1: {
                b(downloadStatus, 0, 0);
                showMessageDialog(activity.getString(R.string.hms_download_failure));
                return;
            }
            case 201: {
                // Progress is forwarded raw; o turns it into a percentage, e.g. 512 of 2048 shows
                // 25%.
                b(downloadStatus, progress, max);
                if (downloadDialog != null) {
                    downloadDialog.a(progress, max);
                }
                return;
            }
            case 202: {
                b(downloadStatus, 0, 0);
                showMessageDialog(activity.getString(R.string.hms_download_no_space));
                return;
            }
            case 203: {
                b(downloadStatus, 0, 0);
                // The 203 status is reported, then the user is offered a retry dialog rather than
                // a message.
                showRetryDialog();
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
        dismissCheckDialog();
        updateInfo = result;
        // A successful check is reported as 200, not 0, and the download starts at once.
        if (status == 0) {
            b(200, 0, 0);
            f();
        } else {
            b(status, 0, 0);
        }
        // Runs after reporting, so status 0 only returns here; 1 shows a failure dialog and 103 a
        // no-update toast.
        switch (status) {
            case 0: {
                return;
            }
            case 1: {
                showMessageDialog(activity.getString(R.string.hms_check_failure));
                return;
            }
            case 103: {
                showToast(activity.getString(R.string.hms_check_no_update));
                return;
            }
            default: {
                return;
            }
        }
    }
}
