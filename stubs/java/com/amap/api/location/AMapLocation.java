/*
 * Stand-in for the AMap location SDK's AMapLocation (not served by any registry): a device location with the
 * city the Geocoder found for it, or an error code (12 no location permission, 13 no fix available).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    public static final int ERROR_CODE_FAILURE_NOENOUGHSATELLITES = 13;
    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_WIFI = 5;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private String city = "";

    AMapLocation(Location location, String city) {
        super(location);
        this.city = city;
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public int getLocationType() {
        return "gps".equals(getProvider()) ? LOCATION_TYPE_GPS : LOCATION_TYPE_WIFI;
    }

    public String getCity() {
        return city;
    }
}
