/* Stand-in for the mobile-services SDK (not served by any registry): the message dialog's confirming button. */
package com.huawei.hms.update.d;

import android.content.DialogInterface;

final class h implements DialogInterface.OnClickListener {
    private final g dialog;

    h(g dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        dialog.c();
    }
}
