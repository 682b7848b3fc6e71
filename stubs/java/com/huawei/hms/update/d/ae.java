/* Stand-in for the mobile-services SDK (not served by any registry): 确认取消下载：停止下载（下载报告 13，进度框随之关闭）。 */
package com.huawei.hms.update.d;

final class ae implements com.huawei.hms.update.d.a.c {
    private final UpdateWizardImpl wizard;

    ae(UpdateWizardImpl wizard) {
        this.wizard = wizard;
    }

    @Override
    public void a() {
        wizard.h = true;
        wizard.b.c();
    }
}
