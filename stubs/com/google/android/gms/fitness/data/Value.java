/*
 * Stand-in for com.google.android.gms.fitness.data.Value of play-services-fitness (not served here;
 * Google Fit keeps data on a server that can't be had). Stand-in code, not Google's: like the real
 * class, reading a value in the other format throws IllegalStateException.
 */
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

public final class Value {
    private final int mFormat;
    private final double mNumber;

    public Value(int format, double number) {
        mFormat = format;
        mNumber = format == Field.FORMAT_INT32 ? Math.round(number) : number;
    }

    public int asInt() {
        if (mFormat != Field.FORMAT_INT32)
            throw new IllegalStateException("Value is not in int format");
        return (int) mNumber;
    }

    public float asFloat() {
        if (mFormat != Field.FORMAT_FLOAT)
            throw new IllegalStateException("Value is not in float format");
        return (float) mNumber;
    }

    @NonNull
    @Override
    public String toString() {
        return mFormat == Field.FORMAT_INT32 ? Integer.toString(asInt()) : Float.toString(asFloat());
    }
}
