/*
 * Lock zone that flips a boolean on tap only when the bridge config has the locker turned on. It
 * draws a closed or open padlock centered on its position. Both icons are built lazily from
 * resources on each display call, after setAreaParameters has freed them through the overridden
 * freeIconForRenew.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import fr.beldelin.wear.watch.framework.R;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;

public class InteractiveAreaLocker extends InteractiveArea {
    private static final String TAG = "InteractiveAreaLocker";

    private boolean mValue = false;
    protected Bitmap mIconOpen = null;

    public InteractiveAreaLocker( final Context context, final String key ) {
        super( context, key );
    }

    @Override
    public void executeInteractivity() {
        // With no config set, taps are ignored just as when the locker is deactivated.
        if ( mConfig != null && mConfig.getLockerActivated() ) {
            this.mValue = !this.mValue;
            Logger.d( TAG, "executeInteractivity: locked=" + this.mValue );
        } else {
            Logger.d( TAG, "executeInteractivity: locker deactivated" );
        }
    }

    public void display( final Canvas canvas, final Paint paint ) {
        // Rebuilds any icon freed since the last frame before drawing; when both icons already
        // exist this does nothing.
        initVisualContent();
        // Draws the closed icon when locked and the open one otherwise, each centered by
        // subtracting half its width and height from the position.
        if ( this.mIcon != null && this.mValue ) {
            canvas.drawBitmap(
                    this.mIcon,
                    mPosX - this.mIcon.getWidth() / 2f,
                    mPosY - this.mIcon.getHeight() / 2f,
                    paint
            );
        } else if ( this.mIconOpen != null && !this.mValue ) {
            canvas.drawBitmap(
                    this.mIconOpen,
                    mPosX - this.mIconOpen.getWidth() / 2f,
                    mPosY - this.mIconOpen.getHeight() / 2f,
                    paint
            );
        }
    }

    protected void initVisualContent() {
        // Combines both factors: e.g. scale 40 and icon factor 0.5 pass 20 to createScaledBitmap.
        final float iconFactor = mScale * mIconFactor;

        if ( this.mIcon == null ) {
            this.mIcon = Utils.createScaledBitmap(
                    ( (BitmapDrawable) mContext.getResources().getDrawable( R.drawable.lock_close ) ).getBitmap(),
                    iconFactor
            );
        }
        if ( mIconOpen == null ) {
            this.mIconOpen = Utils.createScaledBitmap(
                    ( (BitmapDrawable) mContext.getResources().getDrawable( R.drawable.lock_open ) ).getBitmap(),
                    iconFactor
            );
        }
    }

    @Override
    protected void freeIconForRenew() {
        super.freeIconForRenew();
        if ( mIconOpen != null && !mIconOpen.isRecycled() ) {
            mIconOpen.recycle();
            mIconOpen = null;
        }
    }

    public boolean get() {
        return mValue;
    }
}
