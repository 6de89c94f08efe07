/*
 * Callback through which a settings screen receives the int chosen in a list.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

public interface IController {
    void itemSelected(int position);
}
