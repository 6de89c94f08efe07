/*
 * Presents a dialog for managing named presets of the watch face settings: pick one in a spinner,
 * then load, save, delete or share it, or import one pasted as text. Every preset lives in the
 * application's shared preferences as a string under its own name, in the key=value; form that
 * Preset writes and parses, and the spinner lists those names through mContent. onCreateView
 * builds that list, asks the subclass for defaults when it is empty, and wires each button to the
 * hosting config activity, whose current Preset is read, saved or replaced. Most actions end by
 * dismissing the dialog.
 */
package fr.beldelin.wear.watch.frameworkmobile.preset;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractPresetFragment extends DialogFragment {

    private static final String TAG = "AbstractPresetFragment";
    private Spinner mSpinner;
    ArrayAdapter<String> mAdapter;
    /**
     * The spinner's backing list, shared with mAdapter; the handlers add or remove names here
     * directly.
     */
    List<String> mContent;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // requestFeature only works before a window has content, so it is done here, before the
        // fragment's view is placed in the dialog.
        Window w = d.getWindow();
        if (w != null)
            w.requestFeature(Window.FEATURE_NO_TITLE); // no dialog title
        return d;
    }

    /**
     * Meant for fillDefault implementations: it stores data under presetName, overwriting any
     * value with that name, and appends the name to mContent. It therefore only works once
     * onCreateView has created that list.
     */
    protected void addDefaultPreset(String presetName, String data) {
        AbstractMobileApplication app = AbstractMobileApplication.getInstance();
        SharedPreferences prefs = app.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(presetName, data);
        mContent.add(presetName);
        editor.apply();
    }

    /**
     * Called from onCreateView when no stored preset was found; expected to add the built-in
     * presets through addDefaultPreset.
     */
    protected abstract void fillDefault();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_preset, container, false);

        // The host must be an AbstractWatchFaceCompanionConfigActivity, or this cast throws.
        AbstractWatchFaceCompanionConfigActivity activity = (AbstractWatchFaceCompanionConfigActivity) getActivity();
        mSpinner = (Spinner) v.findViewById(R.id.spinnerAvailablePresets);

        mContent = new ArrayList<>();
        Map<String, ?> presets = getAllPresets();
        // Preferences also hold other settings, so an entry counts as a preset only if its value
        // is a string containing SCREEN_ON_DURATION=, and the CURRENT_DATA key is skipped.
        for (String PresetName : presets.keySet()) {
            Object o = presets.get(PresetName);
            // keep only preference values that hold preset data
            if (o instanceof String && ((String) o).contains("SCREEN_ON_DURATION=") && !PresetName.equals("CURRENT_DATA")) {
                Logger.d(TAG, "onCreateView: add " + PresetName);
                mContent.add(PresetName);
            }
        }
        // An empty list means nothing usable is stored, so defaults are added before sorting.
        if (mContent.size() == 0) {
            fillDefault();
        }
        // Order presets, "Default" first
        Collections.sort(mContent, (s1, s2) -> {
            // A name equal to Default, ignoring case, goes before the others; the rest compare
            // case-insensitively, giving for example Default, alpha, Beta.
            if (s1.equalsIgnoreCase("Default")) {
                return -1000;
            }
            if (s2.equalsIgnoreCase("Default")) {
                return 1000;
            }
            return s1.compareToIgnoreCase(s2);
        });
        // The adapter wraps mContent itself, so later additions land in the same list.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mContent);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(mAdapter);

        final EditText nameEdit = (EditText) v.findViewById(R.id.editNamePreset);
        final EditText importEdit = (EditText) v.findViewById(R.id.importPreset);
        // Prefills the name field with the current preset's name, so pressing Save without editing
        // targets that same preset and leads to the overwrite confirmation.
        nameEdit.setText(activity.getPreset().getName());
        final DialogFragment fragment = this;
        v.findViewById(R.id.buttonShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is selected when the list is empty.
                Object selectedItem = mSpinner.getSelectedItem();
                if (selectedItem == null)
                    return;
                String presetName = selectedItem.toString();
                if (presetName.length() == 0)
                    return;
                Logger.d(TAG, "onClick: Share " + presetName);
                AbstractMobileApplication app = AbstractMobileApplication.getInstance();
                SharedPreferences p = app.getPrefs();
                String data = p.getString(presetName, "");
                // Packs the host package, the preset name and the stored data as
                // [package|name|data] and Base64-encodes the result; the Import handler expects
                // exactly this shape. Base64.DEFAULT wraps long output over several lines, which
                // decoding accepts.
                String encoded = Base64.encodeToString(("[" + activity.getPackageName() + "|" + presetName + "|" + data + "]").getBytes(),
                        Base64.DEFAULT);
                TypedValue appName = new TypedValue();
                // The appName theme attribute fills the mail subject and body.
                activity.getTheme().resolveAttribute(R.attr.appName, appName, true);
                String packageName = AbstractMobileApplication.getInstance().getShortPackageName();
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share0,appName.string));
                emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share1,presetName,appName.string,encoded,packageName));
                try {
                    // If no activity can take the chooser intent, ActivityNotFoundException is
                    // caught and a toast reports that there is no mail client.
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(activity,
                            R.string.noEmailClient, Toast.LENGTH_SHORT).show();
                }
                // Dismissed whether or not sending started.
                fragment.dismiss();
            }
        });
        v.findViewById(R.id.buttonImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.d(TAG, "onClick: Import");
                String data = importEdit.getText().toString();
                if (data.length() == 0) {
                    Toast.makeText(activity, R.string.noPresetImport, Toast.LENGTH_SHORT).show();
                } else {
                    String decoded = "";
                    try {
                        // Invalid Base64 is only logged; decoded stays empty, so the bracket check
                        // below rejects it.
                        decoded = new String(Base64.decode(data, Base64.DEFAULT));
                    } catch (IllegalArgumentException e) {
                        Logger.e(TAG, "onClick: Illegal Base64 import preset", e);
                    }
                    Logger.d(TAG, "onClick: decoded = " + decoded);
                    // The text must start with [ and its first ] must be its last character, so a
                    // ] anywhere else is rejected.
                    if (decoded.indexOf("[") != 0 || decoded.indexOf("]") != decoded.length() - 1) {
                        Toast.makeText(activity, R.string.invalidPresetimport, Toast.LENGTH_SHORT).show();
                    } else {
                        // [package|name|data] -> package|name|data: both brackets go, nothing else
                        decoded = decoded.substring(1, decoded.length() - 1);
                        // The first | ends the package name and the next | ends the preset name;
                        // everything after that, including any further | characters, is kept as
                        // data.
                        int pos = decoded.indexOf("|");
                        if (pos == -1) {
                            Toast.makeText(activity, R.string.invalidPresetimport, Toast.LENGTH_SHORT).show();
                        } else {
                            String packageName = decoded.substring(0, pos);
                            decoded = decoded.substring(pos + 1);
                            Logger.d(TAG, "onClick: packageName = " + packageName);
                            Logger.d(TAG, "onClick: data = " + decoded);
                            pos = decoded.indexOf("|");
                            // A preset shared from a different package is refused, so presets only
                            // move between installs of the same app.
                            if (!activity.getPackageName().equals(packageName) || pos == -1) {
                                Toast.makeText(activity, R.string.invalidPresetimport, Toast.LENGTH_SHORT).show();
                            } else {
                                String presetName = decoded.substring(0, pos);
                                decoded = decoded.substring(pos + 1);
                                Logger.d(TAG, "onClick: presetName = " + presetName);
                                Logger.d(TAG, "onClick: data = " + decoded);
                                AbstractMobileApplication app = AbstractMobileApplication.getInstance();
                                SharedPreferences p = app.getPrefs();
                                SharedPreferences.Editor editor = p.edit();
                                // An existing preset with the same name is replaced without
                                // asking.
                                editor.putString(presetName, decoded);
                                editor.apply();
                                mContent.add(presetName);
                            }
                        }
                        // Reached after any outcome inside the brackets, so the dialog also closes
                        // when a toast reports an invalid import.
                        fragment.dismiss();
                    }
                }
            }
        });
        v.findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object selectedItem = mSpinner.getSelectedItem();
                if (selectedItem == null)
                    return;
                final String presetName = selectedItem.toString();
                if (presetName.length() == 0) {
                    return;
                }
                // The preset currently applied cannot be deleted; its name is compared with the
                // name of the activity's preset.
                if (presetName.equals(activity.getPreset().getName())) {
                    Toast.makeText(activity, R.string.selectBeforeDelete, Toast.LENGTH_SHORT).show();
                    return;
                }
                Logger.d(TAG, "onClick: Delete " + presetName);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                AbstractMobileApplication app = AbstractMobileApplication.getInstance();
                                SharedPreferences p = app.getPrefs();
                                SharedPreferences.Editor editor = p.edit();
                                // Removes the stored value and the spinner entry, then rebuilds
                                // the adapter and selects the first entry so the spinner no longer
                                // shows the removed name.
                                editor.remove(presetName);
                                editor.apply();
                                mContent.remove(presetName);
                                mAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, mContent);
                                mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                mSpinner.setAdapter(mAdapter);
                                mSpinner.setSelection(0);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("'" + presetName + "'" + activity.getString(R.string.dialogPresetDelete))
                        .setPositiveButton(R.string.preset_yes, dialogClickListener)
                        .setNegativeButton(R.string.preset_no, dialogClickListener).show();
            }
        });
        v.findViewById(R.id.buttonLoad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object selectedItem = mSpinner.getSelectedItem();
                if (selectedItem == null)
                    return;
                final String presetName = selectedItem.toString();
                if (presetName.length() == 0)
                    return;
                Logger.d(TAG, "onClick: Load " + presetName);
                // Unsaved edits on the current preset lead to a confirmation, because applying
                // another preset replaces them; otherwise the same load runs at once.
                if (activity.getPreset().isModified()) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    AbstractMobileApplication app = AbstractMobileApplication.getInstance();
                                    SharedPreferences p = app.getPrefs();
                                    Preset preset = new Preset();
                                    // loadFromData returns false for an empty stored string, such
                                    // as a name no longer in preferences; then nothing is applied,
                                    // but the dialog still closes.
                                    if (preset.loadFromData(presetName, p.getString(presetName, ""))) {
                                        activity.applyPreset(preset);

                                        // remember the loaded preset name
                                        SharedPreferences.Editor editor = p.edit();
                                        // PRESET_NAME_KEY records which preset is active.
                                        editor.putString(Preset.PRESET_NAME_KEY, presetName);
                                        editor.apply();
                                    }

                                    fragment.dismiss();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.dialogPresetLoad)
                            .setPositiveButton(R.string.preset_yes, dialogClickListener)
                            .setNegativeButton(R.string.preset_no, dialogClickListener).show();

                } else {
                    AbstractMobileApplication app = AbstractMobileApplication.getInstance();
                    SharedPreferences p = app.getPrefs();
                    Preset preset = new Preset();
                    if (preset.loadFromData(presetName, p.getString(presetName, ""))) {
                        activity.applyPreset(preset);

                        // remember the loaded preset name
                        SharedPreferences.Editor editor = p.edit();
                        editor.putString(Preset.PRESET_NAME_KEY, presetName);
                        editor.apply();
                    }
                    fragment.dismiss();
                }
            }
        });

        v.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String presetName = nameEdit.getText().toString();
                Logger.d(TAG, "onClick: Save " + presetName);
                if (presetName.length() == 0) {
                    Toast.makeText(activity, R.string.choosePresetName, Toast.LENGTH_SHORT).show();
                } else {
                    AbstractMobileApplication app = AbstractMobileApplication.getInstance();
                    final SharedPreferences p = app.getPrefs();
                    // An empty previous value means the name is new; any existing value asks
                    // before overwriting.
                    String prevData = p.getString(presetName, "");
                    if (prevData.equals("")) {
                        Preset preset = activity.getPreset();
                        preset.setName(presetName);
                        // The name is set before saveToData, which also clears the preset's
                        // modified flag.
                        String data = preset.saveToData();
                        SharedPreferences.Editor editor = p.edit();
                        editor.putString(presetName, data);
                        editor.putString(Preset.PRESET_NAME_KEY, presetName);
                        editor.apply();
                        activity.resetPresetButton();
                        mContent.add(presetName);
                        fragment.dismiss();
                    } else {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Preset preset = activity.getPreset();
                                        preset.setName(presetName);
                                        String data = preset.saveToData();
                                        SharedPreferences.Editor editor = p.edit();
                                        editor.putString(presetName, data);
                                        editor.putString(Preset.PRESET_NAME_KEY, presetName);
                                        editor.apply();
                                        activity.resetPresetButton();
                                        mContent.add(presetName);
                                        fragment.dismiss();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(activity.getString(R.string.dialogPresetSave1) + "'" + presetName + "'" + activity.getString(R.string.dialogPresetSave2))
                                .setPositiveButton(R.string.preset_yes, dialogClickListener)
                                .setNegativeButton(R.string.preset_no, dialogClickListener).show();
                    }
                }
            }
        });
        return v;
    }

    /**
     * Returns every preference entry, not only presets, after logging each key and value;
     * onCreateView does the filtering.
     */
    public Map<String, ?> getAllPresets() {
        final AbstractMobileApplication app = AbstractMobileApplication.getInstance();
        SharedPreferences p = app.getPrefs();
        Map<String, ?> m = p.getAll();
        for (String s : m.keySet()) {
            Logger.d(TAG, "getAllPresets: -----" + s);
            Logger.d(TAG, "getAllPresets: +++++" + m.get(s));
        }
        return m;
    }
}
