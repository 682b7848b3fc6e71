/*
 * Stand-in for the mobile-services SDK's resource class com.huawei.hms.sdk.R.id (not served by any registry):
 * its fields are the app's resources (the views of layout hms_download_dialog).
 */
package com.huawei.hms.sdk;

import com.talvoria.mi8.R;

public final class R$id {
    public static final int hms_message_text = R.id.hms_message_text;
    public static final int hms_progress_bar = R.id.hms_progress_bar;
    public static final int hms_cancel_button = R.id.hms_cancel_button;
}
