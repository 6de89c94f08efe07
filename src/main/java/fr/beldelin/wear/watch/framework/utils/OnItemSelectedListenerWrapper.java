/*
 * Passes selections on only when the position differs from the last one seen, starting from the
 * given initial position. For example, with initial position 2, a callback for 2 is dropped and
 * one for 3 is passed on and remembered.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.view.View;
import android.widget.AdapterView;

public class OnItemSelectedListenerWrapper implements AdapterView.OnItemSelectedListener {

    private final AdapterView.OnItemSelectedListener mListener;
    private int mPosition;

    public OnItemSelectedListenerWrapper(int initialPosition, AdapterView.OnItemSelectedListener listener) {
        mPosition = initialPosition;
        mListener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == mPosition) return;
        mPosition = position;
        mListener.onItemSelected(parent, view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Always passed on, and the remembered position is not reset, so selecting that same
        // position again is still dropped.
        mListener.onNothingSelected(parent);
    }
}
