/*
 * Stand-in for com.google.android.gms.wearable.DataEventBuffer of play-services-wearable (not
 * served here): the data events handed to OnDataChangedListener. Stand-in code, not Google's.
 */
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents;

    public DataEventBuffer(List<DataEvent> events) {
        mEvents = new ArrayList<>(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }

    /** Releases the events, as the real buffer does; it is empty afterwards. */
    public void close() {
        mEvents.clear();
    }
}
