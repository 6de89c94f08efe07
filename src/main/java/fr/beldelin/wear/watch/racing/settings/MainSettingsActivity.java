/*
 * Builds the watch's main settings menu as a list of entries, each pairing an activity class with
 * an icon and a title resource. The entry set depends on two base-class flags and one premium
 * check. Devices without mIsWear2 get a short three-entry menu. On Wear 2, the iPhone menu drops
 * the refresh, units and companion-check entries that the other-phone menu has. Premium access
 * never changes which activity an entry opens, only which title some entries show.
 */
package fr.beldelin.wear.watch.racing.settings;

import fr.beldelin.wear.watch.common.WatchFaceConfig;
import fr.beldelin.wear.watch.frameworkwear.activity.CompanionCheckActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.CompanionRateActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.CompanionVersionActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.CompanionWFActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsOldColorActivity;
import fr.beldelin.wear.watch.racing.R;

public class MainSettingsActivity extends AbstractMainSettingsActivity {

    @Override
    protected String getInAppPurchasePublicKey() {

        return
                WatchFaceConfig.base64EncodedPublicKey1 +
                WatchFaceConfig.base64EncodedPublicKey2 +
                WatchFaceConfig.base64EncodedPublicKey3;
    }

    @Override
    protected void initializeElements() {

        // Clearing first makes the method repeatable: calling it again rebuilds the menu instead
        // of appending a second copy.
        mElements.clear();

        if (mIsWear2) {

            // Read once so that every title in this pass uses the same answer.
            boolean hasPremium = canAccessPremiumSettings();

            // The iPhone menu has ten entries, added in this order: colors, background, widgets,
            // shortcuts, ambient, general, interactivity, CompanionWFActivity, rate and version.
            if (mIsIphone) {
                mElements.add(new MainSettingsElement(SettingsDisplayActivity.class,
                        R.drawable.config_colors,
                        R.string.config_colors));

                // The _prem title variants are chosen only for background, widgets, shortcuts and
                // interactivity. With hasPremium false, the plain title is used and the same
                // activity is still added.
                int resourceTitle = hasPremium ? R.string.config_background_prem : R.string.config_background;
                mElements.add(new MainSettingsElement(SettingsBackgroundActivity.class,
                        R.drawable.config_bg, resourceTitle));

                resourceTitle = hasPremium ? R.string.config_widgets_prem : R.string.config_widgets;
                mElements.add(new MainSettingsElement(SettingsWidgetActivity.class,
                        R.drawable.config_widgets, resourceTitle));

                resourceTitle = hasPremium ? R.string.config_shortcuts_prem : R.string.config_shortcuts;
                mElements.add(new MainSettingsElement(SettingsShortcutActivity.class,
                        R.drawable.config_shortcuts, resourceTitle));

                mElements.add(new MainSettingsElement(SettingsAmbientActivity.class,
                        R.drawable.config_ambient,
                        R.string.config_ambient));

                mElements.add(new MainSettingsElement(SettingsGeneralActivity.class,
                        R.drawable.config_settings, R.string.config_general));

                resourceTitle = hasPremium ? R.string.config_interactivity_prem : R.string.config_interactivity;
                mElements.add(new MainSettingsElement(SettingsInteractivityActivity.class,
                        R.drawable.config_interactivity, resourceTitle));

                mElements.add(new MainSettingsElement(CompanionWFActivity.class,
                        R.drawable.config_wf,
                        R.string.config_wf));
                mElements.add(new MainSettingsElement(CompanionRateActivity.class,
                        R.drawable.config_rate,
                        R.string.config_rate));
                mElements.add(new MainSettingsElement(CompanionVersionActivity.class,
                        R.drawable.config_version, R.string.config_version));
            }
            else {

                // Other phones get thirteen entries. These are the iPhone set plus
                // SettingsRefreshActivity and SettingsUnitsActivity after shortcuts, and
                // CompanionCheckActivity before CompanionWFActivity.
                mElements.add(new MainSettingsElement(SettingsDisplayActivity.class,
                        R.drawable.config_colors, R.string.config_colors));

                int resourceTitle = hasPremium ? R.string.config_background_prem : R.string.config_background;
                mElements.add(new MainSettingsElement(SettingsBackgroundActivity.class,
                        R.drawable.config_bg, resourceTitle));

                resourceTitle = hasPremium ? R.string.config_widgets_prem : R.string.config_widgets;
                mElements.add(new MainSettingsElement(SettingsWidgetActivity.class,
                        R.drawable.config_widgets, resourceTitle));

                resourceTitle = hasPremium ? R.string.config_shortcuts_prem : R.string.config_shortcuts;
                mElements.add(new MainSettingsElement(SettingsShortcutActivity.class,
                        R.drawable.config_shortcuts, resourceTitle));

                mElements.add(new MainSettingsElement(SettingsRefreshActivity.class,
                        R.drawable.config_refresh, R.string.config_refresh));
                mElements.add(new MainSettingsElement(SettingsUnitsActivity.class,
                        R.drawable.config_units, R.string.config_units));
                mElements.add(new MainSettingsElement(SettingsAmbientActivity.class,
                        R.drawable.config_ambient,
                        R.string.config_ambient));
                mElements.add(new MainSettingsElement(SettingsGeneralActivity.class,
                        R.drawable.config_settings, R.string.config_general));

                resourceTitle = hasPremium ? R.string.config_interactivity_prem : R.string.config_interactivity;
                mElements.add(new MainSettingsElement(SettingsInteractivityActivity.class,
                        R.drawable.config_interactivity, resourceTitle));

                // CompanionCheckActivity uses the config_settings title with the config_more icon,
                // the same pairing as in the non-Wear 2 menu.
                mElements.add(new MainSettingsElement(CompanionCheckActivity.class,
                        R.drawable.config_more, R.string.config_settings));
                mElements.add(new MainSettingsElement(CompanionWFActivity.class,
                        R.drawable.config_wf, R.string.config_wf));
                mElements.add(new MainSettingsElement(CompanionRateActivity.class,
                        R.drawable.config_rate, R.string.config_rate));
                mElements.add(new MainSettingsElement(CompanionVersionActivity.class,
                        R.drawable.config_version, R.string.config_version));
            }
        }
        else {

            // Without mIsWear2 there are only three entries, and colors open
            // SettingsOldColorActivity instead of SettingsDisplayActivity. No premium check is
            // made on this path.
            mElements.add(new MainSettingsElement(SettingsOldColorActivity.class,
                    R.drawable.config_colors,
                    R.string.config_colors));
            mElements.add(new MainSettingsElement(CompanionCheckActivity.class,
                    R.drawable.config_more, R.string.config_settings));
            mElements.add(new MainSettingsElement(CompanionVersionActivity.class,
                    R.drawable.config_version, R.string.config_version));
        }
    }
}
