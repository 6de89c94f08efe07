/*
 * Holds one preset's settings in a DataMap and converts them to and from a flat text form of
 * key=value pairs, each ending in a semicolon. The setters set the modified flag only when a value
 * really changes, and loading or saving clears it, so callers can check isModified before
 * replacing the settings.
 */
package fr.beldelin.wear.watch.frameworkmobile.preset;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.utils.Logger;

import java.util.regex.Pattern;

public class Preset {
    public final static String CURRENT_DATA_KEY = "CURRENT_DATA";
    public final static String PRESET_NAME_KEY = "PRESET_NAME";
    private final static String TAG = "Preset";
    private final DataMap dataMap = new DataMap();
    private boolean mModified = false;
    private String mName = "";

    /**
     * Refuses an empty name or empty data and leaves the map untouched; otherwise the map is
     * cleared and rebuilt. Example: A=1;B=x;C= gives int A=1, string B=x and an empty string C,
     * while D=a=b splits into three parts and is dropped.
     */
    public boolean loadFromData(String presetName, String data) {
        if (!data.equals("") && !presetName.equals("")) {
            mName = presetName;
            String[] pairs = data.split(Pattern.quote(";"));
            dataMap.clear();
            for (String s : pairs) {
                String[] content = s.split(Pattern.quote("="));
                if (content.length == 2) {
                    Logger.d(TAG, "loadFromData: Add " + content[0] + "=" + content[1]);
                    try {
                        // Any value that parses as an int is stored as an int, so a string setting
                        // made only of digits comes back as an int after a round trip.
                        int i = Integer.parseInt(content[1]);
                        dataMap.putInt(content[0], i);
                    } catch (NumberFormatException e) {
                        Logger.d(TAG, "loadFromData: Not a valid int");
                        dataMap.putString(content[0], content[1]);
                    }
                } else if (content.length == 1){
                    dataMap.putString(content[0], "");
                }
            }
            mModified = false;
            return true;
        }
        return false;
    }
    public String saveToData() {
        StringBuilder sb = new StringBuilder();

        for (String n : dataMap.keySet()) {
            Object o = dataMap.get(n);
            // Each value is written in its string form; the trailing semicolon does no harm,
            // because split drops trailing empty segments when the text is loaded again.
            sb.append(n).append("=").append(o).append(";");
        }
        Logger.d(TAG, "saveToData: data=" + sb);
        mModified = false;
        return sb.toString();
    }

    public boolean setIntValue(String key, int value) {
        if (dataMap.containsKey(key)) {
            // An unchanged value returns false and leaves the modified flag alone; a key not yet
            // present always counts as a change.
            int previousValue = dataMap.getInt(key);
            if (value == previousValue)
                return false;
        }
        Logger.d(TAG, "setIntValue: value " + key + " updated");
        dataMap.putInt(key, value);
        mModified = true;
        return true;
    }

    public boolean setStringValue(String key, String value) {
        if (dataMap.containsKey(key)) {
            String previousValue = dataMap.getString(key);
            if (value.equals(previousValue))
                return false;
        }
        Logger.d(TAG, "setStringValue: value " + key + " updated");
        dataMap.putString(key, value);
        mModified = true;
        return true;
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public String getName() {
        return mName;
    }

    public boolean isModified() {
        return mModified;
    }

    public void setName(String name) {
        mName = name;
    }
}
