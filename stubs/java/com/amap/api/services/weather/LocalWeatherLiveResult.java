/*
 * Stand-in for the AMap services SDK's LocalWeatherLiveResult (not served by any registry).
 */
package com.amap.api.services.weather;

public class LocalWeatherLiveResult {
    private final LocalWeatherLive live;

    LocalWeatherLiveResult(LocalWeatherLive live) {
        this.live = live;
    }

    public LocalWeatherLive getLiveResult() {
        return live;
    }
}
