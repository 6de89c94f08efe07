/*
 * Renders a watch face view into a bitmap and pushes it to every home-screen widget of this app,
 * then keeps that image current from time, screen, battery and local draw broadcasts. enable
 * starts the flow: onRefreshAction picks a size and starts a background draw,
 * registerReceiverAndStart hooks the broadcast receivers, and keepAwake schedules the next tick
 * alarm. Drawing and resizing run on short-lived threads that share mWidgetView and mCached under
 * the mCacheMutex lock. WidgetFeeder reads cached weather, watch battery and config from default
 * shared preferences, and it tracks phone battery itself. disable cancels the alarm, drops the
 * receivers and resets the size state so that the next enable starts over.
 */
package fr.beldelin.wear.watch.frameworkmobile.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.data.WeatherSequence;

import java.util.Calendar;

public class WatchFaceWidgetInstance {
    /**
     * Logging tag used by this class and by its WidgetFeeder.
     */
    private static final String TAG = "WatchFaceWidgetInstance";

    private Context mAppContext;
    private BroadcastReceiver mTimeChangedReceiver = null;
    private BroadcastReceiver mUpdateDrawReceiver = null;

    /**
     * Static flag for whether mTimeChangedReceiver is currently registered with the system.
     * register and registerOnlyScrOnOff do nothing while it is true, so unregister must run before
     * the filter can change.
     */
    private static boolean isRegistered = false;

    /**
     * Intent extra carrying the widget's largest side in dp; onRefreshAction reads it, and a
     * missing value comes back as -1.
     */
    public static final String WIDGET_MAX_SIZE_EXTRA = "WIDGET_MAX_SIZE";

    /**
     * Read only in registerReceiverAndStart; when false, no WeatherSequence is created and
     * weatherThread returns at once.
     */
    public static boolean hasWidgetWeather = true;

    /**
     * The action string depends on the application's short package name, so the draw action
     * differs between applications that use this framework.
     */
    public static String getWidgetDrawAction() {
        return "fr.beldelin.wear.watch." + AbstractMobileApplication.getInstance().getShortPackageName() + ".WIDGET_DRAW_ACTION";
    }

    public static String getWidgetResizeAction() {
        return "fr.beldelin.wear.watch." + AbstractMobileApplication.getInstance().getShortPackageName() + ".WIDGET_RESIZE_ACTION";
    }

    private static WatchFaceWidgetInstance instance;

    /**
     * Lazily created on the first call and then reused, so all receivers and alarms share one set
     * of fields.
     */
    public static WatchFaceWidgetInstance getInstance() {
        if (instance == null) {
            instance = new WatchFaceWidgetInstance();
        }
        return instance;
    }

    private WatchFaceWidgetView mWidgetView = null;
    private Bitmap mCached;
    private PendingIntent mManualTickPendingIntent;
    private WidgetFeeder mWidgetFeeder = null;

    private WeatherSequence mWeatherRetriever = null;
    /**
     * Lock object that serializes bitmap drawing, resizing and recycling across the worker threads
     * and the receiver callbacks.
     */
    private final String mCacheMutex = "mutex";
    /**
     * Largest requested widget side in dp. -1 means no size has been received since start or the
     * last disable.
     */
    private int mSizeMax = -1;
    /**
     * Time of the last weather attempt in epoch millis. The -1 start value lets the first call
     * pass the five-minute gate.
     */
    private long mLastWeatherThread = -1L;
    /**
     * Weather saved under WEATHER_LAST_UPDATE is treated as fresh while it is younger than this.
     */
    private static final long THRESHOLD_MILLIS = 120L * 60L * 1000L; // 120 min
    /**
     * Reset to true by disable. While it is true, a growing size rebuilds the view rather than
     * only resizing it.
     */
    private boolean mNeedFirstData = true;
    /**
     * Makes onRefreshAction try the weather check only on its first call.
     */
    private boolean mFirst = true;

    /**
     * Applies two gates before fetching weather. The first is in memory: no more than one attempt
     * every five minutes. The second is on a background thread: a fetch runs only if the stored
     * last update is older than 120 minutes. For example, if the last attempt was 3 minutes ago it
     * returns at once; if it was 10 minutes ago but WEATHER_LAST_UPDATE is 90 minutes old, it logs
     * and skips.
     */
    private void weatherThread() {
        if (mWeatherRetriever == null) {
            return;            
        }

        long now = System.currentTimeMillis();
        long diff = now - mLastWeatherThread;

        if (diff < 5 * 60 * 1000) { // 5 min
            Logger.d(TAG, "weatherThread: weatherThread performed lately...");
            return;
        }
        Logger.d(TAG, "weatherThread: weatherThread perform now!");

        mLastWeatherThread = now;
        // Copies the field into a local so that the thread keeps a reference even if disable sets
        // the field to null meanwhile.
        final WeatherSequence weatherRetriever = mWeatherRetriever;

        new Thread(() -> {
            Logger.d(TAG, "run: mWeatherThread");
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AbstractMobileApplication.getInstance().getApplicationContext());
            long lastClickMillis = sp.getLong("WEATHER_LAST_UPDATE", 0);

            Logger.d(TAG, "run: weather lastClickMillis = " + lastClickMillis);
            Logger.d(TAG, "run: weather now = " + now);

            if ((now - lastClickMillis) <= THRESHOLD_MILLIS) {
                Logger.d(TAG, "run: weather still accurate, do not update...");
            } else {
                Logger.d(TAG, "run: weather exec!!");
                weatherRetriever.execute();
            }
        }).start();
    }

    /**
     * Builds the view and bitmap on a background thread the first time, or after disable or a
     * forced rebuild has cleared mWidgetView, then draws with the config refreshed. The feeder is
     * created before the view so that updateWidgetBitmap always finds it.
     */
    private void reDrawThread() {
        new Thread(() -> {
            Logger.d(TAG, "reDrawThread");
            try {
                synchronized (mCacheMutex) {
                    Logger.d(TAG, "reDrawThread mutex ok");

                    Context context = AbstractMobileApplication.getInstance().getApplicationContext();
                    int size = (int) getSize(context);
                    Logger.d(TAG, "run: Size is " + size);

                    if (mWidgetFeeder == null) {
                        mWidgetFeeder = new WidgetFeeder(context);
                    }
                    if (mWidgetView == null) {
                        Logger.d(TAG, "run: Create view");
                        mWidgetView = new WatchFaceWidgetView(context);
                        mWidgetView.measure(size, size);
                        mWidgetView.layout(0, 0, size, size);

                        // Frees the old bitmap's pixels before a new one of the current size
                        // replaces it.
                        if (mCached != null && !mCached.isRecycled()) {
                            mCached.recycle();
                        }
                        mCached = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    }
                    updateWidgetBitmap(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Keeps the existing view but lays it out again at the new size and swaps in a new bitmap of
     * that size. It draws without reloading config, because the config has not changed.
     */
    private void resizeThread() {
        new Thread(() -> {
            Logger.d(TAG, "resizeThread");
            try {
                synchronized (mCacheMutex) {
                    Logger.d(TAG, "resizeThread mutex ok");

                    Context context = AbstractMobileApplication.getInstance().getApplicationContext();
                    int size = (int) getSize(context);
                    Logger.d(TAG, "run: New size is " + size);

                    mWidgetView.measure(size, size);
                    mWidgetView.layout(0, 0, size, size);

                    if (mCached != null && !mCached.isRecycled()) {
                        mCached.recycle();
                    }
                    mCached = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    updateWidgetBitmap(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Returns the smaller of the physical screen width in pixels and mSizeMax converted from dp to
     * pixels. For example, mSizeMax 200 at density 2.0 gives 400 px, and on a 1080 px wide screen
     * the result is 400.
     */
    protected float getSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getRealSize(size);

        // size.x is the natural horizontal (width) in pixels, conversion for dp coordinates:
        final int screenWidth = size.x;
        final int widgetSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mSizeMax, context.getResources().getDisplayMetrics());

        return Math.min(screenWidth, widgetSize);
    }

    /**
     * Shared by the redraw, resize and receiver paths. It returns without drawing when no usable
     * bitmap exists, because a resize may be swapping it at that moment.
     */
    private void updateWidgetBitmap(boolean updateConfig) {
        synchronized (mCacheMutex) {
            if (mCached == null || mCached.isRecycled()) {
                return;
            }

            if (mWidgetView != null) {
                try {
                    // getWidgetFeeder from cache data to refresh graphically the Bitmap
                    mWidgetFeeder.refresh();
                    mWidgetView.refreshData(mWidgetFeeder);
                    if (updateConfig) {
                        mWidgetView.refreshConfig(mWidgetFeeder);
                    }

                    Canvas canvas = new Canvas(mCached);
                    mWidgetView.draw(canvas);

                    // push in stream for all widget instances
                    drawAllWidgetInstances(mCached);

                } catch (OutOfMemoryError outOfMemoryError) {
                    outOfMemoryError.printStackTrace();
                }
            }
        }
    }


    /**
     * Looks up every widget ID of WatchFaceWidget and gives each one the same bitmap. With zero
     * IDs, nothing is updated.
     */
    private synchronized void drawAllWidgetInstances(Bitmap bitmap) {
        Logger.d(TAG, "drawAllWidgetInstances: ");
        Context context = AbstractMobileApplication.getInstance().getApplicationContext();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (widgetManager == null) {
            return;
        }

        ComponentName component = new ComponentName(context, WatchFaceWidget.class);
        final int[] appWidgetIds = widgetManager.getAppWidgetIds(component);

        for (int appWidgetId : appWidgetIds) {
            drawWidget(context, widgetManager, appWidgetId, bitmap);
        }
    }

    /**
     * Builds fresh RemoteViews for one widget. The bitmap is set after the preview icon resource,
     * so the drawn face is what appears. The click target depends on state.
     */
    private synchronized void drawWidget(Context context, AppWidgetManager widgetManager, int widgetId, Bitmap bitmap) {
        Logger.d(TAG, "drawWidget: " + widgetId);

        AbstractMobileApplication application = AbstractMobileApplication.getInstance();
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        updateViews.setContentDescription(R.id.clock, application.getAppName());
        updateViews.setImageViewResource(R.id.clock, application.getPreviewIcon());
        updateViews.setImageViewBitmap(R.id.clock, bitmap);

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // On Android 12 and later, without exact-alarm permission, tapping the widget opens
            // the system screen that grants it, because the tick alarms in keepAwake need it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                Intent alarmIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.getPackageName()));
                PendingIntent pending = PendingIntent.getActivity(context.getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.clock, pending);

            } else if (!ScreenOnOffService.isAwake) {
                updateViews.setOnClickPendingIntent(R.id.clock, createClockTickIntent(context));
            } else {
                // Otherwise a tap opens the app's configuration activity. The immutable flag is
                // added only from Android 6, the first level that defines it.
                Intent activityIntent = new Intent(context, application.getConfigClass());
                PendingIntent pending = PendingIntent.getActivity(context, 0, activityIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                updateViews.setOnClickPendingIntent(R.id.clock, pending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each widget ID gets its own RemoteViews object built from scratch.
        widgetManager.updateAppWidget(widgetId, updateViews);
    }

    /**
     * Entry point for draw and resize requests. It acts only while the screen is interactive, and
     * it never shrinks the drawing size. Missing size (-1) becomes 200 dp, and 0 keeps the known
     * size. For example, with mSizeMax 250, an extra of 0 stays 250 and only redraws, while 300
     * triggers a resize. With no size known yet, 0 stays 0.
     */
    public void onRefreshAction(Intent intent) {
        if (intent != null) {
            Logger.d(TAG, "onStartCommand: " + intent.getAction());

            if (mFirst) {
                mFirst = false;
                // On the very first enable, mWeatherRetriever has not been created yet, so this
                // returns at once. Later weather checks come from the time receiver.
                weatherThread();
            }

            if (isScreenOn()) {
                if (getWidgetDrawAction().equals(intent.getAction()) ||
                        getWidgetResizeAction().equals(intent.getAction())) {

                    Logger.d(TAG, "onStartCommand: Update!");

                    int sizeMax = intent.getIntExtra(WIDGET_MAX_SIZE_EXTRA, -1);

                    if ((sizeMax == 0) && (mSizeMax != -1)) {
                        sizeMax = mSizeMax; // keep max (prevent from unwanted 0-size)
                    } else if (sizeMax == -1){
                        sizeMax = 200;
                    }

                    // A missing view means a full build at the chosen size.
                    if (mWidgetView == null) {
                        Logger.d(TAG, "onStartCommand: First draw to " + sizeMax + "!");
                        mSizeMax = sizeMax;
                        mNeedFirstData = false;
                        reDrawThread();
                    } else if (sizeMax > mSizeMax) {
                        Logger.d(TAG, "onStartCommand: Resize to " + sizeMax + "!");
                        mSizeMax = sizeMax;
                        // The size grew after disable or before the first data was loaded.
                        // Clearing the view makes reDrawThread rebuild it and reload config.
                        if (mNeedFirstData) {
                            mNeedFirstData = false;
                            mWidgetView = null;
                            reDrawThread();
                        } else {
                            resizeThread();
                        }
                    } else {
                        // An equal or smaller request keeps the current bitmap size and redraws
                        // with config reloaded.
                        Logger.d(TAG, "onStartCommand: No resize to " + sizeMax + ", keep size (" + mSizeMax + ")...");
                        updateWidgetBitmap(true);
                    }
                }
            }
        }
    }

    /**
     * Defaults to true when the power service cannot be queried, so drawing still goes ahead.
     */
    private boolean isScreenOn() {
        try {
            Context context = AbstractMobileApplication.getInstance().getApplicationContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isInteractive();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Request code 1 and an immutable PendingIntent that starts ScreenOnOffService as a foreground
     * service. Before Android 8 there is no foreground-service PendingIntent, so it returns null.
     */
    private PendingIntent createClockTickIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context appContext = context.getApplicationContext();
            return PendingIntent.getForegroundService(appContext, 1, ScreenOnOffService.getStartIntent(appContext),
                    PendingIntent.FLAG_IMMUTABLE);
        } else
            return null;
    }

    /**
     * Schedules an exact alarm 60 seconds ahead that starts ScreenOnOffService. It is skipped when
     * exact alarms are not allowed or when the service is already awake. The time receiver calls
     * this after every broadcast, so each event pushes the tick forward again.
     */
    public void keepAwake(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            return;

        } else if (ScreenOnOffService.isAwake) { // no need a scheduled tick
            return;
        }

        // Created once and kept, so disable can cancel the same PendingIntent.
        if (mManualTickPendingIntent == null) {
            mManualTickPendingIntent = createClockTickIntent(context);
        }

        if (mManualTickPendingIntent != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, 60);

            // setExactAndAllowWhileIdle exists from Android 6 and still fires in Doze; earlier
            // versions use setExact. RTC alarms do not wake a sleeping device.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), mManualTickPendingIntent);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.getTimeInMillis(), mManualTickPendingIntent);
            }
        }
    }

    /**
     * Schedules the service's stop intent 10 seconds ahead. It returns early before Android 8,
     * where the foreground-service PendingIntent is not available, or when exact alarms are not
     * permitted.
     */
    public void stopAwake(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            return;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 10);

        PendingIntent stopPendingIntent = PendingIntent.getForegroundService(appContext, 1, ScreenOnOffService.getStopIntent(appContext),
                PendingIntent.FLAG_IMMUTABLE);

        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.getTimeInMillis(), stopPendingIntent);
    }

    /**
     * Safe to call repeatedly. The weather retriever and each receiver are created and registered
     * only when their field is null, so a second call does not register twice.
     */
    public void registerReceiverAndStart(Context context) {
        mAppContext = context.getApplicationContext();

        if (hasWidgetWeather) {
            if (mWeatherRetriever == null) {
                mWeatherRetriever = new WeatherSequence(mAppContext, false, true);
            }
        }

        if (mTimeChangedReceiver == null) {
            Logger.d(TAG, "registerReceiverAndStart: TimeChangedReceiver is disposed... register again!");
            // Switches between two filters. While the screen is on it listens for time, timezone,
            // tick and screen events and redraws on each. On screen off it narrows to screen
            // on/off only, so no ticks arrive in the background until the screen comes back.
            mTimeChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Logger.d(TAG, "onReceive: " + action);

                    if (action != null) {
                        if (isScreenOn() &&
                                (action.equals(Intent.ACTION_SCREEN_ON) ||
                                        action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                                        action.equals(Intent.ACTION_TIME_CHANGED) ||
                                        action.equals(Intent.ACTION_TIME_TICK))) {

                            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                                // Unregistering first clears isRegistered, so register really
                                // re-adds the full filter instead of returning early.
                                unregister();
                                register(); // force if receiver is disable by system don't update...
                            }

                            weatherThread();
                            // Redraws the current view with fresh data only; config is not
                            // reloaded here.
                            updateWidgetBitmap(false);

                        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) { // We don't want waste CPU in background
                            unregister();
                            registerOnlyScrOnOff(); // enable wake-up for update when user just call the screen...
                        }
                    }

                    getInstance().keepAwake(context);
                }
            };
            register();
        }

        if (mUpdateDrawReceiver == null) {
            Logger.d(TAG, "registerReceiverAndStart: UpdateDrawReceiver is disposed... register again!");
            // Turns a local draw broadcast into a draw request. The new intent carries no size
            // extra, so onRefreshAction reads -1 and uses 200 dp. If mSizeMax is 150, this grows
            // the widget to 200; if it is 250, it only redraws.
            mUpdateDrawReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.d(TAG, "onReceive: " + intent.getAction());
                    Intent localIntent = new Intent(getWidgetDrawAction());
                    getInstance().onRefreshAction(localIntent);
                }
            };
            final IntentFilter intentFilter = new IntentFilter(getWidgetDrawAction());
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this
            // process reach it.
            LocalBroadcastManager.getInstance(mAppContext).registerReceiver(mUpdateDrawReceiver, intentFilter);
        }
    }

    /**
     * Full filter: screen on/off plus time tick, time change and timezone change. It needs
     * registerReceiverAndStart to have set mAppContext and the receiver first.
     */
    public void register() {
        if (mTimeChangedReceiver != null && !isRegistered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            mAppContext.registerReceiver(mTimeChangedReceiver, intentFilter);
            isRegistered = true;
        }
    }

    /**
     * Narrow filter used while the screen is off, so the receiver can restore the full filter on
     * the next screen-on.
     */
    public void registerOnlyScrOnOff() {
        if (mTimeChangedReceiver != null && !isRegistered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            mAppContext.registerReceiver(mTimeChangedReceiver, intentFilter);
            isRegistered = true;
        }
    }

    public void unregister() {
        if (mTimeChangedReceiver != null && isRegistered) {
            mAppContext.unregisterReceiver(mTimeChangedReceiver);
            isRegistered = false;
        }
    }

    /**
     * Order matters: the draw request runs first, then receivers are registered, and keepAwake
     * runs last so that its check of the service state and permission sees the current state.
     */
    public void enable(Context context) {
        // When the first widget is created, start all the things.
        final Intent intent = new Intent(getWidgetDrawAction());
        getInstance().onRefreshAction(intent);
        getInstance().registerReceiverAndStart(context);
        getInstance().keepAwake(context);
    }

    /**
     * Undoes enable so that the next enable behaves like a first start: the size becomes unknown,
     * the view is rebuilt, and receivers, weather and battery listeners are created again.
     */
    public void disable(Context context) {
        // Each time all widgets are destroyed, reset the widget and clean all instances
        Logger.d(TAG, "onDisabled: No widget active...");

        if (mManualTickPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mManualTickPendingIntent);
        }

        // With mSizeMax back to -1 and the view cleared, the next draw request goes through
        // reDrawThread at the requested size.
        mSizeMax = -1;
        mNeedFirstData = true;
        mWidgetView = null;
        unregister();
        mTimeChangedReceiver = null;
        if (mUpdateDrawReceiver != null) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(mUpdateDrawReceiver);
            mUpdateDrawReceiver = null;
        }

        if (mWeatherRetriever != null) {
            mWeatherRetriever.dispose();
            mWeatherRetriever = null;
        }

        if (mWidgetFeeder != null) {
            // Disposing the feeder unregisters its battery receiver.
            mWidgetFeeder.dispose();
            mWidgetFeeder = null;
        }

        // stop the screen awake mechanisms
        stopAwake(context);
    }

    /**
     * Inner class, so its battery receiver can redraw through the outer updateWidgetBitmap.
     * Preference values are copied in by refresh, and phone battery comes from the system battery
     * broadcast.
     */
    public class WidgetFeeder {
        private final Context mContext;
        private int mWeatherData;
        private float mWatchBattery = 0.0f;
        private float mMobileBattery = 0.0f;
        private String mConfigData = "";

        private boolean mRegistered;
        private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Battery level as a fraction of scale; for example, level 45 with scale 100 gives
                // 0.45. The redraw runs only when the value changes, and only once a view exists.
                float level = (float) intent.getIntExtra("level", -1) / (float) intent.getIntExtra("scale", -1);
                if (mMobileBattery != level) {
                    mMobileBattery = level;
                    Logger.d(TAG, "onReceive: mMobileBattery = " + mMobileBattery);

                    if (mWidgetView != null) {
                        updateWidgetBitmap(false);
                    }
                }
            }
        };

        public WidgetFeeder(Context context) {
            mContext = context;
            registerBatteryReceiver();
        }

        public void dispose() {
            unregisterBatteryReceiver();
        }

        /**
         * Copies the cached values from default preferences, falling back to 0, 0.0 and an empty
         * string when a key is absent. The receiver does not update these three values, so each
         * draw calls this first.
         */
        public void refresh() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            mWeatherData = sp.getInt("WEATHER_LAST_RESULT", 0);
            mWatchBattery = sp.getFloat("WATCH_BATTERY", 0.0f);
            mConfigData = sp.getString("CURRENT_DATA", "");
        }

        /**
         * The mRegistered guard stops double registration. ACTION_BATTERY_CHANGED is a sticky
         * broadcast, so the current level arrives right after registering.
         */
        private void registerBatteryReceiver() {
            if (mRegistered) {
                return;
            }
            mRegistered = true;
            Context context = AbstractMobileApplication.getInstance().getApplicationContext();
            context.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        /**
         * The guard mirrors registration, so calling this twice does not unregister a receiver
         * that is not registered.
         */
        private void unregisterBatteryReceiver() {
            if (!mRegistered) {
                return;
            }
            mRegistered = false;
            Context context = AbstractMobileApplication.getInstance().getApplicationContext();
            context.unregisterReceiver(mBatInfoReceiver);
        }


        public String getConfigData() {
            return mConfigData;
        }

        public float getMobileBattery() {
            return mMobileBattery;
        }

        public float getWatchBattery() {
            return mWatchBattery;
        }

        public int getWeatherData() {
            return mWeatherData;
        }
    }

}
