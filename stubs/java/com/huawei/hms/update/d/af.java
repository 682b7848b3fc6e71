/* Stand-in for the mobile-services SDK (not served by any registry): 不取消，继续下载。 */
package com.huawei.hms.update.d;

final class af implements com.huawei.hms.update.d.a.f {
    private final UpdateWizardImpl wizard;

    af(UpdateWizardImpl wizard) {
        this.wizard = wizard;
    }

    @Override
    public void a() {
        // 继续下载：对话框已关闭，下载照常进行
    }
}
