/* Stand-in for the mobile-services SDK (not served by any registry): a dialog's cancelling button was pressed. */
package com.huawei.hms.update.d.a;

public interface f {
    void a();
}
