/*
 * Stand-in for com.google.android.gms.fitness.data.DataType of play-services-fitness (not served
 * here; Google Fit keeps data on a server that can't be had). Stand-in code, not Google's: names
 * and fields are those of the real data types; the name is what the stand-in's data file names.
 */
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", Field.FIELD_CALORIES);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", Field.FIELD_DISTANCE);

    private final String mName;
    private final Field mField;

    private DataType(String name, Field field) {
        mName = name;
        mField = field;
    }

    public String getName() {
        return mName;
    }

    public List<Field> getFields() {
        return Collections.singletonList(mField);
    }

    @NonNull
    @Override
    public String toString() {
        return "DataType{" + mName + getFields() + "}";
    }
}
