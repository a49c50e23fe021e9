package com.calvato.gideon.browser;

import com.calvato.gcore.GFileItem;
import com.calvato.gja.GJobManager;

/**
 * Per-window control surface consumed by browser subcomponents.
 */
public interface GBrowserWindowCommandInterface
{
    // ------------------------------------------------------------------
    // Title / chrome
    // ------------------------------------------------------------------

    /**
     * Sets the browser window's title.
     *
     * @param title the title to set.
     */
    void setTitleTo( String title );

    // ------------------------------------------------------------------
    // Panel access
    // ------------------------------------------------------------------

    /**
     * Returns the command interface for the remote tree panel.
     *
     * @return the remote browser panel command interface.
     */
    GBrowserPanelCommandInterface getRemoteBrowser();

    /**
     * Returns the command interface for the local tree panel.
     *
     * @return the local browser panel command interface.
     */
    GBrowserPanelCommandInterface getLocalBrowser();

    /**
     * Returns the command interface for the key panel.
     *
     * @return the key panel command interface.
     */
    GBrowserPanelCommandInterface getKeyBrowser();

    /**
     * Opens a new tab in the browser.
     */
    void newTab();

    // ------------------------------------------------------------------
    // Chrome visibility
    // ------------------------------------------------------------------

    /**
     * Returns true if the sidebar is visible.
     *
     * @return true if visible, false if hidden.
     */
    boolean getSideBarVisible();

    /**
     * Shows or hides the sidebar.
     *
     * @param show true to show, false to hide.
     */
    void setSideBarVisible( boolean show );

    /**
     * Returns true if the local files panel is visible.
     *
     * @return true if visible, false if hidden.
     */
    boolean getLocalFilesVisible();

    /**
     * Shows or hides the local files panel.
     *
     * @param show true to show, false to hide.
     */
    void setLocalFilesVisible( boolean show );

    // ------------------------------------------------------------------
    // Services
    // ------------------------------------------------------------------

    /**
     * Returns the job manager of this window.
     *
     * @return the job manager.
     */
    GJobManager getJobManager();

    /**
     * Disconnects the browser panel.
     *
     * @param pc the panel command interface to disconnect.
     */
    void disconnectBrowser( GBrowserPanelCommandInterface pc );

    /**
     * Validates the toolbar.
     */
    void validateToolbar();

    // ------------------------------------------------------------------
    // Listeners + cross-window dispatch
    // ------------------------------------------------------------------

    /**
     * Registers a browser window listener.
     *
     * @param l the listener to add.
     */
    void addBrowserWindowListener( GBrowserWindowListenerInterface l );

    /**
     * Unregisters a browser window listener.
     *
     * @param l the listener to remove.
     */
    void removeBrowserWindowListener( GBrowserWindowListenerInterface l );

    /**
     * Handles a double-click on a file in the browser panel.
     *
     * @param fi the file item that was double-clicked.
     */
    void userDoubleClickedFile( GFileItem fi );
}
