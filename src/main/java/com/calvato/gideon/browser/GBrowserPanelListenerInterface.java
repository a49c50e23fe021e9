package com.calvato.gideon.browser;

/**
 * Connection lifecycle events fired by {@link GBrowserPanelController}.
 *
 * <p>All methods have default no-op implementations.
 */
public interface GBrowserPanelListenerInterface
{
    /**
     * Fires when the panel is about to start a connection.
     */
    default void bpl_connecting( GBrowserPanelController controller )
    {
    }


    /**
     * Fires after the panel has connected.
     */
    default void bpl_connected( GBrowserPanelController controller )
    {
    }


    /**
     * Fires when the panel begins tearing down a connection.
     */
    default void bpl_disconnecting( GBrowserPanelController controller )
    {
    }
}
