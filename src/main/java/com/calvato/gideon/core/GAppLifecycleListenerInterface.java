/*
 * Quit callback for GAppLifecycle; the default does nothing.
 */
package com.calvato.gideon.core;

public interface GAppLifecycleListenerInterface
{
    default void al_appWillQuit()
    {
    }
}
