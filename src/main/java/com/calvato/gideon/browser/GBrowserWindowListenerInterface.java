package com.calvato.gideon.browser;

/**
 * Events for a browser window opening, closing and changing key panel. Every method defaults to a
 * no-op, so implementers override only what they need.
 */
public interface GBrowserWindowListenerInterface
{
    /**
     * Fires when a {@link GBrowserWindow} opens.
     */
    default void bwl_browserOpening( GBrowserWindow window )
    {
    }


    /**
     * Fires when a {@link GBrowserWindow} closes.
     */
    default void bwl_browserClosing( GBrowserWindow window )
    {
    }


    /**
     * Fires when the key panel of this browser changes.
     *
     * @param keyPanel the new key panel.
     */
    default void bwl_keyPanelChanged( GBrowserWindow window,
                                      GBrowserPanelCommandInterface keyPanel )
    {
    }
}
