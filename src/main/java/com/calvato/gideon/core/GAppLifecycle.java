/*
 * Static, process-wide registry of app lifecycle listeners; fireAppWillQuit dispatches
 * al_appWillQuit to each listener that addListener registered and removeListener has not taken
 * out.
 */
package com.calvato.gideon.core;

import com.calvato.gcore.GListenerList;

public final class GAppLifecycle
{
    private static final GListenerList<GAppLifecycleListenerInterface> listeners = new GListenerList<>();

    /**
     * No instances; all state is static.
     */
    private GAppLifecycle()
    {
    }


    public static void addListener( GAppLifecycleListenerInterface l )
    {
        listeners.add( l );
    }


    public static void removeListener( GAppLifecycleListenerInterface l )
    {
        listeners.remove( l );
    }


    public static void fireAppWillQuit()
    {
        listeners.dispatch( "app-will-quit", GAppLifecycleListenerInterface::al_appWillQuit );
    }
}
