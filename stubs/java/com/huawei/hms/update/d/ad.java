/* Stand-in for the mobile-services SDK (not served by any registry): 下载中点了取消：先问是否真的取消。 */
package com.huawei.hms.update.d;

final class ad implements com.huawei.hms.update.d.a.f {
    private final UpdateWizardImpl wizard;

    ad(UpdateWizardImpl wizard) {
        this.wizard = wizard;
    }

    @Override
    public void a() {
        wizard.i();
    }
}
