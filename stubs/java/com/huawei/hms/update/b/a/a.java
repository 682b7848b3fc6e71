/* Stand-in for the mobile-services SDK (not served by any registry): the download callback of the update client. */
package com.huawei.hms.update.b.a;

public interface a {
    void a(int status, int progress, int total);
}
