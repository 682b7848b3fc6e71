/*
 * Stand-in for the mobile-services SDK's resource class com.huawei.hms.sdk.R.layout (not served by any registry):
 * its fields are the app's resources.
 */
package com.huawei.hms.sdk;

import com.talvoria.mi8.R;

public final class R$layout {
    public static final int hms_download_dialog = R.layout.hms_download_dialog;
}
