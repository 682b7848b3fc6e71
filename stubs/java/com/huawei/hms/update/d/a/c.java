/* Stand-in for the mobile-services SDK (not served by any registry): a dialog's confirming button was pressed. */
package com.huawei.hms.update.d.a;

public interface c {
    void a();
}
