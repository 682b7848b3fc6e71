/* Stand-in for the mobile-services SDK (not served by any registry): 询问是否取消下载的对话框. */
package com.huawei.hms.update.d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.huawei.hms.sdk.R;

public class a_2 extends e {

    public a_2(Context context) {
        super(context);
    }

    @Override
    protected Dialog a() {
        return new AlertDialog.Builder(a_4)
                .setMessage(R.string.hms_abort_message)
                .setPositiveButton(R.string.hms_confirm, (dialog, which) -> c())
                .setNegativeButton(R.string.hms_continue, (dialog, which) -> f())
                .create();
    }
}
