/*
 * Supplies the shared watch-face painter with the watch-side implementations of its interactive
 * areas: complications, widgets and shortcuts. Each overridden factory method builds the Wear
 * variant with the painter's mContext. The constructor forwards its arguments and fixes the last
 * superclass argument to false.
 */
package fr.beldelin.wear.watch.racing;

import android.content.Context;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaComplication;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaShortcutWear;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaWidgetWear;

public class WatchFacePainterWear extends WatchFacePainter {

    public WatchFacePainterWear(Context context, IInteractiveAreaUser watchFacePainterUser,
                                PathGiver pathGiver, BridgeConfig config) {
        super(context, watchFacePainterUser, pathGiver, config, false);
    }

    @Override
    protected InteractiveAreaComplication newComplication(
            IInteractiveAreaUser watchFaceService, String name, int defaultType,
            int complicationId, PathGiver pathGiver) {

        return new InteractiveAreaComplication(
                mContext, watchFaceService, name, defaultType, complicationId, pathGiver);
    }

    @Override
    protected InteractiveAreaWidget newWidget(
            IInteractiveAreaUser watchFaceService,
            String name, int defaultType, PathGiver pathGiver) {

        return new InteractiveAreaWidgetWear(mContext, watchFaceService, name, defaultType, pathGiver);
    }

    /**
     * Unlike the other two factories, shortcuts take no interactive-area user or PathGiver; only
     * the context, name, key and default type are forwarded.
     */
    @Override
    protected InteractiveAreaShortcut newShortcut(String name, String key, int defaultType) {

        return new InteractiveAreaShortcutWear(mContext, name, key, defaultType);
    }
}
