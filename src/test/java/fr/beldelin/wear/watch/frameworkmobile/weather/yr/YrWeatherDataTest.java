package fr.beldelin.wear.watch.frameworkmobile.weather.yr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** met.no symbol numbers become the OpenWeatherMap condition ids the watch draws its icons from. */
public class YrWeatherDataTest {

    private static int conditionOf(int symbol) {
        YrWeatherData data = new YrWeatherData();
        data.conditionCode = symbol;
        return data.getConditionId();
    }

    @Test
    public void symbolsMapToConditionIds() {
        int[][] symbolToId = {
                {1, 800}, {3, 801}, {4, 803}, {15, 700}, {9, 502}, {40, 500}, {11, 200}, {12, 611}, {13, 600},
                {103, 801}, {113, 600}, // polar-night variants fold onto their base symbol
        };
        for (int[] pair : symbolToId) {
            assertEquals("symbol " + pair[0], pair[1], conditionOf(pair[0]));
        }
    }
}
