/* Stand-in for the mobile-services SDK (not served by any registry): 询问是否更新的对话框. */
package com.huawei.hms.update.d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.huawei.hms.sdk.R;

public class l extends e {

    public l(Context context) {
        super(context);
    }

    @Override
    protected Dialog a() {
        return new AlertDialog.Builder(a_4)
                .setMessage(R.string.hms_update_message)
                .setPositiveButton(R.string.hms_update, (dialog, which) -> c())
                .setNegativeButton(R.string.hms_cancel, (dialog, which) -> f())
                .create();
    }
}
