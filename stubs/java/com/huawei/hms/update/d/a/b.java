/* Stand-in for the mobile-services SDK (not served by any registry): the download progress dialog. */
package com.huawei.hms.update.d.a;

public interface b extends a {
    void a(int downloaded, int total);
}
