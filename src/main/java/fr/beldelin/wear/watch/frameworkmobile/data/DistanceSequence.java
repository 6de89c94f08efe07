package fr.beldelin.wear.watch.frameworkmobile.data;

import android.content.Context;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import fr.beldelin.wear.watch.framework.AbstractApplication;

/**
 * Today's distance in metres from Google Fit, for the watch.
 */
public class DistanceSequence extends AbstractFitSequence {

    private static final String TAG = "DistanceSequence";

    public static void updateNow() {
        AbstractApplication app = AbstractApplication.getInstance();
        DistanceSequence sequence = new DistanceSequence(app.getApplicationContext());
        new UpdateNowThread(sequence).start();
    }

    public DistanceSequence(Context context) {
        super(context, TAG, DataType.TYPE_DISTANCE_DELTA, "/phonedistance");
    }

    @Override
    protected float getValue(DataPoint dataPoint) {
        return dataPoint.getValue(Field.FIELD_DISTANCE).asFloat();
    }
}
