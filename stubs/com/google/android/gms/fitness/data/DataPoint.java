/*
 * Stand-in for com.google.android.gms.fitness.data.DataPoint of play-services-fitness (not served
 * here; Google Fit keeps data on a server that can't be had). Stand-in code, not Google's: one
 * value per field of its data type.
 */
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

import java.util.Arrays;

public final class DataPoint {
    private final DataType mDataType;
    private final Value[] mValues;

    public DataPoint(DataType dataType, Value... values) {
        if (values.length != dataType.getFields().size())
            throw new IllegalArgumentException("one value per field of " + dataType);
        mDataType = dataType;
        mValues = values;
    }

    public Value getValue(Field field) {
        int index = mDataType.getFields().indexOf(field);
        if (index < 0)
            throw new IllegalArgumentException(field + " not a field of " + mDataType);
        return mValues[index];
    }

    @NonNull
    @Override
    public String toString() {
        return "DataPoint{" + mDataType.getName() + Arrays.toString(mValues) + "}";
    }
}
