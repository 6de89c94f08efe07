/*
 * Shows a named palette as a scrolling list of color swatches. It writes the picked int under the
 * application's color config key in the data layer config DataMap, then closes once the write
 * succeeds. setColorsData decides which palette is shown. onCreate calls it before reading any
 * resources, so a subclass can override it to point at other name and value arrays. The values are
 * resolved to color ints up front and passed with the names to CustomColorRecyclerAdapter.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.core.view.ViewConfigurationCompat;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

public class SettingsOldColorActivity extends Activity implements IController {

    private static final String TAG = "SettingsOldColorActivit";

    /**
     * Holds the resource id of an array of color values, not a color itself.
     */
    protected int mColor;
    /**
     * Holds the resource id of the array of color names, matched by index to the values in mColor.
     */
    protected int mColorStr;

    protected void setColorsData() {
        mColor = R.array.color_value_array;
        mColorStr = R.array.color_array;
    }

    private WearableRecyclerView mWearableRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate: ");
        // This must run before the arrays are read below, otherwise both ids are still 0.
        setColorsData();
        setContentView(R.layout.w_activity_recycler);

        TextView header = findViewById(R.id.header);
        header.setText(R.string.config_colors);

        mWearableRecyclerView = findViewById(R.id.recycler_view);
        mWearableRecyclerView.setOnGenericMotionListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_SCROLL && ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                v.scrollBy(0, Math.round(-ev.getAxisValue(MotionEvent.AXIS_SCROLL)
                        * ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(this), this)));
                return true;
            }
            return false;
        });

        ScalingScrollingLayoutCallback scalingScrollingLayoutCallback =
                new ScalingScrollingLayoutCallback();

        mWearableRecyclerView.setEdgeItemsCenteringEnabled(true);
        mWearableRecyclerView.setLayoutManager(new WearableLinearLayoutManager(this, scalingScrollingLayoutCallback));
        mWearableRecyclerView.setHasFixedSize(true);

        // The names array should be no longer than the values array, since the adapter counts rows
        // by names and indexes colors with the same position.
        String[] colors = getResources().getStringArray(mColorStr);

        TypedArray ta = getResources().obtainTypedArray(mColor);
        int[] colorsInt = new int[ta.length()];
        for (int i = 0; i < ta.length(); i++) {
            // An entry with no value yields the default 0.
            colorsInt[i] = ta.getColor(i, 0);
        }
        // The TypedArray is recycled once every value has been copied into colorsInt, which is why
        // the copy is made first.
        ta.recycle();

        CustomColorRecyclerAdapter adapter = new CustomColorRecyclerAdapter(colors, colorsInt, new Controller(this));
        mWearableRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWearableRecyclerView.requestFocus();
    }

    @Override
    public void itemSelected(int value) {
        AbstractWearApplication app = (AbstractWearApplication) getApplication();

        DataMap dataMap = new DataMap();
        // The key comes from the application, so each app decides which config entry the color is
        // stored under.
        dataMap.putInt(app.getConfigColor(), value);
        WatchFaceUtil.overwriteKeysInConfigDataMap(this, app.getFeaturePath(), dataMap, () -> {
            Logger.d(TAG, "callback successful for datalayer write");
            // Closing waits for the data layer callback, so the list stays visible until the write
            // is confirmed.
            finish();
            return null;
        });
    }
}
