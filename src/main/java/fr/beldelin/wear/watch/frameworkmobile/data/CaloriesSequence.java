/*
 * Supplies the calories-expended daily total to the shared Fit sequence, using each point's
 * calories field and the "/phonecalories" path suffix. updateNow builds a sequence on the
 * application context and starts an UpdateNowThread with it.
 */
package fr.beldelin.wear.watch.frameworkmobile.data;

import android.content.Context;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import fr.beldelin.wear.watch.framework.AbstractApplication;

/**
 * Today's calories expended (kcal) from Google Fit, for the watch.
 */
public class CaloriesSequence extends AbstractFitSequence {

    private static final String TAG = "CaloriesSequence";

    public static void updateNow() {
        AbstractApplication app = AbstractApplication.getInstance();
        CaloriesSequence sequence = new CaloriesSequence(app.getApplicationContext());
        new UpdateNowThread(sequence).start();
    }

    public CaloriesSequence(Context context) {
        super(context, TAG, DataType.TYPE_CALORIES_EXPENDED, "/phonecalories");
    }

    @Override
    protected float getValue(DataPoint dataPoint) {
        // AbstractFitSequence sums these floats and rounds the total, so 1234.6 kcal is sent as
        // 1235.
        return dataPoint.getValue(Field.FIELD_CALORIES).asFloat();
    }
}
