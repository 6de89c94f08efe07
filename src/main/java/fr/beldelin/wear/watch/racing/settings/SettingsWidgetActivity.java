/*
 * Builds the widget settings screen on each configuration fetch, choosing between two layouts with
 * the static mIsIphone flag. When it is set, three buttons each write WIDGET_TYPE_COMPLICATION
 * under one widget key through WatchFaceUtil, then open the system complication chooser through
 * startComplicationChooser. Otherwise a companion-check button and three widget spinners are shown
 * instead. Both layouts end with the same tint and hide switches for complications and their
 * helper text. Every row except the helpers and the check button is premium-gated.
 */
package fr.beldelin.wear.watch.racing.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.view.View;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.activity.CompanionCheckActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.ComplicationRequestActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;
import fr.beldelin.wear.watch.racing.R;
import fr.beldelin.wear.watch.racing.WatchFaceService;

import java.util.ArrayList;

/**
 * Activity for settings for main widget
 */
public class SettingsWidgetActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> items = new ArrayList<>();
        // Final so the click listeners can capture it; it names the config data path whose keys
        // the buttons overwrite.
        final String sWatchFacePath = AbstractWearApplication.getInstance().getFeaturePath();
        boolean isPurchased = AbstractMainSettingsActivity.canAccessPremiumSettings();
        // The button labels do not match the key names: widgetBottom pairs with WIDGET_LEFT and
        // widgetTop with WIDGET_RIGHT, the same pairing the spinners use in the other branch.
        if (AbstractMainSettingsActivity.mIsIphone) {
            items.add(new ConfigData.RowButtonConfigItem( isPurchased,
                    "",
                    config,
                    R.string.widgetBottom,
                                       new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               // The key is written before the chooser opens, so
                                               // the stored widget type does not depend on whether
                                               // a provider is chosen.
                                               DataMap map = new DataMap();
                                               map.putInt("WIDGET_LEFT", BaseConfig.WIDGET_TYPE_COMPLICATION);
                                               WatchFaceUtil.overwriteKeysInConfigDataMap(SettingsWidgetActivity.this,
                                                       sWatchFacePath,
                                                       map,
                                                       null);
                                               // The complication ID doubles as the request code
                                               // handed to the chooser helper, tying the choice to
                                               // the left dial.
                                               startComplicationChooser(WatchFacePainter.LEFT_DIAL_COMPLICATION);
                                           }
                                       }));
            items.add(new ConfigData.RowButtonConfigItem( isPurchased,
                    "",
                    config,
                    R.string.widgetCenter,
                                       new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               DataMap map = new DataMap();
                                               map.putInt("WIDGET_CENTER", BaseConfig.WIDGET_TYPE_COMPLICATION);
                                               WatchFaceUtil.overwriteKeysInConfigDataMap(SettingsWidgetActivity.this,
                                                       sWatchFacePath,
                                                       map,
                                                       null);
                                               // Same sequence as the left button, with the center
                                               // key and complication ID.
                                               startComplicationChooser(WatchFacePainter.CENTER_DIAL_COMPLICATION);
                                           }
                                       }));
            items.add(new ConfigData.RowButtonConfigItem( isPurchased,
                    "",
                    config,
                    R.string.widgetTop,
                                       new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               DataMap map = new DataMap();
                                               map.putInt("WIDGET_RIGHT", BaseConfig.WIDGET_TYPE_COMPLICATION);
                                               WatchFaceUtil.overwriteKeysInConfigDataMap(SettingsWidgetActivity.this,
                                                       sWatchFacePath,
                                                       map,
                                                       null);
                                               startComplicationChooser(WatchFacePainter.RIGHT_DIAL_COMPLICATION);
                                           }
                                       }));
        } else {
            // Outside the iPhone case the widgets are chosen through spinners, with a helper line
            // and a companion-check button placed above them.
            items.add(new ConfigData.HelperConfigItem("",
                    config,
                    R.string.widgetsDesc2));
            // Unlike the rows around it, this button is built without a premium flag.
            items.add(new ConfigData.ButtonConfigItem("",
                    config,
                    R.string.checkWidget,
                                       new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               // Opens CompanionCheckActivity as a separate screen;
                                               // nothing is read back here, since startActivity
                                               // returns no result.
                                               Intent intent = new Intent(SettingsWidgetActivity.this, CompanionCheckActivity.class);
                                               startActivity(intent);
                                           }
                                       }));
            // Each spinner is converted with asWidgetConfig before being added; WIDGET_LEFT and
            // WIDGET_RIGHT pass 7 where WIDGET_CENTER passes 0.
            items.add(new ConfigData.SpinnerConfigItem(isPurchased,
                    "WIDGET_LEFT",
                    config,
                    7,
                    R.string.widgetBottom,
                    R.array.widget_arrays,
                    R.array.widget_drawable_arrays).asWidgetConfig());
            items.add(new ConfigData.SpinnerConfigItem(isPurchased,
                    "WIDGET_CENTER",
                    config,
                    0,
                    R.string.widgetCenter,
                    R.array.widget_arrays,
                    R.array.widget_drawable_arrays).asWidgetConfig());
            items.add(new ConfigData.SpinnerConfigItem(isPurchased,
                    "WIDGET_RIGHT",
                    config,
                    7,
                    R.string.widgetTop,
                    R.array.widget_arrays,
                    R.array.widget_drawable_arrays).asWidgetConfig());
            // Helper text shown after the three spinners only in this branch.
            items.add(new ConfigData.InnerHelperConfigItem("",
                    config,
                    R.string.widgetComplicationDesc));
        }
        // From here on the rows are shared by both layouts.
        items.add(new ConfigData.SwitchConfigItem(isPurchased,
                "WIDGET_COMPLICATION_TINT",
                config,
                0,
                R.string.tintComplication));
        items.add(new ConfigData.InnerHelperConfigItem("",
                config,
                R.string.tintComplicationDesc));
        items.add(new ConfigData.SwitchConfigItem(isPurchased,
                "WIDGET_COMPLICATION_HIDE",
                config,
                0,
                R.string.hideComplication));
        items.add(new ConfigData.InnerHelperConfigItem("",
                config,
                R.string.hideComplicationDesc));
        // The list is passed once both the branch-specific and the shared rows are in place.
        setData(items);
    }

    /**
     * pRequestCode serves both as the complication ID given to the provider chooser for this watch
     * face service and as the key for looking up its supported types. The outer
     * startActivityForResult always uses request code 1, so the slot is identified only inside the
     * helper intent.
     */
    private void startComplicationChooser(int pRequestCode) {
        startActivityForResult(
                ComplicationHelperActivity.createProviderChooserHelperIntent(
                        getApplicationContext(),
                        new ComponentName(getApplicationContext(), WatchFaceService.class),
                        pRequestCode, ComplicationRequestActivity.getComplicationSupportedTypes(pRequestCode)),
                1);
    }
}
