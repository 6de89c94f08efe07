/*
 * Marks the application as a wear app and returns the shared singleton cast to this type.
 * Subclasses supply the companion capability, watch face class and config color that the
 * activities read.
 */
package fr.beldelin.wear.watch.frameworkwear;

import fr.beldelin.wear.watch.framework.AbstractApplication;

public abstract class AbstractWearApplication extends AbstractApplication {

    public AbstractWearApplication() {
        super();
    }

    @Override
    public boolean isWear() {
        return true;
    }

    /**
     * The cast throws ClassCastException if the stored instance is not a subclass of this type.
     */
    public static AbstractWearApplication getInstance() {
        return ((AbstractWearApplication) mInstance);
    }

    public abstract String getCompanionCapability();

    public abstract Class<?> getWatchFaceClass();

    public abstract String getConfigColor();
}
