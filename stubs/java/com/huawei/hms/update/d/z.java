/* Stand-in for the mobile-services SDK (not served by any registry): 用户同意更新：显示检查对话框并开始检查。 */
package com.huawei.hms.update.d;

final class z implements com.huawei.hms.update.d.a.c {
    private final UpdateWizardImpl wizard;

    z(UpdateWizardImpl wizard) {
        this.wizard = wizard;
    }

    @Override
    public void a() {
        wizard.b();
        wizard.b.a(wizard);
    }
}
