package fr.beldelin.wear.watch.frameworkmobile.data;

import android.content.Context;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import fr.beldelin.wear.watch.framework.AbstractApplication;

/**
 * Today's step count from Google Fit, for the watch.
 */
public class FitSequence extends AbstractFitSequence {

    private static final String TAG = "FitSequence";

    public static void updateNow() {
        AbstractApplication app = AbstractApplication.getInstance();
        FitSequence sequence = new FitSequence(app.getApplicationContext());
        new UpdateNowThread(sequence).start();
    }

    public FitSequence(Context context) {
        super(context, TAG, DataType.TYPE_STEP_COUNT_DELTA, "/phonestepscount");
    }

    @Override
    protected float getValue(DataPoint dataPoint) {
        return dataPoint.getValue(Field.FIELD_STEPS).asInt();
    }
}
