/*
 * Stand-in for the AMap location SDK's AMapLocationClient (not served by any registry): locations come from
 * Android's LocationManager (the device) and the city from Geocoder. Without the location permission, or
 * when the device has no fix at all, the listener gets an AMapLocation carrying the error code.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * Fixes come only from the device's own GPS and network providers through LocationManager, unlike
 * AMap's client, which does its own positioning; the first enabled provider's last known fix is
 * reported at once.
 */
public class AMapLocationClient {
    /** how often the device is asked for a new fix, in ms */
    private static final long UPDATE_INTERVAL = 2000;

    private final Context context;
    private final LocationManager locationManager;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    @SuppressWarnings("MissingPermission")
    public void startLocation() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            notifyListener(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限"));
            return;
        }
        started = true;
        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, deviceListener, Looper.getMainLooper());
                if (last == null) {
                    last = locationManager.getLastKnownLocation(provider);
                }
            }
        }
        if (last != null) {
            deliver(last);
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            stopLocation();
            notifyListener(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES, "定位失败，没有可用的定位方式"));
        }
    }

    public void stopLocation() {
        started = false;
        locationManager.removeUpdates(deviceListener);
    }

    private void deliver(Location location) {
        if (!started) {
            return;
        }
        if (option.isOnceLocation()) {
            stopLocation();
        }
        notifyListener(new AMapLocation(location, cityOf(location)));
    }

    /**
     * The city comes from the platform Geocoder in this stub rather than from AMap's service. A
     * missing locality falls back to the admin area, and no address or any exception gives an
     * empty string.
     */
    private String cityOf(Location location) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                return address.getLocality() != null ? address.getLocality() : String.valueOf(address.getAdminArea());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void notifyListener(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
