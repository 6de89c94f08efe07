package fr.beldelin.wear.watch.frameworkwear.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.support.wearable.complications.ProviderInfoRetriever;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.playstore.PlayStoreAvailability;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;
import fr.beldelin.wear.watch.framework.bridge.BridgeDistance;
import fr.beldelin.wear.watch.framework.bridge.BridgeValue;
import fr.beldelin.wear.watch.framework.bridge.BridgeWeather;
import fr.beldelin.wear.watch.framework.bridge.BridgeWeekOfYear;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveArea;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaLocker;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaToggle;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.activity.PermissionRequestActivity;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaComplication;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaShortcutWear;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaWidgetWear;
import fr.beldelin.wear.watch.frameworkwear.utils.ScreenLocker;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class AbstractWatchFaceService extends CanvasWatchFaceService {
    private static final String TAG = "AbstractWatchFaceServic";
    protected Engine mEngine;

    public static final String TOUCH_AREAS_INTENT_KEY = "TOUCH_AREAS_CHANGE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand:");
        if (mEngine != null) {
            mEngine.onTimeTick();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Frequency updates time */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    private static final long INTERACTIVE_UPDATE_SMOOTH_RATE_MS = TimeUnit.MILLISECONDS.toMillis(80);

    private static final long INTERACTIVE_UPDATE_FAST_RATE_MS = TimeUnit.MILLISECONDS.toMillis(40);

    /** Short check : retry period */
    private static final long INTERACTIVE_UPDATE_DATA_RETRY_RATE_MS = TimeUnit.SECONDS.toMillis(15);

    /** Standard check : long period */
    private static final long INTERACTIVE_UPDATE_DATA_RATE_MS = TimeUnit.SECONDS.toMillis(60);

    /** Ambient check : really long period */
    private static final long INTERACTIVE_UPDATE_DATA_AMBIENT_RATE_MS = TimeUnit.SECONDS.toMillis(60 * 4);

    @Override
    public Engine onCreateEngine() {
        mEngine = createEngine();
        return mEngine;
    }

    protected abstract Engine createEngine();

    public abstract class AbstractEngine extends Engine implements IInteractiveAreaUser,
            SensorEventListener, DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener {

        static final int MSG_UPDATE_TIME = 0;

        private final Handler mHandler = new Handler();
        private boolean mGlobalSynched = false;
        protected AbstractWatchFacePainter mPainter;
        protected BridgeWeather mWeather;
        protected BridgeBattery mBatteryMobileLevel;
        protected BridgeBattery mBatteryWatchLevel;
        protected BridgeData<Integer, String> mFakeComplication;
        protected BridgeData<Integer, String> mGmailUnread;
        protected BridgeData<Integer, String> mCoffee;
        protected BridgeData<Integer, String> mWater;
        protected BridgeData<Integer, String> mStepsTotal;
        protected BridgeData<Integer, String> mCalories;
        protected BridgeDistance mDistance;
        protected BridgeWeekOfYear mWeekOfYear;
        protected BridgeData<Integer, String> mHeartBeat;
        protected BridgeValue<Boolean> mAmbientMode;
        protected BridgeValue<Boolean> mDataReady;
        protected BridgeConfig mConfig;
        protected PathGiver mPathGiver;

        private Paint mBurnInBgPaint;

        private Paint mTouchPaint;

        private boolean mIsCharging;

        private void checkAndUpdateData(long timeMs) {
            long toWait = nextUpdateData - timeMs;
            if (mAmbientMode.get()) {
                toWait += INTERACTIVE_UPDATE_DATA_AMBIENT_RATE_MS;
                Logger.d(TAG, "handleMessage: toWait =" + toWait + " (amb)");
            }

            if (toWait <= 0) {
                Logger.d(TAG, "handleMessage: timeMs=" + timeMs);


                if (mDataReady.get()) {
                    if (phoneNotReachableRetry) {
                        phoneNotReachableRetry = false;
                        nextUpdateData = timeMs + INTERACTIVE_UPDATE_DATA_RETRY_RATE_MS;
                    } else {
                        nextUpdateData = timeMs + INTERACTIVE_UPDATE_DATA_RATE_MS;
                    }

                    requestHandledData(timeMs > nextUpdateWeather);

                    if (lastUpdateData != -1) {
                        if (timeMs - 2 * INTERACTIVE_UPDATE_DATA_RATE_MS > lastUpdateData) {
                            Logger.d(TAG, "handleMessage: DISCONNECTED ????");
                        }
                    }
                }
            }
        }

        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            if (useWidgetOfType(BaseConfig.WIDGET_TYPE_HEART)) {
                                if (mIsCharging) {
                                    unregisterHeartSensor();
                                } else if (timeMs > nextUpdateHeartRate) {
                                    registerHeartSensor();
                                }
                            }

                            checkAndUpdateData(timeMs);


                            long delayMs;
                            if (mConfig.getSmoothAnim() == 1) {
                                delayMs = INTERACTIVE_UPDATE_SMOOTH_RATE_MS
                                        - (timeMs % INTERACTIVE_UPDATE_SMOOTH_RATE_MS);
                            } else if (mConfig.getSmoothAnim() == 2) {
                                delayMs = INTERACTIVE_UPDATE_FAST_RATE_MS
                                        - (timeMs % INTERACTIVE_UPDATE_FAST_RATE_MS);
                            } else {
                                delayMs = INTERACTIVE_UPDATE_RATE_MS
                                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            }
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };

        protected boolean mIsIphone = false;
        Time mTime;
        boolean mRegisteredTimeZoneReceiver = false;

        /**
         * Whether the next data request may use the short retry period
         */
        private boolean phoneNotReachableRetry = true;

        /**
         * The last time data is received
         */
        private long lastUpdateData = -1;

        /**
         * The next timestamp when to check for data
         */
        private long nextUpdateData = 0;

        /**
         * The next timestamp when to check for heart rate
         */
        private long nextUpdateHeartRate = 0;

        /**
         * The next timestamp when to check for weather
         */
        private long nextUpdateWeather = 0;


        private boolean mAcceptTapEvents = false;
        private boolean mHeartSensorRegistered = false;
        private boolean mHasChecked = false;

        private SensorManager mSensorManager;

        protected boolean mIsRound = true;
        private boolean mIsChin = false;

        protected float mScale = 0;

        protected float mTouchMarkRadius = 40f;

        protected HashMap<String, InteractiveArea> mInteractiveAreas = new HashMap<>();

        private InteractiveAreaLocker mLocker;

        private int mCurrentMonthDay = -1;
        private int mCurrentHour = -1;
        private boolean mVibrate = false;

        private boolean mVibrateBluetooth = false;

        private int mVibrateFrom = 0;

        private int mVibrateTo = 24;

        private boolean mLefty = false;
        private boolean mBurnProtect = false;
        private boolean mAmbientmodeRealValue = false;
        private boolean mKeepAmbient = false;
        private boolean mKeepAwaken = false;
        private int mWeatherRefreshRate = 600;

        private int mHeartRefreshRate = 60;
        private boolean mBigCard = false;
        private boolean mPeekCard = false;
        private boolean mPeekCardAmbient = false;
        private boolean mFirstApply = true;

        private boolean mBigCardApplied = false;
        private boolean mPeekCardApplied = false;
        private boolean mPeekCardAmbientApplied = false;

        private int mInteractivMode = 2;

        /**
         * Touch coordinate to get feedback
         */
        private int mTouchCoordinateX = -1;
        private int mTouchCoordinateY = -1;

        // InteractivAreas
        private boolean mTouchAreasReceived = false;
        private boolean mTouchAreasDisplayed = false;

        protected ArrayList<InteractiveAreaComplication> mRegisteredWidgets = new ArrayList<>();
        protected ArrayList<InteractiveAreaShortcutWear> mRegisteredShortcuts = new ArrayList<>();

        protected void initializeComplications() {
            Logger.d(TAG, "initializeComplications: ");
            complicationProviderInfoRetriever.init();
        }

        private final ProviderInfoRetriever complicationProviderInfoRetriever =
                new ProviderInfoRetriever(AbstractWatchFaceService.this, Executors.newSingleThreadExecutor());

        /**
         * Add an interactive area to the area
         *
         * @param interactiveArea the interactive area to register
         */
        protected void addInteractiveArea(InteractiveArea interactiveArea) {
            interactiveArea.setConfig(mConfig);
            mInteractiveAreas.put(interactiveArea.mKey, interactiveArea);
        }

        protected void addLocker(InteractiveAreaLocker locker) {
            addInteractiveArea(locker);
            mLocker = locker;
        }

        protected void addWidgetInteractiveArea(InteractiveArea interactiveAreaWidget) {
            mRegisteredWidgets.add((InteractiveAreaComplication) interactiveAreaWidget);
            addInteractiveArea(interactiveAreaWidget);
        }

        protected void addShortcutInteractiveArea(InteractiveArea interactiveAreaShortcut) {
            mRegisteredShortcuts.add((InteractiveAreaShortcutWear) interactiveAreaShortcut);
            addInteractiveArea(interactiveAreaShortcut);
        }

        @Override
        public void onComplicationDataUpdate(
                int complicationId, ComplicationData complicationData) {
            Logger.d(TAG, "onComplicationDataUpdate: id: " + complicationId);
            if (complicationId >= 0 && complicationId < mRegisteredWidgets.size()) {
                mRegisteredWidgets.get(complicationId).onComplicationDataUpdate(complicationData);
            }
        }

        private void setActiveComplications() {
            int count = 0;
            for (int i = 0; i < mRegisteredWidgets.size(); i++) {
                if (mRegisteredWidgets.get(i).isType(BaseConfig.WIDGET_TYPE_COMPLICATION)) {
                    count++;
                }
            }

            int[] watchFaceComplicationIds = new int[count];

            int index = 0;
            for (int i = 0; i < mRegisteredWidgets.size(); i++) {
                InteractiveAreaComplication interactiveAreaComplication = mRegisteredWidgets.get(i);
                if (interactiveAreaComplication.isType(BaseConfig.WIDGET_TYPE_COMPLICATION)) {
                    watchFaceComplicationIds[index] = interactiveAreaComplication.getComplicationId();
                    index++;
                }
            }

            Logger.d(TAG, "setActiveComplications: Active complication = " + index + " [" + Arrays.toString(watchFaceComplicationIds) + " ]");
            setActiveComplications(watchFaceComplicationIds);
            updateComplicationProvidersInfoAsync(watchFaceComplicationIds);
        }

        private void updateComplicationProvidersInfoAsync(int[] watchFaceComplicationIds) {
            Logger.d(TAG, "updateComplicationProvidersInfoAsync: requesting data");
            complicationProviderInfoRetriever.retrieveProviderInfo(
                    new ProviderInfoRetriever.OnProviderInfoReceivedCallback() {
                        @Override
                        public void onProviderInfoReceived(
                                int watchFaceComplicationId,
                                ComplicationProviderInfo complicationProviderInfo) {

                            Logger.d(
                                    TAG,
                                    "updateComplicationProvidersInfoAsync: " +
                                            "watchFaceComplicationId: "
                                            + watchFaceComplicationId
                                            + " -> provider: "
                                            + complicationProviderInfo);

                            InteractiveAreaComplication interactiveAreaComplication = mRegisteredWidgets.get(watchFaceComplicationId);
                            interactiveAreaComplication.setProviderInfo(complicationProviderInfo);
                            interactiveAreaComplication.updateSanitizedComplicationData();

                        }
                    },
                    new ComponentName(AbstractWatchFaceService.this,
                            AbstractWearApplication.getInstance().getWatchFaceClass()),
                    watchFaceComplicationIds);
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            final String featurePath = AbstractWearApplication.getInstance().getFeaturePath();
            // All pathways
            mPathGiver = new PathGiver();
            mPathGiver.PATH_PHONE_WATCH_BATTERY = featurePath + "/watchbattery";
            mPathGiver.PATH_PHONE_BATTERY = featurePath + "/phonebattery";
            mPathGiver.PATH_PHONE_WEATHER = featurePath + "/phoneweather";
            mPathGiver.PATH_PHONE_STEPS_COUNT = featurePath + "/phonestepscount";
            mPathGiver.PATH_PHONE_CALORIES = featurePath + "/phonecalories";
            mPathGiver.PATH_PHONE_DISTANCE = featurePath + "/phonedistance";
            mPathGiver.PATH_PHONE_GMAIL = featurePath + "/phonegmail";
            mPathGiver.PATH_PHONE_CONFCOMP = featurePath + "/confcomp";
            mPathGiver.PATH_PHONE_CONFSHORTCUT = featurePath + "/confshortcut";
            mPathGiver.PATH_PHONE_END_UPDATE = featurePath + "/watchfaceend";
            mPathGiver.PATH_PHONE_GO_PREMIUM = featurePath + "/watchfacepremium";
            mPathGiver.PATH_PHONE_PHONE_TOUCH_AREAS = featurePath + "/watchfacetouchareas";


            mScreenLocker = new ScreenLocker(getBaseContext());

            Logger.activateStack(getApplicationContext());

            mAcceptTapEvents = false;
            PackageManager packageManager = getBaseContext().getPackageManager();
            try {
                if (packageManager.getPackageInfo("com.google.android.wearable.app", 0).versionCode > 720000000) {
                    mAcceptTapEvents = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                mAcceptTapEvents = false;
            }
            Logger.d(TAG, "onCreate: mAcceptTapEvents = " + mAcceptTapEvents);

            try {
                Logger.d(TAG, "onCreate: version = " + packageManager.getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(getApplicationContext()) == PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE) {
                    // ios phone
                    mIsIphone = true;
                }
            }

            setWatchFaceStyle(new WatchFaceStyle.Builder(AbstractWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());

            initializeComplications();

            mAmbientmodeRealValue = isInAmbientMode();
            mKeepAwaken = true;

            mAmbientMode = new BridgeValue<>(mAmbientmodeRealValue);
            mDataReady = new BridgeValue<>(false);

            mConfig = new BridgeConfig();

            mWeather = new BridgeWeather(0f);
            mBatteryMobileLevel = new BridgeBattery(50);
            mBatteryWatchLevel = new BridgeBattery(50);
            mFakeComplication = new BridgeData<>(-1, "");
            mGmailUnread = new BridgeData<>(0, "");
            mCoffee = new BridgeData<>(0, "");
            mWater = new BridgeData<>(0, "");
            mStepsTotal = new BridgeData<>(0, "");
            mCalories = new BridgeData<>(0, "");
            mDistance = new BridgeDistance(0, "");
            mWeekOfYear = new BridgeWeekOfYear(0, "");
            mHeartBeat = new BridgeData<>(0, "");
            mFakeComplication.setSynched();
            mWeekOfYear.setSynched();
            mCoffee.setSynched();
            mWater.setSynched();

            mTouchPaint = new Paint();
            mTouchPaint.setAntiAlias(true);
            mTouchPaint.setColor(0x55FFFFFF);

            mBurnInBgPaint = new Paint();
            mBurnInBgPaint.setColor(Color.BLACK);
            mBurnInBgPaint.setStyle(Paint.Style.FILL);

            mTime = new Time();

            // Add receiver
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(mLiquidInfoReceiver, new IntentFilter("LIQUID_CHANGE"));

            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(mTouchAreasReceiver, new IntentFilter(TOUCH_AREAS_INTENT_KEY));

            mPainter = createPainter();
            mPainter.setBridgeAmbientMode(mAmbientMode);
            mPainter.setBridgeDataReady(mDataReady);
        }

        @Override
        public void onDestroy() {
            mHandler.removeCallbacksAndMessages(null);

            unregisterReceiver();

            unregisterHeartSensor();


            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLiquidInfoReceiver);
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mTouchAreasReceiver);

            complicationProviderInfoRetriever.release();

            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);

            mScreenLocker.dispose();

            removeWearableListeners();

            mAlarmManager.cancel(mManualTickPendingIntent);
            super.onDestroy();
        }

        private void addWearableListeners() {
            Wearable.getDataClient(AbstractWatchFaceService.this).addListener(this);
            Wearable.getMessageClient(AbstractWatchFaceService.this).addListener(this);
        }

        private void removeWearableListeners() {
            Wearable.getDataClient(AbstractWatchFaceService.this).removeListener(this);
            Wearable.getMessageClient(AbstractWatchFaceService.this).removeListener(this);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            if (mWidth == width && mHeight == height) {
                return;
            }

            mWidth = width;
            mHeight = height;

            Logger.d(TAG, "onSurfaceChanged: width=" + width + "height=" + height);

            mScale = mPainter.onSurfaceChanged(width, height);

            // Create the bitmaps
            mWeather.setBitmapInfo(null); // No bitmap for weather

            mBatteryMobileLevel.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.phone), mScale);
            mBatteryWatchLevel.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.watch), mScale);
            mFakeComplication.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.complication));
            mGmailUnread.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.email));
            mWater.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.water));
            mCoffee.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.caffeine));
            mStepsTotal.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.runner));
            mCalories.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.calories));
            mDistance.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.moveddistance));
            mHeartBeat.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.heart));
            mWeekOfYear.setBitmapInfo((BitmapDrawable) getDrawable(R.drawable.week));


            mWeather.setBitmapArray(getResources().obtainTypedArray(R.array.weather_icons_array));
        }

        private void requestHandledData(boolean isWeatherTime) {
            Logger.d(TAG, "requestHandledData: ");
            new Thread(() -> {
                Logger.d(TAG, "run: ");

                for (InteractiveAreaComplication widget : mRegisteredWidgets) {
                    widget.updateSanitizedComplicationData();
                }

                if (!mGlobalSynched) {
                    mHandler.removeCallbacks(mUnsynchedRunnable);
                    mHandler.postDelayed(mUnsynchedRunnable, 5000);
                }
                final Task<List<Node>> connectedNodesTask = Wearable.getNodeClient(AbstractWatchFaceService.this).getConnectedNodes();

                try {
                    List<Node> connectedNodes = Tasks.await(connectedNodesTask);

                    if (connectedNodes != null && connectedNodes.size() > 0) {


                        if (isWeatherTime && useWidgetOfType(BaseConfig.WIDGET_TYPE_WEATHER)) {
                            nextUpdateWeather = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(900);
                            Logger.d(TAG, "run: next weather update at " + nextUpdateWeather);
                        }

                        MessageClient messageClient = Wearable.getMessageClient(AbstractWatchFaceService.this);
                        for (Node node : connectedNodes) {
                            Logger.d(TAG, "run: on " + node.getId());

                            // Keep trace of what is called to avoid calling the same several times
                            ArrayList<String> pathRequested = new ArrayList<>();

                            String path;
                            {
                                byte[] data;

                                path = mPathGiver.PATH_PHONE_WATCH_BATTERY;
                                Logger.d(TAG, "run: Send message on " + path);
                                data = ByteBuffer.allocate(4).putFloat(mBatteryWatchLevel.get().intValue() / 100f).array();
                                messageClient.sendMessage(node.getId(), path, data);

                                path = mPathGiver.PATH_PHONE_BATTERY;
                                Logger.d(TAG, "run: Send message on " + path);
                                messageClient.sendMessage(node.getId(), path, null);
                                pathRequested.add(path);
                            }


                            for (int i = 0; i < mRegisteredWidgets.size(); i++) {
                                InteractiveAreaComplication interactiveAreaComplication = mRegisteredWidgets.get(i);

                                path = interactiveAreaComplication.getDataPath(isWeatherTime);
                                if (!"".equals(path) && !pathRequested.contains(path)) {
                                    Logger.d(TAG, "run: Send message on " + path);
                                    messageClient.sendMessage(node.getId(), path, null);
                                    pathRequested.add(path);
                                }
                            }
                        }
                    }

                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            try {
                for (DataEvent event : dataEvents) {
                    if (event.getType() == DataEvent.TYPE_CHANGED) {
                        DataItem dataItem = event.getDataItem();
                        if (!dataItem.getUri().getPath().equals(AbstractWearApplication.getInstance().getFeaturePath())) {
                            continue;
                        }

                        DataMap config = DataMapItem.fromDataItem(dataItem).getDataMap();

                        updateUiForConfigDataMap(config);
                        Logger.d(TAG, "onDataChanged: Config DataItem updated:" + config);

                        requestHandledData(System.currentTimeMillis() > nextUpdateWeather);
                    }
                }
            } finally {
                dataEvents.close();
            }
        }

        private void updateConfigDataItemAndUiOnStartup() {
            final String featurePath = AbstractWearApplication.getInstance().getFeaturePath();
            WatchFaceUtil.fetchConfigDataMap(AbstractWatchFaceService.this,
                    featurePath,
                    config -> {
                        setDefaultValuesForMissingConfigKeys(config);
                        WatchFaceUtil.putConfigDataItem(AbstractWatchFaceService.this, featurePath, config, null);
                        updateUiForConfigDataMap(config);
                        mDataReady.set(true);
                    }
            );
        }

        protected void setDefaultValuesForMissingConfigKeys(DataMap config) {
            config.putInt("CHECK_WATCH_SDK", Build.VERSION.SDK_INT);
            addIntKeyIfMissing(config, "AMBIENT_LUMINOSITY", -1);
            addIntKeyIfMissing(config, "WIDGET_HIDE_BATTERY_M", 0);
            addIntKeyIfMissing(config, "WIDGET_HIDE_BATTERY_W", 0);
            addIntKeyIfMissing(config, "WIDGET_COMPLICATION_HIDE", 0);
            addIntKeyIfMissing(config, "WIDGET_COMPLICATION_TINT", 0);
            addIntKeyIfMissing(config, "SHORTCUT_HIDE", 0);
            addIntKeyIfMissing(config, "WEATHER_REFRESH", 1);
            addIntKeyIfMissing(config, "HEART_REFRESH", 2);
            addIntKeyIfMissing(config, "WEATHER_UNIT", 0);
            addIntKeyIfMissing(config, "WEEK_ISO", 0);
            addIntKeyIfMissing(config, "DISTANCE_UNIT", 0);
            addIntKeyIfMissing(config, "AMBIENT_FULL", 0);
            addIntKeyIfMissing(config, "AMBIENT_DECO", 1);
            addIntKeyIfMissing(config, "SECOND_DOTS", 1);
            addIntKeyIfMissing(config, "TWELVE_MODE", 0);
            addIntKeyIfMissing(config, "HIDE_SECONDS", 0);
            addIntKeyIfMissing(config, "LOCKER", 0);
            addIntKeyIfMissing(config, "VIBRATE", 0);
            addIntKeyIfMissing(config, "VIBRATE_BLUETOOTH", 0);
            addIntKeyIfMissing(config, "LEFTY", 0);
            addIntKeyIfMissing(config, "BURNPROTECT", 0);
            addIntKeyIfMissing(config, "AMBIENT_KEEP", 0);
            addIntKeyIfMissing(config, "VIBRATE_FROM", 0);
            addIntKeyIfMissing(config, "VIBRATE_TO", 0);
            addIntKeyIfMissing(config, "SCREEN_ON_DURATION", 0);
            addIntKeyIfMissing(config, "TIMEZONE", 0);
            addIntKeyIfMissing(config, "BIG_CARD", 0);
            addIntKeyIfMissing(config, "EUROPEAN_DATE", 0);
            addIntKeyIfMissing(config, "SMALL_DATE", 0);
            addIntKeyIfMissing(config, "FORCED_US_DATE", 0);
            addIntKeyIfMissing(config, "DATE_FORMAT", 0);
            addIntKeyIfMissing(config, "INTERACTIV_MODE", 2);
            addIntKeyIfMissing(config, "LEADING_ZERO", 0);
            addIntKeyIfMissing(config, "TRANSLUCENT_CARD", 0);
            addIntKeyIfMissing(config, "AMBIENT_HIDDEN_CARD", 0);
            addIntKeyIfMissing(config, "NEEDLES", 1);
            addIntKeyIfMissing(config, "DIGITAL", 1);
            addIntKeyIfMissing(config, "NEEDLESAMB", 1);
            addIntKeyIfMissing(config, "DIGITALAMB", 1);
            addIntKeyIfMissing(config, "BATTERYAMB", 1);
            addIntKeyIfMissing(config, "DATEAMB", 1);
            addStrKeyIfMissing(config, "DRIVER_NAME", mConfig.getDefaultWFName());
            addIntKeyIfMissing(config, "BRAND_NAME", 1);
        }

        protected void addIntKeyIfMissing(DataMap config, String key, int value) {
            if (!config.containsKey(key)) {
                config.putInt(key, value);
            }
        }

        protected void addStrKeyIfMissing(DataMap config, String key, String value) {
            if (!config.containsKey(key)) {
                config.putString(key, value);
            }
        }

        private void updateUiForConfigDataMap(DataMap config) {
            boolean uiUpdated = false;
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }
                Object obj = config.get(configKey);
                if (obj == null) {
                    continue;
                }

                if (obj instanceof String) {
                    Logger.d(TAG, "updateUiForConfigDataMap: Found watch face config key: " + configKey + " -> " + obj);
                    if (updateUiForKey(configKey, String.valueOf(obj))) uiUpdated = true;
                } else if (obj instanceof Integer) {
                    Logger.d(TAG, "updateUiForConfigDataMap: Found watch face config key: " + configKey + " -> " + obj);
                    if (updateUiForKey(configKey, (Integer) obj)) uiUpdated = true;
                }
            }
            if (uiUpdated) {
                setActiveComplications();
                if (!useWidgetOfType(BaseConfig.WIDGET_TYPE_HEART)) {
                    mHasChecked = false;
                    unregisterHeartSensor();
                }
                mPainter.needGenerateBackgroundInteractive();

                invalidate();
            }
        }

        protected boolean updateUiForKey(String configKey, String obj) {
            if (mPainter.updateUiForKey(this, configKey, obj)) {
                return true;
            } else if (mConfig.updateUiForKey(configKey, obj)) {
                return true;
            }
            return false;
        }

        protected boolean updateUiForKey(String configKey, int value) {
            if (mPainter.updateUiForKey(this, configKey, value)) {
                return true;
            }
            switch (configKey) {
                case "HEART_REFRESH":
                    int heartRefreshRate = getResources().getIntArray(R.array.heart_refresh_array)[value];
                    if (heartRefreshRate != mHeartRefreshRate) {
                        nextUpdateHeartRate = 0;
                    }
                    mHeartRefreshRate = heartRefreshRate;
                    break;
                case "VIBRATE":
                    mVibrate = (value == 1);
                    break;
                case "VIBRATE_BLUETOOTH":
                    mVibrateBluetooth = (value == 1);
                    break;
                case "VIBRATE_FROM":
                    mVibrateFrom = value;
                    break;
                case "VIBRATE_TO":
                    mVibrateTo = value;
                    if (mVibrateTo == 0) {
                        mVibrateTo = 24;
                    }
                    break;
                case "BIG_CARD":
                    mBigCard = (value == 1);
                    computeWatchFaceStyle();
                    break;
                case "TRANSLUCENT_CARD":
                    mPeekCard = (value == 1);
                    computeWatchFaceStyle();
                    break;
                case "AMBIENT_HIDDEN_CARD":
                    mPeekCardAmbient = (value == 1);
                    computeWatchFaceStyle();
                    break;
                case "LEFTY":
                    mLefty = (value == 1);
                    break;
                case "BURNPROTECT":
                    mBurnProtect = (value == 1);
                    break;
                case "DISTANCE_UNIT":
                    mDistance.setUnit(value);
                    break;
                case "WEEK_ISO":
                    mWeekOfYear.setIso(value);
                    break;
                case "WEATHER_REFRESH":
                    int weatherRefreshRate = getResources().getIntArray(R.array.weather_refresh_array)[value];
                    if (weatherRefreshRate != mWeatherRefreshRate) {
                        nextUpdateWeather = 0;
                    }
                    mWeatherRefreshRate = weatherRefreshRate;
                    break;
                case "WEATHER_UNIT":
                    mWeather.setUnit(value);
                    break;
                case "INTERACTIV_MODE":
                    mInteractivMode = value;
                    computeWatchFaceStyle();
                    break;
                case "AMBIENT_KEEP":
                    boolean shouldResetInAmbientFull = mKeepAmbient && !mAmbientmodeRealValue && !mKeepAwaken;
                    mKeepAmbient = (value == 1);
                    if (!mKeepAmbient && shouldResetInAmbientFull) {
                        mAmbientMode.set(mAmbientmodeRealValue);
                        // Force resetting the previous ambientFull state
                        updateForAmbientMode(mAmbientmodeRealValue);

                    }
                    break;
                case "AMBIENT_FULL":
                    mConfig.setAmbientFull(value);
                    mPainter.needGenerateBackgroundAmbient();
                    if (mAmbientmodeRealValue || (mKeepAmbient && !mKeepAwaken)) {
                        updateForAmbientMode(value != 2);
                    }
                    break;
                case "SCREEN_ON_DURATION":
                    mScreenLocker.setOverride(value);
                    break;

                default:
                    boolean tintComplicationBefore = mConfig.getTintComplication();
                    boolean handled = mConfig.updateUiForKey(configKey, value);
                    if (configKey.equals("WIDGET_COMPLICATION_TINT")) {
                        if (tintComplicationBefore != mConfig.getTintComplication()) {
                            for (InteractiveAreaComplication interactiveAreaComplication : mRegisteredWidgets) {
                                interactiveAreaComplication.freeForTint();
                            }
                        }
                    }
                    return handled;
            }

            return true;
        }

        @Override
        public void computeWatchFaceStyle() {
            if (!mFirstApply) {
                if (mBigCardApplied == mBigCard && mPeekCardApplied == mPeekCard && mPeekCardAmbientApplied == mPeekCardAmbient) {
                    return;
                }
            }
            mFirstApply = false;
            mBigCardApplied = mBigCard;
            mPeekCardApplied = mPeekCard;
            mPeekCardAmbientApplied = mPeekCardAmbient;

            WatchFaceStyle.Builder builder = new WatchFaceStyle.Builder(AbstractWatchFaceService.this)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(mAcceptTapEvents);

            if (mBigCardApplied) {
                builder =
                        builder.setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE);
            } else {
                builder = builder.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT);
            }

            if (mPeekCardApplied) {
                builder =
                        builder.setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT);
            } else {
                builder = builder.setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE);
            }

            if (mPeekCardAmbientApplied) {
                builder =
                        builder.setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN);
            } else {
                builder = builder.setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE);
            }

            setWatchFaceStyle(builder.build());
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible == mIsVisible) {
                return;
            }
            mIsVisible = visible;
            Logger.d(TAG, "onVisibilityChanged: " + visible);

            if (visible) {
                addWearableListeners();
                updateConfigDataItemAndUiOnStartup();
                registerReceiver();

                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();

                if (!isInAmbientMode()) {
                    mScreenLocker.wakeUpScreen();
                }

            } else {
                lastUpdateData = -1;
                unregisterReceiver();
                unregisterHeartSensor();

                removeWearableListeners();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        private boolean hasNoPermission(Context context, String permission) {
            return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
        }


        private void registerHeartSensor() {
            Logger.d(TAG, "registerHeartSensor: ");
            if (mHeartSensorRegistered) {
                Logger.d(TAG, "registerHeartSensor: Already registered");
                return;
            }

            if (mHasChecked) {
                Logger.d(TAG, "registerHeartSensor: hasChecked");
                if (hasNoPermission(getBaseContext(), Manifest.permission.BODY_SENSORS)) {
                    Logger.d(TAG, "registerHeartSensor: and refused");
                    return;
                }
            } else {
                if (hasNoPermission(getBaseContext(), Manifest.permission.BODY_SENSORS)) {
                    Logger.d(TAG, "registerHeartSensor: request BODY_SENSOR2S!!");
                    Intent intent = new Intent(getBaseContext(), PermissionRequestActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("KEY_PERMISSIONS", Manifest.permission.BODY_SENSORS);
                    startActivity(intent);
                    mHasChecked = true;
                    return;
                }
            }
            // Get an instance of the SensorManager
            mSensorManager =
                    (SensorManager) getSystemService(SENSOR_SERVICE);

            Sensor heartSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
            if (heartSensor != null) {
                Logger.d(TAG, "registerHeartSensor: Registering sensor effectively");
                mHeartSensorRegistered = true;
                mSensorManager.registerListener(this, heartSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                Logger.d(TAG, "registerHeartSensor: No sensor available");
            }
        }

        private void unregisterHeartSensor() {
            Logger.d(TAG, "unregisterHeartSensor: ");
            if (mHeartSensorRegistered) {
                mSensorManager.unregisterListener(this);
                mHeartSensorRegistered = false;
            }
        }

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            AbstractWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
            AbstractWatchFaceService.this.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            AbstractWatchFaceService.this.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            AbstractWatchFaceService.this.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
            AbstractWatchFaceService.this.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;

            AbstractWatchFaceService.this.unregisterReceiver(mBatInfoReceiver);
            AbstractWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
            AbstractWatchFaceService.this.unregisterReceiver(mBluetoothReceiver);
        }


        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            Logger.d(TAG, "onTapCommand: Tap Command: " + tapType);
            switch (tapType) {
                case TAP_TYPE_TOUCH:
                    break;
                case TAP_TYPE_TOUCH_CANCEL:
                    break;
                case TAP_TYPE_TAP:
                    if (mLefty) {
                        x = mWidth - x;
                        y = mHeight - y;
                    }
                    if (checkAndExecuteInteractivity(x, y)) return;
                    break;
            }

            invalidate();
        }

        private void displayInteractiveAreas(Canvas canvas) {
            for (Map.Entry<String, InteractiveArea> entry : mInteractiveAreas.entrySet()) {
                InteractiveArea interactiveArea = entry.getValue();
                if (!(mConfig.getHideBattW() && interactiveArea.mKey.equals("BATT_WATCH")
                        || mConfig.getHideBattM() && interactiveArea.mKey.equals("BATT_MOBILE"))
                ) {
                    interactiveArea.drawArea(canvas);
                }
            }
        }

        private boolean checkAndExecuteInteractivity(int x, int y) {
            Logger.d(TAG, "checkAndExecuteInteractivity: interactivMode=" + mInteractivMode);
            if (mKeepAmbient && !mKeepAwaken) {
                mKeepAwaken = true;
                mAmbientMode.set(false);
                updateForAmbientMode(false);
                updateTimer();
                invalidate();
                return true;
            }

            boolean locked = mConfig.getLockerActivated() && mLocker != null && mLocker.get();
            for (Map.Entry<String, InteractiveArea> entry : mInteractiveAreas.entrySet()) {
                String key = entry.getKey();
                InteractiveArea interactiveArea = entry.getValue();

                Logger.d(TAG, "checkAndExecuteInteractivity: testing key=" + key);

                if (interactiveArea.isIn(x, y)) {
                    Logger.d(TAG, "checkAndExecuteInteractivity: in " + interactiveArea.mKey);

                    if (interactiveArea instanceof InteractiveAreaLocker) {
                        // Locker: perform the action prior to its potential blockage by lock
                        interactiveArea.executeInteractivity();
                    } else if (locked) {
                        Logger.d(TAG, "checkAndExecuteInteractivity: locked!");
                        Toast.makeText(AbstractWatchFaceService.this, fr.beldelin.wear.watch.framework.R.string.lockedScreen, Toast.LENGTH_LONG).show();
                    } else if (interactiveArea instanceof InteractiveAreaComplication) {

                        InteractiveAreaComplication interactiveAreaComplication = (InteractiveAreaComplication) interactiveArea;

                        if (mInteractivMode == 1) {// cycle to the next choice
                            int nextId = interactiveAreaComplication.getNext();
                            DataMap config = new DataMap();
                            config.putInt(interactiveAreaComplication.mKey, nextId);

                            WatchFaceUtil.overwriteKeysInConfigDataMap(AbstractWatchFaceService.this, ((AbstractWearApplication) getApplication()).getFeaturePath(), config, null);
                        } else if (mInteractivMode == 0 || interactiveAreaComplication.shouldDefineComplication() || interactiveAreaComplication.hasNoPerm() || interactiveAreaComplication.isUnsynched()) {
                            interactiveAreaComplication.executeInteractivity();
                        } else {
                            if (mInteractivMode == 2) {
                                Logger.d(TAG, "checkAndExecuteInteractivity: deactivated!");
                                Toast.makeText(AbstractWatchFaceService.this, fr.beldelin.wear.watch.framework.R.string.interactivityDeactivated, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (interactiveArea instanceof InteractiveAreaWidgetWear) {
                        InteractiveAreaWidgetWear interactiveAreaWidgetWear = (InteractiveAreaWidgetWear) interactiveArea;

                        if (mInteractivMode == 2 && !interactiveAreaWidgetWear.hasNoPerm() && !interactiveAreaWidgetWear.isUnsynched()) {
                            if (mInteractivMode == 2) {
                                Logger.d(TAG, "checkAndExecuteInteractivity: deactivated!");
                                Toast.makeText(AbstractWatchFaceService.this, fr.beldelin.wear.watch.framework.R.string.interactivityDeactivated, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            interactiveArea.executeInteractivity();
                        }
                    } else if (interactiveArea instanceof InteractiveAreaShortcut) {
                        interactiveArea.executeInteractivity();
                    } else if (interactiveArea instanceof InteractiveAreaWidget) {
                        interactiveArea.executeInteractivity();
                    } else if (interactiveArea instanceof InteractiveAreaToggle) {
                        interactiveArea.executeInteractivity();
                    }

                    mTouchCoordinateX = x;
                    mTouchCoordinateY = y;

                    updateTimer();
                    invalidate();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mPainter.setBurnIn(properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false));
            mPainter.setLowBitAmbient(properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false));
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            int chinSize = insets.getSystemWindowInsetBottom();
            mIsRound = insets.isRound();
            mIsChin = chinSize > 0;

            Logger.d(TAG, "onApplyWindowInsets: chinSize=" + chinSize);
            Logger.d(TAG, "onApplyWindowInsets: mIsRound=" + mIsRound);

            // The "chinSize" variable represents how much space is taken up by the chin.
            // If that's non-zero, that's the good indication that the screen is "flat-ish".
            mPainter.setRound(mIsRound);
            mPainter.setChin(mIsChin);
        }

        @Override
        public void onTimeTick() {
            Logger.d(TAG, "onTimeTick");
            super.onTimeTick();
            long timeMs = System.currentTimeMillis();

            String versionCode = Build.VERSION.INCREMENTAL;
            if (WatchFaceUtil.isSamsungGalaxyWatch && isInAmbientMode() && (versionCode.endsWith("EVA8") || versionCode.endsWith("EVA9"))) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(timeMs);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    int nowMinute = calendar.get(Calendar.MINUTE);

                    if (mLastMinuteTick != nowMinute) {
                        if (mConfig.getAmbientFull() != 0) {
                            checkAndUpdateData(timeMs);
                        }
                        invalidate();
                        mLastMinuteTick = nowMinute;
                        calendar.add(Calendar.MINUTE, 1);
                        Logger.d(TAG, "onTimeTick: Wake at " +
                                calendar.getTime());

                        mAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(
                                calendar.getTimeInMillis(), mManualTickPendingIntent), mManualTickPendingIntent);
                    } else {
                        Logger.d(TAG, "onTimeTick: Skip this tick...");
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "onTimeTick: Error...", e);
                }
            } else {
                if (mConfig.getAmbientFull() != 0) {
                    checkAndUpdateData(timeMs);
                }
                invalidate();
            }
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            Logger.d(TAG, "onAmbientModeChanged: " + "inAmbientMode=" + inAmbientMode);
            boolean needUpdatePolicy = false;

            if (mAmbientmodeRealValue != inAmbientMode) {
                if (!mKeepAmbient) {
                    needUpdatePolicy = true;
                }
            }
            if (mKeepAmbient && mKeepAwaken && inAmbientMode) {
                // Force update policy when the state is re-ambient
                needUpdatePolicy = true;
            }

            mKeepAwaken = !mKeepAmbient;

            mAmbientmodeRealValue = inAmbientMode;
            mAmbientMode.set(mKeepAmbient || inAmbientMode);

            if (!inAmbientMode) {
                mLastMinuteTick = -1;
                mAlarmManager.cancel(mManualTickPendingIntent);
                mScreenLocker.wakeUpScreen();
            }
            if (needUpdatePolicy) {
                updateForAmbientMode(mKeepAmbient || mAmbientmodeRealValue);
            }
        }

        public void updateForAmbientMode(boolean inAmbientMode) {
            if (inAmbientMode) {
                lastUpdateData = -1;
                if (mConfig.getAmbientFull() != 2) {
                    mPainter.updateForAmbientMode(true);
                }
            } else {
                mPainter.updateForAmbientMode(false);
            }
            invalidate();
            updateTimer();
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Logger.d(TAG, "onSensorChanged: -----------------------");
            Logger.d(TAG, "onSensorChanged: " + event.sensor.getType());
            if (event.sensor.getType() == Sensor.TYPE_HEART_RATE) {
                if (event.values.length > 0) {
                    int bpm = Math.round(event.values[0]);
                    Logger.d(TAG, "onSensorChanged: " + event.sensor.getName() + " changed to: " + bpm);
                    if (bpm != 0) {
                        mHeartBeat.set(bpm);
                        mHeartBeat.setSynched();
                        unregisterHeartSensor();
                        nextUpdateHeartRate = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(mHeartRefreshRate);
                    }
                }
            }
        }

        private boolean useWidgetOfType(int interactivityType) {
            for (int i = 0; i < mRegisteredWidgets.size(); i++) {
                InteractiveAreaComplication interactiveAreaComplication = mRegisteredWidgets.get(i);
                if (interactiveAreaComplication.isType(interactivityType)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Surface size
         */
        protected int mWidth;
        protected int mHeight;

        private final Runnable mUnsynchedRunnable = new Runnable() {
            @Override
            public void run() {
                mBatteryMobileLevel.setUnsynched();
                mGmailUnread.setUnsynched();
                mStepsTotal.setUnsynched();
                mWeather.setUnsynched();
                mDistance.setUnsynched();
                mCalories.setUnsynched();
            }
        };
        private final Runnable mTouchAreasRunnable = () -> {
            mTouchAreasReceived = false;
            mTouchAreasDisplayed = false;
            invalidate();
        };
        private boolean mIsVisible = false;

        private final BroadcastReceiver mLiquidInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String liquidType = intent.getStringExtra("LIQUID_CHANGE_DATA");
                int level = intent.getIntExtra("LIQUID_CHANGE_VALUE", 0);
                if ("COFFEE".equals(liquidType)) {
                    mCoffee.set(level);
                    Logger.d(TAG, "onReceive: mCoffee = " + level);
                } else if ("WATER".equals(liquidType)) {
                    mWater.set(level);
                    Logger.d(TAG, "onReceive: mWater = " + level);
                } else {
                    Logger.w(TAG, "onReceive: Unknown liquid data");
                }
            }
        };

        private final BroadcastReceiver mTouchAreasReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "onReceive: TouchAreas");
                mTouchAreasReceived = true;
            }
        };

        private ScreenLocker mScreenLocker;

        private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.d(TAG, "onReceive mBluetoothReceiver: " + action);
                if (mVibrateBluetooth) {
                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        vibrateBluetooth();
                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        vibrateBluetooth();
                    }
                }
            }
        };

        private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int bstatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                mIsCharging = (bstatus == BatteryManager.BATTERY_STATUS_CHARGING
                        || bstatus == BatteryManager.BATTERY_STATUS_FULL);

                float actualPct = level / (float) scale;

                mBatteryWatchLevel.set(actualPct);
                Logger.d(TAG, "onReceive: mBatteryWatchLevel = " + mBatteryWatchLevel);
                mBatteryWatchLevel.setSynched();
                invalidate();
            }
        };

        private final AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        int mLastMinuteTick = -1;
        private final PendingIntent mManualTickPendingIntent = PendingIntent.getService(
                AbstractWatchFaceService.this, 1,
                new Intent(AbstractWatchFaceService.this, AbstractWearApplication.getInstance().getWatchFaceClass()),
                PendingIntent.FLAG_IMMUTABLE);

        protected AbstractEngine() {
            super();
        }

        private void vibrateHourly() {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // 0 = no pause
            // 300 = vibrate for 300ms
            // 50 = pause for 50ms
            // three vibrations of 300ms
            long[] vibrationPattern = {0, 300, 50, 300, 50, 300};
            //-1 = don't repeat
            final int indexInPatternToRepeat = -1;
            vibrator.vibrate(vibrationPattern, indexInPatternToRepeat);

        }

        private void vibrateBluetooth() {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // 0 = no pause
            // 300 = vibrate for 300ms
            // 50 = pause for 50ms
            // two vibrations of 300ms
            long[] vibrationPattern = {0, 300, 50, 300};
            //-1 = don't repeat
            final int indexInPatternToRepeat = -1;
            vibrator.vibrate(vibrationPattern, indexInPatternToRepeat);

        }

        @Override
        public void onDraw(final Canvas canvas, Rect bounds) {
            mTime.setToNow();

            int currentMonthDay = mTime.monthDay;
            int currentHour = mTime.hour;
            int currentMinute = mTime.minute;

            if (currentMonthDay != mCurrentMonthDay) {
                mCurrentMonthDay = currentMonthDay;
                mStepsTotal.set(0);
                mCalories.set(0);
                mDistance.set(0);
                mCoffee.set(0);
                mWater.set(0);
            }

            if (mCurrentHour != currentHour) {
                if (currentMinute == 0 && mVibrate) {
                    if (mVibrateTo == mVibrateFrom) {
                        vibrateHourly();
                    } else {
                        if (mVibrateTo < mVibrateFrom) {
                            if (currentHour >= mVibrateFrom || currentHour <= mVibrateTo) {
                                vibrateHourly();
                            }
                        } else {
                            if (currentHour >= mVibrateFrom && currentHour <= mVibrateTo) {
                                vibrateHourly();
                            }
                        }
                    }
                }
            }

            mCurrentHour = currentHour;

            if (mBurnProtect && isInAmbientMode()) {
                canvas.drawRect(0, 0, mWidth, mHeight, mBurnInBgPaint);
                canvas.translate((float) (Math.random() * 20f * mScale) - 10f * mScale, (float) (Math.random() * 20f * mScale) - 10f * mScale);
            }

            if (mLefty) {
                canvas.rotate(180f, mWidth / 2f, mHeight / 2f);
            }

            mPainter.draw(canvas, mTime);

            if (mTouchAreasReceived) {
                mTouchAreasReceived = false;
                mHandler.removeCallbacks(mTouchAreasRunnable);
                mHandler.postDelayed(mTouchAreasRunnable, 5000);
                mTouchAreasDisplayed = true;
            }

            if (mTouchAreasDisplayed) {
                displayInteractiveAreas(canvas);
            }

            if (!isInAmbientMode() && mTouchCoordinateX != -1) {
                canvas.drawCircle(mTouchCoordinateX, mTouchCoordinateY, mTouchMarkRadius * mScale, mTouchPaint);
                mTouchCoordinateX = -1;
                mTouchCoordinateY = -1;
            }
        }


        /**
         * Starts the {@link #mUpdateTimeHandler} timer if it should be running and isn't currently
         * or stops it if it shouldn't be running but currently is.
         */
        protected void updateTimer() {
            Logger.d(TAG, "updateTimer: timer removed");
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                Logger.d(TAG, "updateTimer: timer added");
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the time timer should be running. The timer should only run when we're
         * visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        private void flagDataReceived() {
            lastUpdateData = System.currentTimeMillis();
            nextUpdateData = lastUpdateData + INTERACTIVE_UPDATE_DATA_RATE_MS;
            phoneNotReachableRetry = true;
        }

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {

            String path = messageEvent.getPath();

            byte[] data = messageEvent.getData();

            if (!mGlobalSynched) {
                mGlobalSynched = true;

                mHandler.removeCallbacks(mUnsynchedRunnable);
                mBatteryMobileLevel.restoreInitial();
                mGmailUnread.restoreInitial();
                mStepsTotal.restoreInitial();
                mWeather.restoreInitial();
                mDistance.restoreInitial();
                mCalories.restoreInitial();

            }

            Logger.d(TAG, "onMessageReceived: " + path);
            Logger.d(TAG, "onMessageReceived: " + Arrays.toString(data));
            if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_GO_PREMIUM)) {
                InAppPremiumManager.savePremium(getApplicationContext());
                return;
            } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_PHONE_TOUCH_AREAS)) {
                mTouchAreasReceived = true;
                invalidate();
                return;
            }
            if (data.length == 0) {
                Logger.d(TAG, "onMessageReceived: out!");
                return;
            }
            int i;
            if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_CONFSHORTCUT)) {
                String dataStr = new String(data);
                Logger.d(TAG, "onMessageReceived: conf shortcut data=" + dataStr);

                for (i = 0; i < mRegisteredShortcuts.size(); i++) {
                    InteractiveAreaShortcutWear interactiveAreaShortcut = mRegisteredShortcuts.get(i);

                    if (dataStr.equals(interactiveAreaShortcut.mKey) && interactiveAreaShortcut.isType(BaseConfig.SHORTCUT_CUSTOM)) {
                        Logger.d(TAG, "onMessageReceived: conf shortcut found!");
                        interactiveAreaShortcut.reconfigure();
                        break;
                    }
                }
            } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_CONFCOMP)) {
                String dataStr = new String(data);
                Logger.d(TAG, "onMessageReceived: conf widget data=" + dataStr);

                for (i = 0; i < mRegisteredWidgets.size(); i++) {
                    InteractiveAreaComplication interactiveAreaComplication = mRegisteredWidgets.get(i);

                    if (dataStr.equals(interactiveAreaComplication.mKey) && interactiveAreaComplication.isType(BaseConfig.WIDGET_TYPE_COMPLICATION)) {
                        Logger.d(TAG, "onMessageReceived: conf widget ComplicationId=" + interactiveAreaComplication.getComplicationId());
                        interactiveAreaComplication.reconfigure();
                        break;
                    }
                }
            } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_GMAIL)) {
                String dataStr = new String(data);
                Logger.d(TAG, "onMessageReceived: data=" + dataStr);
                mGmailUnread.setData(dataStr);
                if (dataStr.contains("noperm")) {
                    mGmailUnread.set(-1);
                } else {
                    mGmailUnread.set(Integer.parseInt(dataStr.split("__")[0]));
                }
                mGmailUnread.setSynched();
                flagDataReceived();
                Logger.d(TAG, "onMessageReceived: mGmailUnread=" + mGmailUnread);
            } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_STEPS_COUNT)) {
                String dataStr = new String(data);
                Logger.d(TAG, "onMessageReceived: data=" + dataStr);
                mStepsTotal.setData(dataStr);
                if (dataStr.contains("noperm")) {
                    mStepsTotal.set(-1);
                } else {
                    mStepsTotal.set(ByteBuffer.wrap(data).getInt());
                }
                mStepsTotal.setSynched();
                flagDataReceived();
                Logger.d(TAG, "onMessageReceived: mStepsTotal=" + mStepsTotal);
            } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_CALORIES)) {
                String dataStr = new String(data);
                Logger.d(TAG, "onMessageReceived: data=" + dataStr);
                mCalories.setData(dataStr);
                if (dataStr.contains("noperm")) {
                    mCalories.set(-1);
                } else {
                    mCalories.set(ByteBuffer.wrap(data).getInt());
                }
                mCalories.setSynched();
                flagDataReceived();
                Logger.d(TAG, "onMessageReceived: mCalories=" + mCalories);
            } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_DISTANCE)) {
                String dataStr = new String(data);
                Logger.d(TAG, "onMessageReceived: data=" + dataStr);
                mDistance.setData(dataStr);
                if (dataStr.contains("noperm")) {
                    mDistance.set(-1);
                } else {
                    mDistance.set(ByteBuffer.wrap(data).getInt());
                }
                mDistance.setSynched();
                flagDataReceived();
                Logger.d(TAG, "onMessageReceived: mDistance=" + mDistance);
            } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_BATTERY)) {
                mBatteryMobileLevel.set(ByteBuffer.wrap(data).getFloat());
                mBatteryMobileLevel.setSynched();
                flagDataReceived();
                Logger.d(TAG, "onMessageReceived: mBatteryMobileLevel=" + mBatteryMobileLevel);
            } else if (path.equalsIgnoreCase(mPathGiver.PATH_PHONE_WEATHER)) {
                String dataStr = new String(data);
                Logger.d(TAG, "onMessageReceived: data=" + dataStr);
                if (dataStr.contains("noperm")) {
                    mWeather.setData(dataStr);
                    mWeather.set(-999f);
                } else {
                    int data_int = ByteBuffer.wrap(data).getInt();
                    mWeather.setData("" + data_int);
                    float data_float = data_int / 1000 / 10f;
                    mWeather.set(data_float);
                }
                nextUpdateWeather = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(mWeatherRefreshRate);
                Logger.d(TAG, "onMessageReceived: next update 2 at " + nextUpdateWeather);

                mWeather.setSynched();
                flagDataReceived();
                Logger.d(TAG, "onMessageReceived: mWeather = " + mWeather);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public BridgeData<?, ?> getBridgeFromWidgetType(int widgetType) {
            switch (widgetType) {
                case BaseConfig.WIDGET_TYPE_WEATHER:
                    return mWeather;
                case BaseConfig.WIDGET_TYPE_MOBILE:
                    return mBatteryMobileLevel;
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
                case BaseConfig.WIDGET_TYPE_WATCH:
                    return mBatteryWatchLevel;
                case BaseConfig.WIDGET_TYPE_COMPLICATION:
                    return mFakeComplication;
                case BaseConfig.WIDGET_TYPE_HEART:
                    return mHeartBeat;
                case BaseConfig.WIDGET_TYPE_COFFEE:
                    return mCoffee;
                case BaseConfig.WIDGET_TYPE_WATER:
                    return mWater;
                default:
                    return null;
            }
        }

        protected abstract AbstractWatchFacePainter createPainter();

    }

}
