/*
 * Stand-in for the mobile-services SDK's resource class com.huawei.hms.sdk.R.string (not served by any registry):
 * its fields are the app's resources (src/main/res/values/hms.xml).
 */
package com.huawei.hms.sdk;

import com.talvoria.mi8.R;

public final class R$string {
    public static final int hms_download_failure = R.string.hms_download_failure;
    public static final int hms_download_no_space = R.string.hms_download_no_space;
    public static final int hms_check_failure = R.string.hms_check_failure;
    public static final int hms_check_no_update = R.string.hms_check_no_update;
    public static final int hms_confirm = R.string.hms_confirm;
    public static final int hms_downloading = R.string.hms_downloading;
    public static final int hms_cancel = R.string.hms_cancel;
    public static final int hms_checking = R.string.hms_checking;
    public static final int hms_update_message = R.string.hms_update_message;
    public static final int hms_update = R.string.hms_update;
    public static final int hms_download_retry_message = R.string.hms_download_retry_message;
    public static final int hms_retry = R.string.hms_retry;
    public static final int hms_abort_message = R.string.hms_abort_message;
    public static final int hms_continue = R.string.hms_continue;
}
