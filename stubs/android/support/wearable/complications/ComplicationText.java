/*
 * Stand-in for android.support.wearable.complications.ComplicationText of the legacy Wearable
 * Support Library (not served here): a complication's text (plain text only in this stand-in).
 */
package android.support.wearable.complications;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ComplicationText implements Parcelable {
    private final CharSequence mText;

    private ComplicationText(CharSequence text) {
        mText = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    /** The text shown at the given time (a plain text is the same at any time). */
    public CharSequence getText(Context context, long dateTimeMillis) {
        return mText;
    }

    @Override
    public String toString() {
        return String.valueOf(mText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        TextUtils.writeToParcel(mText, dest, flags);
    }

    public static final Creator<ComplicationText> CREATOR = new Creator<ComplicationText>() {
        @Override
        public ComplicationText createFromParcel(Parcel source) {
            return new ComplicationText(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source));
        }

        @Override
        public ComplicationText[] newArray(int size) {
            return new ComplicationText[size];
        }
    };
}
