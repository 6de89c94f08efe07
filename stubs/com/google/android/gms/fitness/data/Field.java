/*
 * Stand-in for com.google.android.gms.fitness.data.Field of play-services-fitness (not served here;
 * Google Fit keeps data on a server that can't be had). Stand-in code, not Google's: names and
 * formats are those of the real fields.
 */
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

public final class Field {
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;

    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);

    private final String mName;
    private final int mFormat;

    private Field(String name, int format) {
        mName = name;
        mFormat = format;
    }

    public int getFormat() {
        return mFormat;
    }

    @NonNull
    @Override
    public String toString() {
        return mName + "(" + (mFormat == FORMAT_INT32 ? "i" : "f") + ")";
    }
}
