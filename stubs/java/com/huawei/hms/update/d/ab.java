/* Stand-in for the mobile-services SDK (not served by any registry): 下载中断后重试：用上次检查的结果重新下载。 */
package com.huawei.hms.update.d;

final class ab implements com.huawei.hms.update.d.a.c {
    private final UpdateWizardImpl wizard;

    ab(UpdateWizardImpl wizard) {
        this.wizard = wizard;
    }

    @Override
    public void a() {
        wizard.f();
    }
}
