/*
 * Tap toggle that turns on and switches itself back off after three seconds unless it is tapped
 * off first. The handler is created on first use, and each new activation replaces its pending
 * reset.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.os.Handler;

public class InteractiveAreaToggle extends InteractiveArea {
    private static final int RESET_AFTER = 3000;

    private Handler mHandler = null;
    private boolean mValue = false;

    public InteractiveAreaToggle( final Context context, final String key ) {
        super( context, key );
    }

    private void resetAfter() {
        if ( this.mHandler == null ) {
            // Handler() binds to the calling thread's looper, so the first activation must run on
            // a looper thread.
            this.mHandler = new Handler();
        }
        this.mHandler.removeCallbacksAndMessages( null );
        this.mHandler.postDelayed( () -> this.mValue = false, RESET_AFTER );
    }

    @Override
    public void executeInteractivity() {
        // Turning off cancels the pending reset, so a later activation gets the full delay.
        this.mValue = !this.mValue;
        if ( this.mValue ) {
            this.resetAfter();
        } else if ( this.mHandler != null ) {
            this.mHandler.removeCallbacksAndMessages( null );
        }
    }

    public boolean get() {
        return mValue;
    }
}
