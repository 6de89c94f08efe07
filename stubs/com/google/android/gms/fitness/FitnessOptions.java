/*
 * Stand-in for com.google.android.gms.fitness.FitnessOptions of play-services-fitness (not served
 * here; Google Fit keeps data on a server that can't be had). Stand-in code, not Google's: the
 * fitness extension of the (real) GoogleSignInOptions; its implied scopes are Google Fit's OAuth
 * scopes for the data types asked (activity: steps, calories; location: distance).
 */
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final Set<Scope> mScopes;
    private final ArrayList<String> mDataTypeNames;

    private FitnessOptions(Set<Scope> scopes, ArrayList<String> dataTypeNames) {
        mScopes = scopes;
        mDataTypeNames = dataTypeNames;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The OAuth scope that gives this access to this data type. */
    static Scope scopeFor(DataType dataType, int access) {
        String area = dataType == DataType.TYPE_DISTANCE_DELTA ? "location" : "activity";
        return new Scope("https://www.googleapis.com/auth/fitness." + area + (access == ACCESS_WRITE ? ".write" : ".read"));
    }

    @Override
    public int getExtensionType() {
        return GoogleSignInOptionsExtension.FITNESS;
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return new ArrayList<>(mScopes);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("dataTypes", mDataTypeNames);
        return bundle;
    }

    public static final class Builder {
        private final Set<Scope> mScopes = new LinkedHashSet<>();
        private final ArrayList<String> mDataTypeNames = new ArrayList<>();

        public Builder addDataType(DataType dataType, int access) {
            mScopes.add(scopeFor(dataType, access));
            mDataTypeNames.add(dataType.getName());
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(mScopes, mDataTypeNames);
        }
    }
}
