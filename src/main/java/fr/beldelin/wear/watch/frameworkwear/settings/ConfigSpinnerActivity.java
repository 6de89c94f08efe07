/*
 * Second-level settings screen that shows one selectable row for each value passed in the
 * launching intent. onCreate reads the intent extras; when the base class first fetches the
 * config, onFetched turns the values into SpinnerItemConfigItem rows and installs them through
 * setData. The public key constants name both the launch extras and the result extras that
 * AbstractSettingsActivity.onActivityResult reads back.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.os.Bundle;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;

public class ConfigSpinnerActivity extends AbstractSettingsActivity {

    // Request code for spinner item selection
    public final static int SPINNER_CONFIG_REQUEST_CODE = 1001;

    /**
     * Intent extra names shared by the launching code, this screen and the result handler; both
     * sides must use the same constants.
     */
    public final static String SELECTED_VALUE_KEY = "SELECTED_VALUE_KEY";
    public final static String CONFIG_KEY = "CONFIG_KEY";
    public final static String VALUES_KEY = "VALUES_KEY";
    public final static String DRAWABLE_VALUES_KEY = "DRAWABLE_VALUES_KEY";
    public final static String IS_WIDGET_KEY = "IS_WIDGET_KEY";
    public final static String POSITION_KEY = "POSITION_KEY";
    public final static String PREVIEW_ONLY = "PREVIEW_ONLY";

    /**
     * Position of the parent list row that launched this screen, returned so the parent can
     * refresh that one row.
     */
    private int mParentPosition;
    private String mConfigKey;
    private String[] mValues;
    private int mDrawableValuesId;
    private boolean mPreviewOnly, mIsWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConfigKey = getIntent().getStringExtra(CONFIG_KEY);
        mValues = getIntent().getStringArrayExtra(VALUES_KEY);
        mPreviewOnly = getIntent().getBooleanExtra(PREVIEW_ONLY, false);
        // This is -1 when the extra is absent.
        mDrawableValuesId = getIntent().getIntExtra(DRAWABLE_VALUES_KEY, -1);
        mIsWidget = getIntent().getBooleanExtra(IS_WIDGET_KEY, false);
        mParentPosition = getIntent().getIntExtra(POSITION_KEY, 0);
    }

    @Override
    protected void onFetched(DataMap config) {
        // Create a list of SpinnerItemConfigItem for the given values
        ArrayList<ConfigData.ConfigItemType> data = new ArrayList<>();
        // Each row's value is its index, so values {"A", "B"} give rows with value 0 and 1, and
        // the widget and preview flags are applied the same way to every row.
        for (int i = 0; i < mValues.length; i++) {
            ConfigData.SpinnerItemConfigItem item = new ConfigData.SpinnerItemConfigItem(mConfigKey, config, mValues[i], i, mDrawableValuesId);

            if (mIsWidget) {
                item = item.asWidgetConfig();
            }

            if (mPreviewOnly) {
                item = item.asPreview();
            }

            data.add(item);
        }
        setData(data);
    }

    /**
     * Exposes the launching row's position so the result can target the parent list row to
     * refresh.
     */
    public int getParentPosition() {
        return mParentPosition;
    }
}
