/*
 * Holds the two values of an OpenWeatherMap answer that the watch uses: the temperature in degrees
 * Celsius and the condition id (the service's own codes, e.g. 800 for a clear sky).
 */
package fr.beldelin.wear.watch.frameworkmobile.weather.owm;

/**
 * A simple class to hold the current weather from OpenWeatherMap
 */
public class OwmWeatherData {
    public final Temperature temperature = new Temperature();
    public final CurrentCondition currentCondition = new CurrentCondition();

    public static class Temperature {
        private float mTemp;

        public float getTemp() {
            return mTemp;
        }

        public void setTemp(float temp) {
            mTemp = temp;
        }
    }

    public static class CurrentCondition {
        private int mWeatherId;

        public int getWeatherId() {
            return mWeatherId;
        }

        public void setWeatherId(int weatherId) {
            mWeatherId = weatherId;
        }
    }
}
