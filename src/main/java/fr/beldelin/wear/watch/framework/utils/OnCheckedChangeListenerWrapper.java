/*
 * Passes checked changes on only when the state differs from the last one seen, starting from the
 * given initial state. For example, with initialChecked true, a first callback reporting true is
 * dropped and a later false is passed on and remembered.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.widget.CompoundButton;

public class OnCheckedChangeListenerWrapper implements CompoundButton.OnCheckedChangeListener {

    private final CompoundButton.OnCheckedChangeListener mListener;
    private boolean mChecked;

    public OnCheckedChangeListenerWrapper(boolean initialChecked, CompoundButton.OnCheckedChangeListener listener) {
        mChecked = initialChecked;
        mListener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked == mChecked) return;
        mChecked = isChecked;
        mListener.onCheckedChanged(buttonView, isChecked);
    }
}
