/*
 * Stand-in for the AMap services SDK's LocalWeatherForecastResult (not served by any registry): only the type,
 * as the app asks for live weather alone.
 */
package com.amap.api.services.weather;

public class LocalWeatherForecastResult {
}
