/*
 * Stand-in for com.google.android.gms.fitness.HistoryClient of play-services-fitness (not served
 * here; Google Fit keeps data on a server that can't be had). Stand-in code, not Google's: the data
 * points live in a text file on this machine (system property `fit.data.file`, default
 * target/fit-data.txt), one per line: `<time> <data type name> <value>`, time being an ISO date
 * (2024-05-01), an ISO date-time (2024-05-01T10:00, with or without offset/zone) or epoch
 * milliseconds; blank lines and lines starting with # are skipped. Example:
 * `2024-05-01T08:30 com.google.step_count.delta 1200`.
 * readDailyTotal sums the points of today (local time zone) of the type: a data set with one point
 * holding the sum, or an empty data set when there is none (or no file). Without the read scope
 * granted to the app (stand-in sign-in's LocalGrants) the task fails with ApiException SIGN_IN_REQUIRED.
 */
package com.google.android.gms.fitness;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.LocalGrants;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Collections;

public class HistoryClient {
    private static final String TAG = "HistoryClient";

    private final Context mContext;
    private final GoogleSignInAccount mAccount;

    HistoryClient(Context context, GoogleSignInAccount account) {
        mContext = context.getApplicationContext();
        mAccount = account;
    }

    @NonNull
    public Task<DataSet> readDailyTotal(@NonNull DataType dataType) {
        if (mAccount == null || !LocalGrants.load(mContext).contains(FitnessOptions.scopeFor(dataType, FitnessOptions.ACCESS_READ)))
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED,
                    "No permission to read " + dataType.getName())));
        File file = new File(System.getProperty("fit.data.file", "target/fit-data.txt"));
        // The machine's date (java.time), not a host's simulated clock.
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        double total = 0;
        boolean found = false;
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length < 3 || parts[0].startsWith("#") || !parts[1].equals(dataType.getName()))
                        continue;
                    try {
                        if (today.equals(dayOf(parts[0]))) {
                            total += Double.parseDouble(parts[2]);
                            found = true;
                        }
                    } catch (RuntimeException e) {
                        Log.w(TAG, "readDailyTotal: skipped bad line: " + line);
                    }
                }
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
        Field field = dataType.getFields().get(0);
        return Tasks.forResult(new DataSet(dataType, found
                ? Collections.singletonList(new DataPoint(dataType, new Value(field.getFormat(), total)))
                : Collections.emptyList()));
    }

    private static LocalDate dayOf(String time) {
        if (time.chars().allMatch(Character::isDigit))
            return Instant.ofEpochMilli(Long.parseLong(time)).atZone(ZoneId.systemDefault()).toLocalDate();
        if (time.indexOf('T') < 0)
            return LocalDate.parse(time);
        TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(time, ZonedDateTime::from, LocalDateTime::from);
        return parsed instanceof ZonedDateTime
                ? ((ZonedDateTime) parsed).withZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
                : ((LocalDateTime) parsed).toLocalDate();
    }
}
