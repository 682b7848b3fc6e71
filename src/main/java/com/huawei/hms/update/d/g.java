/*
 * Shows a single-message alert with only a confirm button, whose click goes to h. a() builds the
 * dialog and keeps it, so a(CharSequence) sets the message only after a() has run.
 */
package com.huawei.hms.update.d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.huawei.hms.sdk.R;

public class g extends e {
    private AlertDialog alertDialog;

    public g(Context context) {
        super(context);
    }

    @Override
    protected Dialog a() {
        AlertDialog.Builder builder = new AlertDialog.Builder(a_4);
        builder.setPositiveButton(R.string.hms_confirm, new h(this));
        alertDialog = builder.create();
        return alertDialog;
    }

    @Override
    public void a(CharSequence message) {
        AlertDialog dialog = this.alertDialog;
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }
}
