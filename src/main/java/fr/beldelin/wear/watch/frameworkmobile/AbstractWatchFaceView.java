/*
 * Renders a watch face on the phone, either as a home-screen widget or as a preview filled with
 * sample values. `create` builds the concrete subclass by reflection from the class the
 * application supplies. The constructor sets up the bridge values and the painter.
 * `onSurfaceChanged` must run before drawing, because it sizes the painter and attaches every icon
 * bitmap. Feeder data, configuration keys and single key updates go first to the painter, then to
 * local unit settings, then to `BridgeConfig`; any accepted change asks the painter to regenerate
 * its interactive background.
 */
package fr.beldelin.wear.watch.frameworkmobile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;
import fr.beldelin.wear.watch.framework.bridge.BridgeDistance;
import fr.beldelin.wear.watch.framework.bridge.BridgeValue;
import fr.beldelin.wear.watch.framework.bridge.BridgeWeather;
import fr.beldelin.wear.watch.framework.bridge.BridgeWeekOfYear;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.preset.Preset;
import fr.beldelin.wear.watch.frameworkmobile.widget.WatchFaceWidgetInstance;

/**
 * Watch Face view abstraction.
 */
public abstract class AbstractWatchFaceView implements IInteractiveAreaUser {
    private static final String TAG = "AbstractWatchFaceView";

    protected Context mContext;

    protected AbstractWatchFacePainter mPainter;

    protected BridgeConfig mConfig;
    /**
     * These two bridges are handed to the painter in the constructor, so changing them here is
     * seen by the painter directly.
     */
    protected BridgeValue<Boolean> mAmbientMode;
    protected BridgeValue<Boolean> mDataReady;
    protected BridgeBattery mBatteryMobileLevel;
    protected BridgeBattery mBatteryWatchLevel;
    protected BridgeWeather mWeather;
    /**
     * Each of these bridges is returned by `getBridgeFromWidgetType` for its matching widget type
     * constant.
     */
    protected BridgeData<Integer, String> mFakeComplication;
    protected BridgeData<Integer, String> mGmailUnread;
    protected BridgeData<Integer, String> mCoffee;
    protected BridgeData<Integer, String> mWater;
    protected BridgeData<Integer, String> mStepsTotal;
    protected BridgeData<Integer, String> mCalories;
    protected BridgeDistance mDistance;
    protected BridgeWeekOfYear mWeekOfYear;
    protected BridgeData<Integer, String> mHeartBeat;
    protected boolean mIsWidget;

    /**
     * Factor returned by the painter for the forced square surface; it stays 0 until
     * `onSurfaceChanged` runs and is passed to the battery bitmaps.
     */
    protected float mScale = 0;
    /**
     * Vertical shift that centres the square face on a taller surface; it is set in
     * `onSurfaceChanged` and applied in `drawStuff`.
     */
    private int mTranslateOffset = 0;
    private boolean mInitialized = false;

    /**
     * Create a watch face view.
     *
     * @param context the context.
     * @param isWidget is the instance created for a widget case.
     * @return the view created, null if unable to create the view.
     */
    public static AbstractWatchFaceView create(Context context, boolean isWidget) {
        // The subclass must expose a public constructor taking `(Context, Boolean)` with a boxed
        // `Boolean`; `getConstructor` will not match a primitive `boolean` parameter.
        try {
            Object[] params = {context, isWidget};
            return (AbstractWatchFaceView)AbstractMobileApplication
                    .getInstance()
                    .getWatchFaceViewClass()
                    .getConstructor(Context.class, Boolean.class)
                    .newInstance(params);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "create: Unable to create WatchFaceView", e);
        }

        // Reached on any reflection or constructor failure, so callers must handle a null view.
        return null;
    }

    /**
     * Create the painter.
     *
     * Must be created in {@link #AbstractWatchFaceView(Context, Boolean)}.
     *
     * @return abstract watch face painter created.
     */
    protected abstract AbstractWatchFacePainter createPainter();

    /**
     * Constructor.
     *
     * @param context the context.
     * @param isWidget is the instance created for a widget case.
     */
    public AbstractWatchFaceView(Context context, Boolean isWidget) {
        mIsWidget = isWidget;
        mContext = context;

        mConfig = new BridgeConfig();
        mAmbientMode = new BridgeValue<>(false);
        // Data is reported as ready from the start, since nothing here waits for a sync.
        mDataReady = new BridgeValue<>(true);
        mBatteryMobileLevel = new BridgeBattery(50);
        mBatteryWatchLevel = new BridgeBattery(50);
        // A widget starts from zeros that are not yet synched until `refreshData` fills the
        // batteries and weather. A preview gets sample values marked as synched so that every slot
        // draws at once.
        if (mIsWidget) {
            mWeather = new BridgeWeather(0f);
            mFakeComplication = new BridgeData<>(-1, "");
            mGmailUnread = new BridgeData<>(0, "");
            mCoffee = new BridgeData<>(0, "");
            mWater = new BridgeData<>(0, "");
            mStepsTotal = new BridgeData<>(0, "");
            mCalories = new BridgeData<>(0, "");
            mDistance = new BridgeDistance(0, "");
            mWeekOfYear = new BridgeWeekOfYear(0, "");
            mHeartBeat = new BridgeData<>(0, "");
        } else {
            //Samples
            mWeather = new BridgeWeather(22f, "220801");
            mFakeComplication = new BridgeData<>(-1, "");
            mGmailUnread = new BridgeData<>(5, "");
            mCoffee = new BridgeData<>(6, "");
            mWater = new BridgeData<>(9, "");
            mStepsTotal = new BridgeData<>(2567, "");
            mCalories = new BridgeData<>(865, "");
            mDistance = new BridgeDistance(2045, "");
            mWeekOfYear = new BridgeWeekOfYear(2045, "");
            mHeartBeat = new BridgeData<>(79, "");

            mBatteryMobileLevel.setSynched();
            mBatteryWatchLevel.setSynched();
            mWeather.setSynched();
            mGmailUnread.setSynched();
            mCoffee.setSynched();
            mWater.setSynched();
            mStepsTotal.setSynched();
            mCalories.setSynched();
            mDistance.setSynched();
            mHeartBeat.setSynched();
        }
        // Both branches mark these two as synched, so they always draw whatever value they hold.
        mFakeComplication.setSynched();
        mWeekOfYear.setSynched();

        // This is called while the base constructor is still running, so field initializers of the
        // subclass have not run yet; `createPainter` must not rely on them.
        mPainter = createPainter();
        mPainter.setBridgeAmbientMode(mAmbientMode);
        mPainter.setBridgeDataReady(mDataReady);
    }

    /**
     * Draw the view.
     *
     * @param canvas the canvas where to draw.
     */
    public void drawStuff(Canvas canvas) {
        // The offset is non-zero only when height and width differ; the canvas is shifted before
        // the painter draws its square face.
        if (mTranslateOffset != 0) {
            canvas.translate(0, mTranslateOffset);
        }
        mPainter.draw(canvas);
    }

    @Override
    public void computeWatchFaceStyle() {
        //Nothing to do
    }

    /**
     * Called when the surface of the canvas has been changed.
     *
     * @param width the width of the surface.
     * @param height the height of the surface.
     */
    public void onSurfaceChanged(int width, int height) {
        Logger.d(TAG, "onSurfaceChanged: width=" + width + "height=" + height);
        // For example, width 400 and height 500 gives (500 - 400) / 2 = 50, which centres a
        // 400x400 face vertically. A surface wider than it is tall gives a negative offset
        // instead.
        mTranslateOffset = (height - width) / 2;
        //We want square surface
        mScale = mPainter.onForcedSurfaceChanged(width, width);
        mPainter.needGenerateBackgroundInteractive();
        mPainter.setRound(true);
        //Generate bitmap useful for the activity
        Resources resources = mContext.getResources();


        // Weather gets no single bitmap here; its icons come from the typed array set further
        // down.
        mWeather.setBitmapInfo(null);
        // Only the two battery bridges receive the scale together with their drawable.
        mBatteryMobileLevel.setBitmapInfo((BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.phone, null), mScale);
        mBatteryWatchLevel.setBitmapInfo((BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.watch, null), mScale);
        mFakeComplication.setBitmapInfo((BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.complication, null));
        mGmailUnread.setBitmapInfo((BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.email, null));
        mWater.setBitmapInfo((BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.water, null));
        mCoffee.setBitmapInfo((BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.caffeine, null));
        mStepsTotal.setBitmapInfo((BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.runner, null));
        mCalories.setBitmapInfo((BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.calories, null));
        mDistance.setBitmapInfo((BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.moveddistance, null));
        mWeekOfYear.setBitmapInfo((BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.week, null));
        mHeartBeat.setBitmapInfo((BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.heart, null));

        mWeather.setBitmapArray(resources.obtainTypedArray(R.array.weather_icons_array));

        // Set last, so `isInitialized` reports true only after the scale and all bitmaps are in
        // place.
        mInitialized = true;
    }

    /**
     * Refresh data using the feeder.
     *
     * @param feeder the feeder containing the data.
     */
    public void refreshData(WatchFaceWidgetInstance.WidgetFeeder feeder) {
        // One try block covers every update, so an exception from the feeder skips the updates
        // after it; it is logged and not rethrown.
        try {
            //Battery
            mBatteryMobileLevel.set(feeder.getMobileBattery());
            mBatteryMobileLevel.setSynched();
            mBatteryWatchLevel.set(feeder.getWatchBattery());
            mBatteryWatchLevel.setSynched();
            //Weather
            int weatherData = feeder.getWeatherData();
            // The raw integer is kept as its decimal string, in the same form as the sample string
            // passed in the constructor.
            mWeather.setData(Integer.toString(weatherData));
            // Integer division first, then float: 220801 / 1000 = 220, and 220 / 10f = 22.0, which
            // matches the 22f sample value.
            mWeather.set(weatherData / 1000 / 10f);
            mWeather.setSynched();
        } catch (Exception e) {
            Logger.e(TAG, "refreshData: Something goes wrong...", e);
        }
    }

    /**
     * Refresh the configuration using the feeder.
     *
     * @param feeder the feeder containing the configuration data.
     */
    public void refreshConfig(WatchFaceWidgetInstance.WidgetFeeder feeder) {
        // The configuration text is parsed into a throwaway `Preset` named "preview", and its
        // `DataMap` entries are applied one at a time.
        String data = feeder.getConfigData();

        Preset preset = new Preset();
        preset.loadFromData("preview", data);

        DataMap dataMap = preset.getDataMap();
        boolean needUpdate = false;
        for (String key : dataMap.keySet()) {
            if (!dataMap.containsKey(key)) {
                continue;
            }

            // Only `String` and `Integer` values are applied; null values and other types are
            // ignored.
            Object obj = dataMap.get(key);
            if (obj != null) {
                if (obj instanceof String) {
                    if (updateUiForKeyImpl(key, (String) obj)) {
                        needUpdate = true;
                    }
                } else if (obj instanceof Integer) {
                    if (updateUiForKeyImpl(key, (int) obj)) {
                        needUpdate = true;
                    }
                }
            }
        }
        // The background is regenerated once after the whole map has been applied, not once for
        // each key.
        if (needUpdate) {
            mPainter.needGenerateBackgroundInteractive();
        }
    }

    /**
     * Update the UI with string data.
     *
     * @param key id of the data.
     * @param data data to update UI.
     * @return true if update done, false otherwise.
     */
    public boolean updateUiForKey(String key, String data) {
        // The public overloads regenerate the background on success, while the private `Impl`
        // versions do not, so `refreshConfig` can batch many keys.
        if (updateUiForKeyImpl(key, data)) {
            mPainter.needGenerateBackgroundInteractive();
            return true;
        }
        return false;
    }

    private boolean updateUiForKeyImpl(String key, String data) {
        // The painter gets the first chance at the key; `BridgeConfig` sees it only if the painter
        // declines.
        if (mPainter.updateUiForKey(this, key, data)) {
            return true;
        }
        return mConfig.updateUiForKey(key, data);
    }

    /**
     * Update the UI with integer data.
     *
     * @param key id of the data.
     * @param data data to update UI.
     * @return true if update done, false otherwise.
     */
    public boolean updateUiForKey(String key, int data) {
        if (updateUiForKeyImpl(key, data)) {
            mPainter.needGenerateBackgroundInteractive();
            return true;
        }

        return false;
    }

    /**
     * Protected, so subclasses can override it and handle more integer keys before falling back to
     * this one.
     */
    protected boolean updateUiForKeyImpl(String key, int data) {
        if (mPainter.updateUiForKey(this, key, data)) {
            return true;
        }

        // These three unit keys are handled here and always count as an update, whatever the
        // value.
        switch (key) {
            case "WEEK_ISO": {
                mWeekOfYear.setIso(data);
                break;
            }
            case "WEATHER_UNIT": {
                mWeather.setUnit(data);
                break;
            }
            case "DISTANCE_UNIT": {
                mDistance.setUnit(data);
                break;
            }
            default:
                // Any other key goes to the config, and its result decides whether the UI is
                // updated.
                return mConfig.updateUiForKey(key, data);
        }
        return true;
    }


    @Override
    public BridgeData<?, ?> getBridgeFromWidgetType(int type){
        // Maps each widget type constant to its bridge; an unknown type returns null.
        switch (type) {
            case BaseConfig.WIDGET_TYPE_WEATHER:
                return mWeather;
            case BaseConfig.WIDGET_TYPE_MOBILE:
                return mBatteryMobileLevel;
            case BaseConfig.WIDGET_TYPE_WATCH:
                return mBatteryWatchLevel;
            case BaseConfig.WIDGET_TYPE_COMPLICATION:
                return mFakeComplication;
            case BaseConfig.WIDGET_TYPE_GMAIL:
                return mGmailUnread;
            case BaseConfig.WIDGET_TYPE_RUNNER:
                return mStepsTotal;
            case BaseConfig.WIDGET_TYPE_CALORIES:
                return mCalories;
            case BaseConfig.WIDGET_TYPE_DISTANCE:
                return mDistance;
            case BaseConfig.WIDGET_TYPE_WEEK_OF_YEAR:
                return mWeekOfYear;
            case BaseConfig.WIDGET_TYPE_COFFEE:
                return mCoffee;
            case BaseConfig.WIDGET_TYPE_WATER:
                return mWater;
            case BaseConfig.WIDGET_TYPE_HEART:
                return mHeartBeat;
        }

        return null;
    }

    /**
     * True once `onSurfaceChanged` has completed at least once; it is never reset afterwards.
     */
    public boolean isInitialized() {
        return mInitialized;
    }
}
