package fr.beldelin.wear.watch.racing;

import android.graphics.Color;
import android.view.SurfaceHolder;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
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

            if (mIsIphone) {
                setDefaultSystemComplicationProvider(1, 4, 3);
            }
        }

        @Override
        protected void setDefaultValuesForMissingConfigKeys(DataMap config) {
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
            addIntKeyIfMissing(config, "WIDGET_LEFT", 7);
            addIntKeyIfMissing(config, "WIDGET_CENTER",
                    (mIsIphone) ? 8 : 0);
            addIntKeyIfMissing(config, "WIDGET_RIGHT", 7);

            addIntKeyIfMissing(config, "SHORTCUT_BLEFT",
                    3);
            addIntKeyIfMissing(config, "SHORTCUT_BRIGHT",
                    8);
            addIntKeyIfMissing(config, "SHORTCUT_TLEFT",
                    0);
            addIntKeyIfMissing(config, "SHORTCUT_TRIGHT",
                    4);
        }
    }
}
