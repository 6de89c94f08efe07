/*
 * Tints every layer of this layer drawable with one fixed color, and switches to a darker shade
 * while the drawable is pressed or focused. onStateChange picks the filter color on each state
 * change, and isStateful returning true makes the framework deliver those changes.
 */
package fr.beldelin.wear.watch.framework.color;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class ColorStateDrawable extends LayerDrawable {

    //region attributes
    private final int mColor;
    //endregion

    public ColorStateDrawable( Drawable[] layers, int color ) {
        super( layers );
        this.mColor = color;
    }

    /**
     * Keeps hue and saturation and scales the HSV value to 70%, so a value of 1.0 becomes 0.7; the
     * rebuilt color comes back fully opaque.
     */
    private int getPressedColor( int color ) {
        final float[] hsv = new float[ 3 ];
        Color.colorToHSV( color, hsv );
        hsv[ 2 ] *= 0.7f; // 30% darker
        return Color.HSVToColor( hsv );
    }

    @Override
    protected boolean onStateChange( final int[] states ) {
        // The first pressed or focused entry wins; any other state set, including an empty one,
        // falls back to the base color.
        for ( int state : states ) {
            if ( state == android.R.attr.state_pressed || state == android.R.attr.state_focused ) {
                super.setColorFilter( getPressedColor( mColor ), PorterDuff.Mode.SRC_ATOP );
                return super.onStateChange( states );
            }
        }
        super.setColorFilter( mColor, PorterDuff.Mode.SRC_ATOP );
        return super.onStateChange( states );
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
