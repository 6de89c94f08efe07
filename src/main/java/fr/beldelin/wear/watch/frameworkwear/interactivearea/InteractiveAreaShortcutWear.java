/*
 * Makes a tappable watch-face area open an app or system screen chosen by its shortcut type. For
 * the custom type, the target is kept in default shared preferences under mSharedPrefKey as a
 * "package;activity" string. setType reads that string to resolve the app's label, and
 * initVisualContent shows the label as the area text. Choosing any other type erases the stored
 * string. On a tap, executeInteractivity picks package and activity names by type, using Samsung
 * names on API 24 and above, and opens the settings screen when no custom target is stored.
 */
package fr.beldelin.wear.watch.frameworkwear.interactivearea;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.R;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsCustomShortcutActivity;

import java.util.regex.Pattern;

public class InteractiveAreaShortcutWear extends InteractiveAreaShortcut {

    /**
     * Preference key holding the custom target string; reconfigure also hands it to the settings
     * screen.
     */
    protected String mSharedPrefKey;

    /**
     * Label of the resolved custom app, or empty when there is no custom target or it cannot be
     * resolved; initVisualContent builds the area text from it.
     */
    private String mAppName = "";

    public InteractiveAreaShortcutWear(Context context, String key, String sharedPrefKey, int type) {
        super(context, key, sharedPrefKey, type);
        this.mSharedPrefKey = sharedPrefKey;
    }

    @Override
    public void setType(int type) {
        // The inherited setter runs before isType is consulted below.
        super.setType(type);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (isType(BaseConfig.SHORTCUT_CUSTOM)) {
            String config = sharedPref.getString(this.mSharedPrefKey, "");
            if (!config.equals("")) {
                // Pattern.quote makes split treat ";" literally, so "pkg;pkg.MainActivity" gives
                // two parts.
                String[] shortcut = config.split(Pattern.quote(";"));
                // Exactly two parts are required here, so a value with an extra ";" leaves
                // mAppName unchanged; executeInteractivity only requires at least two.
                if (shortcut.length == 2) {
                    mAppName = getAppName(shortcut[0], shortcut[1]);
                    if (!mAppName.equals("")) {
                        // A redraw is requested only when a label was found; an unresolvable
                        // target leaves the flag untouched.
                        needRefreshVisualContent = true;
                    }
                }
            }
        } else {
            // Clearing the stored target means that switching back to custom starts empty, and the
            // next tap opens reconfigure.
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString(mSharedPrefKey, "");
            edit.apply();
            mAppName = "";
        }
    }

    /**
     * Builds an explicit component intent and resolves it with no flags; it returns "" when
     * nothing matches, otherwise the activity's label as text.
     */
    private String getAppName(String packageName, String name) {
        final PackageManager pm = mContext.getPackageManager();
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(packageName, name));
        ResolveInfo resolveInfo = pm.resolveActivity(launchIntent, 0);
        if (resolveInfo == null)
            return "";
        return resolveInfo.loadLabel(pm).toString();
    }

    @Override
    protected void initVisualContent() {
        // This compares mType directly rather than going through isType as setType does.
        if (mType == BaseConfig.SHORTCUT_CUSTOM) {
            if (mAppName.equals(""))
                this.mText = "CUSTOM";
            else {
                // Labels are cut to nine characters and uppercased, so "Calculator" becomes
                // "CALCULATO" and "Maps" becomes "MAPS"; an empty label shows the "CUSTOM"
                // placeholder instead.
                if (mAppName.length() > 9)
                    this.mText = mAppName.substring(0, 9).toUpperCase();
                else
                    this.mText = mAppName.toUpperCase();
            }
            // Custom shortcuts get no icon, only the text set above.
            this.mIcon = null;
        } else
            super.initVisualContent();
    }

    /**
     * Opens the custom-shortcut settings screen with the area key, the custom type value and the
     * preference key as extras.
     */
    public void reconfigure() {
        Intent intent = new Intent(mContext, SettingsCustomShortcutActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a Context that is not itself an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key", this.mKey);
        intent.putExtra("value", BaseConfig.SHORTCUT_CUSTOM);
        intent.putExtra("pref", mSharedPrefKey);
        mContext.startActivity(intent);
    }

    /**
     * Execute interactivity for the specific shortcut.
     */
    @Override
    public void executeInteractivity() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Some constants
        final boolean nougatAndMore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        // The brand match ignores case and counts only on API 24 and above.
        final boolean isSamsungNougatAndMore = Build.BRAND.toLowerCase().contains("samsung") && nougatAndMore;

        switch (mType) {
            case BaseConfig.SHORTCUT_FLASHLIGHT:
                // On Samsung, only the package and DEFAULT category are set, with no class, and
                // the intent goes through executeIntent; the other two branches use the same
                // target.
                if (isSamsungNougatAndMore) {
                    Intent launchIntent = new Intent();
                    launchIntent.setPackage("com.samsung.android.watch.flashlight");
                    launchIntent.addCategory("android.intent.category.DEFAULT");
                    executeIntent(launchIntent);
                } else if (nougatAndMore) {
                    executeShortcut("com.google.android.clockwork.flashlight",
                            "com.google.android.clockwork.flashlight.FlashlightActivity");
                } else {
                    executeShortcut("com.google.android.clockwork.flashlight",
                            "com.google.android.clockwork.flashlight.FlashlightActivity");
                }
                break;
            case BaseConfig.SHORTCUT_SETTINGS:
                // The non-Samsung call passes two package/activity pairs instead of one.
                if (isSamsungNougatAndMore) executeShortcut(
                        "com.google.android.apps.wearable.settings",
                        "com.samsung.android.clockwork.settings.StMainSettingsActivity");
                else executeShortcut("com.google.android.apps.wearable.settings",
                        "com.google.android.clockwork.settings.SettingsActivity",
                        "com.google.android.apps.wearable.settings",
                        "com.google.android.clockwork.settings.MainSettingsActivity");
                break;
            case BaseConfig.SHORTCUT_TRANSLATE:
                executeShortcut("com.google.android.apps.translate",
                        "com.google.android.wearable.translate.MainActivity");
                break;
            case BaseConfig.SHORTCUT_DESKCLOCK:
                if (isSamsungNougatAndMore) executeShortcut("com.samsung.android.watch.alarm",
                        "com.samsung.android.watch.alarm.activity.AlarmMainActivity");
                else executeShortcut("com.google.android.deskclock",
                        "com.google.android.deskclock.AlarmGatewayActivity",
                        "com.google.android.deskclock","com.google.android.deskclock.SetAlarmActivity");
                break;
            case BaseConfig.SHORTCUT_TIMER:
                if (isSamsungNougatAndMore) executeShortcut("com.samsung.android.watch.timer",
                        "com.samsung.android.watch.timer.activity.TimerHomeActivity");
                else executeShortcut("com.google.android.deskclock",
                        "com.google.android.deskclock.TimerGatewayActivity",
                        "com.google.android.deskclock","com.google.android.deskclock.SetTimerActivity");
                break;
            case BaseConfig.SHORTCUT_MAPS:
                executeShortcut("com.google.android.apps.maps",
                        "com.google.android.apps.gmmwearable.MainActivity");
                break;
            case BaseConfig.SHORTCUT_AGENDA:
                if (isSamsungNougatAndMore) executeShortcut("com.samsung.android.calendar",
                        "com.samsung.android.app.calendar.view.daily.DailyActivity");
                else executeShortcut("com.google.android.wearable.app",
                        "com.google.android.clockwork.home.calendar.AgendaActivity");
                break;
            case BaseConfig.SHORTCUT_GPLAY:
                executeShortcut("com.android.vending",
                        "com.google.android.finsky.wearmainactivity.WearMainActivity",
                        "com.android.vending","com.google.android.finsky.wear.activities.MainActivity");
                break;
            case BaseConfig.SHORTCUT_STOPWATCH:
                if (isSamsungNougatAndMore) executeShortcut("com.samsung.android.watch.stopwatch",
                        "com.samsung.android.watch.stopwatch.activity.StopwatchActivity");
                else executeShortcut("com.google.android.deskclock",
                        "com.google.android.deskclock.StopwatchActivity");
                break;
            case BaseConfig.SHORTCUT_FINDMYPHONE:
                if (isSamsungNougatAndMore) executeShortcut("com.samsung.android.watch.findmyphone",
                        "com.samsung.android.watch.findmyphone.ui.main.MainActivity");
                else executeShortcut("com.google.android.gms",
                        "com.google.android.gms.mdm.RingMyPhoneActivity");
                break;
            case BaseConfig.SHORTCUT_CUSTOM:
                // The stored string is read again at tap time instead of relying on mAppName from
                // setType.
                String config = sharedPref.getString(mSharedPrefKey, "");
                // With no stored target, the tap opens configuration instead of launching
                // anything.
                if ("".equals(config))
                    reconfigure();
                else {
                    String[] shortcut = config.split(Pattern.quote(";"));
                    // The length check runs first, so shortcut[1] is never read from a one-part
                    // value such as "pkg"; that case shows the toast, as does a launch that
                    // executeShortcutImpl reports as failed. Parts after the second are ignored.
                    if (shortcut.length < 2 || !executeShortcutImpl(shortcut[0], shortcut[1])) {
                        Toast.makeText(mContext, R.string.unableShortcutCustom, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Unknown types do nothing on a tap.
            default:
                break;
        }
    }
}
