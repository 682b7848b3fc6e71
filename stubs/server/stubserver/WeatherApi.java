/*
 * Part of the replacement server (see StubServer): the live-weather service the AMap stand-in asks
 * (weather.example), by city from weather.json.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class WeatherApi {
    private WeatherApi() {
    }

    static void register() {
        StubServer.route("/v3/weather/weatherInfo", WeatherApi::live);
    }

    private static void live(Exchange ex) throws Exception {
        String city = String.valueOf(ex.param("city"));
        JSONObject weather = Data.json("weather.json").optJSONObject(city);
        JSONArray lives = new JSONArray();
        if (weather != null) {
            lives.put(new JSONObject(weather.toString()).put("city", city));
        }
        ex.json(new JSONObject().put("status", "1").put("count", String.valueOf(lives.length())).put("lives", lives));
    }
}
