/* Stand-in for the mobile-services SDK (not served by any registry): the progress dialog's cancel button. */
package com.huawei.hms.update.d;

import android.view.View;

final class p implements View.OnClickListener {
    private final o dialog;

    p(o dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.f();
    }
}
