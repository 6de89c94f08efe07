/*
 * Maps widget type ids to format strings, falls back to "%s" for unknown types, and lets a type
 * added again replace its earlier format.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.util.SparseArray;

public class WidgetFormatter {

    private static final String DEFAULT_FORMAT = "%s";

    private final SparseArray<String> mFormats = new SparseArray<>();

    public void addFormatter(int type, String format) {
        mFormats.put(type, format);
    }

    public String getFormatter(int type) {
        return mFormats.get(type, DEFAULT_FORMAT);
    }
}
