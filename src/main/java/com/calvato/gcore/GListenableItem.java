package com.calvato.gcore;

import java.util.ArrayList;

/**
 * A GListenableItem is a place to toss any listeners that may need to be
 * notified from a particular object.
 */
public class GListenableItem {

    /**
     * Guarded by this instance's lock. Duplicates are allowed, and remove drops only the first
     * equal entry.
     */
    protected ArrayList listeners = new ArrayList();

    public synchronized void addStatusListener(Object listener) {
        if (listener == null)
            throw new NullPointerException("GListenableItem:addStatusListener null listener");
        listeners.add(listener);
    }

    public synchronized void removeStatusListener(Object listener) {
        listeners.remove(listener);
    }

    public synchronized void clearListeners() {
        listeners.clear();
    }

}
