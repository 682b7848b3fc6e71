/* Stand-in for the mobile-services SDK (not served by any registry): a check's update info, where the package is. */
package com.huawei.hms.update.b.a;

public class d {
    /** The package's URL. */
    public String a;
}
