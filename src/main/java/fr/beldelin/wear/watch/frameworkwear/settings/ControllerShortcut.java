/*
 * Forwards a selected key and value pair from the custom-shortcut list straight to
 * SettingsCustomShortcutActivity.itemSelected.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

public class ControllerShortcut {

    private final SettingsCustomShortcutActivity mView;

    public ControllerShortcut(SettingsCustomShortcutActivity view) {
        mView = view;
    }

    public void itemSelected(String key, String value) {
        mView.itemSelected(key, value);
    }

    public SettingsCustomShortcutActivity getView() {
        return mView;
    }
}
