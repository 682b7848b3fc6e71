/* Stand-in for the mobile-services SDK's thread check (not served by any registry): fails off the UI thread. */
package com.huawei.hms.a;

import android.os.Looper;

public class a_2 {

    public static void a(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
