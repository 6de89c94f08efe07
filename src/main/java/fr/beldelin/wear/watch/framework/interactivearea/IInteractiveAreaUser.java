/*
 * What an interactive area needs from its owner: recomputing the watch face style and looking up
 * bridge data by widget type.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import fr.beldelin.wear.watch.framework.bridge.BridgeData;

public interface IInteractiveAreaUser {

    void computeWatchFaceStyle();

    BridgeData<?, ?> getBridgeFromWidgetType(int type);
}
