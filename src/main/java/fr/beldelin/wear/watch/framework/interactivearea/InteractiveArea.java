/*
 * Rectangular touch zones on a canvas that can be drawn as a translucent overlay, hit-tested and,
 * in subclasses, acted on when tapped. setAreaParameters sets the center, the scale and the
 * half-size of the zone, and drops the cached icon so subclasses rebuild it at the new size.
 * setCustomTouchPosition moves only the hit box away from the drawn position. The launch helpers
 * try explicit activities in order; when every one fails they show a toast and, after two seconds,
 * open the store page of the first package through the shared main-looper handler.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import fr.beldelin.wear.watch.framework.R;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;

abstract public class InteractiveArea {
    //region static
    private static final String TAG = "InteractiveArea";
    //endregion

    //region attributes
    private final Paint mTouchAreasPaint;
    /**
     * Bound to the main looper so the delayed store launch runs on the UI thread, whichever thread
     * called installApp.
     */
    private final Handler mHandler = new Handler( Looper.getMainLooper() );

    protected BridgeConfig mConfig;
    protected final Context mContext;
    /**
     * -1 means no type has been set yet; isType compares directly against this value.
     */
    protected int mType = -1;
    /**
     * Half-width and half-height of the hit box, not its full size: the box spans twice these
     * values around its center.
     */
    private float mTouchAreaW = 0;
    private float mTouchAreaH = 0;
    protected float mPosX = 0;
    protected float mPosY = 0;
    protected float mScale = 0;
    protected float mIconFactor = 1.0f;
    protected String mText = "";
    protected String mSubText = "";
    protected Bitmap mIcon = null;
    /**
     * -1 in the x field marks that no custom touch center is set, so hit tests and the overlay use
     * mPosX and mPosY instead.
     */
    private float mTouchPosX = -1;
    private float mTouchPosY = -1;

    public final String mKey;
    //endregion

    public InteractiveArea( final Context context, final String key ) {
        mKey = key;
        mContext = context;

        mTouchAreasPaint = new Paint();
        mTouchAreasPaint.setAntiAlias( true );
        // Translucent green (alpha 0x55), so the overlay shows the zone without hiding the face
        // under it.
        mTouchAreasPaint.setColor( 0x5500FF00 );
    }

    /**
     * Uses the custom touch center when one is set; e.g. center (100,50) with half-size 20 gives
     * the rect from 80,30 to 120,70.
     */
    public void drawArea( final Canvas canvas ) {
        if ( mTouchPosX == -1 ) {
            canvas.drawRect(
                    mPosX - mTouchAreaW, mPosY - mTouchAreaH,
                    mPosX + mTouchAreaW, mPosY + mTouchAreaH,
                    mTouchAreasPaint
            );
        } else {
            canvas.drawRect(
                    mTouchPosX - mTouchAreaW, mTouchPosY - mTouchAreaH,
                    mTouchPosX + mTouchAreaW, mTouchPosY + mTouchAreaH,
                    mTouchAreasPaint
            );
        }
    }

    public void setAreaParameters( float posX, float posY, float scale, float touchFactor, float iconFactor ) {
        this.mIconFactor = iconFactor;
        this.mScale = scale;

        this.mPosX = posX;
        this.mPosY = posY;

        // Always a square box: e.g. scale 40 and touchFactor 0.5 give half-sizes of 20, so the
        // zone is 40 by 40.
        this.mTouchAreaW = this.mTouchAreaH = scale * touchFactor;

        // Scale or icon factor may have changed, so the cached icon is discarded and rebuilt at
        // the new size on the next draw.
        freeIconForRenew();
    }

    protected void freeIconForRenew() {
        // Only a live bitmap is recycled and nulled; an already recycled one stays in the field.
        if ( mIcon != null && !mIcon.isRecycled() ) {
            mIcon.recycle();
            mIcon = null;
        }
    }

    private void installApp( String packageName ) {
        // Cancels any pending store launch, so several failures within two seconds open only one
        // store page.
        this.mHandler.removeCallbacksAndMessages( null );
        this.mHandler.postDelayed( () -> {
            String url = "market://details?id=" + packageName;
            try {
                Intent appIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                appIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                mContext.startActivity( appIntent );
            } catch ( Exception e ) {
                // A failure to start the store activity is reported with a toast instead of being
                // thrown.
                Toast.makeText( mContext, R.string.toastErrorAccessPlayStore, Toast.LENGTH_LONG ).show();
            }
        }, 2000 );
    }

    protected void executeShortcut( String packageName, String className ) {
        if ( !executeShortcutImpl( packageName, className ) ) {
            Toast.makeText( mContext, R.string.unableShortcut, Toast.LENGTH_LONG ).show();
            installApp( packageName );
        }
    }

    protected void executeShortcut(
            String packageName, String className,
            String packageName2, String className2
    ) {
        // Short-circuit evaluation: the second activity is only tried when the first fails, and
        // the store fallback always uses the first package.
        if ( !( executeShortcutImpl( packageName, className ) ) && !( executeShortcutImpl( packageName2, className2 ) ) ) {
            Toast.makeText( mContext, R.string.unableShortcut, Toast.LENGTH_LONG ).show();
            installApp( packageName );
        }
    }

    protected void executeShortcut(
            String packageName, String className,
            String packageName2, String className2,
            String packageName3, String className3
    ) {
        // The three targets are tried in order and the loop stops at the first one that starts.
        if ( !( executeShortcutImpl( packageName, className ) )
                && !( executeShortcutImpl( packageName2, className2 ) )
                && !( executeShortcutImpl( packageName3, className3 ) ) ) {
            Toast.makeText( mContext, R.string.unableShortcut, Toast.LENGTH_LONG ).show();
            installApp( packageName );
        }
    }

    /**
     * Reports whether startActivity accepted the explicit ACTION_MAIN intent; any exception, such
     * as a missing activity, gives false so callers can try the next target.
     */
    protected boolean executeShortcutImpl( String packageName, String className ) {
        Logger.d( TAG, "executeShortcut: executeShortcut " + packageName + " " + className );

        Intent appIntent = new Intent();
        appIntent.setAction( Intent.ACTION_MAIN );
        appIntent.setComponent( new ComponentName( packageName, className ) );
        appIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        try {
            mContext.startActivity( appIntent );
            return true;
        } catch ( Exception e ) {
            return false;
        }
    }

    protected void executeIntent( Intent intent ) {
        Logger.d( TAG, "executeIntent: " + intent.getPackage() );
        // NEW_TASK is added to the caller's own intent object, since mContext need not be an
        // activity.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        try {
            mContext.startActivity( intent );
        } catch ( Exception e ) {
            Toast.makeText( mContext, R.string.unableShortcut, Toast.LENGTH_LONG ).show();
            installApp( intent.getPackage() );
        }
    }

    /**
     * The default only logs; subclasses override it to react to a tap.
     */
    public void executeInteractivity() {
        Logger.d( TAG, "executeInteractivity: No interactivity to execute" );
    }

    public float getPosX() {
        return this.mPosX;
    }

    public float getPosY() {
        return this.mPosY;
    }

    /**
     * Inclusive bounds against int coordinates: with center (100,50) and half-size 20, the point
     * (120,70) is inside and (121,50) is not.
     */
    public boolean isIn( int x, int y ) {
        if ( mTouchPosX == -1 ) {
            return x <= ( ( mPosX ) + mTouchAreaW )
                    && x >= ( ( mPosX ) - mTouchAreaW )
                    && y <= ( mPosY + mTouchAreaH )
                    && y >= ( mPosY - mTouchAreaH );
        } else {
            return x <= ( mTouchPosX + mTouchAreaW )
                    && x >= ( mTouchPosX - mTouchAreaW )
                    && y <= ( mTouchPosY + mTouchAreaH )
                    && y >= ( mTouchPosY - mTouchAreaH );
        }
    }

    public boolean isType( int type ) {
        return mType == type;
    }

    public void setAreaPosition( final float posX, final float posY ) {
        this.mPosX = posX;
        this.mPosY = posY;
    }

    public void setConfig( BridgeConfig config ) {
        this.mConfig = config;
    }

    /**
     * Passing -1 as x restores the default center, since only the x field is checked.
     */
    public void setCustomTouchPosition( final float x, final float y ) {
        this.mTouchPosX = x;
        this.mTouchPosY = y;
    }

    /**
     * Multiplies by the current mScale, so this must follow setAreaParameters; a later
     * setAreaParameters call overwrites these sizes with a square box.
     */
    public void setCustomTouchSize( final float w, final float h ) {
        this.mTouchAreaW = w * mScale;
        this.mTouchAreaH = h * mScale;
    }

    public void setType( int type ) {
        this.mType = type;
    }
}
