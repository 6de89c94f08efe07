package fr.beldelin.wear.watch.frameworkwear.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.ViewConfigurationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.activity.ComplicationRequestActivity;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaComplication;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import java.util.ArrayList;

public abstract class AbstractSettingsActivity extends FragmentActivity {

    public static final int PROVIDER_CHOOSER_REQUEST_CODE = 1;
    private static final String TAG = "AbstractSettingsActivit";

    public boolean mAlreadyFetched = false;

    private WearableRecyclerView mRecyclerView;
    private SettingsRecyclerViewAdapter mAdapter;
    private int mRefreshPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.w_activity_settings);

        // Get a reference to the RecyclerView.
        mRecyclerView = findViewById(R.id.wearable_recycler_view);

        // Scroll the list with the rotary input.
        mRecyclerView.setOnGenericMotionListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_SCROLL &&
                    ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {

                // Don't forget the negation here
                float delta = -ev.getAxisValue(MotionEvent.AXIS_SCROLL) *
                        ViewConfigurationCompat.getScaledVerticalScrollFactor(
                                ViewConfiguration.get(this), AbstractSettingsActivity.this);

                // Swap these axes if you want to do horizontal scrolling instead.
                v.scrollBy(0, Math.round(delta));
                return true;
            }
            return false;
        });

        // Layout callback that leaves the items unchanged.
        WearableLinearLayoutManager.LayoutCallback layoutCallback = new WearableLinearLayoutManager.LayoutCallback() {
            @Override
            public void onLayoutFinished(View child, RecyclerView parent) {
            }
        };

        mRecyclerView.setEdgeItemsCenteringEnabled(true);
        mRecyclerView.setLayoutManager(new WearableLinearLayoutManager(AbstractSettingsActivity.this, layoutCallback));
        mRecyclerView.setHasFixedSize(true);
    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume: ");
        super.onResume();

        // Refresh all, will detect refresh later using fetchConfigDataMap()
        updateConfigDataItemAndUiOnStartup();
        mRecyclerView.requestFocus();
    }

    /**
     * Fetches the stored config: populates the list the first time, then refreshes
     * the item whose position was set from an activity result.
     */
    private void updateConfigDataItemAndUiOnStartup() {
        WatchFaceUtil.fetchConfigDataMap(AbstractSettingsActivity.this,
            ((AbstractWearApplication) getApplication()).getFeaturePath(),
            startupConfig -> {
                // First time, populate the list
                if (!mAlreadyFetched) {
                    mAlreadyFetched = true;

                    onFetched(startupConfig);
                }
                // Was requested with startActivityForResult, update the data
                else if (mRefreshPosition != -1) {
                    mAdapter.updateItem(mRefreshPosition, startupConfig);
                    mRefreshPosition = -1;
                }
            }
        );
    }

    // Sets the data to the recycler view, to be able to subclass
    protected void setData(ArrayList<ConfigData.ConfigItemType> data) {
        mAdapter = new SettingsRecyclerViewAdapter(getApplicationContext(), data);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == PROVIDER_CHOOSER_REQUEST_CODE) {
            // Retrieves information for selected Complication provider.
            ComplicationProviderInfo complicationProviderInfo = data.getParcelableExtra(
                "android.support.wearable.complications.EXTRA_PROVIDER_INFO");
            Logger.d(TAG, "onActivityResult: Selected Provider: " + complicationProviderInfo);
        }
        // Widget or shortcut update
        else if (requestCode == ConfigSpinnerActivity.SPINNER_CONFIG_REQUEST_CODE) {
            // SpinnerItemActivity member
            int position = data.getIntExtra(ConfigSpinnerActivity.POSITION_KEY, 0);
            String key = data.getStringExtra(ConfigSpinnerActivity.CONFIG_KEY);
            int value = data.getIntExtra(ConfigSpinnerActivity.SELECTED_VALUE_KEY, 0);
            Logger.d(TAG, "onActivityResult: positionToRefresh = " + position);

            mRefreshPosition = position;

            // The face has a complication (value 8 selects a complication)
            if (InteractiveAreaComplication.isConfigKey(key) && value == BaseConfig.WIDGET_TYPE_COMPLICATION) {
                Logger.d(TAG, "onActivityResult: widget and complication");

                int complicationId = InteractiveAreaComplication.getComplicationIdByKey(key);

                // Starts activity to let user select IDs selectable complications
                if (complicationId != -1) {
                    Intent complicationProviderChooserIntent =
                        ComplicationHelperActivity.createProviderChooserHelperIntent(
                            getApplicationContext(),
                            new ComponentName(
                                getApplicationContext(),
                                AbstractWearApplication.getInstance().getWatchFaceClass()
                            ),
                            complicationId,
                            ComplicationRequestActivity.getComplicationSupportedTypes(complicationId));

                    startActivityForResult(complicationProviderChooserIntent, AbstractSettingsActivity.PROVIDER_CHOOSER_REQUEST_CODE);
                }
            }
            // If shortcut and custom value (value 10 selects a custom app)
            else if (InteractiveAreaShortcut.isConfigKey(key) && value == BaseConfig.SHORTCUT_CUSTOM) {
                Logger.d(TAG, "onActivityResult: shortcut and custom");

                // Goes to select a custom app / activity
                String shortcutPref = InteractiveAreaShortcut.getSharedPrefByKey(key);
                if (!"".equals(shortcutPref)) {
                    Intent appSelectionIntent = new Intent(AbstractSettingsActivity.this, SettingsCustomShortcutActivity.class);
                    appSelectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appSelectionIntent.putExtra("key", key);
                    appSelectionIntent.putExtra("value", value);
                    appSelectionIntent.putExtra("pref", shortcutPref);
                    startActivity(appSelectionIntent);
                }
            }
        }
    }

    /**
     * Extends this activity to add custom stuff on onFetched
     */
    protected abstract void onFetched(DataMap config);

    /**
     * Extends to handle the onSwitchChange
     */
    protected void onSwitchChange(String key, DataMap config) {

    }
}
