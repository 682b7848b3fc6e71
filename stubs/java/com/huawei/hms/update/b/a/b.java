/* Stand-in for the mobile-services SDK (not served by any registry): the check callback of the update client. */
package com.huawei.hms.update.b.a;

public interface b {
    void a(int status, d info);
}
