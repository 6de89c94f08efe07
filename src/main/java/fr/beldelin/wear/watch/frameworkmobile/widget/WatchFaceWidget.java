/*
 * Home-screen widget provider that forwards system widget events to the shared
 * WatchFaceWidgetInstance. Update and option changes turn the widget's largest width and height
 * into one square size. That size is sent as a draw or resize intent through onRefreshAction,
 * followed by a keepAwake call. A static list of provider classes lets isAnyWidgetActive check
 * every registered provider, so disable only runs once no registered provider has widgets left.
 */
package fr.beldelin.wear.watch.frameworkmobile.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import fr.beldelin.wear.watch.framework.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class WatchFaceWidget extends AppWidgetProvider {
    private static final String TAG = "WatchFaceWidget";
    /**
     * Filled at class load; a duplicate entry is allowed and does not change isAnyWidgetActive's
     * answer.
     */
    private static final List<Class<? extends AppWidgetProvider>> WIDGET_PROVIDERS = new ArrayList();

    static {
        registerWidget(WatchFaceWidget.class);
    }

    protected static void registerWidget(Class<? extends AppWidgetProvider> cls) {
        WIDGET_PROVIDERS.add(cls);
    }

    public static boolean isAnyWidgetActive(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) {
            return false;
        }
        for (Class<? extends AppWidgetProvider> cls : WIDGET_PROVIDERS) {
            if (appWidgetManager.getAppWidgetIds(new ComponentName(context, cls)).length > 0) {
                return true;
            }
        }
        return false;
    }

    public void onEnabled(Context context) {
        Logger.d(TAG, "onEnabled: ");
        super.onEnabled(context);
        WatchFaceWidgetInstance.getInstance().enable(context);
    }

    public void onDisabled(Context context) {
        Logger.d(TAG, "onDisabled: ");
        super.onDisabled(context);
        // onDisabled fires for this provider alone; another registered provider may still have
        // widgets, and then the shared instance stays enabled.
        if (!isAnyWidgetActive(context)) {
            WatchFaceWidgetInstance.getInstance().disable(context);
        }
    }

    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle bundle) {
        Logger.d(TAG, "onAppWidgetOptionsChanged: ");
        // Missing keys read as 0, giving size 0. Example: a max width of 320 and a max height of
        // 180 give WIDGET_MAX_SIZE 180.
        int maxWidth = bundle.getInt("appWidgetMaxWidth");
        int maxHeight = bundle.getInt("appWidgetMaxHeight");
        Logger.d(TAG, "onAppWidgetOptionsChanged: width=" + maxWidth);
        Logger.d(TAG, "onAppWidgetOptionsChanged: height=" + maxHeight);
        Intent intent = new Intent(WatchFaceWidgetInstance.getWidgetResizeAction());
        intent.putExtra("WIDGET_MAX_SIZE", Math.min(maxHeight, maxWidth));
        WatchFaceWidgetInstance.getInstance().onRefreshAction(intent);
        WatchFaceWidgetInstance.getInstance().keepAwake(context);
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.d(TAG, "onUpdate: ");
        WatchFaceWidgetInstance.getInstance().registerReceiverAndStart(context);
        // Only the first id's options are read; an empty appWidgetIds array throws here.
        Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetIds[0]);
        int maxWidth = appWidgetOptions.getInt("appWidgetMaxWidth");
        int maxHeight = appWidgetOptions.getInt("appWidgetMaxHeight");
        Logger.d(TAG, "onUpdate: width=" + maxWidth);
        Logger.d(TAG, "onUpdate: height=" + maxHeight);
        Intent intent = new Intent(WatchFaceWidgetInstance.getWidgetDrawAction());
        intent.putExtra("WIDGET_MAX_SIZE", Math.min(maxHeight, maxWidth));
        WatchFaceWidgetInstance.getInstance().onRefreshAction(intent);
        WatchFaceWidgetInstance.getInstance().keepAwake(context);
    }
}
