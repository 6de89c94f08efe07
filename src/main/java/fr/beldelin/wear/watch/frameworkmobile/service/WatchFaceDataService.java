/*
 * Routes messages from the watch face by path under the application's feature path. They lead to
 * premium sync, permission or fitness-connection requests, or storing the watch battery level with
 * monthly usage and daily topic bookkeeping. The rest run data sequences that answer requests for
 * phone battery, weather, steps, calories, distance and Gmail counts. Each sequence client is
 * created on its first request and reused for the life of the service instance. Paths that match
 * no branch are ignored.
 */
package fr.beldelin.wear.watch.frameworkmobile.service;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.firebase.messaging.FirebaseMessaging;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.activity.FitRequestActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.PermissionRequestActivity;
import fr.beldelin.wear.watch.frameworkmobile.data.AbstractDataSequence;
import fr.beldelin.wear.watch.frameworkmobile.data.BatterySequence;
import fr.beldelin.wear.watch.frameworkmobile.data.CaloriesSequence;
import fr.beldelin.wear.watch.frameworkmobile.data.DistanceSequence;
import fr.beldelin.wear.watch.frameworkmobile.data.FitSequence;
import fr.beldelin.wear.watch.frameworkmobile.data.GmailSequence;
import fr.beldelin.wear.watch.frameworkmobile.data.WeatherSequence;

import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * Data from watch face comes from here.
 */
public class WatchFaceDataService extends WearableListenerService {

    private static final String TAG = "WatchFaceDataService";

    /**
     * Each client stays null until its matching path first arrives.
     */
    private AbstractDataSequence mBatteryClient;
    private AbstractDataSequence mWeatherClient;
    private AbstractDataSequence mFitClient;
    private AbstractDataSequence mCaloriesClient;
    private AbstractDataSequence mDistanceClient;
    private AbstractDataSequence mGmailClient;

    /**
     * WATCH_BATTERY_KEY is written to the default preferences, the two LAST_ keys to the private
     * "USAGE_PREF" file, and the latitude and longitude keys by saveLocation.
     */
    public static final String WATCH_BATTERY_KEY = "WATCH_BATTERY";
    public static final String WEATHER_PROVIDER_KEY = "WEATHER_PROVIDER";
    public static final String WEATHER_LAST_UPDATE_KEY = "WEATHER_LAST_UPDATE";
    public static final String WEATHER_LAST_RESULT_KEY = "WEATHER_LAST_RESULT";
    public static final String WEATHER_POSITION_MANUAL_KEY = "WEATHER_POSITION_MANUAL";
    public static final String WEATHER_POSITION_LAT_KEY = "WEATHER_POSITION_LAT";
    public static final String WEATHER_POSITION_LON_KEY = "WEATHER_POSITION_LON";
    public static final String LAST_USAGE_KEY = "LAST_USAGE";
    public static final String LAST_TOPIC_SUBSCRIPTION_KEY = "LAST_TOPIC_SUBSCRIPTION";

    /**
     * Key in the permission message's DataMap that holds the requested widget type.
     */
    private static final String EXTRA_WIDGET_ID = "widget_id";

    /**
     * It is static, so it can be called without a service instance. It writes to the preferences
     * returned by AbstractMobileApplication.getPrefs(), and a single apply() stores both
     * coordinates in one asynchronous edit.
     */
    public static void saveLocation(float latitude, float longitude) {
        SharedPreferences pref = AbstractMobileApplication.getInstance().getPrefs();
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(WEATHER_POSITION_LAT_KEY, latitude);
        editor.putFloat(WEATHER_POSITION_LON_KEY, longitude);
        editor.apply();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        Logger.d(TAG, "onMessageReceived: " + path);

        // Each path is compared with the feature path plus a fixed suffix. For example, feature
        // path "/x" matches "/x/phoneweather".
        String applicationPath = AbstractMobileApplication.getInstance().getFeaturePath();

        if (path.equals(applicationPath + "/watchfacepremium")) {
            // Premium
            InAppPremiumManager.savePremium(getApplicationContext());

            // Premium is saved before the local broadcast, so in-process receivers of
            // "PREMIUM_SYNC" already see the new state.
            Intent premiumSyncIntent = new Intent("PREMIUM_SYNC");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(premiumSyncIntent);
        } else if (path.equals(applicationPath + "/watchfaceend")) {
            // Watch face no longer displayed
            Logger.d(TAG, "onMessageReceived: Watch face no longer displayed");
        } else if (path.equals(applicationPath + "/permission")) { // Permission request
            DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());

            // A missing key gives WIDGET_TYPE_NONE, which is only logged. Runner, calories and
            // distance go to the fitness connection flow, and any other id to the permission
            // request.
            int requestId = dataMap.getInt(EXTRA_WIDGET_ID, BaseConfig.WIDGET_TYPE_NONE);

            switch (requestId) {
                // Fit based requests
                case BaseConfig.WIDGET_TYPE_RUNNER:
                case BaseConfig.WIDGET_TYPE_CALORIES:
                case BaseConfig.WIDGET_TYPE_DISTANCE:
                    FitRequestActivity.askForConnection(this, requestId);
                    break;
                case BaseConfig.WIDGET_TYPE_NONE:
                    Logger.d(TAG, "Requesting for none...");
                    break;
                default:
                    PermissionRequestActivity.askForPermission(this, requestId);
            }
        } else if (path.equals(applicationPath + "/watchbattery")) { // Watch battery
            byte[] data = messageEvent.getData();

            // An empty payload skips the battery value and all usage tracking. getFloat reads the
            // first four bytes as a big-endian float, so a non-empty payload needs at least four
            // bytes.
            if (data.length != 0) { // Battery data
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();

                float batteryLevel = ByteBuffer.wrap(messageEvent.getData()).getFloat();
                editor.putFloat(WATCH_BATTERY_KEY, batteryLevel);
                editor.apply();

                SharedPreferences pref2 = getSharedPreferences("USAGE_PREF", MODE_PRIVATE);
                SharedPreferences.Editor editor2 = pref2.edit();

                // Check usage
                Calendar calendar = Calendar.getInstance();
                long now = System.currentTimeMillis();
                calendar.setTimeInMillis(now);

                // Calendar.MONTH is zero-based, with January as 0, hence the +1 in the event name.
                int actualMonth = calendar.get(Calendar.MONTH);

                Calendar lastCalendar = Calendar.getInstance();
                long lastUsage = pref2.getLong(LAST_USAGE_KEY, 0L);
                Logger.d(TAG, "onMessageReceived: lastUsage = " + lastUsage);
                Logger.d(TAG, "onMessageReceived: now = " + now);

                // -1 never equals a real month, so the first message with no stored usage always
                // logs.
                int lastMonth = -1;

                if (lastUsage != 0) {
                    lastCalendar.setTimeInMillis(lastUsage);
                    lastMonth = lastCalendar.get(Calendar.MONTH);
                }

                Logger.d(TAG, "onMessageReceived: newMonth = " + actualMonth);
                Logger.d(TAG, "onMessageReceived: lastMonth = " + lastMonth);

                // Only the month is compared, not the year. Usage in June then July logs "month7",
                // but March followed by March a year later logs nothing.
                if (actualMonth != lastMonth) {
                    Logger.d(TAG, "onMessageReceived: Usage logged!");

                    Firebase.getInstance().logEvent("usage", "month" + (actualMonth + 1));
                }

                // The timestamp is updated on every battery message, so each check compares
                // against the previous message.
                editor2.putLong(LAST_USAGE_KEY, now);

                long lastSubscription = pref2.getLong(LAST_TOPIC_SUBSCRIPTION_KEY, 0L);
                Logger.d(TAG, "onMessageReceived: lastSubscription = " + lastSubscription);
                Logger.d(TAG, "onMessageReceived: now = " + now);

                // After 1 day
                if (now - lastSubscription > 24 * 60 * 60 * 1000) {
                    Logger.d(TAG, "onMessageReceived: Topic subscription!");
                    FirebaseMessaging.getInstance().subscribeToTopic(MyFirebaseMessagingService.TOPIC_SUBSCRIPTION_NAME);

                    editor2.putLong(LAST_TOPIC_SUBSCRIPTION_KEY, now);
                }

                // One apply() commits both the usage timestamp and, when set, the subscription
                // time.
                editor2.apply();
            }
        } else if (path.equals(applicationPath + "/phonebattery")) { // Request Battery
            // Created once and then reused, so repeated requests call execute on the same sequence
            // object.
            if (mBatteryClient == null) {
                mBatteryClient = new BatterySequence(this);
            }

            mBatteryClient.execute();
        } else if (path.equals(applicationPath + "/phoneweather")) { // Request Weather
            if (mWeatherClient == null) {
                mWeatherClient = new WeatherSequence(this, false);
            }

            mWeatherClient.execute();
        } else if (path.equals(applicationPath + "/phonestepscount")) { // Request Steps Count
            if (mFitClient == null) {
                mFitClient = new FitSequence(this);
            }

            mFitClient.execute();
        } else if (path.equals(applicationPath + "/phonecalories")) { // Request Calories Count
            if (mCaloriesClient == null) {
                mCaloriesClient = new CaloriesSequence(this);
            }

            mCaloriesClient.execute();
        } else if (path.equals(applicationPath + "/phonedistance")) { // Request Distance Count
            if (mDistanceClient == null) {
                mDistanceClient = new DistanceSequence(this);
            }

            mDistanceClient.execute();
        } else if (path.equals(applicationPath + "/phonegmail")) { // Request Gmail Inbox Count
            if (mGmailClient == null) {
                mGmailClient = new GmailSequence(this);
            }

            mGmailClient.execute();
        }
    }
}
