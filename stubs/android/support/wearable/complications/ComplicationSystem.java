/*
 * Stand-in only (no class of this name in the legacy Wearable Support Library): the Wear OS
 * system's complication part, kept small for the stand-ins of this package. It remembers which
 * provider fills each (watch face, complication id) slot in the app's SharedPreferences file
 * "wear_complications" (keys "<watch face>/<id>.provider" and ".type"; provider -1 = "Empty") and
 * computes the data of a handful of system providers (ids as in the library's SystemProviders)
 * from this machine's clock, battery and step-counter sensor.
 */
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ComplicationSystem {
    public static final String PREFS_NAME = "wear_complications";
    static final String APP_NAME = "Wear OS";

    static final int EMPTY = -1;
    static final int WATCH_BATTERY = 1;
    static final int DATE = 2;
    static final int TIME_AND_DATE = 3;
    static final int STEP_COUNT = 4;
    static final int DAY_OF_WEEK = 13;
    private static final int[] PROVIDERS = {WATCH_BATTERY, DATE, TIME_AND_DATE, STEP_COUNT, DAY_OF_WEEK};

    /** Last value of the step-counter sensor (steps since it was reset); 0 until it reports. */
    private static volatile float sSteps;
    private static SensorEventListener sStepListener;

    private ComplicationSystem() {
    }

    static String getProviderName(int provider) {
        switch (provider) {
            case WATCH_BATTERY: return "Watch battery";
            case DATE: return "Date";
            case TIME_AND_DATE: return "Time and date";
            case STEP_COUNT: return "Step count";
            case DAY_OF_WEEK: return "Day of week";
            default: return "Empty";
        }
    }

    private static int[] getProviderTypes(int provider) {
        if (provider == WATCH_BATTERY) {
            return new int[] {ComplicationData.TYPE_RANGED_VALUE, ComplicationData.TYPE_SHORT_TEXT};
        }
        return new int[] {ComplicationData.TYPE_SHORT_TEXT};
    }

    /** The first of the slot's types (the face's order of preference) the provider gives, or 0. */
    static int pickType(int provider, int[] supportedTypes) {
        for (int type : supportedTypes) {
            for (int given : getProviderTypes(provider)) {
                if (type == given) {
                    return type;
                }
            }
        }
        return 0;
    }

    /** The chooser's list: "Empty" first, then the providers giving one of the supported types. */
    static List<Integer> getProvidersFor(int[] supportedTypes) {
        List<Integer> providers = new ArrayList<>();
        providers.add(EMPTY);
        for (int provider : PROVIDERS) {
            if (pickType(provider, supportedTypes) != 0) {
                providers.add(provider);
            }
        }
        return providers;
    }

    /** Sets a default provider for a slot nobody chose yet, if this system has it with that type. */
    public static void setDefaultProvider(Context context, ComponentName watchFace, int id, int provider, int type) {
        String key = key(watchFace, id);
        if (!prefs(context).contains(key + ".provider") && pickType(provider, new int[] {type}) != 0) {
            setProvider(context, watchFace, id, provider, type);
        }
    }

    static void setProvider(Context context, ComponentName watchFace, int id, int provider, int type) {
        String key = key(watchFace, id);
        prefs(context).edit().putInt(key + ".provider", provider).putInt(key + ".type", type).apply();
    }

    /** The provider of a slot, or null when none or "Empty" was chosen. */
    static ComplicationProviderInfo getProviderInfo(Context context, ComponentName watchFace, int id) {
        int provider = prefs(context).getInt(key(watchFace, id) + ".provider", EMPTY);
        return provider == EMPTY ? null : new ComplicationProviderInfo(APP_NAME, getProviderName(provider));
    }

    /** Fresh data for a slot from its provider. */
    public static ComplicationData getData(Context context, ComponentName watchFace, int id) {
        SharedPreferences prefs = prefs(context);
        String key = key(watchFace, id);
        if (!prefs.contains(key + ".provider")) {
            return new ComplicationData.Builder(ComplicationData.TYPE_NOT_CONFIGURED).build();
        }
        int provider = prefs.getInt(key + ".provider", EMPTY);
        int type = prefs.getInt(key + ".type", ComplicationData.TYPE_EMPTY);
        Locale locale = Locale.getDefault();
        Date now = new Date();
        switch (provider) {
            case WATCH_BATTERY:
                Intent battery = context.getApplicationContext()
                        .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level < 0 || scale <= 0) {
                    return new ComplicationData.Builder(ComplicationData.TYPE_NO_DATA).build();
                }
                int percent = Math.round(level * 100f / scale);
                return new ComplicationData.Builder(type)
                        .setValue(percent).setMinValue(0).setMaxValue(100)
                        .setShortText(ComplicationText.plainText(percent + "%"))
                        .build();
            case DATE:
                return shortText(new SimpleDateFormat("d", locale).format(now), null);
            case DAY_OF_WEEK:
                return shortText(new SimpleDateFormat("EEE", locale).format(now), null);
            case TIME_AND_DATE:
                String time = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm";
                return shortText(new SimpleDateFormat(time, locale).format(now),
                        new SimpleDateFormat("MMM d", locale).format(now));
            case STEP_COUNT:
                listenToSteps(context);
                return shortText(String.valueOf((long) sSteps), null);
            default:
                return new ComplicationData.Builder(ComplicationData.TYPE_EMPTY).build();
        }
    }

    private static ComplicationData shortText(String text, String title) {
        return new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                .setShortText(ComplicationText.plainText(text))
                .setShortTitle(title == null ? null : ComplicationText.plainText(title))
                .build();
    }

    private static synchronized void listenToSteps(Context context) {
        if (sStepListener != null) {
            return;
        }
        SensorManager sensorManager =
                (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounter == null) {
            return;
        }
        sStepListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                sSteps = event.values[0];
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensorManager.registerListener(sStepListener, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(ComponentName watchFace, int id) {
        return watchFace.flattenToShortString() + "/" + id;
    }
}
