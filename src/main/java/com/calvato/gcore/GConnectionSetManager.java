package com.calvato.gcore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the ordered list of connection sets and which one is active. The active set is held
 * through a WeakReference, so that reference alone does not keep a set alive.
 */
public class GConnectionSetManager {
    /*
        A weak ref to the connection set
     */
    private WeakReference gcsmActiveConnectionSet = null;
    /*
        This is an array of ConnectionSets
    */
    private ArrayList gcsmConnectionSets = new ArrayList();

    /**
     * Check for the existence of a connection set
     *
     * @param cs
     */
    public boolean containsConnectionSet(GConnectionSet cs) {
        // GConnectionSet does not override equals, so this is an identity check.
        return gcsmConnectionSets.contains(cs);
    }

    /**
     * Remove a connection set from the array and make the first remaining set active
     *
     * @param cs
     */
    public void removeConnectionSet(GConnectionSet cs) {
        if (cs == null) {
            throw new NullPointerException("GConnectionSetManager removeConnectionSet - null GConnectionSet");
        }
        // The first remaining set becomes active even when the removed set was not the active one.
        removeConnectionSet(cs, false, true);
    }

    /**
     * Remove a connection set from the array without changing the active set
     *
     * @param cs
     */
    public void removeConnectionSetNoAutoSet(GConnectionSet cs) {
        if (cs == null) {
            throw new NullPointerException("GConnectionSetManager removeConnectionSet - null GConnectionSet");
        }
        removeConnectionSet(cs, false, false);
    }

    /**
     * Remove a connection set from the array
     *
     * @param cs
     * @param doUpdate
     * @param assignNewConnectionSet make the first remaining set active
     */
    public void removeConnectionSet(GConnectionSet cs, boolean doUpdate, boolean assignNewConnectionSet) {
        if (cs == null) {
            throw new NullPointerException("GConnectionSetManager addConnectionSet - null GConnectionSet");
        }
        gcsmConnectionSets.remove(cs);
        // When the last set is removed nothing is reassigned, and the active reference can still
        // point at the set just removed.
        if (assignNewConnectionSet && !gcsmConnectionSets.isEmpty()) {
            // The cs variable is reused for the new active set, since the removed set is not
            // needed past this point.
            cs = getConnectionSet(0);
            System.out.println("Setting Active : " + cs.getName());
            setActiveConnectionSet(cs);
        }
    }

    /**
     * Add a connection set to the array
     *
     * @param cs
     * @param makeActiveSet
     */
    public void addConnectionSet(GConnectionSet cs,
                                 boolean makeActiveSet) {
        if (cs == null) {
            throw new NullPointerException("GConnectionSetManager addConnectionSet - null GConnectionSet");
        }
        // Duplicates are not rejected. ArrayList.remove drops only the first match, so a set added
        // twice needs two removals.
        gcsmConnectionSets.add(cs);
        if (makeActiveSet) {
            setActiveConnectionSet(cs);
        }
    }

    /**
     * Clear all connections
     */
    public void reapAll() {
        Iterator i = null;
        GConnectionSet cs = null;

        // Loop through all connection sets
        i = gcsmConnectionSets.iterator();
        // reap is called with false so it does not remove from the list during iteration, which
        // would throw ConcurrentModificationException. The list is cleared once after the loop.
        while (i.hasNext()) {
            cs = (GConnectionSet) i.next();
            if (cs == null) {
                throw new NullPointerException("Attempted to reap null Connection Set");
            }
            reap(cs, false);
        }
        // The active reference is left as it was.
        gcsmConnectionSets.clear();
    }

    /**
     * Reap a connection set
     *
     * @param cs
     */
    public void reap(GConnectionSet cs) {
        reap(cs, true);
    }

    /**
     * Reap a connection set
     *
     * @param cs
     * @param removeConnectionSet
     */
    private void reap(GConnectionSet cs, boolean removeConnectionSet) {
        GConnectionReaper sReaper = GConnectionReaper.getSharedReaper();

        if (cs == null) {
            throw new NullPointerException("Attempted to reap null Connection Set");
        }
        // This call only queues and starts the disconnect jobs. The removal below happens
        // regardless of how those jobs turn out.
        sReaper.reapConnectionSet(cs);
        if (removeConnectionSet) {
            gcsmConnectionSets.remove(cs);
        }
    }

    /**
     * Set the active connection set
     *
     * @param acs
     */
    public void setActiveConnectionSet(GConnectionSet acs) {
        if (acs == null) {
            throw new NullPointerException("GConnectionSetManager setActiveConnectionSet - null GConnectionSet");
        }
        if (gcsmActiveConnectionSet != null) {
            // Selecting the set that is already active is a no-op and keeps the existing weak
            // reference.
            if (acs.equals(gcsmActiveConnectionSet.get())) {
                System.out.println("Ignoring setActiveConnection");
                return;
            }
        }
        gcsmActiveConnectionSet = new WeakReference(acs);
    }

    /**
     * Get the active connection set
     *
     * @return the active set, or null if none
     */
    public GConnectionSet getActiveConnectionSet() {
        if (gcsmActiveConnectionSet == null) {
            return null;
        }
        // Returns null when no set was ever made active, and also when the active set has been
        // garbage collected after being dropped everywhere else.
        return (GConnectionSet) gcsmActiveConnectionSet.get();
    }

    /**
     * Return a connection set based on index
     *
     * @param i
     * @return gcs
     */
    public GConnectionSet getConnectionSet(int i) {
        // Throws IndexOutOfBoundsException for an index outside 0..size-1.
        return (GConnectionSet) gcsmConnectionSets.get(i);
    }
}
