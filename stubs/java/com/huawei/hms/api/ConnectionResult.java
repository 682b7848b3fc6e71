/*
 * Stand-in for the HMS ConnectionResult (not served by any registry): the error code of a failed connection.
 */
package com.huawei.hms.api;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
