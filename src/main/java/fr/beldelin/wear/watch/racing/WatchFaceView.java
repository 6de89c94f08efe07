/*
 * Shows the racing watch face inside a mobile view: createPainter returns a WatchFacePainter built
 * from the view's context, this view, its config and its widget flag.
 */
package fr.beldelin.wear.watch.racing;

import android.content.Context;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;

/**
 * The doodled rendering class, applies here only a watchface
 *
 */
public class WatchFaceView extends AbstractWatchFaceView {

    public WatchFaceView(Context context, Boolean isWidget) {
        super(context, isWidget);
    }

    @Override
    protected AbstractWatchFacePainter createPainter() {
        // A new painter is created on each call, with null passed as its third argument.
        return new WatchFacePainter(mContext, this, null, mConfig, mIsWidget);
    }

}
