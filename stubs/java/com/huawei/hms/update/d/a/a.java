/* Stand-in for the mobile-services SDK (not served by any registry): an update wizard dialog. */
package com.huawei.hms.update.d.a;

public interface a {
    /** The listener of the confirming button. */
    void a(c listener);

    /** The listener of the cancelling button. */
    void a(f listener);

    void a(CharSequence message);

    /** Shows the dialog. */
    void b();

    /** Dismisses the dialog. */
    void d();
}
