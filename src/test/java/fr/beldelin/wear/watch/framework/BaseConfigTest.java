package fr.beldelin.wear.watch.framework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The widget list of the settings screens maps each position to a widget type and back. */
@RunWith(RobolectricTestRunner.class)
public class BaseConfigTest {

    @Test
    public void everyListPositionMapsToItsTypeAndBack() {
        assertEquals(13, BaseConfig.getWidgetsCount());
        for (int position = 0; position < BaseConfig.getWidgetsCount(); position++) {
            assertEquals(position, BaseConfig.getWidgetIndex(BaseConfig.getWrappedWidget(position)));
        }
        assertEquals(BaseConfig.WIDGET_TYPE_COMPLICATION, BaseConfig.getWrappedWidget(1));
        assertEquals(BaseConfig.WIDGET_TYPE_WATCH, BaseConfig.getWrappedWidget(4));
    }

    @Test
    public void unknownWidgetFallsBackToNone() {
        assertEquals(BaseConfig.WIDGET_TYPE_NONE, BaseConfig.getWrappedWidget(42));
        assertEquals(0, BaseConfig.getWidgetIndex(42));
    }
}
