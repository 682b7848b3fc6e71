/* Stand-in for the mobile-services SDK (not served by any registry): 检查更新时用户取消：停止检查，报告 13。 */
package com.huawei.hms.update.d;

final class y implements com.huawei.hms.update.d.a.f {
    private final UpdateWizardImpl wizard;

    y(UpdateWizardImpl wizard) {
        this.wizard = wizard;
    }

    @Override
    public void a() {
        wizard.b.c();
        wizard.b(13, 0, 0);
    }
}
