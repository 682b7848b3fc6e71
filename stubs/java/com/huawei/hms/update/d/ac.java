/* Stand-in for the mobile-services SDK (not served by any registry): 下载中断后放弃：报告 13。 */
package com.huawei.hms.update.d;

final class ac implements com.huawei.hms.update.d.a.f {
    private final UpdateWizardImpl wizard;

    ac(UpdateWizardImpl wizard) {
        this.wizard = wizard;
    }

    @Override
    public void a() {
        wizard.b(13, 0, 0);
    }
}
