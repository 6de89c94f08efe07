/*
 * Downloads the current weather for a latitude and longitude from OpenWeatherMap, in metric
 * units, and copies the temperature (main.temp, in degrees Celsius) and the condition id
 * (weather[0].id) into an OwmWeatherData. Network and parse errors are logged, not thrown, and
 * give null.
 */
package fr.beldelin.wear.watch.frameworkmobile.weather.owm;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A weather provider for OpenWeatherMap
 */
public class OwmWeather {
    private static final String TAG = "OwmWeather";

    /**
     * Returns null when the service could not be reached or answered without the two values.
     */
    public static OwmWeatherData getWeatherDataForLocation(String latitude, String longitude, String appId) {
        HttpURLConnection connection = null;
        try {
            connection = Utils.openUrlConnection(buildWeatherQueryUrl(latitude, longitude, appId));

            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            JSONObject json = new JSONObject(builder.toString());
            OwmWeatherData weatherData = new OwmWeatherData();
            weatherData.temperature.setTemp((float) json.getJSONObject("main").getDouble("temp"));
            weatherData.currentCondition.setWeatherId(json.getJSONArray("weather").getJSONObject(0).getInt("id"));
            return weatherData;
        } catch (JSONException e) {
            Logger.e(TAG, "getWeatherDataForLocation: Error parsing weather data", e);
        } catch (IOException e) {
            Logger.e(TAG, "getWeatherDataForLocation: Error reading weather data", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String buildWeatherQueryUrl(String latitude, String longitude, String appId) {
        return "https://api.openweathermap.org/data/2.5/weather?lat=" + latitude + "&lon=" + longitude
                + "&appid=" + appId + "&units=metric";
    }
}
