/*
 * Converts density-independent pixels to whole pixels for the context's display, rounding to the
 * nearest value; for example, 12dp at density 1.5 gives 18px.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.content.Context;
import android.util.TypedValue;

public class DrawingUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
