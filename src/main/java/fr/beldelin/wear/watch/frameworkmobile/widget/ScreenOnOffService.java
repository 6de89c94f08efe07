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
    public static boolean isAwake = Build.VERSION.SDK_INT < 26;
    private Context mAppContext;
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
        try {
            if (Build.VERSION.SDK_INT >= 26) {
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
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationCreator.createNotificationChannel(this);
                startForeground(NotificationCreator.getNotificationId(), NotificationCreator.getNotification(this));
            }
        } catch (Exception e) {
            Logger.w(TAG, "onStartCommand: Could not start foreground service");
        }
        unregisterScreenStatusReceiver();
        registerScreenStatusReceiver();
        this.mAppContext = getApplicationContext();
        boolean awake = true;
        // A null intent means the system restarted the service: always redraw in that case
        boolean restarted = (intent == null) | false;
        if (intent == null) {
            Logger.d(TAG, "onStartCommand: No intent: unexpected restart?");
            startTicking();
        } else {
            Logger.d(TAG, "onStartCommand: " + intent.getAction());
            if (ACTION_FOREGROUND_STOP.equals(intent.getAction())) {
                stopForeground(true);
                stopSelf();
                if (Build.VERSION.SDK_INT >= 26) {
                    awake = false;
                }
                isAwake = awake;
                return 2;
            } else if (ACTION_FOREGROUND_START_IN.equals(intent.getAction()) || this.mManualTickPendingIntent == null) {
                startTicking();
            }
        }
        if (!isAwake || restarted) {
            isAwake = true;
            Intent drawIntent = new Intent(WatchFaceWidgetInstance.getWidgetDrawAction());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(drawIntent);
        }
        return 1;
    }

    @Override // android.app.Service
    public void onDestroy() {
        stopTicking();
        try {
            stopForeground(true);
            Logger.d(TAG, "onDestroy: ");
        } catch (Exception e) {
        }
        unregisterScreenStatusReceiver();
    }

    public void startTicking() {
        AlarmManager alarmManager = (AlarmManager) this.mAppContext.getSystemService("alarm");
        if (Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms()) {
            if (Build.VERSION.SDK_INT < 26) {
                return;
            }
            if (this.mManualTickPendingIntent == null) {
                // 67108864 = PendingIntent.FLAG_IMMUTABLE
                this.mManualTickPendingIntent = PendingIntent.getForegroundService(this.mAppContext, 1, getStartInIntent(this.mAppContext), 67108864);
            }
            // Schedule the next tick 60 seconds from now
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(System.currentTimeMillis());
            instance.add(13, 60);
            alarmManager.setExactAndAllowWhileIdle(1, instance.getTimeInMillis(), this.mManualTickPendingIntent);
        }
    }

    public void stopTicking() {
        PendingIntent pendingIntent = this.mManualTickPendingIntent;
        if (pendingIntent != null) {
            ((AlarmManager) this.mAppContext.getSystemService("alarm")).cancel(pendingIntent);
        }
        isAwake = false;
    }
}
