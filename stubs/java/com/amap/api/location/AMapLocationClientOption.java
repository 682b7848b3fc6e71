/*
 * Stand-in for the AMap location SDK's AMapLocationClientOption (not served by any registry).
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    private boolean onceLocation;

    /** The device's enabled providers decide how a fix is found; the mode changes nothing here. */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }
}
