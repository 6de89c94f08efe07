/*
 * Turns a list of settings items into RecyclerView rows, using each item's config type to pick a
 * row layout and a matching view holder. Each holder's init reads the current value from the
 * item's DataMap, or from the item's default when the map or key is missing, then shows that value
 * and sets click handlers. When the user changes a value, the handler builds a one-key DataMap and
 * passes it to WatchFaceUtil.overwriteKeysInConfigDataMap with the application's feature path.
 * Spinner rows open ConfigSpinnerActivity for a result, and that activity's choice rows write the
 * picked value and return it in intent extras. Rows not marked available show a premium marker and
 * a toast instead of editing.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.color.ColorPanelView;
import fr.beldelin.wear.watch.framework.color.ColorPickerDialog;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.OnCheckedChangeListenerWrapper;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The holders cast the row view's context to AbstractSettingsActivity or ConfigSpinnerActivity, so
 * this adapter only works when one of those activities hosts the list.
 */
public class SettingsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "SettingsRecyclerViewAda";

    /**
     * Read only by the inner, non-static holders, the spinner and color rows, which use it for
     * toasts and for loading the color array resource.
     */
    private final Context mContext;
    /**
     * Kept by reference, not copied: getItemViewType and onBindViewHolder index it by adapter
     * position, and updateItem writes into its entries, so any outside change to it needs a
     * matching notify call.
     */
    private final ArrayList<ConfigData.ConfigItemType> mSettingsDataSet;

    /**
     * Each item's getConfigType returns one of these view types, and both switches below dispatch
     * on them; types 4 and 5 share HelperViewHolder but inflate different layouts.
     */
    public static final int TYPE_COLOR_CONFIG = 0;
    public static final int TYPE_SWITCH_CONFIG = 1;
    public static final int TYPE_SPINNER_CONFIG = 2;
    public static final int TYPE_SPINNER_ITEM_CONFIG = 3;
    public static final int TYPE_HELPER_CONFIG = 4;
    public static final int TYPE_INNERHELPER_CONFIG = 5;
    public static final int TYPE_BUTTON_CONFIG = 6;
    public static final int TYPE_ROWBUTTON_CONFIG = 7;
    public static final int TYPE_EDIT_CONFIG = 8;
    public static final int TYPE_LOG_CONFIG = 9;
    public static final int TYPE_ACTION_CONFIG = 10;

    /**
     * Binds an on/off item whose stored value is the int 1 for on and 0 for off.
     */
    public static class SwitchViewHolder extends RecyclerView.ViewHolder {
        private final TextView mText;
        private final Switch mSwitch;
        private final View mPremium;

        public SwitchViewHolder(View view) {
            super(view);

            mText = view.findViewById(R.id.switch_text);
            mSwitch = view.findViewById(R.id.switch_switch);
            mPremium = view.findViewById(R.id.switch_premium);
        }

        /**
         * Any stored int other than 1 shows as unchecked, so a value of 2 reads as off and is
         * rewritten as 0 on the next toggle.
         */
        public void init(ConfigData.SwitchConfigItem switchConfigItem) {
            DataMap config = switchConfigItem.config;
            boolean available = switchConfigItem.available;
            String configKey = switchConfigItem.configKey;
            int defaultValue = switchConfigItem.defaultValue;

            int value;
            if (config != null) {
                value = config.getInt(configKey, defaultValue);
            } else {
                value = defaultValue;
            }

            Logger.d(TAG, "init " + configKey + ": defaultValue=" + defaultValue);
            Logger.d(TAG, "init " + configKey + ": value=" + value);

            mText.setText(switchConfigItem.name);
            // The listener is cleared before setChecked so that setting the state on a recycled
            // row cannot fire the previous item's handler and write its key.
            mSwitch.setOnCheckedChangeListener(null);
            mSwitch.setChecked(value == 1);
            mSwitch.setEnabled(available);

            // Throws ClassCastException if the row is hosted by any activity that is not an
            // AbstractSettingsActivity.
            AbstractSettingsActivity activity = (AbstractSettingsActivity) itemView.getContext();

            // Uses the background shape as the outline and clips the row to it, so content follows
            // the background's corners.
            itemView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            itemView.setClipToOutline(true);
            // A tap on the whole row toggles the switch, and that goes through the checked-change
            // handler set below; an unavailable row only shows the premium toast.
            itemView.setOnClickListener(v -> {
                if (available) {
                    mSwitch.setChecked(!mSwitch.isChecked());
                } else {
                    Toast.makeText(activity, activity.getString(R.string.widgetPremiumDesc), Toast.LENGTH_SHORT).show();
                }
            });

            if (available) {
                mPremium.setVisibility(View.GONE);

                // The wrapper gets the bound state along with the handler; the handler saves the
                // new state as 1 or 0, so turning the switch on stores configKey as 1.
                mSwitch.setOnCheckedChangeListener(new OnCheckedChangeListenerWrapper(value == 1, (buttonView, isChecked) -> {
                    mSwitch.setChecked(isChecked);

                    DataMap cfg = new DataMap();
                    cfg.putInt(configKey, isChecked ? 1 : 0);

                    // Persists the single key under the feature path, with no completion action.
                    WatchFaceUtil.overwriteKeysInConfigDataMap(
                            activity,
                            ((AbstractWearApplication) activity.getApplication()).getFeaturePath(),
                            cfg, null);
                    // The change is merged into the item's own map, created if the item had none,
                    // so a rebind after scrolling shows the new state rather than the value read
                    // earlier.
                    if (switchConfigItem.config == null) switchConfigItem.config = new DataMap();
                    switchConfigItem.config.putAll(cfg);
                    // The activity receives the item's whole config map, not only the key that
                    // changed.
                    activity.onSwitchChange(configKey, switchConfigItem.config);
                }));
            } else {
                mPremium.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds one choice inside ConfigSpinnerActivity; tapping it saves that choice and returns it
     * to the settings screen.
     */
    public static class SpinnerItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImage;
        private final TextView mText;
        private final ImageView mChecked;

        public SpinnerItemViewHolder(View view) {
            super(view);

            mImage = view.findViewById(R.id.spinner_item_image);
            mText = view.findViewById(R.id.spinner_item_text);
            mChecked = view.findViewById(R.id.spinner_item_checked);
        }

        public void init(ConfigData.SpinnerItemConfigItem spinnerItemConfigItem) {
            String name = spinnerItemConfigItem.name;
            DataMap config = spinnerItemConfigItem.config;
            int value = spinnerItemConfigItem.value;
            String configKey = spinnerItemConfigItem.configKey;
            int drawableValues = spinnerItemConfigItem.drawableValues;

            // The stored value falls back to 0 when there is no map or no key; valueToSave is
            // compared against it to mark the current choice.
            int currentValue;
            if (config != null) {
                currentValue = config.getInt(configKey, 0);
            } else {
                currentValue = 0;
            }

            Logger.d(TAG, "init " + configKey + ": configKey=" + configKey);
            Logger.d(TAG, "init " + configKey + ": currentValue=" + currentValue);
            Logger.d(TAG, "init " + configKey + ": value=" + value);

            // Throws ClassCastException unless the row is hosted by ConfigSpinnerActivity.
            ConfigSpinnerActivity activity =  (ConfigSpinnerActivity) itemView.getContext();

            int valueToSave;
            // Widget items compare and store the form returned by BaseConfig.getWrappedWidget, not
            // the raw value; the raw value still indexes the drawable array below.
            if (spinnerItemConfigItem.isWidget) {
                valueToSave = BaseConfig.getWrappedWidget(value);
            } else
                valueToSave = value;

            // A row has three states: it matches the stored value and gets a checkmark, it is
            // preview-only and gets a red lock, or it shows no icon. The color filter is cleared
            // because a recycled row may still carry the lock's red tint.
            if (valueToSave == currentValue) {
                mChecked.setImageDrawable(activity.getDrawable(R.drawable.spinner_checked));
                mChecked.setVisibility(View.VISIBLE);
                mChecked.setColorFilter(null);
            } else if (spinnerItemConfigItem.isPreview) {
                mChecked.setImageDrawable(activity.getDrawable(R.drawable.lock_close));
                mChecked.setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
                mChecked.setVisibility(View.VISIBLE);
            } else {
                mChecked.setVisibility(View.GONE);
            }

            // A drawableValues of -1 means the item has no images. Otherwise the image at the raw
            // value's index is read, and the TypedArray is recycled once the drawable is fetched.
            if (drawableValues != -1) {
                TypedArray typedArray = activity.getResources().obtainTypedArray(drawableValues);
                BitmapDrawable selectedDrawable = (BitmapDrawable) typedArray.getDrawable(value);
                typedArray.recycle();

                mImage.setImageDrawable(selectedDrawable);
                mImage.setVisibility(View.VISIBLE);
            } else {
                mImage.setVisibility(View.GONE);
            }

            mText.setText(name);

            itemView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            itemView.setClipToOutline(true);
            itemView.setOnClickListener(v -> {
                Logger.d(TAG, "onClick: configKey = " + configKey + " value = " + valueToSave);

                // Preview mode closes the chooser without setting a result, so the calling screen
                // gets no RESULT_OK and nothing is saved.
                if (spinnerItemConfigItem.isPreview) {
                    Toast.makeText(activity, activity.getString(R.string.widgetPremiumDesc), Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    // Runs once the new value has been written, returning the choice to the caller
                    Callable<Void> finalAction = () -> {
                        // These extras carry the original row position from the opening intent,
                        // the key and the saved value back to the calling activity.
                        Intent result = new Intent();
                        result.putExtra("POSITION_KEY", activity.getParentPosition());
                        result.putExtra("CONFIG_KEY", configKey);
                        result.putExtra("SELECTED_VALUE_KEY", valueToSave);
                        activity.setResult(Activity.RESULT_OK, result);

                        activity.finish();

                        return null;
                    };

                    // finalAction goes along as the completion argument, so setting the result and
                    // finishing are left to that call rather than done here.
                    DataMap cfg = new DataMap();
                    cfg.putInt(configKey, valueToSave);

                    WatchFaceUtil.overwriteKeysInConfigDataMap(
                            activity,
                            ((AbstractWearApplication) activity.getApplication()).getFeaturePath(),
                            cfg, finalAction);
                }
            });
        }
    }

    /**
     * An inner class so the click handler can use the adapter's mContext for the premium toast.
     */
    public class SpinnerViewHolder extends RecyclerView.ViewHolder {
        private final TextView mText;
        private final ImageView mImage;
        private final TextView mTextValue;
        private final View mPremium;

        public SpinnerViewHolder(View view) {
            super(view);

            mText = view.findViewById(R.id.spinner_text);
            mImage = view.findViewById(R.id.spinner_image);
            mPremium = view.findViewById(R.id.spinner_premium);
            mTextValue = view.findViewById(R.id.spinner_value);
        }

        /**
         * The position is sent to the chooser and comes back in the result, so the caller can tell
         * which row to refresh.
         */
        public void init(ConfigData.SpinnerConfigItem spinnerConfigItem, int position) {
            int name = spinnerConfigItem.name;
            int values = spinnerConfigItem.values;
            ArrayList<String> valuesArray = spinnerConfigItem.valuesArray;
            int drawableValues = spinnerConfigItem.drawableValues;
            DataMap config = spinnerConfigItem.config;
            boolean available = spinnerConfigItem.available;
            boolean withPreview = spinnerConfigItem.withPreview;
            String configKey = spinnerConfigItem.configKey;
            int defaultValue = spinnerConfigItem.defaultValue;
            boolean isWidget = spinnerConfigItem.isWidget;

            int value;
            if (config != null) {
                value = config.getInt(configKey, defaultValue);
            } else {
                value = defaultValue;
            }

            Logger.d(TAG, "init " + configKey + ": defaultValue=" + defaultValue);
            Logger.d(TAG, "init " + configKey + ": value=" + value);

            AbstractSettingsActivity activity =  (AbstractSettingsActivity) itemView.getContext();

            // Widget values are stored in a converted form; BaseConfig.getWidgetIndex turns the
            // stored value back into the index used for the texts and drawables.
            if (isWidget) {
                value = BaseConfig.getWidgetIndex(value);
            }

            // Texts come from the item's list when it has one, and otherwise from the string-array
            // resource named by values.
            final String[] valueTexts;
            if (valuesArray != null) {
                valueTexts = valuesArray.toArray(new String[0]);
            } else {
                valueTexts = activity.getResources().getStringArray(values);
            }

            // An index past the end is clamped to the last entry: a stored 7 with five texts shows
            // entry 4.
            if (value >= valueTexts.length) {
                value = valueTexts.length - 1;
            }

            if (available) {
                mPremium.setVisibility(View.GONE);

                // Only the first line of the entry is shown as the current value
                String valueText = valueTexts[value];
                // A text such as "Large\nBigger font" shows as "Large"; without a newline the
                // whole text is kept.
                int posLF = valueText.indexOf("\n");
                if(posLF != -1)
                    valueText = valueText.substring(0, posLF);
                mTextValue.setText(valueText);
                mTextValue.setVisibility(View.VISIBLE);
            } else {
                // Unavailable rows hide the current value and show only the premium marker.
                mPremium.setVisibility(View.VISIBLE);
                mTextValue.setVisibility(View.GONE);
            }

            // The image uses the same converted and clamped index as the text, so picture and
            // label stay in step.
            if (drawableValues != -1) {
                TypedArray typedArray = activity.getResources().obtainTypedArray(drawableValues);
                BitmapDrawable selectedDrawable = (BitmapDrawable) typedArray.getDrawable(value);
                typedArray.recycle();

                mImage.setImageDrawable(selectedDrawable);
                mImage.setVisibility(View.VISIBLE);
            } else {
                mImage.setVisibility(View.GONE);
            }

            // The name here is a string resource id, so setText(int) looks up the text.
            mText.setText(name);

            itemView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            itemView.setClipToOutline(true);
            itemView.setOnClickListener(v -> {
                Logger.d(TAG, "onClick: ");
                // An unavailable row with a preview can still open the chooser: available=false
                // and withPreview=true send PREVIEW_ONLY=true, and then the chooser's rows show
                // locks and finish without saving.
                if (available || withPreview) {
                    Intent i = new Intent(activity, ConfigSpinnerActivity.class);
                    i.putExtra("PREVIEW_ONLY", withPreview && !available);
                    i.putExtra("CONFIG_KEY", configKey);
                    // The whole text array goes to the chooser, including the lines after the
                    // first newline that were cut from the summary.
                    i.putExtra("VALUES_KEY", valueTexts);
                    i.putExtra("DRAWABLE_VALUES_KEY", drawableValues);
                    i.putExtra("POSITION_KEY", position);
                    i.putExtra("IS_WIDGET_KEY", isWidget);
                    // The chooser's result comes back to the hosting activity's onActivityResult
                    // under this request code.
                    activity.startActivityForResult(i, ConfigSpinnerActivity.SPINNER_CONFIG_REQUEST_CODE);
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.widgetPremiumDesc), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Serves both helper and inner helper rows; the content is a string resource id.
     */
    public static class HelperViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTextView;

        public HelperViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.helper_text);
        }

        /**
         * onBindViewHolder also passes InnerHelperConfigItem here, so that type must be usable as
         * a HelperConfigItem.
         */
        public void init(ConfigData.HelperConfigItem itemHelper) {
            int textValue = itemHelper.content;
            mTextView.setText(textValue);
        }
    }

    public static class LogViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTextView;

        public LogViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.log_text);
        }

        public void init(ConfigData.LogConfigItem logConfigItem) {
            String textValue = logConfigItem.content;

            // Debug is white, warning yellow and error red. Any other type sets no color, so the
            // text keeps the color it last had.
            if (logConfigItem.type == ConfigData.LogConfigItem.LOG_TYPE_DEBUG) {
                mTextView.setTextColor(0xFFFFFFFF);
            } else if (logConfigItem.type == ConfigData.LogConfigItem.LOG_TYPE_WARNING) {
                mTextView.setTextColor(0xFFFFFF00);
            } else if (logConfigItem.type == ConfigData.LogConfigItem.LOG_TYPE_ERROR) {
                mTextView.setTextColor(0xFFFF0000);
            }

            mTextView.setText(textValue);
        }
    }

    /**
     * Action rows run the item's Runnable on tap; unavailable ones show the premium toast instead.
     */
    public static class ActionViewHolder extends RecyclerView.ViewHolder {
        private final TextView mText;
        private final View mPremium;

        public ActionViewHolder(View view) {
            super(view);
            mPremium = view.findViewById(R.id.action_premium);
            mText = view.findViewById(R.id.action_text);
        }

        public void init(ConfigData.ActionConfigItem item) {
            mText.setText(item.content);

            itemView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            itemView.setClipToOutline(true);

            // The click listener is set on every bind, so a recycled row never keeps the previous
            // item's action.
            if (item.available) {
                mPremium.setVisibility(View.GONE);
                itemView.setOnClickListener(v -> item.runnable.run());
            } else {
                mPremium.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(v -> {
                    Context context = v.getContext();
                    Toast.makeText(context, context.getString(R.string.widgetPremiumDesc), Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    /**
     * A plain button whose label resource and click listener both come from the item.
     */
    public static class ButtonViewHolder extends RecyclerView.ViewHolder {
        private final Button mButton;

        public ButtonViewHolder(View view) {
            super(view);
            mButton = view.findViewById(R.id.helper_button);
        }

        public void init(ConfigData.ButtonConfigItem buttonConfigItem) {
            int content = buttonConfigItem.content;
            // The content is a string resource id.
            mButton.setText(content);
            mButton.setOnClickListener(buttonConfigItem.listener);
        }
    }

    /**
     * A tappable row with the item's listener, or a premium toast when not available.
     */
    public static class RowButtonViewHolder extends RecyclerView.ViewHolder {
        private final TextView mText;
        private final View mPremium;

        public RowButtonViewHolder(View view) {
            super(view);
            mText = view.findViewById(R.id.rowbutton_text);
            mPremium = view.findViewById(R.id.rowbutton_premium);
        }

        public void init(ConfigData.RowButtonConfigItem rowButtonConfigItem) {
            if (rowButtonConfigItem.available) {
                mPremium.setVisibility(View.GONE);
            } else {
                mPremium.setVisibility(View.VISIBLE);
            }

            mText.setText(rowButtonConfigItem.content);

            itemView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            itemView.setClipToOutline(true);

            // The item's own listener is attached only when the row is available; otherwise taps
            // just show the toast.
            if (rowButtonConfigItem.available) {
                itemView.setOnClickListener(rowButtonConfigItem.listener);
            } else {
                itemView.setOnClickListener(v -> {
                    Context context = v.getContext();
                    Toast.makeText(context, context.getString(R.string.widgetPremiumDesc), Toast.LENGTH_SHORT).show();
                });
            }

        }
    }

    /**
     * An inner class so it can reach the adapter's mContext and call updateItem after a color is
     * picked.
     */
    public class ColorPickerViewHolder extends RecyclerView.ViewHolder {
        private final TextView mText;
        private final View mPremium;

        /**
         * %06X only sets a minimum width, so an opaque color keeps its alpha byte: 0xFF112233
         * prints as "#FF112233", while 0x00ABCDEF prints as "#ABCDEF".
         */
        private String colorToHexString(@ColorInt int color) {
            return String.format("#%06X", color);
        }

        public ColorPickerViewHolder(View view) {
            super(view);

            mText = view.findViewById(R.id.color_text);
            mPremium = view.findViewById(R.id.color_picker_button_premium);
        }

        /**
         * Both the stored value and the fallback here are full ARGB color ints, not indexes into
         * the palette.
         */
        public void init(ConfigData.ColorConfigItem colorConfigItem, int position) {
            DataMap config = colorConfigItem.config;
            boolean available = colorConfigItem.available;
            String configKey = colorConfigItem.configKey;
            int defaultColorIdx = colorConfigItem.defaultColor;
            int colorArray = colorConfigItem.colorArray;
            int name = colorConfigItem.name;

            @ColorInt int color;
            if (config != null) {
                color = config.getInt(configKey, defaultColorIdx);
            } else {
                color = defaultColorIdx;
            }

            Logger.d(TAG, "init " + configKey + ": defaultColorIdx=" + defaultColorIdx + " " + colorToHexString(defaultColorIdx));
            Logger.d(TAG, "init " + configKey + ": color=" + color + " " + colorToHexString(color));

            if (available) {
                mPremium.setVisibility(View.GONE);
            } else {
                mPremium.setVisibility(View.VISIBLE);
            }

            // The preview panel is looked up on each bind and is captured by the picker callback,
            // which updates it directly.
            ColorPanelView colorPanel = itemView.findViewById(R.id.color_picker_preview);
            colorPanel.setColor(color);
            mText.setText(name);

            AbstractSettingsActivity activity = (AbstractSettingsActivity) itemView.getContext();

            itemView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            itemView.setClipToOutline(true);
            itemView.setOnClickListener(v -> {
                Logger.d(TAG, "onClick: ");
                // Captures the color read at this bind as the dialog's starting selection.
                @ColorInt int valueInit = color;

                if (!available) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.widgetPremiumDesc), Toast.LENGTH_SHORT).show();
                } else {
                    ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
                    // The palette comes from the item's color-array resource; an entry that is not
                    // a color falls back to defaultColorIdx.
                    TypedArray typedArray = mContext.getResources().obtainTypedArray(colorArray);
                    int[] colors = new int[typedArray.length()];
                    for(int i = 0; i < typedArray.length(); i++) {
                        colors[i] = typedArray.getColor(i, defaultColorIdx);
                    }
                    typedArray.recycle();

                    colorPickerDialog.initialize(name, colors, valueInit, 5, false);
                    colorPickerDialog.setOnColorSelectedListener(colorValue -> {
                        Logger.d(TAG, "onColorSelected: final value:" + colorValue + " " + colorToHexString(colorValue));

                        // The preview shows the new color at once, before the save and the rebind.
                        colorPanel.setColor(colorValue);

                        DataMap cfg = new DataMap();
                        cfg.putInt(configKey, colorValue);

                        WatchFaceUtil.overwriteKeysInConfigDataMap(
                                activity,
                                ((AbstractWearApplication) activity.getApplication()).getFeaturePath(),
                                cfg, null);
                        // The pick is merged into the item's map, created if the item had none,
                        // before the row is refreshed.
                        if (colorConfigItem.config == null) colorConfigItem.config = new DataMap();
                        colorConfigItem.config.putAll(cfg);

                        // Stores the map on the entry at the position captured when the row was
                        // bound, then rebinds that row so it reads the new color.
                        updateItem(position, colorConfigItem.config);
                    });
                    // The dialog is shown through the host activity's support fragment manager.
                    colorPickerDialog.show(activity.getSupportFragmentManager(), "colorpicker");
                }
            });
        }
    }

    /**
     * A text setting edited in place, with OK to save the text and Reset to restore the default.
     */
    public static class EditViewHolder extends RecyclerView.ViewHolder {
        private final Button mButtonOk;
        private final Button mButtonReset;
        private final View mPremium;
        private final TextView mTitle;
        private final EditText mEditor;

        public EditViewHolder(View view) {
            super(view);
            mButtonOk = view.findViewById(R.id.edit_picker_button_ok);
            mButtonReset = view.findViewById(R.id.edit_picker_button_reset);
            mPremium = view.findViewById(R.id.edit_picker_button_premium);
            mTitle = view.findViewById(R.id.edit_picker_button_title);
            mEditor = view.findViewById(R.id.edit_picker_button_editor);
        }

        public void init(ConfigData.EditConfigItem editConfigItem) {
            // The item's editorValue is both the fallback when nothing is stored and the value
            // Reset writes back.
            String defaultValue = editConfigItem.editorValue;
            DataMap config = editConfigItem.config;
            boolean available = editConfigItem.available;
            String configKey = editConfigItem.configKey;
            final String value;
            if (config != null)
                value = config.getString(configKey, defaultValue);
            else
                value = defaultValue;

            Logger.d(TAG, "init " + configKey + ": defaultValue=" + defaultValue);
            Logger.d(TAG, "init " + configKey + ": value=" + value);

            if (available) {
                mPremium.setVisibility(View.GONE);
            } else {
                mPremium.setVisibility(View.VISIBLE);
            }

            mEditor.setText(value);
            mTitle.setText(editConfigItem.content);
            // When not available, the editor and both buttons are disabled, so the row cannot
            // change the stored value.
            mEditor.setEnabled(available);
            mButtonOk.setEnabled(available);
            mButtonReset.setEnabled(available);

            AbstractSettingsActivity activity = (AbstractSettingsActivity) itemView.getContext();

            mButtonOk.setOnClickListener(v -> {
                // The text is read when OK is tapped, not when the row was bound.
                String editorNewValue = mEditor.getText().toString();
                // These characters are rejected in stored text values
                if (editorNewValue.contains("=") || editorNewValue.contains("|") || editorNewValue.contains(";")) {
                    // Input such as "a=b" only shows the toast, and nothing is written or merged.
                    Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.charNotAllowed), Toast.LENGTH_SHORT).show();
                } else {
                    // Saves the text under its key, then merges it into the item's map so a rebind
                    // shows the saved text.
                    DataMap cfg = new DataMap();
                    cfg.putString(configKey, editorNewValue);
                    WatchFaceUtil.overwriteKeysInConfigDataMap(activity,
                            ((AbstractWearApplication) activity.getApplication()).getFeaturePath(),
                            cfg, null);
                    if (editConfigItem.config == null) editConfigItem.config = new DataMap();
                    editConfigItem.config.putAll(cfg);
                }
            });

            mButtonReset.setOnClickListener(v -> {
                // Reset updates the editor, storage and the item's map at once, with no
                // confirmation step.
                mEditor.setText(defaultValue);

                DataMap cfg = new DataMap();
                cfg.putString(configKey, defaultValue);
                WatchFaceUtil.overwriteKeysInConfigDataMap(activity,
                        ((AbstractWearApplication) activity.getApplication()).getFeaturePath(),
                        cfg, null);
                if (editConfigItem.config == null) editConfigItem.config = new DataMap();
                editConfigItem.config.putAll(cfg);
            });
        }
    }

    /**
     * The list is kept by reference, and the context is later used for toasts and resources.
     */
    public SettingsRecyclerViewAdapter(Context context, ArrayList<ConfigData.ConfigItemType> settingsDataSet) {
        mContext = context;
        mSettingsDataSet = settingsDataSet;
    }

    /**
     * Rows are inflated with attachToRoot false because RecyclerView attaches them itself; inner
     * helper rows and any unknown type get the inner helper layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Logger.d(TAG, "onCreateViewHolder: viewType: " + viewType);

        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case TYPE_COLOR_CONFIG:
                viewHolder = new ColorPickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.w_config_list_color_item, parent, false));
                break;
            case TYPE_ROWBUTTON_CONFIG:
                viewHolder = new RowButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.w_config_list_rowbutton_item, parent, false));
                break;
            case TYPE_SWITCH_CONFIG:
                viewHolder = new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.w_config_list_switch_item, parent, false));
                break;
            case TYPE_SPINNER_CONFIG:
                viewHolder = new SpinnerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.w_config_list_spinner_item, parent, false));
                break;
            case TYPE_SPINNER_ITEM_CONFIG:
                viewHolder = new SpinnerItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.w_config_list_spinner_item_item, parent, false));
                break;
            case TYPE_HELPER_CONFIG:
                viewHolder = new HelperViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.w_config_list_helper_item, parent, false));
                break;
            case TYPE_BUTTON_CONFIG:
                viewHolder = new ButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.w_config_list_button_item, parent, false));
                break;
            case TYPE_EDIT_CONFIG:
                viewHolder = new EditViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.w_config_list_edit_item, parent, false));
                break;
            case TYPE_LOG_CONFIG:
                viewHolder = new LogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.w_config_list_log_item, parent, false));
                break;
            case TYPE_ACTION_CONFIG:
                viewHolder = new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.w_config_list_action_item, parent, false));
                break;
            case TYPE_INNERHELPER_CONFIG:
            default:
                viewHolder = new HelperViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.w_config_list_innerhelper_item, parent, false));
                break;
        }

        return viewHolder;
    }

    /**
     * Passes on the item's own type, which decides both the holder created and the cast made when
     * binding.
     */
    @Override
    public int getItemViewType(int position) {
        ConfigData.ConfigItemType item = mSettingsDataSet.get(position);
        return item.getConfigType();
    }

    /**
     * The item is cast to the class that matches the holder's type; an item whose class does not
     * match its type throws ClassCastException. A type with no case here leaves the row unbound.
     * The color and spinner rows keep the position given at bind time.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Logger.d(TAG, "onBindViewHolder: Element " + position + " set.");

        ConfigData.ConfigItemType item = mSettingsDataSet.get(position);
        switch (holder.getItemViewType()) {
            case TYPE_COLOR_CONFIG:
                ColorPickerViewHolder colorPickerViewHolder = (ColorPickerViewHolder) holder;
                colorPickerViewHolder.init((ConfigData.ColorConfigItem)item, position);
                break;
            case TYPE_ROWBUTTON_CONFIG:
                RowButtonViewHolder rowButtonViewHolder = (RowButtonViewHolder) holder;
                rowButtonViewHolder.init((ConfigData.RowButtonConfigItem)item);
                break;
            case TYPE_SWITCH_CONFIG:
                SwitchViewHolder switchViewHolder = (SwitchViewHolder) holder;
                switchViewHolder.init((ConfigData.SwitchConfigItem)item);
                break;
            case TYPE_SPINNER_CONFIG:
                SpinnerViewHolder spinnerViewHolder = (SpinnerViewHolder) holder;
                spinnerViewHolder.init((ConfigData.SpinnerConfigItem)item, position);
                break;
            case TYPE_SPINNER_ITEM_CONFIG:
                SpinnerItemViewHolder spinnerItemViewHolder = (SpinnerItemViewHolder) holder;
                spinnerItemViewHolder.init((ConfigData.SpinnerItemConfigItem)item);
                break;
            case TYPE_HELPER_CONFIG:
                HelperViewHolder helperViewHolder = (HelperViewHolder) holder;
                helperViewHolder.init((ConfigData.HelperConfigItem)item);
                break;
            case TYPE_INNERHELPER_CONFIG:
                HelperViewHolder innerHelperViewHolder = (HelperViewHolder) holder;
                innerHelperViewHolder.init((ConfigData.InnerHelperConfigItem)item);
                break;
            case TYPE_BUTTON_CONFIG:
                ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;
                buttonViewHolder.init((ConfigData.ButtonConfigItem)item);
                break;
            case TYPE_EDIT_CONFIG:
                EditViewHolder editViewHolder = (EditViewHolder) holder;
                editViewHolder.init((ConfigData.EditConfigItem)item);
                break;
            case TYPE_LOG_CONFIG:
                LogViewHolder logViewHolder = (LogViewHolder) holder;
                logViewHolder.init((ConfigData.LogConfigItem)item);
                break;
            case TYPE_ACTION_CONFIG:
                ActionViewHolder actionViewHolder = (ActionViewHolder) holder;
                actionViewHolder.init((ConfigData.ActionConfigItem)item);
                break;
        }
    }

    /**
     * Reads the list's size on each call, so the count follows changes made to the shared list.
     */
    @Override
    public int getItemCount() {
        return mSettingsDataSet.size();
    }

    /**
     * Replaces the entry's config map and asks RecyclerView to rebind that one row; the position
     * must be a valid index into the list.
     */
    public void updateItem(int position, DataMap config) {
        mSettingsDataSet.get(position).config = config;
        notifyItemChanged(position);
    }
}
