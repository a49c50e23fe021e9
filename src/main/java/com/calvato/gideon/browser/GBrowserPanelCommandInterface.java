package com.calvato.gideon.browser;

import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GConnection;
import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GPermissions;
import com.calvato.gdo.GDataArray;
import com.calvato.gideon.core.GGideonPanelController;

import javax.swing.JPopupMenu;

/**
 * Public facing API for Gideon file browser panels.
 * Used to implement menu commands, toolbar actions, etc.
 */
public interface GBrowserPanelCommandInterface
{
    /**
     * BrowserTransferHandler refuses drops when this is false and hasLocalSelection is also false.
     */
    boolean isConnected();
    void download(GFileItem[] selection, Object extra);
    void upload(GFileItem[] selection, Object extra);
    /**
     * targetParent is the folder the items land in. BrowserTransferHandler passes itself as extra.
     */
    void downloadTo(GFileItem[] selection, GFileItem targetParent, Object extra);
    /**
     * Called on the buddy panel for drops, with targetParent resolved from the drop row or the
     * current folder.
     */
    void uploadTo(GFileItem[] selection, GFileItem targetParent, Object extra);
    void setPermissions(GFileItem[] selection, GPermissions permissions, boolean isRecursive, Object extra);
    void deleteItems(GFileItem[] selection, Object extra);
    void disconnect(Object extra);
    void refresh(Object extra);
    void newFolder(String name, Object extra);
    void setName(String newName, GFileItem selection, Object extra);
    /**
     * May return null or an empty array. Drag code treats both as nothing to drag.
     */
    GFileItem[] getSelection();
    boolean hasSelection();
    public boolean hasMultipleSelection();
    GFileItem getWorkingFolder();
    JPopupMenu getPopupMenuForSelection(); //get a popup menu for the GFileItem(s) selected
    boolean getPopupShowing();
    void setPopupShowing(boolean popupShowing);
    void setBuddy(GGideonPanelController buddy);
    GGideonPanelController getBuddy();
    /**
     * Drop and hover code pass column 0 with a model row already converted from the view row.
     */
    GFileItem getItemAt(int row, int col);          // item at the given model row and column
    void setConnection(GConnection connection);     // set the underlying GConnection for this panel
    GConnection getConnection();                    // return the underlying GConnection for this panel
    GBookmark getBookmark();
	void showLoginPanel(GBookmark bm);
	GDataArray getFavoriteFolderList();
	void addBrowserPanelListener(GBrowserPanelListenerInterface listener);
    void removeBrowserPanelListener(GBrowserPanelListenerInterface listener);
    /**
     * Implementations take over the given connection instead of opening one from a bookmark.
     */
    void connectionToConnection(GConnection conn);
    void connectForBookmark(GBookmark bookmark);

    /**
     * Returns true if the panel is showing local filesystem contents
     * (regardless of whether a session exists).
     */
    boolean hasLocalSelection();

    /**
     * Returns the panel's current virtual current working directory,
     * or `null` if no location is set.
     */
    GFileItem getVirtualCWD();

    /**
     * Drill into the given folder in the panel's current location tree
     * (local or remote, whichever the panel is showing).
     *
     * @param folderItem the folder to navigate into.
     */
    void changeToFolder(GFileItem folderItem);
}
