/*
 * Downloads an XML location forecast for a latitude and longitude and copies a temperature, its
 * unit and a weather symbol number into a YrWeatherData. Parsing streams through the document and
 * stops as soon as both the temperature and the symbol are set, so only the earliest entries are
 * read. Network and parse errors are logged, not thrown, and whatever was filled in so far is
 * returned. Callers tell a usable result apart with isValid.
 */
package fr.beldelin.wear.watch.frameworkmobile.weather.yr;

import android.location.Criteria;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.utils.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A weather provider for Yr
 */
public class YrWeather {
    private static final String TAG = "YrWeather";

    /**
     * Criteria asking for low power, coarse accuracy and no cost.
     */
    private static Criteria sLocationCriteria;
    /**
     * One namespace-aware factory is created once, and each request gets its own parser from it.
     */
    private static XmlPullParserFactory sXmlPullParserFactory;

    static {
        sLocationCriteria = new Criteria();
        sLocationCriteria.setPowerRequirement(Criteria.POWER_LOW);
        sLocationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        sLocationCriteria.setCostAllowed(false);

        try {
            sXmlPullParserFactory = XmlPullParserFactory.newInstance();
            sXmlPullParserFactory.setNamespaceAware(true);
        } catch (XmlPullParserException e) {
            Logger.e(TAG, "static initializer: Could not instantiate XmlPullParserFactory", e);
        }
    }

    /**
     * Always returns an object. On failure, the fields that were not reached keep their invalid
     * markers.
     */
    public static YrWeatherData getWeatherDataForLocation(String latitude, String longitude) {
        YrWeatherData weatherData = new YrWeatherData();

        XmlPullParser parser;
        HttpURLConnection connection = null;
        InputStreamReader reader;

        // Latitude and longitude are inserted into the query exactly as given, without encoding.
        StringBuilder urlBuilder = new StringBuilder(buildWeatherQueryUrl(latitude, longitude));

        try {
            connection = Utils.openUrlConnection(urlBuilder.toString());

            parser = sXmlPullParserFactory.newPullParser();
            // The reader uses the default charset.
            reader = new InputStreamReader(connection.getInputStream());

            parser.setInput(reader);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Several temperature elements can appear before the first symbol. Each one
                // overwrites the last, so the value kept is the last one seen before both fields
                // are set.
                if (eventType == XmlPullParser.START_TAG) {
                    if ("temperature".equals(parser.getName())) {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (("value").equals(parser.getAttributeName(i))) {
                                weatherData.temperature = Float.parseFloat(parser.getAttributeValue(i));
                            } else if (("unit").equals(parser.getAttributeName(i))) {
                                // celsius becomes true only when the unit attribute is exactly
                                // "celsius". Any other unit leaves it false.
                                weatherData.celsius = "celsius".equals(parser.getAttributeValue(i));
                            }
                        }
                    }

                    if ("symbol".equals(parser.getName())) {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (("number").equals(parser.getAttributeName(i))) {
                                // The symbol number is stored raw. YrWeatherData maps it later and
                                // folds codes above 100.
                                weatherData.conditionCode = Integer.parseInt(parser.getAttributeValue(i));
                            }
                        }
                    }
                }

                // The check runs after every event, so the loop ends right after the second of the
                // two values is found, not at the end of the document.
                if (weatherData.isValid()) {
                    break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Logger.e(TAG, "getWeatherDataForLocation: Error parsing weather data", e);
        } catch (MalformedURLException e) {
            Logger.e(TAG, "getWeatherDataForLocation: Invalid url", e);
        } catch (IOException e) {
            Logger.e(TAG, "getWeatherDataForLocation: Error reading weather data", e);
        } finally {
            // Runs on every path, including errors, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return weatherData;
    }

    private static String buildWeatherQueryUrl(String latitude, String longitude) {
        return "https://api.met.no/weatherapi/locationforecast/2.0/classic?lat=" + latitude + "&lon=" + longitude;
    }
}
