/*
 * Stand-in for android.support.wearable.complications.ComplicationData of the legacy Wearable
 * Support Library (not served here): the data a provider sends to a complication slot.
 */
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Parcel;
import android.os.Parcelable;

public class ComplicationData implements Parcelable {
    public static final int TYPE_NOT_CONFIGURED = 1;
    public static final int TYPE_EMPTY = 2;
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_LONG_TEXT = 4;
    public static final int TYPE_RANGED_VALUE = 5;
    public static final int TYPE_ICON = 6;
    public static final int TYPE_SMALL_IMAGE = 7;
    public static final int TYPE_LARGE_IMAGE = 8;
    public static final int TYPE_NO_PERMISSION = 9;
    public static final int TYPE_NO_DATA = 10;

    public static final int IMAGE_STYLE_PHOTO = 1;
    public static final int IMAGE_STYLE_ICON = 2;

    private final int mType;
    private final ComplicationText mShortText;
    private final ComplicationText mShortTitle;
    private final Icon mIcon;
    private final Icon mSmallImage;
    private final int mImageStyle;
    private final PendingIntent mTapAction;
    private final float mValue;
    private final float mMinValue;
    private final float mMaxValue;

    private ComplicationData(Builder b) {
        mType = b.mType;
        mShortText = b.mShortText;
        mShortTitle = b.mShortTitle;
        mIcon = b.mIcon;
        mSmallImage = b.mSmallImage;
        mImageStyle = b.mImageStyle;
        mTapAction = b.mTapAction;
        mValue = b.mValue;
        mMinValue = b.mMinValue;
        mMaxValue = b.mMaxValue;
    }

    public int getType() {
        return mType;
    }

    /** Data without a validity window (none can be set here) is active at any time. */
    public boolean isActive(long dateTimeMillis) {
        return true;
    }

    public PendingIntent getTapAction() {
        return mTapAction;
    }

    public ComplicationText getShortText() {
        return mShortText;
    }

    public ComplicationText getShortTitle() {
        return mShortTitle;
    }

    public float getValue() {
        return mValue;
    }

    public float getMinValue() {
        return mMinValue;
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public int getImageStyle() {
        return mImageStyle;
    }

    public Icon getIcon() {
        return mIcon;
    }

    public Icon getSmallImage() {
        return mSmallImage;
    }

    @Override
    public String toString() {
        return "ComplicationData{type=" + mType + ", shortText=" + mShortText + ", shortTitle=" + mShortTitle
                + ", value=" + mValue + " [" + mMinValue + ".." + mMaxValue + "]}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeParcelable(mShortText, flags);
        dest.writeParcelable(mShortTitle, flags);
        dest.writeParcelable(mIcon, flags);
        dest.writeParcelable(mSmallImage, flags);
        dest.writeInt(mImageStyle);
        dest.writeParcelable(mTapAction, flags);
        dest.writeFloat(mValue);
        dest.writeFloat(mMinValue);
        dest.writeFloat(mMaxValue);
    }

    public static final Creator<ComplicationData> CREATOR = new Creator<ComplicationData>() {
        @Override
        public ComplicationData createFromParcel(Parcel in) {
            ClassLoader loader = ComplicationData.class.getClassLoader();
            Builder b = new Builder(in.readInt());
            b.mShortText = in.readParcelable(loader);
            b.mShortTitle = in.readParcelable(loader);
            b.mIcon = in.readParcelable(loader);
            b.mSmallImage = in.readParcelable(loader);
            b.mImageStyle = in.readInt();
            b.mTapAction = in.readParcelable(loader);
            b.mValue = in.readFloat();
            b.mMinValue = in.readFloat();
            b.mMaxValue = in.readFloat();
            return b.build();
        }

        @Override
        public ComplicationData[] newArray(int size) {
            return new ComplicationData[size];
        }
    };

    public static final class Builder {
        private final int mType;
        private ComplicationText mShortText;
        private ComplicationText mShortTitle;
        private Icon mIcon;
        private Icon mSmallImage;
        private int mImageStyle = IMAGE_STYLE_PHOTO;
        private PendingIntent mTapAction;
        private float mValue;
        private float mMinValue;
        private float mMaxValue;

        public Builder(int type) {
            mType = type;
        }

        public Builder setTapAction(PendingIntent tapAction) {
            mTapAction = tapAction;
            return this;
        }

        public Builder setShortText(ComplicationText shortText) {
            mShortText = shortText;
            return this;
        }

        public Builder setShortTitle(ComplicationText shortTitle) {
            mShortTitle = shortTitle;
            return this;
        }

        public Builder setIcon(Icon icon) {
            mIcon = icon;
            return this;
        }

        public Builder setSmallImage(Icon smallImage) {
            mSmallImage = smallImage;
            return this;
        }

        public Builder setImageStyle(int imageStyle) {
            mImageStyle = imageStyle;
            return this;
        }

        public Builder setValue(float value) {
            mValue = value;
            return this;
        }

        public Builder setMinValue(float minValue) {
            mMinValue = minValue;
            return this;
        }

        public Builder setMaxValue(float maxValue) {
            mMaxValue = maxValue;
            return this;
        }

        /**
         * Builds without any check, unlike the Wearable Support Library, whose build() throws
         * IllegalStateException when a field that the type requires, such as the short text of
         * TYPE_SHORT_TEXT, was never set.
         */
        public ComplicationData build() {
            return new ComplicationData(this);
        }
    }
}
