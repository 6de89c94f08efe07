/*
 * Routes a tap on a watch-face widget area to a screen chosen by widget type. executeInteractivity
 * first asks the data bridge about state. Missing permission opens a request screen. Unsynced data
 * opens a not-synced screen, unless the key names a battery widget whose tap the config hides.
 * Otherwise it launches an app by package and activity names, or starts one of its own battery,
 * email or liquid activities with bridge data as extras.
 */
package fr.beldelin.wear.watch.frameworkwear.interactivearea;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.frameworkwear.activity.BatteryActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.EmailsActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.LiquidActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.RequestPermissionOnPhoneActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.WidgetNotSynchedActivity;

public class InteractiveAreaWidgetWear extends InteractiveAreaWidget {

    public InteractiveAreaWidgetWear(Context context, IInteractiveAreaUser user, String guiKey,
                                     int widgetType, PathGiver giver) {
        super(context, user, guiKey, widgetType, giver);
    }

    /**
     * With no bridge attached, the widget counts as synced, so the tap goes on to the type switch.
     */
    public boolean isUnsynched() {
        if (mBridge == null)
            return false;
        else
            return mBridge.isUnsynched();
    }

    /**
     * With no bridge attached, permission counts as granted.
     */
    public boolean hasNoPerm() {
        if (mBridge == null)
            return false;
        else
            return mBridge.hasNoPerm();
    }

    /**
     * Execute interactivity for the specific widget.
     */
    @Override
    public void executeInteractivity() {
        // The permission check comes before the sync check and the type switch, and it returns
        // early.
        if (hasNoPerm()) {
            Intent intent = new Intent(mContext, RequestPermissionOnPhoneActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The extra carries the widget type, not the key.
            intent.putExtra("widget_id", mType);
            mContext.startActivity(intent);
            return;
        }

        // The key picks the gate: "BATT_MOBILE" and "BATT_WATCH" use their tap settings, and every
        // other key passes. When a battery tap is hidden, the sync check is skipped and control
        // falls through to the switch.
        if ((mKey.equals("BATT_MOBILE") ? canTapMobileBattery()
                :
                (mKey.equals("BATT_WATCH") ? canTapWatchBattery() : true)))
            if (isUnsynched()) {
                Intent intent = new Intent(mContext, WidgetNotSynchedActivity.class);
                // The widget key goes to the not-synced screen as CONFIG_KEY.
                intent.putExtra("CONFIG_KEY", mKey);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                return;
            }

        // Some constants
        final boolean nougatAndMore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        final boolean isSamsungNougatAndMore = Build.BRAND.toLowerCase().contains("samsung") && nougatAndMore;

        // Samsung devices on API 24 and above get Samsung app targets where a case provides them.
        switch (mType) {
            case BaseConfig.WIDGET_TYPE_WEATHER:
                if (isSamsungNougatAndMore) executeShortcut("com.samsung.android.watch.weather",
                        "com.samsung.android.watch.weather.ui.WeatherActivity");
                else
                    executeShortcut("com.google.android.wearable.app",
                            "com.google.android.clockwork.home.weather.WeatherActivity",
                            "com.google.android.googlequicksearchbox",
                            "com.google.android.apps.gsa.binaries.clockwork.weather.WeatherActivity2",
                            "com.google.android.wearable.app",
                            "com.google.android.clockwork.home.search.apps.weather.WeatherActivity");
                break;
            case BaseConfig.WIDGET_TYPE_MOBILE:
                // This is checked again because the earlier gate only looks at mKey, not mType.
                if (canTapMobileBattery())
                    startBatteryActivity(BatteryActivity.BATTERY_SCREEN_MOBILE);
                break;
            case BaseConfig.WIDGET_TYPE_GMAIL:
                startEmailActivity();
                break;
            case BaseConfig.WIDGET_TYPE_HEART:
                if (isSamsungNougatAndMore) executeShortcut("com.samsung.android.wear.shealth", "com.samsung.android.wear.shealth.app.home.HomeActivity");
                else executeShortcut("com.google.android.apps.fitness", "com.google.android.wearable.fitness.summary.SummaryActivity",
                        "com.google.android.apps.fitness", "com.google.android.wearable.fitness.passive.ui.PassiveActivity");
                break;
            case BaseConfig.WIDGET_TYPE_WATCH:
                if (canTapWatchBattery())
                    startBatteryActivity(BatteryActivity.BATTERY_SCREEN_WATCH);
                break;
            case BaseConfig.WIDGET_TYPE_RUNNER:
            // All three fitness types open the same pair of fitness targets.
            case BaseConfig.WIDGET_TYPE_CALORIES:
            case BaseConfig.WIDGET_TYPE_DISTANCE:
                executeShortcut("com.google.android.apps.fitness", "com.google.android.wearable.fitness.summary.SummaryActivity",
                        "com.google.android.apps.fitness", "com.google.android.wearable.fitness.passive.ui.PassiveActivity");
                break;
            case BaseConfig.WIDGET_TYPE_WEEK_OF_YEAR:
                if (isSamsungNougatAndMore)
                    executeShortcut("com.samsung.android.calendar",
                        "com.samsung.android.app.calendar.view.daily.DailyActivity");
                else
                    executeShortcut("com.google.android.wearable.app",
                        "com.google.android.clockwork.home.calendar.AgendaActivity");
                break;
            case BaseConfig.WIDGET_TYPE_COFFEE:
                startLiquidActivity("COFFEE");
                break;
            case BaseConfig.WIDGET_TYPE_WATER:
                startLiquidActivity("WATER");
                break;
            default:
                break;
        }

    }

    /**
     * A tap is allowed unless the config hides the watch battery.
     */
    protected boolean canTapWatchBattery() {
        return ! mConfig.getHideBattW();
    }

    /**
     * A tap is allowed unless the config hides the phone battery.
     */
    protected boolean canTapMobileBattery() {
        return ! mConfig.getHideBattM();
    }

    private void startLiquidActivity(String whatToTap) {
        Intent intent = new Intent(mContext, LiquidActivity.class);
        intent.putExtra("LIQUID_CHANGE_DATA", whatToTap);
        // The bridge value must be an Integer (or null), or the cast throws ClassCastException.
        intent.putExtra("LIQUID_CHANGE_VALUE", (Integer) mBridge.get());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void startEmailActivity() {
        Intent intent = new Intent(mContext, EmailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The bridge data is passed as a string under "screenDetail".
        intent.putExtra("screenDetail", mBridge.getData().toString());
        mContext.startActivity(intent);
    }

    /**
     * screenType tells BatteryActivity whether to show the phone or the watch screen, and the
     * bridge data goes along as text.
     */
    private void startBatteryActivity(int screenType) {
        Intent intent = new Intent(mContext, BatteryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("screenType", screenType);
        intent.putExtra("screenDetail", mBridge.getData().toString());
        mContext.startActivity(intent);
    }
}
