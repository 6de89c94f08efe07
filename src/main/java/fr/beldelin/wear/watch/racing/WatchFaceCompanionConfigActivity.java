/*
 * Builds the mobile companion settings screen for the racing watch face. setUpAllPickersImpl adds
 * titled cards in a fixed order and fills each with switches, color pickers, spinners and other
 * controls, each bound to a string config key and given the config DataMap plus a default. Many
 * controls are added only when mForWatch is true, so the other target gets a reduced screen.
 * onSwitchChange reacts to the background switch by changing which background controls are
 * visible, and setup calls it once so the first display matches the loaded state.
 */
package fr.beldelin.wear.watch.racing;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.common.WatchFaceConfig;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.maps.MapsActivity;
import fr.beldelin.wear.watch.frameworkmobile.preset.AbstractPresetFragment;

/**
 * The companion configuration activity, working only on mobile.
 *
 */
public class WatchFaceCompanionConfigActivity extends AbstractWatchFaceCompanionConfigActivity 
{

    @Override
    protected String getInAppPurchasePublicKey() {
        // The key is split across three WatchFaceConfig fields and joined here in a fixed order,
        // so the pieces must stay in this sequence to form the single string returned.
        return WatchFaceConfig.base64EncodedPublicKey1 + WatchFaceConfig.base64EncodedPublicKey2 + WatchFaceConfig.base64EncodedPublicKey3;
    }

    @Override
    protected AbstractPresetFragment getPresetFragmentInstance() {
        // A new PresetFragment is created on each call rather than reused.
        return new PresetFragment();
    }

    @Override
    protected void setUpAllPickersImpl(DataMap config) {
        CardContainer card;

/* --------------------------------- Appearance --------------------------------------*/
        card = addCard(R.string.titleVisual, false, true);

        // For color pickers the last argument is a color resource used as the default, whereas
        // switches and spinners end with a plain int such as 0 or 1.
        addColor(card, false, R.string.elementsColor, R.array.color_main_array, "ELEMENTS_COLOR", config, R.color.red600_color_widgets_center);
        addSwitch(card, false, R.string.needles, "NEEDLES", config, 1);
        addSwitch(card, false, R.string.hideBattW, "WIDGET_HIDE_BATTERY_W", config, 0);
        addSwitch(card, false, R.string.hideBattM, "WIDGET_HIDE_BATTERY_M", config, 0);
        // Second dots and the sweeping hand appear only on the watch screen; on the other target
        // this card ends after the two battery switches.
        if (mForWatch) {
            addSwitch(card, false, R.string.secondDots, "SECOND_DOTS", config, 1);
            addSwitch(card, true, R.string.sweepingHand, "SMOOTH_ANIM", config, 0);
        }

/* --------------------------------- Background  --------------------------------------*/
        card = addCard(R.string.titleBackground, true, true);

        addSwitch(card, true, R.string.backgroundSwitch, "BACKGROUND_SW", config, 0);
        addColor(card, true, R.string.backgroundIdx, R.array.color_main_array, "BACKGROUND_COL", config, R.color.black);
        forceNoSeparator(card);
        addThumb(card, true, R.string.backgroundIdx, R.array.bg_arrays, "BACKGROUND_IDX", config, 1);
        addColor(card, true, R.string.bgBlendColor, R.string.blendDesc, R.array.color_background_blend, "BG_BLEND_COLOR", config, R.color.noblend);
        // onSwitchChange looks up BACKGROUND_COL, BACKGROUND_IDX and BG_BLEND_COLOR by key, so
        // this call has to come after all three are added; it sets their first visibility from the
        // switch's current state.
        onSwitchChange("BACKGROUND_SW");

/* --------------------------------- Widgets --------------------------------------*/
        card = addCard(R.string.titleWidgets, true, true);
        if (mForWatch) {
            // Defaults are indexes into widget_arrays: 7 for the WIDGET_LEFT and WIDGET_RIGHT
            // slots and 0 for WIDGET_CENTER.
            addWidgetSpinner(card, true, R.string.widgetBottom, R.array.widget_arrays, "WIDGET_LEFT", config, 7);
            addWidgetSpinner(card, true, R.string.widgetCenter, R.array.widget_arrays, "WIDGET_CENTER", config, 0);
            addWidgetSpinner(card, true, R.string.widgetTop, R.array.widget_arrays, "WIDGET_RIGHT", config, 7);
            addInfo(card, R.string.moreData, R.string.moreDataSmall, R.string.moreDataDesc);
            addFitConnection(card);
            addSwitch(card, true, R.string.tintComplication, R.string.tintComplicationDesc, "WIDGET_COMPLICATION_TINT", config, 0);
            addSwitch(card, true, R.string.hideComplication, R.string.hideComplicationDesc, "WIDGET_COMPLICATION_HIDE", config, 0);
        }
        // This sits outside the watch-only block, so the Widgets card holds at least this entry on
        // every target.
        addBackgroundRestriction(card);

/* --------------------------------- Shortcuts --------------------------------------*/
        card = addCard(R.string.titleShortcuts, true, true);
        if (mForWatch) {
            addDescriptor(card, R.string.shortcutsDesc);
            // Each corner has its own default index into shortcut_arrays: 0 top-left, 4 top-right,
            // 3 bottom-left, 8 bottom-right.
            addShortcutSpinner(card, true, R.string.shortcutTLeft, R.array.shortcut_arrays, "SHORTCUT_TLEFT", config, 0);
            addShortcutSpinner(card, true, R.string.shortcutTRight, R.array.shortcut_arrays, "SHORTCUT_TRIGHT", config, 4);
            addShortcutSpinner(card, true, R.string.shortcutBLeft, R.array.shortcut_arrays, "SHORTCUT_BLEFT", config, 3);
            addShortcutSpinner(card, true, R.string.shortcutBRight, R.array.shortcut_arrays, "SHORTCUT_BRIGHT", config, 8);
        }
        // SHORTCUT_HIDE is outside the watch-only block, so the Shortcuts card holds this switch
        // on every target.
        addSwitch(card, true, R.string.hideShortcut, R.string.hideShortcutDesc, "SHORTCUT_HIDE", config, 0);

 /* --------------------------------- Refresh --------------------------------------*/
       card = addCard(R.string.titleRefresh, true);
       addSpinner(card, false, R.string.weatherRefresh, R.array.weatherRefresh_arrays, "WEATHER_REFRESH", config, 1);
       if (mForWatch)
            addSpinner(card, false, R.string.heartRefresh, R.array.heartRefresh_arrays, "HEART_REFRESH", config, 1);

/* --------------------------------- Units --------------------------------------*/
        card = addCard(R.string.titleUnits, true);
        addSwitch(card, false, R.string.weekIsoUnit, "WEEK_ISO", config, 0);
        addSpinner(card, false, R.string.weatherUnit, R.array.weatherUnit_arrays, "WEATHER_UNIT", config, 0);
        // This watch-only block opens inside Units and also holds the whole Ambient card, so on
        // the other target Units ends after WEATHER_UNIT and no Ambient card is created.
        if (mForWatch) {
            addSpinner(card, false, R.string.distanceUnit, R.array.distanceUnit_arrays, "DISTANCE_UNIT", config, 0);

/* --------------------------------- Ambient --------------------------------------*/
            card = addCard(R.string.titleAmbient, true);

            addSpinner(card, true, R.string.ambientFull, R.string.ambientFullDesc, R.array.ambientFull_arrays, "AMBIENT_FULL", config, 0);
            addColor(card, false, R.string.ambientColor, R.string.ambientColorDesc, R.array.color_ambient_array, "AMBIENT_LUMINOSITY", config, R.color.white);
            addSwitch(card, false, R.string.ambientDeco, "AMBIENT_DECO", config, 1);
            addSwitch(card, false, R.string.needlesamb, "NEEDLESAMB", config, 1);
            addSwitch(card, false, R.string.digitalamb, "DIGITALAMB", config, 1);
            addSwitch(card, false, R.string.batteryamb, "BATTERYAMB", config, 1);
            addSwitch(card, false, R.string.dateamb, "DATEAMB", config, 1);
            addSwitch(card, false, R.string.ambientProtect, R.string.ambientProtectDesc, "BURNPROTECT", config, 0);
            addSwitch(card, true, R.string.ambientKeep, R.string.ambientKeepDesc, "AMBIENT_KEEP", config, 0);
        }

/* --------------------------------- Weather --------------------------------------*/
        card = addCard(R.string.titleWeather, true);
        // Unlike the other switches, this one gets no config DataMap; its click listener starts
        // MapsActivity using the clicked view's context.
        addSwitchForButton(card, true, R.string.position, R.string.positionDesc, "WEATHER_POSITION_MANUAL", 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent myIntent = new Intent(view.getContext(), MapsActivity.class);
                view.getContext().startActivity(myIntent);
            }
        });
        // Like the position switch, this spinner is not given the config DataMap.
        addPrefSpinner(card, false, R.string.weatherProviderTitle, R.string.weatherProviderDesc, R.array.wprovider_arrays, "WEATHER_PROVIDER", 0);
        addUpdateWeatherNowButton(card);

/* --------------------------------- General --------------------------------------*/
        card = addCard(R.string.titleGeneral, true);
        addSyncPremium(card);
        // The timezone choices come from a TimezonePopulateRunnable instead of an array resource.
        addSpinner(card, true, R.string.timezone, new TimezonePopulateRunnable(), "TIMEZONE", config, 0);
        addEditText(card, true, R.string.driverName, "DRIVER_NAME", config, R.string.app_name_wf);
        addSwitch(card, false, R.string.brandName, "BRAND_NAME", config, 1);
        // Date format choices are built at runtime from
        // Utils.DateFormatter.getSmall().getAsArray() and wrapped in a SpinnerPopulateRunnable;
        // the stored value defaults to 0.
        addSpinner(card, false, R.string.dateFormat, new SpinnerPopulateRunnable(Utils.DateFormatter.getSmall().getAsArray()), "DATE_FORMAT", config, 0);
        addSwitch(card, false, R.string.dateForcedUS, "FORCED_US_DATE", config, 0);
        addSwitch(card, false, R.string.twelveMode, "TWELVE_MODE", config, 0);
        addSwitch(card, false, R.string.leadingZero, "LEADING_ZERO", config, 0);
        if (mForWatch) {
            addSpinner(card, false, R.string.screenOn, R.string.screenOnDesc, R.array.screenOn_arrays, "SCREEN_ON_DURATION", config, 0);
            addSwitch(card, false, R.string.vibrateBlueTooth, "VIBRATE_BLUETOOTH", config, 0);
            addSwitch(card, false, R.string.vibrate, "VIBRATE", config, 0);
            forceNoSeparator(card);
            // One selector handles two keys, VIBRATE_FROM and VIBRATE_TO, both defaulting to 0.
            addHoursSelector(card, "VIBRATE_FROM", "VIBRATE_TO", config, 0, 0);
            addSwitch(card, false, R.string.lefty, "LEFTY", config, 0);
            addSwitch(card, false, R.string.bigCard, "BIG_CARD", config, 0);
            addSwitch(card, false, R.string.transCard, "TRANSLUCENT_CARD", config, 0);
            addSwitch(card, false, R.string.hideAmbCard, "AMBIENT_HIDDEN_CARD", config, 0);

/* --------------------------------- Interactiv ---------------------------------------*/
            card = addCard(R.string.titleInteractiv, true, true);

            addDescriptor(card, R.string.interactivDesc);
            addSpinner(card, true, R.string.interactivWidget, R.array.interactivity_arrays, "INTERACTIV_MODE", config, 2);
            addSwitch(card, true, R.string.locker, R.string.lockerDesc, "LOCKER", config, 0);
            addInteractiveAreasButton(card);
        }
        // The base class call comes after every card above, so any controls it adds follow them.
        super.setUpAllPickersImpl(config);

    }

    @Override
    protected void onSwitchChange(String tag) {
        // Only BACKGROUND_SW is handled here; any other tag leaves the screen unchanged.
        if(tag.equals("BACKGROUND_SW")) {
            SwitchCompat swWidget = mMapSwitches.get(tag);
            // If mMapSwitches holds no switch for the tag, visibility is left as it is.
            if (swWidget != null) {
                // Checked shows only the solid color picker; unchecked hides it and shows the
                // thumbnail and blend color pickers, so only one background mode's controls are
                // visible at a time.
                if (swWidget.isChecked()) {
                    getViewFromConfigKey("BACKGROUND_COL").setVisibility(View.VISIBLE);
                    getViewFromConfigKey("BACKGROUND_IDX").setVisibility(View.GONE);
                    getViewFromConfigKey("BG_BLEND_COLOR").setVisibility(View.GONE);
                } else {
                    getViewFromConfigKey("BACKGROUND_COL").setVisibility(View.GONE);
                    getViewFromConfigKey("BACKGROUND_IDX").setVisibility(View.VISIBLE);
                    getViewFromConfigKey("BG_BLEND_COLOR").setVisibility(View.VISIBLE);
                }
            }
        }
    }


}
