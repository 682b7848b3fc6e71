/*
 * Stand-in for the mobile-services SDK's update callback (not served by any registry): the caller of the update
 * wizard gets each status (200 check passed, 201 downloading with progress/total, 1 failure, 103 no update,
 * 202 no space, 203 download broken off, 13 cancelled by the user) and at the end the downloaded package.
 */
package com.huawei.hms.update.a;

import java.io.File;

public interface a {
    void a(int status, int progress, int total);

    void a(File updatePackage);
}
