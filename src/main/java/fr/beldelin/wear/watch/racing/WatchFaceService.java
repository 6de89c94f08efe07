/*
 * Racing watch-face service whose engine wires the shared painter into the base engine and fills
 * in this face's configuration defaults. createPainter supplies a WatchFacePainterWear, and
 * onCreate then registers that painter's batteries, widgets, shortcuts, toggle and locker. The
 * config defaults and the complication setup both branch on mIsIphone, so the center widget type
 * and its default provider agree.
 */
package fr.beldelin.wear.watch.racing;

import android.graphics.Color;
import android.support.wearable.complications.ComplicationData;
import android.view.SurfaceHolder;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.frameworkwear.service.AbstractWatchFaceService;

public class WatchFaceService extends AbstractWatchFaceService {

    @Override
    protected Engine createEngine() {
        return new Engine();
    }

    public class Engine extends AbstractEngine {

        @Override
        public void onCreate(SurfaceHolder holder) {

            super.onCreate(holder);

            // mPainter is read only after super.onCreate returns. The cast holds for the
            // WatchFacePainterWear built by createPainter, which extends WatchFacePainter.
            WatchFacePainter watchFacePainter = (WatchFacePainter) mPainter;

            // Register the painter's interactive areas
            addInteractiveArea(watchFacePainter.mWBatteryWatch);
            addInteractiveArea(watchFacePainter.mWBatteryMobile);

            addWidgetInteractiveArea(watchFacePainter.mWidgetLeft);
            addWidgetInteractiveArea(watchFacePainter.mWidgetCenter);
            addWidgetInteractiveArea(watchFacePainter.mWidgetRight);

            addShortcutInteractiveArea(watchFacePainter.mShortcutBLeft);
            addShortcutInteractiveArea(watchFacePainter.mShortcutBRight);
            addShortcutInteractiveArea(watchFacePainter.mShortcutTRight);
            addShortcutInteractiveArea(watchFacePainter.mShortcutTLeft);

            addInteractiveArea(watchFacePainter.mToggle);

            addLocker(watchFacePainter.mLocker);
        }

        @Override
        protected AbstractWatchFacePainter createPainter() {
            return new WatchFacePainterWear(
                    WatchFaceService.this.getBaseContext(), this, mPathGiver, mConfig);
        }

        @Override
        protected void initializeComplications() {

            super.initializeComplications();

            // On an iPhone the center widget defaults to a complication (see WIDGET_CENTER below),
            // so it gets system provider 4 with short-text data as its default. On other phones
            // the base defaults are left unchanged.
            if (mIsIphone) {
                setDefaultSystemComplicationProvider(WatchFacePainter.CENTER_DIAL_COMPLICATION, 4, ComplicationData.TYPE_SHORT_TEXT);
            }
        }

        @Override
        protected void setDefaultValuesForMissingConfigKeys(DataMap config) {
            // Base defaults are applied first, then this face's keys. ELEMENTS_COLOR is the key
            // WearApplication.getConfigColor names. The background defaults (switch 0, index 1,
            // blend white, color black) match the values SettingsBackgroundActivity shows when a
            // key is absent.
            super.setDefaultValuesForMissingConfigKeys(config);

            // --------- Background Settings -----------

            addIntKeyIfMissing(config, "BACKGROUND_SW", 0);
            addIntKeyIfMissing(config, "BACKGROUND_COL", Color.BLACK);
            addIntKeyIfMissing(config, "BACKGROUND_IDX", 1);

            addIntKeyIfMissing(config, "ELEMENTS_COLOR",
                    WatchFaceService.this.getResources().getColor(R.color.red600_color_widgets_center));
            addIntKeyIfMissing(config, "BG_BLEND_COLOR",
                    Color.WHITE);

            // --

            // Default center widget differs if the phone is an iPhone
            addIntKeyIfMissing(config, "WIDGET_LEFT", BaseConfig.WIDGET_TYPE_NONE);
            // An iPhone gets WIDGET_TYPE_COMPLICATION and any other phone gets
            // WIDGET_TYPE_WEATHER; the left and right widgets default to none either way.
            addIntKeyIfMissing(config, "WIDGET_CENTER",
                    (mIsIphone) ? BaseConfig.WIDGET_TYPE_COMPLICATION : BaseConfig.WIDGET_TYPE_WEATHER);
            addIntKeyIfMissing(config, "WIDGET_RIGHT", BaseConfig.WIDGET_TYPE_NONE);

            addIntKeyIfMissing(config, "SHORTCUT_BLEFT",
                    BaseConfig.SHORTCUT_DESKCLOCK);
            addIntKeyIfMissing(config, "SHORTCUT_BRIGHT",
                    BaseConfig.SHORTCUT_STOPWATCH);
            addIntKeyIfMissing(config, "SHORTCUT_TLEFT",
                    BaseConfig.SHORTCUT_FLASHLIGHT);
            addIntKeyIfMissing(config, "SHORTCUT_TRIGHT",
                    BaseConfig.SHORTCUT_TIMER);
        }
    }
}
