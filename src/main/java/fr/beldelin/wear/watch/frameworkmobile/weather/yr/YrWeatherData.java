/*
 * Holds a temperature, a unit flag and a forecast symbol code, with sentinel values that mark
 * fields not yet read. isValid reports whether both the temperature and the code were set. The two
 * getters turn the code into a numeric condition id and a text label through parallel switches,
 * folding codes above 100 onto the case of their base code.
 */
package fr.beldelin.wear.watch.frameworkmobile.weather.yr;

/**
 * A simple class to hold the weather forecasts from Yr
 */
public class YrWeatherData {
    /**
     * -1000 cannot be a real air temperature, so it marks an unread value. -1 has no case in
     * either switch.
     */
    public static final float INVALID_TEMPERATURE = -1000;
    public static final int INVALID_CONDITION = -1;

    public float temperature;
    public int conditionCode;
    /**
     * True only when the parsed unit was celsius. It also stays false when no unit was read.
     */
    public boolean celsius;

    public YrWeatherData() {
        this.temperature = INVALID_TEMPERATURE;
        this.conditionCode = INVALID_CONDITION;
        this.celsius = false;
    }

    /**
     * Example: 105 becomes 5 and returns 502, and 16 returns 800 just like 1. Unknown codes,
     * including the invalid -1, fall to the default and also return 800, so check isValid first to
     * tell missing data apart from code 1.
     */
    public int getConditionId() {
        // The subtraction is written back to conditionCode, which changes the stored value. A
        // value above 200 drops by another 100 on each call until it is 100 or less.
        if (conditionCode > 100) {
            conditionCode -= 100;
        }

        // Many codes share one id. For example, 11 and 24 through 32 all give 200, while 8, 13,
        // 14, 19 to 21, 23, 33, 34 and 42 to 50 except 46 all give 600.
        switch (conditionCode) {
            case 1:
            case 16:
                return 800;

            case 2:
            case 17:
                return 802;

            case 3:
                return 801;

            case 4:
            case 46:
                return 803;

            case 5:
            case 9:
            case 10:
            case 22:
                return 502;

            case 6:
            case 18:
            case 40:
            case 41:
                return 500;

            case 11:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                return 200;

            case 7:
            case 12:
                return 611;

            case 8:
            case 13:
            case 14:
            case 19:
            case 20:
            case 21:
            case 23:
            case 33:
            case 34:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 49:
            case 50:
                return 600;

            case 15:
                return 700;

            default:
                return 800;
        }
    }

    /**
     * Uses the same folding as getConditionId, so 103 gives "Partly Cloudy". An unknown or invalid
     * code returns the text "NaN", and this includes 35 to 39, which have no case.
     */
    public String getConditionText() {
        if (conditionCode > 100) {
            conditionCode -= 100;
        }

        switch (conditionCode) {
            case 1:
            case 16:
                return "Sun";

            case 2:
            case 17:
                return "Light Cloud";

            case 3:
                return "Partly Cloudy";

            case 4:
                return "Cloudy";

            case 5:
                return "Light Rain/Sun";

            case 6:
                return "Light Rain/Thunder/Sun";

            case 7:
                return "Sleet and Sun";

            case 8:
                return "Snow and Sun";

            case 9:
                return "Light Rain";

            case 10:
                return "Rain";

            case 11:
                return "Rain and Thunder";

            case 12:
                return "Sleet";

            case 13:
                return "Snow";

            case 14:
                return "Snow and Thunder";

            case 15:
                return "Foggy";

            case 18:
                return "Light Rain and Sun";

            case 19:
                return "Snow and Sun";

            case 20:
                return "Sleet/Sun/Thunder";

            case 21:
                return "Snow/Sun/Thunder";

            case 22:
                return "Light Rain and Thunder";

            case 23:
                return "Sleet and Thunder";

            case 24:
                return "DrizzleThunderSun";

            case 25:
                return "RainThunderSun";

            case 26:
                return "LightSleetThunderSun";

            case 27:
                return "HeavySleetThunderSun";

            case 28:
                return "LightSnowThunderSun";

            case 29:
                return "HeavySnowThunderSun";

            case 30:
                return "DrizzleThunder";

            case 31:
                return "LightSleetThunder";

            case 32:
                return "HeavySleetThunder";

            case 33:
                return "LightSnowThunder";

            case 34:
                return "HeavySnowThunder";

            case 40:
                return "DrizzleSun";

            case 41:
                return "RainSun";

            case 42:
                return "LightSleetSun";

            case 43:
                return "HeavySleetSun";

            case 44:
                return "LightSnowSun";

            case 45:
                return "HeavysnowSun";

            case 46:
                return "Drizzle";

            case 47:
                return "LightSleet";

            case 48:
                return "HeavySleet";

            case 49:
                return "LightSnow";

            case 50:
                return "HeavySnow";

            default:
                return "NaN";
        }
    }

    /**
     * Both fields must differ from their sentinels. The unit flag plays no part.
     */
    public boolean isValid() {
        return this.temperature != INVALID_TEMPERATURE && this.conditionCode != INVALID_CONDITION;
    }
}
