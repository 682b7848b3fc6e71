/*
 * Stand-in for the mobile-services SDK (not served by any registry): the base of the update wizard's dialogs.
 * The constructor builds the dialog (a()), b() shows and d() dismisses it; the buttons call c() (confirm) and
 * f() (cancel), which hand on to the listeners. The wizard's dialogs are answered, not cancelled by Back.
 */
package com.huawei.hms.update.d;

import android.app.Dialog;
import android.content.Context;

public abstract class e implements com.huawei.hms.update.d.a.a {
    final Context a_4;
    private final Dialog a_5;
    private com.huawei.hms.update.d.a.c a_6;
    private com.huawei.hms.update.d.a.f a_7;

    public e(Context context) {
        a_4 = context;
        a_5 = a();
        a_5.setCancelable(false);
    }

    protected abstract Dialog a();

    /** A dialog with a fixed text ignores the message. */
    @Override
    public void a(CharSequence message) {
    }

    @Override
    public void a(com.huawei.hms.update.d.a.c listener) {
        a_6 = listener;
    }

    @Override
    public void a(com.huawei.hms.update.d.a.f listener) {
        a_7 = listener;
    }

    @Override
    public void b() {
        a_5.show();
    }

    @Override
    public void d() {
        a_5.dismiss();
    }

    final void c() {
        if (a_6 != null) {
            a_6.a();
        }
    }

    final void f() {
        if (a_7 != null) {
            a_7.a();
        }
    }
}
