/*
 * Stand-in for com.google.android.gms.fitness.data.DataSet of play-services-fitness (not served
 * here; Google Fit keeps data on a server that can't be had). Stand-in code, not Google's.
 */
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final DataType mDataType;
    private final List<DataPoint> mDataPoints;

    public DataSet(DataType dataType, List<DataPoint> dataPoints) {
        mDataType = dataType;
        mDataPoints = Collections.unmodifiableList(dataPoints);
    }

    public List<DataPoint> getDataPoints() {
        return mDataPoints;
    }

    public boolean isEmpty() {
        return mDataPoints.isEmpty();
    }

    @NonNull
    @Override
    public String toString() {
        return "DataSet{" + mDataType.getName() + mDataPoints + "}";
    }
}
