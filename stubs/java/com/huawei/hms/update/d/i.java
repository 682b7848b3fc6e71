/* Stand-in for the mobile-services SDK (not served by any registry): 下载中断后询问是否重试的对话框. */
package com.huawei.hms.update.d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.huawei.hms.sdk.R;

public class i extends e {

    public i(Context context) {
        super(context);
    }

    @Override
    protected Dialog a() {
        return new AlertDialog.Builder(a_4)
                .setMessage(R.string.hms_download_retry_message)
                .setPositiveButton(R.string.hms_retry, (dialog, which) -> c())
                .setNegativeButton(R.string.hms_cancel, (dialog, which) -> f())
                .create();
    }
}
