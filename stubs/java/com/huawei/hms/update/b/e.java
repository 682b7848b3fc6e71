/* Stand-in for the mobile-services SDK (not served by any registry): where the update client keeps the package. */
package com.huawei.hms.update.b;

import android.content.Context;

import java.io.File;

public class e {
    private final File file;

    public e(Context context) {
        file = new File(context.getCacheDir(), "hms_update.apk");
    }

    public File a() {
        return file;
    }
}
