/*
 * Lets the user pick an installed launchable app and records the choice in shared preferences and
 * in the data layer config. The caller passes three extras. "pref" names the preference that
 * receives "package;activity", while "key" and "value" give the int written into the config
 * DataMap. onCreate builds the sorted app list, wires rotary scrolling and the scaling layout, and
 * gives the list to CustomShortcutRecyclerAdapter. itemSelected saves the choice, and the activity
 * closes once the data layer write reports success.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.core.view.ViewConfigurationCompat;
import androidx.preference.PreferenceManager;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import java.util.Collections;
import java.util.List;

public class SettingsCustomShortcutActivity extends Activity {

    private static final String TAG = "SettingsCustomShortcutA";

    /**
     * Matches only activities declaring ACTION_MAIN with CATEGORY_LAUNCHER, the ones a launcher
     * shows. They are sorted alphabetically by their displayed label.
     */
    private static List<ResolveInfo> getAllInstalledApplications(Context context) {
        Intent anIntent = new Intent(Intent.ACTION_MAIN, null);
        anIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(anIntent, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        return apps;
    }

    private String mKey = "";
    private String mPref = "";
    private int mValue = 0;
    WearableRecyclerView mWearableRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate: ");
        setContentView(R.layout.w_activity_recycler);

        // getStringExtra returns null when an extra is absent. A missing "value" defaults to 0.
        mKey = getIntent().getStringExtra("key");
        mPref = getIntent().getStringExtra("pref");
        mValue = getIntent().getIntExtra("value", 0);

        List<ResolveInfo> apps = getAllInstalledApplications(this);

        mWearableRecyclerView = findViewById(R.id.recycler_view);

        mWearableRecyclerView.setOnGenericMotionListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_SCROLL &&
                    ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                // The rotary axis value is negated and multiplied by the platform's vertical
                // scroll factor to get pixels. For example, an axis value of 1.0 with a factor of
                // 64 calls scrollBy(0, -64), moving toward the start of the list.
                v.scrollBy(0,
                        Math.round(-ev.getAxisValue(MotionEvent.AXIS_SCROLL)
                        * ViewConfigurationCompat.getScaledVerticalScrollFactor(
                                ViewConfiguration.get(this), this)));
                // Returning true consumes the rotary event so it is not handled again.
                return true;
            }
            return false;
        });

        ScalingScrollingLayoutCallback scalingScrollingLayoutCallback =
                new ScalingScrollingLayoutCallback();

        // Lets the first and last rows scroll up to the vertical center, where the scaling
        // callback draws them at full size.
        mWearableRecyclerView.setEdgeItemsCenteringEnabled(true);
        mWearableRecyclerView.setLayoutManager(new WearableLinearLayoutManager(this,
                scalingScrollingLayoutCallback));
        mWearableRecyclerView.setHasFixedSize(true);

        TextView header = findViewById(R.id.header);
        header.setText(R.string.title_applist);

        CustomShortcutRecyclerAdapter adapter =
                new CustomShortcutRecyclerAdapter(apps, new ControllerShortcut(this));
        mWearableRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rotary input goes to the focused view, so the list takes focus again each time the
        // activity returns to the foreground.
        mWearableRecyclerView.requestFocus();
    }

    public void itemSelected(String pkg, String act) {
        // store in shared preferences
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The value is stored as "package;activity", for example "a.b;a.b.Main", so a reader
        // splits it at the semicolon to get both names back.
        prefs.putString(mPref, pkg + ";" + act);
        prefs.apply();

        DataMap dataMap = new DataMap();
        // The preference holds the app itself. The data map carries only the caller's int, so that
        // listeners of the config learn a shortcut changed.
        dataMap.putInt(mKey, mValue);

        WatchFaceUtil.overwriteKeysInConfigDataMap(this,
                ((AbstractWearApplication) getApplication()).getFeaturePath(), dataMap, () -> {
                    Logger.d(TAG, "callback successful for datalayer write");
                    // finish runs only inside the callback, so the screen stays open until the
                    // data layer confirms the write.
                    finish();
                    return null;
                });
    }
}
