/*
 * Holds public, mutable path strings, one for each kind of phone data or action. The class assigns
 * none of them, so each stays null until set.
 */
package fr.beldelin.wear.watch.framework;

public class PathGiver {
    public String PATH_PHONE_DISTANCE;
    public String PATH_PHONE_END_UPDATE;
    public String PATH_PHONE_STEPS_COUNT;
    public String PATH_PHONE_WEATHER;
    public String PATH_PHONE_BATTERY;
    public String PATH_PHONE_CALORIES;
    public String PATH_PHONE_GO_PREMIUM;
    public String PATH_PHONE_WATCH_BATTERY;
    public String PATH_PHONE_GMAIL;
    public String PATH_PHONE_CONFCOMP;
    public String PATH_PHONE_PHONE_TOUCH_AREAS;
    public String PATH_PHONE_CONFSHORTCUT;
}
