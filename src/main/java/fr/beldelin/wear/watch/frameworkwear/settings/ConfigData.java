/*
 * Row models for the settings lists. Each nested type carries a config key, the fetched config
 * DataMap and its own display fields, and getConfigType returns the SettingsRecyclerViewAdapter
 * view-type constant that selects the row's layout. Fields are public and mutable; they are set by
 * the constructors and by fluent setters that flag and return the same instance, so calls can be
 * chained at creation.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.view.View;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;

public class ConfigData {
    /**
     * Base row type: configKey and config are the state shared by every row, and each subclass
     * widens the package-private getConfigType to public.
     */
    public static abstract class ConfigItemType {
        public String configKey;
        public DataMap config;

        abstract int getConfigType();
    }

    public static class ColorConfigItem extends ConfigItemType {
        public boolean available;
        public int name;
        public int defaultColor;
        public int colorArray;

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_COLOR_CONFIG;
        }

        /**
         * The text argument is stored in name, and colorArray holds the int identifying the set of
         * choices.
         */
        public ColorConfigItem(boolean available, String key, DataMap config, int defaultColor, int colorArray, int text) {
            this.available = available;
            this.configKey = key;
            this.config = config;
            this.defaultColor = defaultColor;
            this.colorArray = colorArray;
            this.name = text;
        }
    }

    public static class SwitchConfigItem extends ConfigItemType {
        public boolean available;
        public int name;
        public int defaultValue;

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_SWITCH_CONFIG;
        }

        /**
         * The default value is an int rather than a boolean, so the row and its adapter must agree
         * on how the stored value maps to on and off.
         */
        public SwitchConfigItem(boolean available, String key, DataMap config, int defaultValue, int text) {
            this.available = available;
            this.configKey = key;
            this.config = config;
            this.defaultValue = defaultValue;
            this.name = text;
        }
    }

    /**
     * A spinner row whose choices come either from an int id in values or from a string list in
     * valuesArray.
     */
    public static class SpinnerConfigItem extends ConfigItemType {
        public boolean available;
        public int name;
        public int defaultValue;
        public int values;
        public ArrayList<String> valuesArray;
        public int drawableValues;

        public boolean withPreview = false;

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_SPINNER_CONFIG;
        }

        /**
         * This constructor sets valuesArray to null, so values is the only source of choices.
         */
        public SpinnerConfigItem(boolean available, String key, DataMap config, int defaultValue, int name, int values, int drawableValues) {
            this.available = available;
            this.configKey = key;
            this.config = config;
            this.defaultValue = defaultValue;
            this.name = name;
            this.values = values;
            this.valuesArray = null;
            this.drawableValues = drawableValues;
        }

        /**
         * Delegates with values set to -1, then stores the list, so -1 in values marks a
         * list-based spinner.
         */
        public SpinnerConfigItem(boolean available, String key, DataMap config, int defaultValue, int name, ArrayList<String> values, int drawableValues) {
            this(available, key, config, defaultValue, name, -1, drawableValues);
            this.valuesArray = values;
        }

        /**
         * Fluent flag setter returning this, so it can be chained right after construction.
         */
        public SpinnerConfigItem withPreview() {
            withPreview = true;
            return this;
        }

        /**
         * A field declared after the methods still starts as false for every instance until
         * asWidgetConfig is called.
         */
        public boolean isWidget = false;

        public SpinnerConfigItem asWidgetConfig() {
            this.isWidget = true;
            return this;
        }
    }

    /**
     * One selectable choice on the spinner screen; value holds the choice's index, not the shown
     * text.
     */
    public static class SpinnerItemConfigItem extends ConfigItemType {
        public int value;
        public String name;
        public int drawableValues;

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_SPINNER_ITEM_CONFIG;
        }


        /**
         * Package-private, so only code in this package builds these rows, as
         * ConfigSpinnerActivity does with the loop index as position.
         */
        SpinnerItemConfigItem(String key, DataMap config, String name, int position, int drawableValues) {
            this.configKey = key;
            this.config = config;
            this.value = position;
            this.name = name;
            this.drawableValues = drawableValues;
        }

        public boolean isWidget = false;
        public boolean isPreview = false;

        public SpinnerItemConfigItem asWidgetConfig() {
            isWidget = true;
            return this;
        }

        public SpinnerItemConfigItem asPreview() {
            isPreview = true;
            return this;
        }
     }

    public static class HelperConfigItem extends ConfigItemType {
        public int content;

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_HELPER_CONFIG;
        }

        public HelperConfigItem(String key, DataMap config, int content) {
            this.configKey = key;
            this.config = config;
            this.content = content;
        }
    }

    /**
     * Reuses every HelperConfigItem field but reports its own view type, so the adapter can lay it
     * out differently.
     */
    public static class InnerHelperConfigItem extends HelperConfigItem {
        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_INNERHELPER_CONFIG;
        }

        public InnerHelperConfigItem(String key, DataMap config, int content) {
            super(key, config, content);
        }
    }

    public static class ButtonConfigItem extends ConfigItemType {
        public int content;
        public View.OnClickListener listener;

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_BUTTON_CONFIG;
        }

        public ButtonConfigItem(String key, DataMap config, int content, View.OnClickListener listener) {
            this.configKey = key;
            this.config = config;
            this.content = content;
            this.listener = listener;
        }
    }

    public static class RowButtonConfigItem extends ConfigItemType {
        public int content;
        public View.OnClickListener listener;
        public boolean available;

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_ROWBUTTON_CONFIG;
        }

        /**
         * Same fields as ButtonConfigItem plus an availability flag.
         */
        public RowButtonConfigItem(boolean available, String key, DataMap config, int content, View.OnClickListener listener) {
            this.configKey = key;
            this.config = config;
            this.content = content;
            this.listener = listener;
            this.available = available;
        }
    }

    public static class EditConfigItem extends ConfigItemType {
        public boolean available;
        public int content;
        public String editorValue;

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_EDIT_CONFIG;
        }

        /**
         * editorValue is the text handed to the row when it is built.
         */
        public EditConfigItem(boolean available, String key, DataMap config, int content, String editorValue) {
            this.editorValue = editorValue;
            this.configKey = key;
            this.config = config;
            this.content = content;
            this.available = available;
        }
    }

    /* Executes custom code */
    public static class ActionConfigItem extends ConfigItemType {
        public boolean available;
        public int content;
        public Runnable runnable;

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_ACTION_CONFIG;
        }

        /**
         * Neither configKey nor config is set, so both stay null; this row only runs its Runnable.
         */
        public ActionConfigItem(boolean available, int content, Runnable runnable) {
            this.content = content;
            this.available = available;
            this.runnable = runnable;
        }
    }

    /* Prints app logs */
    public static class LogConfigItem extends ConfigItemType {
        /**
         * Severity levels ordered debug 0, warning 1, error 2; they are static but not final.
         */
        public static int LOG_TYPE_ERROR = 2, LOG_TYPE_WARNING = 1, LOG_TYPE_DEBUG = 0;

        public String content;
        public int type;

        @Override
        public int getConfigType() {
            return SettingsRecyclerViewAdapter.TYPE_LOG_CONFIG;
        }

        /**
         * Severity is taken from the first character: "E/Tag: msg" gives 2, "W..." gives 1, and
         * anything else, including an empty string, gives 0.
         */
        public LogConfigItem(String content) {
            this.content = content;

            if (this.content.startsWith("E")) {
                type = LOG_TYPE_ERROR;
            } else if (this.content.startsWith("W")) {
                type = LOG_TYPE_WARNING;
            } else {
                type = LOG_TYPE_DEBUG;
            }
        }
    }
}
