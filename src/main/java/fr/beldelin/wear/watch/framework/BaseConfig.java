/*
 * Shared constants for the watch-face framework: product identifiers, preference keys, data paths,
 * shortcut and widget type codes, plus a two-way table between widget type codes and their
 * positions in a list. The table is filled once in a static block. getWidgetIndex reads it from
 * type to position and getWrappedWidget reads it from position back to type. Both fall back to the
 * "none" widget for values the table does not hold. Type codes are not contiguous; the list
 * positions run from 0 to 12 with no gaps.
 */
package fr.beldelin.wear.watch.framework;

import android.util.SparseIntArray;

public class BaseConfig {
    public static final String SKU_BEER = "sku_beer";
    public static final String SKU_CANDY = "sku_candy";
    public static final String SKU_WBEER = "sku_wbeer";
    public static final String SKU_WCANDY = "sku_wcandy";
    public static final String SKU_WCHEESE = "sku_wcheese";
    public static final String SKU_WINE = "sku_wine";
    public static final String SKU_CHEESE = "sku_cheese";
    public static final String SKU_WWINE = "sku_wwine";

    public static final String KEY_LEFTY = "LEFTY";
    public static final String KEY_BURNPROTECT = "BURNPROTECT";

    public static final String KEY_AMBIENT_KEEP = "AMBIENT_KEEP";
    public static final String KEY_HEART_REFRESH = "HEART_REFRESH";
    public static final String KEY_INTERACTIV_MODE = "INTERACTIV_MODE";
    public static final String KEY_WEATHER_REFRESH = "WEATHER_REFRESH";
    public static final String KEY_LEADING_ZERO = "LEADING_ZERO";
    public static final String KEY_SECOND_DOTS = "SECOND_DOTS";
    public static final String KEY_NEEDLES = "NEEDLES";
    public static final String KEY_SMOOTH_ANIM = "SMOOTH_ANIM";
    public static final String KEY_AMBIENT_DECO = "AMBIENT_DECO";
    public static final String KEY_AMBIENT_HIDDEN_CARD = "AMBIENT_HIDDEN_CARD";
    public static final String KEY_TRANSLUCENT_CARD = "TRANSLUCENT_CARD";
    public static final String KEY_BIG_CARD = "BIG_CARD";
    public static final String KEY_AMBIENT_LUMINOSITY = "AMBIENT_LUMINOSITY";

    public static final String KEY_DATE_FORMAT = "DATE_FORMAT";
    public static final String KEY_SMALL_DATE = "SMALL_DATE";
    public static final String KEY_TIMEZONE = "TIMEZONE";
    public static final String KEY_CHECK_WATCH_SDK = "CHECK_WATCH_SDK";

    public static final String KEY_TWELVE_MODE = "TWELVE_MODE";
    public static final String KEY_AMBIENT_FULL = "AMBIENT_FULL";

    public static final String KEY_VIBRATE = "VIBRATE";
    public static final String KEY_VIBRATE_BLUETOOTH = "VIBRATE_BLUETOOTH";
    public static final String KEY_VIBRATE_FROM = "VIBRATE_FROM";
    public static final String KEY_VIBRATE_TO = "VIBRATE_TO";

    public static final String KEY_DIGITAL = "DIGITAL";
    public static final String KEY_DIGITALAMB = "DIGITALAMB";
    public static final String KEY_NEEDLESAMB = "NEEDLESAMB";
    public static final String KEY_BATTERYAMB = "BATTERYAMB";
    public static final String KEY_DATEAMB = "DATEAMB";

    public static final String KEY_SHORTCUT_HIDE = "SHORTCUT_HIDE";
    public static final String KEY_BATT_MOBILE = "BATT_MOBILE";
    public static final String KEY_BATT_WATCH = "BATT_WATCH";
    public static final String KEY_WIDGET_HIDE_BATTERY_M = "WIDGET_HIDE_BATTERY_M";
    public static final String KEY_WIDGET_HIDE_BATTERY_W = "WIDGET_HIDE_BATTERY_W";
    public static final String KEY_WIDGET_COMPLICATION_TINT = "WIDGET_COMPLICATION_TINT";
    public static final String KEY_WIDGET_COMPLICATION_HIDE = "WIDGET_COMPLICATION_HIDE";

    public static final String KEY_WEATHER_UNIT = "WEATHER_UNIT";
    public static final String KEY_DISTANCE_UNIT = "DISTANCE_UNIT";
    public static final String KEY_SCREEN_ON_DURATION = "SCREEN_ON_DURATION";

    public static final String KEY_BRAND_NAME = "BRAND_NAME";
    public static final String KEY_DRIVER_NAME = "DRIVER_NAME";
    public static final String KEY_WEEK_ISO = "WEEK_ISO";
    public static final String KEY_EUROPEAN_DATE = "EUROPEAN_DATE";
    public static final String KEY_FORCED_US_DATE = "FORCED_US_DATE";
    public static final String KEY_HIDE_SECONDS = "HIDE_SECONDS";
    public static final String KEY_LOCKER = "LOCKER";

    /**
     * An int code, not a key string, kept apart from the preference keys above.
     */
    public static final int PERMISSION_TYPE_NOTIFICATION = 1000;

    public static final String PATH_ENDPOINT_WATCH_BATTERY = "/watchbattery";
    public static final String PATH_ENDPOINT_PERMISSION = "/permission";

    public static final String PATH_ENDPOINT_PHONE_END_UPDATE = "/watchfaceend";
    public static final String PATH_ENDPOINT_PHONE_CONFCOMP = "/confcomp";
    public static final String PATH_ENDPOINT_PHONE_CONFSHORTCUT = "/confshortcut";
    public static final String PATH_ENDPOINT_PHONE_BATTERY = "/phonebattery";
    public static final String PATH_ENDPOINT_PHONE_WEATHER = "/phoneweather";
    public static final String PATH_ENDPOINT_PHONE_STEPS = "/phonestepscount";
    public static final String PATH_ENDPOINT_PHONE_CALORIES = "/phonecalories";
    public static final String PATH_ENDPOINT_PHONE_DISTANCE = "/phonedistance";
    public static final String PATH_ENDPOINT_PHONE_GMAIL = "/phonegmail";
    public static final String PATH_ENDPOINT_PHONE_TOUCH_AREAS = "/watchfacetouchareas";
    public static final String PATH_ENDPOINT_PHONE_GO_PREMIUM = "/watchfacepremium";

    public static final String BASE_PATH_WITH_FEATURE = "/watch_face_config/thema";

    /**
     * The short package name from the application is appended to this prefix to form the full
     * store link.
     */
    public static final String PLAY_STORE_APP_URI = "market://details?id=fr.beldelin.wear.watch.";

    public static final int SHORTCUT_FLASHLIGHT = 0;
    public static final int SHORTCUT_SETTINGS = 1;
    public static final int SHORTCUT_TRANSLATE = 2;
    public static final int SHORTCUT_DESKCLOCK = 3;
    public static final int SHORTCUT_TIMER = 4;
    public static final int SHORTCUT_MAPS = 5;
    public static final int SHORTCUT_AGENDA = 6;
    public static final int SHORTCUT_GPLAY = 7;
    public static final int SHORTCUT_STOPWATCH = 8;
    public static final int SHORTCUT_FINDMYPHONE = 9;
    public static final int SHORTCUT_CUSTOM = 10;
    public static final int SHORTCUT_NONE = 11;

    /**
     * Codes 3, 5 and 14 to 17 are unused here, so they have no list position in the table below.
     */
    public static final int WIDGET_TYPE_WEATHER = 0;
    public static final int WIDGET_TYPE_MOBILE = 1;
    public static final int WIDGET_TYPE_RUNNER = 2;
    public static final int WIDGET_TYPE_GMAIL = 4;
    public static final int WIDGET_TYPE_HEART = 6;
    public static final int WIDGET_TYPE_NONE = 7;
    public static final int WIDGET_TYPE_COMPLICATION = 8;
    public static final int WIDGET_TYPE_CALORIES = 9;
    public static final int WIDGET_TYPE_DISTANCE = 10;
    public static final int WIDGET_TYPE_WEEK_OF_YEAR = 11;
    public static final int WIDGET_TYPE_COFFEE = 12;
    public static final int WIDGET_TYPE_WATER = 13;
    public static final int WIDGET_TYPE_WATCH = 18;

    // Maps each widget type to its position in the widget list
    private static final SparseIntArray WIDGET_WRAPPER = new SparseIntArray();

    static {
        // NONE takes position 0, which also matches what getWidgetIndex returns for an unmapped
        // type.
        WIDGET_WRAPPER.put(WIDGET_TYPE_NONE, 0);
        WIDGET_WRAPPER.put(WIDGET_TYPE_COMPLICATION, 1);
        WIDGET_WRAPPER.put(WIDGET_TYPE_WEATHER, 2);
        WIDGET_WRAPPER.put(WIDGET_TYPE_MOBILE, 3);
        WIDGET_WRAPPER.put(WIDGET_TYPE_WATCH, 4);
        WIDGET_WRAPPER.put(WIDGET_TYPE_RUNNER, 5);
        WIDGET_WRAPPER.put(WIDGET_TYPE_CALORIES, 6);
        WIDGET_WRAPPER.put(WIDGET_TYPE_DISTANCE, 7);
        WIDGET_WRAPPER.put(WIDGET_TYPE_GMAIL, 8);
        WIDGET_WRAPPER.put(WIDGET_TYPE_HEART, 9);
        WIDGET_WRAPPER.put(WIDGET_TYPE_WEEK_OF_YEAR, 10);
        WIDGET_WRAPPER.put(WIDGET_TYPE_COFFEE, 11);
        WIDGET_WRAPPER.put(WIDGET_TYPE_WATER, 12);
    }

    // Returns the widget type at the given list position, or none if unknown
    public static int getWrappedWidget(int type) {
        // indexOfValue searches the values linearly, so the array slot found must be turned back
        // into a key with keyAt. Each position is used once, so at most one entry matches.
        int pos = WIDGET_WRAPPER.indexOfValue(type);

        // For example, position 13 is absent, so it returns 7, the none type.
        if (pos == -1) {
            return WIDGET_TYPE_NONE;
        }
        // For example, position 3 is held by key 1, the mobile type, so 1 is returned; position 0
        // returns 7.
        return WIDGET_WRAPPER.keyAt(pos);
    }

    public static int getWidgetIndex(int type) {
        // SparseIntArray.get returns 0 for a missing key, so unmapped types such as 3 or 5 land on
        // position 0, the none widget.
        return WIDGET_WRAPPER.get(type);
    }

    /**
     * There are thirteen entries, one per mapped type, which is also one more than the highest
     * position.
     */
    public static int getWidgetsCount() {
        return WIDGET_WRAPPER.size();
    }
}
