package fr.beldelin.wear.watch.frameworkmobile.data;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.activity.FitRequestActivity;

import java.nio.ByteBuffer;

/**
 * Sends today's Google Fit total of one data type to the watch as a rounded 4-byte int, or the
 * bytes of "noperm" when Google Fit is not linked. A failed read sends nothing: the watch keeps
 * its value.
 */
public abstract class AbstractFitSequence extends AbstractDataSequence {

    private final DataType mDataType;
    private final String mPathSuffix;

    protected AbstractFitSequence(Context context, @NonNull String logName, DataType dataType, String pathSuffix) {
        super(context, logName);
        mDataType = dataType;
        mPathSuffix = pathSuffix;
    }

    /**
     * The value of one data point of the daily total, as the watch shows it.
     */
    protected abstract float getValue(DataPoint dataPoint);

    @Override
    public void execute() {
        final String path = AbstractApplication.getInstance().getFeaturePath() + mPathSuffix;
        // The same options as the link request, so linked means allowed to read all three types.
        final FitnessOptions fitnessOptions = FitRequestActivity.getFitnessOptionsForRequest();
        final GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(mContext, fitnessOptions);
        if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            Logger.d(mLogName, "execute: Google Fit not linked");
            send(path, "noperm".getBytes());
            return;
        }

        Fitness.getHistoryClient(mContext, account)
                .readDailyTotal(mDataType)
                .addOnSuccessListener((DataSet dataSet) -> {
                    float total = 0f;
                    for (DataPoint dataPoint : dataSet.getDataPoints()) {
                        total += getValue(dataPoint);
                    }
                    Logger.d(mLogName, "execute: total = " + total);
                    send(path, ByteBuffer.allocate(4).putInt(Math.round(total)).array());
                })
                .addOnFailureListener(e -> Logger.e(mLogName, "execute: could not read the daily total", e));
    }
}
