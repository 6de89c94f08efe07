/*
 * Stand-in for android.support.wearable.complications.ComplicationProviderInfo of the legacy
 * Wearable Support Library (not served here): which app and provider fill a complication slot.
 */
package android.support.wearable.complications;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This stub carries only the two names; the library class also carries the app and provider icons
 * and the provider's complication type.
 */
public class ComplicationProviderInfo implements Parcelable {
    public final String appName;
    public final String providerName;

    public ComplicationProviderInfo(String appName, String providerName) {
        this.appName = appName;
        this.providerName = providerName;
    }

    @Override
    public String toString() {
        return "ComplicationProviderInfo{appName=" + appName + ", providerName=" + providerName + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(providerName);
    }

    public static final Creator<ComplicationProviderInfo> CREATOR = new Creator<ComplicationProviderInfo>() {
        @Override
        public ComplicationProviderInfo createFromParcel(Parcel source) {
            return new ComplicationProviderInfo(source.readString(), source.readString());
        }

        @Override
        public ComplicationProviderInfo[] newArray(int size) {
            return new ComplicationProviderInfo[size];
        }
    };
}
