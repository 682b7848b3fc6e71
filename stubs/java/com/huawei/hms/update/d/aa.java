/* Stand-in for the mobile-services SDK (not served by any registry): 用户不更新：报告 13。 */
package com.huawei.hms.update.d;

final class aa implements com.huawei.hms.update.d.a.f {
    private final UpdateWizardImpl wizard;

    aa(UpdateWizardImpl wizard) {
        this.wizard = wizard;
    }

    @Override
    public void a() {
        wizard.b(13, 0, 0);
    }
}
