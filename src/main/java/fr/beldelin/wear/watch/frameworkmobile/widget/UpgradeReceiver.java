/*
 * Handles two system broadcasts for the widget. After the app package is replaced, it only logs
 * the installed version name. When the exact alarm permission changes, it resets
 * ScreenOnOffService.isAwake and asks the widget to redraw through a local broadcast.
 */
package fr.beldelin.wear.watch.frameworkmobile.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.beldelin.wear.watch.framework.utils.Logger;

public class UpgradeReceiver extends BroadcastReceiver {
    private static final String TAG = "UpgradeReceiver";

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive: " + intent.getAction());
        if ("android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            try {
                Logger.d(TAG, "onReceive: A new version is installed: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.d(TAG, "onReceive: Unable to get version name");
            }
        } else if ("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(intent.getAction())) {
            Logger.d(TAG, "onReceive: ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");
            // Restores the value isAwake starts with, so on O and later the next
            // ScreenOnOffService start broadcasts a draw again.
            ScreenOnOffService.isAwake = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
            Intent drawIntent = new Intent(WatchFaceWidgetInstance.getWidgetDrawAction());
            // Uses the application context, as the service does, so both send through the same
            // LocalBroadcastManager instance.
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(drawIntent);
        }
    }
}
