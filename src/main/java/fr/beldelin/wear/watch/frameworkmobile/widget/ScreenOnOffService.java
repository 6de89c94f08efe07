/*
 * Keeps a foreground service alive on Android O and later and drives a once-a-minute redraw cycle
 * for the watch face widget. onStartCommand arms an exact alarm through startTicking. When the
 * alarm fires, it restarts this same service with the START_IN action, which arms the next alarm,
 * so the loop repeats until a STOP or onDestroy cancels it. The static isAwake flag, which
 * UpgradeReceiver also resets, decides when a start must broadcast the local draw action. Below O
 * no alarm is armed.
 */
package fr.beldelin.wear.watch.frameworkmobile.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.utils.NotificationCreator;

import java.util.Calendar;

public class ScreenOnOffService extends Service {
    private static final String ACTION_FOREGROUND_START = "ACTION_FOREGROUND_START";
    private static final String ACTION_FOREGROUND_START_IN = "ACTION_FOREGROUND_START_IN";
    private static final String ACTION_FOREGROUND_STOP = "ACTION_FOREGROUND_STOP";
    private static final String TAG = "ScreenOnOffService";
    /**
     * Starts true below O and false on O and later, so the first start on O+ broadcasts a draw;
     * stopTicking, and a STOP on O+, set it back to false.
     */
    public static boolean isAwake = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    private Context mAppContext;
    /**
     * Cached so every tick reuses one PendingIntent and stopTicking cancels exactly the alarm
     * startTicking armed; stays null until the first successful schedule.
     */
    private PendingIntent mManualTickPendingIntent;

    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, ScreenOnOffService.class);
        intent.setAction(ACTION_FOREGROUND_START);
        return intent;
    }

    public static Intent getStartInIntent(Context context) {
        Intent intent = new Intent(context, ScreenOnOffService.class);
        intent.setAction(ACTION_FOREGROUND_START_IN);
        return intent;
    }

    public static Intent getStopIntent(Context context) {
        Intent intent = new Intent(context, ScreenOnOffService.class);
        intent.setAction(ACTION_FOREGROUND_STOP);
        return intent;
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        // A service started as a foreground service on O+ has to call startForeground, so it is
        // done here and again in onStartCommand; a failure is only logged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCreator.createNotificationChannel(this);
                startForeground(NotificationCreator.getNotificationId(), NotificationCreator.getNotification(this));
            }
        } catch (Exception e) {
            Logger.w(TAG, "onCreate: Could not start foreground service");
        }
        super.onCreate();
    }

    private void registerScreenStatusReceiver() {
    }

    private void unregisterScreenStatusReceiver() {
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCreator.createNotificationChannel(this);
                startForeground(NotificationCreator.getNotificationId(), NotificationCreator.getNotification(this));
            }
        } catch (Exception e) {
            Logger.w(TAG, "onStartCommand: Could not start foreground service");
        }
        unregisterScreenStatusReceiver();
        registerScreenStatusReceiver();
        // Must be set before startTicking runs, since it reads this field; stopTicking touches it
        // only once a PendingIntent exists, so it is set by then.
        this.mAppContext = getApplicationContext();
        boolean awake = true;
        // A null intent means the system restarted the service: always redraw in that case
        boolean restarted = intent == null;
        if (intent == null) {
            Logger.d(TAG, "onStartCommand: No intent: unexpected restart?");
            startTicking();
        } else {
            Logger.d(TAG, "onStartCommand: " + intent.getAction());
            if (ACTION_FOREGROUND_STOP.equals(intent.getAction())) {
                // STOP returns before the draw check and before any rearm; the pending alarm is
                // cancelled in onDestroy, which stopSelf leads to.
                stopForeground(true);
                stopSelf();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    awake = false;
                }
                isAwake = awake;
                return START_NOT_STICKY;
            } else if (ACTION_FOREGROUND_START_IN.equals(intent.getAction()) || this.mManualTickPendingIntent == null) {
                startTicking();
            }
        }
        // Draws once on the first start after the flag went false, or after a system restart, then
        // marks awake so later ticks skip this broadcast.
        if (!isAwake || restarted) {
            isAwake = true;
            Intent drawIntent = new Intent(WatchFaceWidgetInstance.getWidgetDrawAction());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(drawIntent);
        }
        return START_STICKY;
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Cancels the pending tick first, so the next tick is not delivered after the service is
        // destroyed.
        stopTicking();
        try {
            stopForeground(true);
            Logger.d(TAG, "onDestroy: ");
        } catch (Exception e) {
        }
        unregisterScreenStatusReceiver();
    }

    public void startTicking() {
        AlarmManager alarmManager = (AlarmManager) this.mAppContext.getSystemService(Context.ALARM_SERVICE);
        // On S and later exact alarms need the user's permission; without it nothing is scheduled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
            if (this.mManualTickPendingIntent == null) {
                // getForegroundService makes the fired alarm start this service in the foreground,
                // arriving in onStartCommand with START_IN.
                this.mManualTickPendingIntent = PendingIntent.getForegroundService(this.mAppContext, 1, getStartInIntent(this.mAppContext), PendingIntent.FLAG_IMMUTABLE);
            }
            // Schedule the next tick 60 seconds from now
            Calendar calendar = Calendar.getInstance();
            // Example: called at 12:00:05, the tick fires at 12:01:05; each rearm counts from the
            // current time, not from the previous tick.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, 60);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.getTimeInMillis(), this.mManualTickPendingIntent);
        }
    }

    public void stopTicking() {
        PendingIntent pendingIntent = this.mManualTickPendingIntent;
        if (pendingIntent != null) {
            ((AlarmManager) this.mAppContext.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        }
        // Clearing the flag makes the next onStartCommand broadcast a draw.
        isAwake = false;
    }
}
