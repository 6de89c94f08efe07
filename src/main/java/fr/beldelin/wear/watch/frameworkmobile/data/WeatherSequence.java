/*
 * Finds a position, fetches current weather for it, and delivers one packed integer to the watch
 * and to any active widget. execute first reuses the last stored result if it is under a minute
 * old. Otherwise it picks manual or stored coordinates, or asks the fused location provider for a
 * fix, racing a fresh update against a two-second fallback to the last known position. Either path
 * starts a JSONWeatherTask, which queries the chosen provider in the background, packs temperature
 * and condition, caches them in default shared preferences and hands the value to finalizeWeather.
 */
package fr.beldelin.wear.watch.frameworkmobile.data;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.service.WatchFaceDataService;
import fr.beldelin.wear.watch.frameworkmobile.utils.PreferenceHelper;
import fr.beldelin.wear.watch.frameworkmobile.weather.owm.OwmWeather;
import fr.beldelin.wear.watch.frameworkmobile.weather.owm.OwmWeatherData;
import fr.beldelin.wear.watch.frameworkmobile.weather.yr.YrWeather;
import fr.beldelin.wear.watch.frameworkmobile.weather.yr.YrWeatherData;
import fr.beldelin.wear.watch.frameworkmobile.widget.WatchFaceWidget;
import fr.beldelin.wear.watch.frameworkmobile.widget.WatchFaceWidgetInstance;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;

public class WeatherSequence extends AbstractDataSequence {

    private static final String TAG = "WeatherSequence";

    /**
     * These values are stored under the WEATHER_PROVIDER preference; any value other than
     * WEATHER_PROVIDER_YR takes the OWM branch in JSONWeatherTask.
     */
    public static final int WEATHER_PROVIDER_OWM = 0;
    public static final int WEATHER_PROVIDER_YR = 1;
    public static final int WEATHER_PROVIDER_DEFAULT = WEATHER_PROVIDER_OWM;

    /**
     * Delay avoiding multiple call to get weather data
     */
    private static final long THRESHOLD_MILLIS = 60000;

    /**
     * True from the moment a location update is requested until either the location callback or
     * the two-second fallback thread claims it. Whichever clears it first triggers the weather
     * fetch, and the other backs off.
     */
    boolean mLocationRequestRunning = false;

    /**
     * When false, execute never asks for a live fix and relies on coordinates already saved in
     * preferences.
     */
    private final boolean mUseGpsLocation ;
    private final LocationCallback mLocationCallBack;
    /**
     * Widget users skip every message to the watch, including the noperm reply, and only refresh
     * the widget.
     */
    private final boolean mIsWidgetUser;

    /**
     * Always requests GPS-based location, and runs on a background thread so location and
     * preference work stays off the caller.
     */
    public static void updateNow() {
        AbstractApplication app = AbstractApplication.getInstance();
        WeatherSequence sequence = new WeatherSequence(app.getApplicationContext(), true);
        new UpdateNowThread(sequence).start();
    }

    public WeatherSequence(Context context, boolean useGpsLocation) {
        this(context, useGpsLocation, false);
    }

    public WeatherSequence(Context context, boolean useGpsLocation, boolean isWidgetUser) {
        super(context, TAG);
        mIsWidgetUser = isWidgetUser;
        mUseGpsLocation = useGpsLocation;
        // The callback is kept in a field so that the same instance can be removed later by the
        // fallback thread and by dispose.
        mLocationCallBack = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                List<Location> locations = locationResult.getLocations();
                if(locations.size() > 0) {
                    // Clearing the flag first makes a pending fallback thread abort. The list runs
                    // oldest to newest, so the last entry is the freshest fix.
                    mLocationRequestRunning = false;
                    Location location = locations.get(locations.size()-1);
                    Logger.d(TAG, "onLocationResult: latitude=" + location.getLatitude() + " longitude=" + location.getLongitude());
                    // Must remove current callbacks to avoid multiple requests
                    LocationServices.getFusedLocationProviderClient(mContext).removeLocationUpdates(this);
                    WatchFaceDataService.saveLocation((float)location.getLatitude(), (float)location.getLongitude());
                    new JSONWeatherTask(mContext, WeatherSequence.this).execute(location.getLatitude()+"", location.getLongitude()+"");
                }
            }
        };
    }

    @Override
    public void execute() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // A missing timestamp reads as 0, so the first run always fetches. With lastSend 100000
        // and now 150000, the 50000 ms gap is within the one-minute threshold and the cached
        // result is reused.
        long lastSend = sharedPreferences.getLong("WEATHER_LAST_UPDATE", 0);
        long now = System.currentTimeMillis();
        Logger.d(TAG, "retrieve: weather lastClickMillis = " + lastSend);
        Logger.d(TAG, "retrieve: weather now = " + now);
        if(now - lastSend <= THRESHOLD_MILLIS) {
            Logger.d(TAG, "retrieve: weather use stored!!");

            // Use last saved value
            int weatherData = sharedPreferences.getInt("WEATHER_LAST_RESULT", 0);
            // The cached value is resent without a network call, so the watch still gets an answer
            // to every request inside the window.
            finalizeWeather(weatherData);

        } else {
            Logger.d(TAG, "retrieve: weather exec!!");

            boolean weatherManual = PreferenceHelper.isWeatherManual(mContext.getApplicationContext());
            Logger.d(TAG, "retrieve: location weatherManual="+ weatherManual);

            // Missing stored coordinates read as 0, and 0/0 is treated below as no known position.
            float latitude = sharedPreferences.getFloat("WEATHER_POSITION_LAT", 0f);
            Logger.d(TAG, "retrieve: location lat="+latitude);
            float longitude = sharedPreferences.getFloat("WEATHER_POSITION_LON", 0f);
            Logger.d(TAG, "retrieve: location lon="+longitude);

            // Manual mode uses the stored coordinates as they are, without checking for 0/0.
            if(weatherManual) {
                Logger.d(TAG, "retrieve: Manual location latitude="+latitude + " longitude="+longitude);
                new JSONWeatherTask(mContext, this).execute(latitude + "", longitude + "");

            } else if(!mUseGpsLocation) {
                Logger.d(TAG, "retrieve: Without gps location latitude="+latitude + " longitude="+longitude);
                // Without GPS and without any stored position there is nothing to query, so the
                // watch is told noperm instead.
                if(latitude == 0f && longitude == 0f) {
                    if(!mIsWidgetUser) {
                        send(AbstractMobileApplication.getInstance().getFeaturePath() + "/phoneweather", "noperm".getBytes());
                    }
                } else {
                    new JSONWeatherTask(mContext, this).execute(latitude + "", longitude + "");
                }
            } else if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Reached only when neither fine nor coarse location is granted; either one is
                // enough to continue.
                Logger.d(TAG, "retrieve: Permission not granted!");
                if(!mIsWidgetUser) {
                    send(AbstractMobileApplication.getInstance().getFeaturePath() + "/phoneweather", "noperm".getBytes());
                }
            } else {
                Logger.d(TAG, "retrieve: Permission is granted!");
                FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
                // The last known position is read asynchronously while a fresh update is requested
                // below, so both run at once.
                fusedLocationClient.getLastLocation()
                        .addOnCompleteListener(task -> {
                            // Starts from the stored coordinates, then prefers the fused last
                            // location and falls back to the GPS provider's last known location.
                            float lastLatitude = latitude;
                            float lastLongitude = longitude;
                            if (task.isSuccessful() && task.getResult() != null) {
                                Location location = task.getResult();
                                lastLatitude = (float)location.getLatitude();
                                lastLongitude = (float)location.getLongitude();
                                Logger.d(TAG, "retrieve: last fused location latitude=" + lastLatitude + " longitude=" + lastLongitude);
                            }else {
                                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if(location != null) {
                                    lastLatitude = (float)location.getLatitude();
                                    lastLongitude = (float)location.getLongitude();
                                    Logger.d(TAG, "retrieve: last gps location latitude=" + lastLatitude + " longitude=" + lastLongitude);
                                }
                            }

                            // without any known position, only the location request gives one
                            if(mLocationRequestRunning && (lastLatitude != 0f || lastLongitude != 0f)) {
                                Logger.d(TAG, "retrieve: wait for updates...");
                                float currentLatitude = lastLatitude;
                                float currentLongitude = lastLongitude;
                                // After two seconds, if the fresh fix still has not arrived, this
                                // thread cancels the update request and uses the last known
                                // position. The copies above are needed because the lambda can
                                // only capture effectively final values.
                                new Thread(() -> {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        Logger.e(TAG, "run: interrupted", e);
                                    }

                                    if(!mLocationRequestRunning) {
                                        Logger.d(TAG, "run: Run weather with last known location aborted, a new location was found");
                                        return;
                                    }
                                    Logger.d(TAG, "run: Run weather with last known location...");
                                    mLocationRequestRunning = false;
                                    LocationServices.getFusedLocationProviderClient(mContext).removeLocationUpdates(mLocationCallBack);
                                    WatchFaceDataService.saveLocation(currentLatitude, currentLongitude);
                                    // Inside these lambdas, this still refers to the enclosing
                                    // WeatherSequence.
                                    new JSONWeatherTask(mContext, this).execute(currentLatitude + "", currentLongitude + "");
                                }).start();
                            }
                        });

                // The listener above reads this flag, so a fallback is only scheduled while a
                // request is outstanding.
                mLocationRequestRunning = true;
                // Request new update
                LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
                        .setMinUpdateIntervalMillis(5000)
                        .build();
                // Requests high-accuracy updates with a one-second interval and a five-second
                // minimum interval. Callbacks arrive on the main looper until
                // removeLocationUpdates is called.
                LocationServices.getFusedLocationProviderClient(mContext).requestLocationUpdates(locationRequest, mLocationCallBack, Looper.getMainLooper());
            }

        }
    }

    public static int convertFahrenheitToCelsius(float fahrenheit) {
        // Rounds to the nearest whole degree: 50 °F gives 18 / 1.8 = 10, and 0 °F gives about
        // -17.8, which rounds to -18.
        return Math.round((fahrenheit - 32) / 1.8f);
    }

    /**
     * Removes the location callback so pending updates stop if the sequence is abandoned before a
     * fix arrives.
     */
    public void dispose() {
        LocationServices.getFusedLocationProviderClient(mContext).removeLocationUpdates(mLocationCallBack);
    }

    /**
     * Sends the packed value as a four-byte big-endian int under /phoneweather, then asks any
     * active widget to redraw through a local broadcast.
     */
    private void finalizeWeather(int weatherData) {

        if(!mIsWidgetUser) {
            send(AbstractMobileApplication.getInstance().getFeaturePath() + "/phoneweather", ByteBuffer.allocate(4).putInt(
                    weatherData).array());
        }

        // Update widget
        if (WatchFaceWidget.isAnyWidgetActive(mContext)) {
            Logger.d(TAG, "finalizeWeather: Widget should be updated!");
            Intent intent = new Intent(WatchFaceWidgetInstance.getWidgetDrawAction());
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).
                    sendBroadcast(intent);
        }else {
            Logger.d(TAG, "finalizeWeather: No Widget to update!");
        }
    }

    /**
     * Holds its context and sequence only weakly, so a pending network call keeps neither alive;
     * if the sequence is gone, the result is dropped.
     */
    private static class JSONWeatherTask extends AsyncTask<String, Void, SimpleWeatherData> {
        private final WeakReference<Context> mContextRef;
        private final WeakReference<WeatherSequence> mSequenceRef;

        JSONWeatherTask(Context context, WeatherSequence sequence) {
            mContextRef = new WeakReference<>(context);
            mSequenceRef = new WeakReference<>(sequence);
        }

        @Override
        protected SimpleWeatherData doInBackground(String[] params) {

            String latitude = params[0];
            String longitude = params[1];

            Context context = mContextRef.get();
            // Without a context the preference cannot be read, so the default provider is used.
            int weatherProvider = WEATHER_PROVIDER_DEFAULT;
            if(context != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                weatherProvider = sharedPreferences.getInt("WEATHER_PROVIDER", WEATHER_PROVIDER_DEFAULT);
            }

            if(weatherProvider == WEATHER_PROVIDER_YR) {
                YrWeatherData weatherData = YrWeather.getWeatherDataForLocation(latitude, longitude);
                // A missing or invalid response yields null, which onPostExecute ignores, leaving
                // the watch without an update.
                if(weatherData == null || !weatherData.isValid()) {
                    return null;
                }
                SimpleWeatherData data = new SimpleWeatherData();
                // Temperatures are normalised to Celsius before packing.
                if(weatherData.celsius) {
                    data.mTemp = weatherData.temperature;
                }else {
                    data.mTemp = convertFahrenheitToCelsius(weatherData.temperature);
                }
                data.mWeatherId = weatherData.getConditionId();
                return data;

            } else {
                // Unlike the Yr branch, no unit conversion happens here.
                OwmWeatherData weatherData = OwmWeather.getWeatherDataForLocation(latitude, longitude, AbstractMobileApplication.getInstance().getOwmId());

                if(weatherData == null) {
                    return null;
                }

                SimpleWeatherData data = new SimpleWeatherData();
                data.mTemp = weatherData.temperature.getTemp();
                data.mWeatherId = weatherData.currentCondition.getWeatherId();

                return data;
            }
        }

        @Override
        protected void onPostExecute(SimpleWeatherData weather) {
            super.onPostExecute(weather);

            WeatherSequence sequence = mSequenceRef.get();
            // If the sequence has been collected, nothing is cached or sent.
            if(sequence == null) return;

            Logger.d(TAG, "onPostExecute: weather = " + weather);
            if(weather == null) {
                return;
            }
            Logger.d(TAG, "onPostExecute: weather Temp = " + weather.mTemp);
            Logger.d(TAG, "onPostExecute: weather Condition = " + weather.mWeatherId);

            // Encoded as the temperature in tenths of a degree times 1000, plus the condition id
            // (minus the condition id when the temperature is negative)
            int weatherData;
            // For 21.5° with condition 800 this gives 215 * 1000 + 800 = 215800. For -3.2° it
            // gives -32 * 1000 - 800 = -32800.
            if(weather.mTemp < 0) {
                weatherData = ((int)(weather.mTemp * 10))*1000 - weather.mWeatherId;
            }else {
                weatherData = ((int)(weather.mTemp * 10))*1000 + weather.mWeatherId;
            }

            // The timestamp and value stored here are what execute reuses within the one-minute
            // threshold; without a context they are not stored.
            Context context = mContextRef.get();
            if(context != null) {
                long now = System.currentTimeMillis();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("WEATHER_LAST_UPDATE", now);
                editor.putInt("WEATHER_LAST_RESULT", weatherData);
                editor.apply();
            }

            sequence.finalizeWeather(weatherData);
        }
    }

    /**
     * Carries the temperature and condition id from doInBackground to onPostExecute; both default
     * to 0.
     */
    public static class SimpleWeatherData {
        float mTemp = 0f;
        int mWeatherId = 0;
    }
}
