/*
 * Stand-in for the mobile-services SDK's resource class com.huawei.hms.sdk.R (not served by any registry):
 * its fields are the app's resources (the strings of src/main/res/values/hms.xml, the layout
 * hms_download_dialog and its views).
 */
package com.huawei.hms.sdk;

public final class R {

    public static final class string {
        public static final int hms_download_failure = com.talvoria.mi8.R.string.hms_download_failure;
        public static final int hms_download_no_space = com.talvoria.mi8.R.string.hms_download_no_space;
        public static final int hms_check_failure = com.talvoria.mi8.R.string.hms_check_failure;
        public static final int hms_check_no_update = com.talvoria.mi8.R.string.hms_check_no_update;
        public static final int hms_confirm = com.talvoria.mi8.R.string.hms_confirm;
        public static final int hms_downloading = com.talvoria.mi8.R.string.hms_downloading;
        public static final int hms_cancel = com.talvoria.mi8.R.string.hms_cancel;
        public static final int hms_checking = com.talvoria.mi8.R.string.hms_checking;
        public static final int hms_update_message = com.talvoria.mi8.R.string.hms_update_message;
        public static final int hms_update = com.talvoria.mi8.R.string.hms_update;
        public static final int hms_download_retry_message = com.talvoria.mi8.R.string.hms_download_retry_message;
        public static final int hms_retry = com.talvoria.mi8.R.string.hms_retry;
        public static final int hms_abort_message = com.talvoria.mi8.R.string.hms_abort_message;
        public static final int hms_continue = com.talvoria.mi8.R.string.hms_continue;
    }

    public static final class layout {
        public static final int hms_download_dialog = com.talvoria.mi8.R.layout.hms_download_dialog;
    }

    public static final class id {
        public static final int hms_message_text = com.talvoria.mi8.R.id.hms_message_text;
        public static final int hms_progress_bar = com.talvoria.mi8.R.id.hms_progress_bar;
        public static final int hms_cancel_button = com.talvoria.mi8.R.id.hms_cancel_button;
    }
}
