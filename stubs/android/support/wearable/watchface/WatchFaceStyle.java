/*
 * Stand-in for android.support.wearable.watchface.WatchFaceStyle of the legacy Wearable Support
 * Library (not served here): how the system UI is drawn over the face. The stand-in engine keeps
 * the last style set (WatchFaceService.Engine.getWatchFaceStyle) for the system side to read.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.ComponentName;

/**
 * This stub keeps only seven settings and is not Parcelable; the library class also has settings
 * such as status bar and hotword indicator gravity and view protection, and is sent to the system
 * in a Parcel.
 */
public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 0;
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PEEK_OPACITY_MODE_OPAQUE = 0;
    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;
    public static final int AMBIENT_PEEK_MODE_VISIBLE = 0;
    public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;

    private final ComponentName mComponent;
    private final int mCardPeekMode;
    private final int mBackgroundVisibility;
    private final boolean mShowSystemUiTime;
    private final boolean mAcceptsTapEvents;
    private final int mPeekOpacityMode;
    private final int mAmbientPeekMode;

    private WatchFaceStyle(Builder builder) {
        mComponent = builder.mComponent;
        mCardPeekMode = builder.mCardPeekMode;
        mBackgroundVisibility = builder.mBackgroundVisibility;
        mShowSystemUiTime = builder.mShowSystemUiTime;
        mAcceptsTapEvents = builder.mAcceptsTapEvents;
        mPeekOpacityMode = builder.mPeekOpacityMode;
        mAmbientPeekMode = builder.mAmbientPeekMode;
    }

    public ComponentName getComponent() {
        return mComponent;
    }

    public int getCardPeekMode() {
        return mCardPeekMode;
    }

    public int getBackgroundVisibility() {
        return mBackgroundVisibility;
    }

    public boolean getShowSystemUiTime() {
        return mShowSystemUiTime;
    }

    public boolean getAcceptsTapEvents() {
        return mAcceptsTapEvents;
    }

    public int getPeekOpacityMode() {
        return mPeekOpacityMode;
    }

    public int getAmbientPeekMode() {
        return mAmbientPeekMode;
    }

    public static class Builder {
        private final ComponentName mComponent;
        private int mCardPeekMode = PEEK_MODE_VARIABLE;
        private int mBackgroundVisibility = BACKGROUND_VISIBILITY_INTERRUPTIVE;
        private boolean mShowSystemUiTime;
        private boolean mAcceptsTapEvents;
        private int mPeekOpacityMode = PEEK_OPACITY_MODE_OPAQUE;
        private int mAmbientPeekMode = AMBIENT_PEEK_MODE_VISIBLE;

        public Builder(Service service) {
            mComponent = new ComponentName(service, service.getClass());
        }

        public Builder setCardPeekMode(int peekMode) {
            mCardPeekMode = peekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            mBackgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            mShowSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            mAcceptsTapEvents = acceptsTapEvents;
            return this;
        }

        public Builder setPeekOpacityMode(int peekOpacityMode) {
            mPeekOpacityMode = peekOpacityMode;
            return this;
        }

        public Builder setAmbientPeekMode(int ambientPeekMode) {
            mAmbientPeekMode = ambientPeekMode;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
