/*
 * Binds the shared Wear application base to this face. The companion capability and the names come
 * from string resources, the watch face is WatchFaceService, and the config color key is
 * ELEMENTS_COLOR, which WatchFaceService gives a default.
 */
package fr.beldelin.wear.watch.racing;

import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;

public class WearApplication extends AbstractWearApplication {

    @Override
    public String getCompanionCapability() {
        return getResources().getString(R.string.capabilityCompanion);
    }

    @Override
    public Class<?> getWatchFaceClass() {
        return WatchFaceService.class;
    }

    @Override
    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public String getAppNameWF() {
        return getResources().getString(R.string.app_name_wf);
    }

    @Override
    public String getConfigColor() {
        return "ELEMENTS_COLOR";
    }
}
