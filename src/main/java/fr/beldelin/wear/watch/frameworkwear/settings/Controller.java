/*
 * Forwards list row selections from the adapter to the IController given at construction, so the
 * adapter needs no activity type.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

/**
 * Divides control from view
 */
public class Controller {
    private final IController mView;

    public Controller(IController view) {
        mView = view;
    }

    public void itemSelected(int position) {
        mView.itemSelected(position);
    }

    public IController getView() {
        return mView;
    }
}
