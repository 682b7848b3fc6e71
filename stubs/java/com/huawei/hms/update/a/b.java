/* Stand-in for the mobile-services SDK's update wizard base (not served by any registry): a() starts the wizard. */
package com.huawei.hms.update.a;

public abstract class b {
    public abstract void a();
}
