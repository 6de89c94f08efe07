package fr.beldelin.wear.watch.framework.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.beldelin.wear.watch.framework.utils.WidgetFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the watch widgets rest on: the phone's weather integer, "noperm", and the widget texts. */
@RunWith(RobolectricTestRunner.class)
public class BridgeRulesTest {

    /** As the engine decodes a /phoneweather reply: temperature x 10 x 1000 +/- the condition id. */
    private static BridgeWeather weather(int phoneValue) {
        BridgeWeather weather = new BridgeWeather(0f);
        weather.setData("" + phoneValue);
        weather.set(phoneValue / 1000 / 10f);
        weather.setSynched();
        return weather;
    }

    @Test
    public void weatherTemperatureInCelsiusAndFahrenheit() {
        BridgeWeather weather = weather(215 * 1000 + 800);
        assertEquals("22°C", weather.getAsText("%s°%s"));
        weather.setUnit(1);
        assertEquals("71°F", weather.getAsText("%s°%s"));
    }

    @Test
    public void negativeTemperatureKeepsItsCondition() {
        BridgeWeather weather = weather(-32 * 1000 - 600);
        assertEquals("-3°C", weather.getAsText("%s°%s"));
        assertTrue(weather.needIconRefresh());
        weather.setUnit(1);
        assertEquals("26°F", weather.getAsText("%s°%s"));
    }

    @Test
    public void clearSkyNeedsNoNewIcon() {
        assertFalse(weather(100 * 1000 + 800).needIconRefresh());
        assertTrue(weather(100 * 1000 + 801).needIconRefresh());
    }

    @Test
    public void weatherWithoutPermissionAsksForATap() {
        BridgeWeather weather = new BridgeWeather(0f);
        weather.setData("noperm");
        weather.set(BridgeWeather.NO_PERM_VALUE);
        weather.setSynched();
        assertTrue(weather.hasNoPerm());
        assertEquals("TAP ME", weather.getAsText("%s°%s"));
    }

    @Test
    public void widgetTextFollowsTheSyncState() {
        String format = new WidgetFormatter().getFormatter(2);
        BridgeData<Integer, String> steps = new BridgeData<>(1234, "");
        assertEquals("--", steps.getAsText(format));
        steps.setUnsynched();
        assertEquals("TAP ME", steps.getAsText(format));
        steps.setSynched();
        assertEquals("1234", steps.getAsText(format));
        steps.set(-1);
        assertEquals("TAP ME", steps.getAsText(format));
    }
}
