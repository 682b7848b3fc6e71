/*
 * Stand-in for the AMap services SDK's WeatherSearch (not served by any registry): asks the weather service
 * (the replacement server at weather.example) for the live weather of the query's city on a background
 * thread and answers on the main thread with code 1000, 1804 (network error) or 1901 (no such city).
 */
package com.amap.api.services.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherSearch {
    /**
     * Searches go to this server rather than to AMap's weather service, and they carry no key.
     */
    static final String SERVICE = "http://weather.example/v3/weather/weatherInfo";
    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_NETWORK_ERROR = 1804;
    public static final int CODE_INVALID_PARAMS = 1901;

    public interface OnWeatherSearchListener {
        void onWeatherLiveSearched(LocalWeatherLiveResult result, int rCode);

        void onWeatherForecastSearched(LocalWeatherForecastResult result, int rCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnWeatherSearchListener listener;
    private WeatherSearchQuery query;

    public WeatherSearch(Context context) {
    }

    public void setOnWeatherSearchListener(OnWeatherSearchListener listener) {
        this.listener = listener;
    }

    public void setQuery(WeatherSearchQuery query) {
        this.query = query;
    }

    /**
     * The query's type is ignored, so every search asks for live weather and answers through
     * onWeatherLiveSearched. In AMap, a forecast query answers through onWeatherForecastSearched
     * instead.
     */
    public void searchWeatherAsyn() {
        final WeatherSearchQuery q = query;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocalWeatherLive live = null;
                int code;
                try {
                    JSONArray lives = new JSONObject(get(SERVICE + "?extensions=base&city=" + URLEncoder.encode(q.getCity(), "UTF-8")))
                            .getJSONArray("lives");
                    if (lives.length() > 0) {
                        JSONObject first = lives.getJSONObject(0);
                        live = new LocalWeatherLive(first.getString("city"), first.getString("weather"));
                        code = CODE_SUCCESS;
                    } else {
                        code = CODE_INVALID_PARAMS;
                    }
                } catch (Exception e) {
                    code = CODE_NETWORK_ERROR;
                }
                final LocalWeatherLiveResult result = live == null ? null : new LocalWeatherLiveResult(live);
                final int rCode = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onWeatherLiveSearched(result, rCode);
                        }
                    }
                });
            }
        }).start();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
