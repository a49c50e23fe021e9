/*
 * Builds the application's Swing menu bar from static factory methods, one per top-level menu.
 * generateMenuBar calls the File, Edit, Bookmarks, Special, Window and Help builders in that
 * order, adds each returned menu to the bar and attaches the same MenuListener to every one of
 * them. The File, Edit and Special builders also fill one shared HashMap with their action
 * objects, keyed by localized strings, so the menu bar can reuse those same actions for toolbar
 * buttons. Accelerators build on the platform menu-shortcut mask, and Shift or Alt is added to
 * tell related commands apart. Some items are added only when GLocalized.onMacOSX is false.
 */
package com.calvato.gideon.core;

import com.calvato.editor.GEditUIAction;
import com.calvato.editor.GEditorUIAction;
import com.calvato.editor.GNewFileUIAction;
import com.calvato.gcore.GBookmarkManager;
import com.calvato.gideon.actions.GAddFavoriteUIAction;
import com.calvato.gideon.actions.GCancelUIAction;
import com.calvato.gideon.actions.GCloseTabAction;
import com.calvato.gideon.actions.GCloseTabDisconnectUIAction;
import com.calvato.gideon.actions.GHelpAction;
import com.calvato.gideon.actions.GPreviewUIAction;
import com.calvato.gideon.actions.GSetPermissionsUIAction;
import com.calvato.gideon.actions.GShowTransferFiltersAction;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.actions.GWindowUIAction;
import com.calvato.gideon.bookmarks.GBookmarkMenu;
import com.calvato.gideon.find.GFindUIAction;
import com.calvato.gideon.getinfo.GGetInfoUIAction;
import com.calvato.gideon.logviewer.GLogWindow;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuListener;

public class GCommonPartsFactory
{



    /**
     * Rejects a null listener before any menu is built. The order of the add calls below sets the
     * left-to-right order of the menus on the bar.
     */
    public static GMenuBar generateMenuBar(MenuListener ml)
    {
        // Filled by the builders and handed to the bar once all menus exist. A later put with an
        // equal key replaces the earlier action.
        HashMap toolbarActions = new HashMap();

        if (ml == null)
            throw new NullPointerException(
                "Passed null menu listener to GMenuFactory.generateMenuBar()");

        GMenuBar menuBar = new GMenuBar();

        // The same mask is passed to every builder, so all accelerators use one modifier: Command
        // on macOS, Control on most other platforms.
        int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        JMenu m = null;

        // Assigning inside add lets the next line attach the listener to the menu just added
        // without a second lookup.
        menuBar.add(m = fileMenu(shortcutKeyMask, toolbarActions));
        m.addMenuListener(ml);

        menuBar.add(m = editMenu(shortcutKeyMask, toolbarActions));
        m.addMenuListener(ml);

        // Only the File, Edit and Special builders receive the toolbar map. The Bookmarks, Window
        // and Help menus contribute no toolbar actions.
        menuBar.add(m = bookmarkMenu(shortcutKeyMask));
        m.addMenuListener(ml);

        menuBar.add(m = specialMenu(shortcutKeyMask, toolbarActions));
        m.addMenuListener(ml);

        menuBar.add(m = windowMenu(shortcutKeyMask));
        m.addMenuListener(ml);

        menuBar.add(m = helpMenu(shortcutKeyMask));
        m.addMenuListener(ml);

        // hand the collected toolbar actions to the menu bar
        menuBar.setToolbarActionHashmap(toolbarActions);

        return menuBar;
    }


    /**
     * Holds Minimize (Cmd/Ctrl+M), the transfer-filters item, a Connections item that toggles the
     * log window, and a disabled placeholder entry. This transfer-filters item is added on every
     * platform.
     */
    public static JMenu windowMenu(int shortcutKeyMask)
    {
        JMenuItem mi = null;
        Action action = null;
        JMenu fMenu = null;

        JMenu m = new JMenu(GLocalized.WINDOW_MENU);
        m.add(mi = new JMenuItem(
            new GWindowUIAction(GLocalized.MINIMIZE, null, 30)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, shortcutKeyMask));
        m.addSeparator();
        m.add(mi = new JMenuItem(action = new GShowTransferFiltersAction(
            GLocalized.TRANSFERFILTERS)));
        mi = new JMenuItem("Connections");
        // Shift is added to the shortcut mask, giving Shift+Cmd/Ctrl+L.
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,
            shortcutKeyMask |
            KeyEvent.SHIFT_DOWN_MASK));
        mi.addActionListener(e -> GLogWindow.toggle());
        m.add(mi);
        m.addSeparator();
        m.add(mi = new JMenuItem(GLocalized.NOWINDOWSOPEN));
        // Disabled, so the entry shows as a label and cannot be chosen.
        mi.setEnabled(false);
        return m;
    }



    /**
     * Groups the items into new/close, save, per-file operations, URL/favorites, and transfer
     * sections with separators. Nine of the actions are also stored in the toolbar map under TB_
     * or plain label keys.
     */
    public static JMenu fileMenu(int shortcutKeyMask, HashMap toolbarActions)
    {
        JMenu fMenu = new JMenu(GLocalized.FILE_MENU);
        JMenu newBrowserMenu = new JMenu(GLocalized.NEWBROWSERMENU);
        JMenuItem mi;

        newBrowserMenu.add(mi = new JMenuItem(new GUIAction(GLocalized.NEWBROWSER, null,
            13)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutKeyMask));
        newBrowserMenu.add(mi = new JMenuItem(new GUIAction(GLocalized.NEWREMOTEONLY, null,
            55)));
        // Adding Alt to the mask gives this item a shortcut distinct from the plain Cmd/Ctrl+N
        // new-browser item above.
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
            shortcutKeyMask |
            KeyEvent.ALT_MASK));
        fMenu.add(newBrowserMenu);

        fMenu.add(mi = new JMenuItem(new GUIAction(GLocalized.NEWCONNECTION, null,
            14)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, shortcutKeyMask));
        GUIAction action;
        fMenu.add(mi = new JMenuItem(action = new GUIAction(GLocalized.NEWFOLDER, null,
            11)));
        // Clears only this menu item's icon, so the menu stays text-only. The action object that
        // also goes into the toolbar map is not touched.
        mi.setIcon(null);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutKeyMask |
            KeyEvent.SHIFT_MASK));
        // New Folder is keyed by TB_NEWFOLDER, while New File below is keyed by its own label
        // NEWFILE. Lookups must use the matching key.
        toolbarActions.put(GLocalized.TB_NEWFOLDER, action);

        fMenu.add(mi = new JMenuItem(action = new GNewFileUIAction(GLocalized.NEWFILE, null)));
        mi.setIcon(null);
        toolbarActions.put(GLocalized.NEWFILE, action);


        fMenu.addSeparator();
        fMenu.add(mi = new JMenuItem(new GUIAction(GLocalized.CLOSE, null, 15)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, shortcutKeyMask));
        fMenu.add(mi = new JMenuItem(
            new GCloseTabAction(GLocalized.CLOSE_TAB, null)));
        // Shift separates Close Tab from Close, which uses the same W key.
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
            shortcutKeyMask |
            KeyEvent.SHIFT_MASK));

        // The variable is typed GUIAction, so the editor, preview, edit, info, permissions,
        // favorite and cancel actions assigned to it must all be subtypes of it.
        fMenu.add(mi = new JMenuItem(action = new GEditorUIAction(GLocalized.SAVEMENU,
            GLocalized.SAVE_ICON,
            40)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask));
        mi.setIcon(null);
        toolbarActions.put(GLocalized.TB_SAVE, action);

        // Save As gets Shift+Cmd/Ctrl+S but is not registered for the toolbar. Save a Copy As
        // below gets neither an accelerator nor a toolbar entry.
        fMenu.add(mi = new JMenuItem(action = new GEditorUIAction(GLocalized.SAVEAS,
            GLocalized.SAVE_ICON,
            41)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask |
            KeyEvent.SHIFT_MASK));
        mi.setIcon(null);

        fMenu.add(mi = new JMenuItem(action = new GEditorUIAction(GLocalized.SAVEACOPYAS,
            GLocalized.SAVE_ICON,
            42)));
        mi.setIcon(null);


        fMenu.addSeparator();
        fMenu.add(
            mi = new JMenuItem(action = new GPreviewUIAction(GLocalized.PREVIEW,
                GLocalized.PREVIEW_ICON)));
        mi.setIcon(null);
        toolbarActions.put(GLocalized.TB_PREVIEW, action);

        fMenu.add(mi = new JMenuItem(action = new GEditUIAction(GLocalized.EDIT,
            GLocalized.EDIT_ICON)));
        mi.setIcon(null);
        toolbarActions.put(GLocalized.TB_EDIT, action);

        fMenu.add(mi = new JMenuItem(action = new GGetInfoUIAction(GLocalized.GETINFO,
            GLocalized.GETINFO_ICON)));
        mi.setIcon(null);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, shortcutKeyMask));
        toolbarActions.put(GLocalized.TB_GETINFO, action);

        fMenu.add(
            new JMenuItem(action = new GSetPermissionsUIAction(GLocalized.SETPERMISSIONS, null)));
        toolbarActions.put(GLocalized.SETPERMISSIONS, action);

        fMenu.add(
            mi = new JMenuItem(
                action = new GUIAction(GLocalized.RENAME, null, 20)));
        mi.setIcon(null);
        toolbarActions.put(GLocalized.RENAME, action);

        fMenu.add(mi = new JMenuItem(
            action = new GUIAction(GLocalized.DELETE, GLocalized.DELETE_ICON,
                6)));
        mi.setIcon(null);
        // Delete is bound to Cmd/Ctrl+Backspace rather than a letter key.
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, shortcutKeyMask));
        toolbarActions.put(GLocalized.TB_DELETE, action);

        fMenu.addSeparator();
        fMenu.add(
            mi = new JMenuItem(action = new GUIAction(GLocalized.COPYURL, null, 16)));
        toolbarActions.put(GLocalized.COPYURL, action);
        // Shift keeps Copy URL apart from the Edit menu's Copy, which is plain Cmd/Ctrl+C.
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask |
            KeyEvent.SHIFT_MASK));
        fMenu.add(mi = new JMenuItem(action = new GAddFavoriteUIAction(GLocalized.ADDFAVORITE_LOCAL, null)));
        toolbarActions.put(GLocalized.ADDFAVORITE_LOCAL, action);

        fMenu.add(
            mi = new JMenuItem(
                action = new GUIAction(GLocalized.SET_HOME_FOLDER, null, 59)));
        toolbarActions.put(GLocalized.SET_HOME_FOLDER, action);


        fMenu.addSeparator();
        fMenu.add(mi = new JMenuItem(action = new GUIAction(GLocalized.DOWNLOAD,
            GLocalized.DOWNLOAD_ICON,
            5)));
        mi.setIcon(null);
        toolbarActions.put(GLocalized.TB_DOWNLOAD, action);
        // Download and Upload use the arrow keys: Cmd/Ctrl+Down downloads and Cmd/Ctrl+Up uploads.
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, shortcutKeyMask));
        fMenu.add(mi = new JMenuItem(action = new GUIAction(GLocalized.UPLOAD,
            GLocalized.UPLOAD_ICON,
            33)));
        mi.setIcon(null);
        toolbarActions.put(GLocalized.TB_UPLOAD, action);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, shortcutKeyMask));

        fMenu.add(mi = new JMenuItem(action = new GUIAction(GLocalized.MIRROR, null,
            49)));

        JMenu transferModeMenu = new JMenu(GLocalized.TRANSFERMODE);
        // The ButtonGroup makes the three check-box items mutually exclusive, so selecting ASCII
        // or Binary clears Auto.
        ButtonGroup bg = new ButtonGroup();
        transferModeMenu.add(mi = new JCheckBoxMenuItem(new GUIAction(GLocalized.AUTO_TRANSFERMODE,
            null,
            19)));
        // Auto is selected when the menu is built, so exactly one mode shows as checked from the
        // start.
        mi.setSelected(true);
        bg.add(mi);
        transferModeMenu.add(mi = new JCheckBoxMenuItem(
            new GUIAction(GLocalized.ASCII_TRANSFERMODE, null, 18)));
        bg.add(mi);
        transferModeMenu.add(mi = new JCheckBoxMenuItem(new GUIAction(GLocalized.BINARY_TRANSFERMODE,
            null,
            17)));
        bg.add(mi);
        fMenu.add(transferModeMenu);


        // Exit is added here only when not on macOS.
        if (!GLocalized.onMacOSX) {
            fMenu.addSeparator();
            fMenu.add(new JMenuItem(new GUIAction(GLocalized.EXIT, null, 29)));
        }

        return fMenu;
    }



    /**
     * Builds Undo, Redo, Cut, Copy, Paste, Select All and Find. Of these, only Undo, Redo and Find
     * are stored in the toolbar map.
     */
    public static JMenu editMenu(int shortcutKeyMask, HashMap toolbarActions)
    {
        JMenu fMenu = new JMenu(GLocalized.EDIT_MENU);
        GUIAction action;
        JMenuItem mi;
        fMenu.add(mi = new JMenuItem(action = new GEditorUIAction(GLocalized.UNDO,
            38)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKeyMask));
        toolbarActions.put(GLocalized.UNDO, action);
        // Undo and Redo start disabled. Since the menu item and the toolbar share this action,
        // both appear disabled.
        action.setEnabled(false);

        fMenu.add(mi = new JMenuItem(action = new GEditorUIAction(GLocalized.REDO,
            39)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,
            shortcutKeyMask | KeyEvent.SHIFT_MASK));
        toolbarActions.put(GLocalized.REDO, action);
        action.setEnabled(false);


        fMenu.add(mi = new JMenuItem(new GEditorUIAction(GLocalized.CUT, 21)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutKeyMask));

        fMenu.add(mi = new JMenuItem(new GEditorUIAction(GLocalized.COPY, 22)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask));


        fMenu.add(mi = new JMenuItem(new GEditorUIAction(GLocalized.PASTE, 23)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask));

        fMenu.add(mi = new JMenuItem(
            new GEditorUIAction(GLocalized.SELECTALL, 24)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcutKeyMask));

        fMenu.add(mi = new JMenuItem(
            action = new GFindUIAction(GLocalized.FIND, GLocalized.FIND_ICON, 43)));
        toolbarActions.put(GLocalized.TBFIND, action);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, shortcutKeyMask));
        mi.setIcon(null);
        // Separators are inserted after all items are added, so the second index counts the first
        // separator. The items start as Undo 0, Redo 1, Cut 2 … Find 6. Inserting at 2 puts a
        // separator before Cut and pushes Find to 7. Inserting at 7 then places a separator just
        // before Find.
        fMenu.insertSeparator(2);
        fMenu.insertSeparator(7);

        return fMenu;
    }



    /**
     * Fills the menu once from the current bookmarks, then registers it with GBookmarkManager so
     * later bookmark changes can update it.
     */
    public static JMenu bookmarkMenu(int shortcutKeyMask)
    {
        GBookmarkMenu fMenu = new GBookmarkMenu(GLocalized.BOOKMARK_MENU);
        fMenu.bm_bookmarksChanged();
        GBookmarkManager.addStatusListener(fMenu);
        return fMenu;
    }



    /**
     * Holds two help actions. Off macOS, About is appended and a separator is inserted at index 2,
     * which falls between the second help item and About.
     */
    public static JMenu helpMenu(int shortcutKeyMask)
    {
        JMenu fMenu = new JMenu(GLocalized.HELP_MENU);
        fMenu.add(new JMenuItem(new GHelpAction(GLocalized.RELAYHOME, 26)));
        fMenu.add(new JMenuItem(
            new GHelpAction(GLocalized.MENU_EXPORT_DIAGNOSTICS,
                56)));
        if (!GLocalized.onMacOSX) {
            fMenu.add(
                new JMenuItem(new GUIAction(GLocalized.ABOUTRELAY, 27)));
            fMenu.insertSeparator(2);
        }
        return fMenu;
    }



    /**
     * Cancel, Show Hidden Files and Disconnect all use the period key: plain Cmd/Ctrl+. cancels,
     * Shift adds Show Hidden Files, and Alt adds Disconnect.
     */
    public static JMenu specialMenu(int shortcutKeyMask, HashMap toolbarActions)
    {
        JMenu fMenu = new JMenu(GLocalized.SPECIAL_MENU);
        GUIAction action;
        JMenuItem mi;
        fMenu.add(mi = new JMenuItem(action = new GCancelUIAction(GLocalized.CANCEL,
            GLocalized.CANCEL_ICON,
            7)));
        mi.setIcon(null);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, shortcutKeyMask));
        toolbarActions.put(GLocalized.TB_CANCEL, action);
        fMenu.add(mi = new JMenuItem(action = new GUIAction(GLocalized.REFRESH,
            GLocalized.REFRESH_ICON,
            9)));
        mi.setIcon(null);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, shortcutKeyMask));
        toolbarActions.put(GLocalized.TB_REFRESH, action);
        // A check-box item, so the hidden-files setting shows its on/off state in the menu. It is
        // not stored in the toolbar map.
        fMenu.add(mi = new JCheckBoxMenuItem(
            new GUIAction(GLocalized.SHOW_HIDDEN_FILES, null,
                60)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, shortcutKeyMask |
            KeyEvent.SHIFT_DOWN_MASK));
        fMenu.add(mi = new JMenuItem(action = new GCloseTabDisconnectUIAction(GLocalized.DISCONNECT,
            GLocalized.DISCONNECT_ICON,
            8)));
        mi.setIcon(null);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, shortcutKeyMask |
            KeyEvent.ALT_MASK));
        toolbarActions.put(GLocalized.TB_DISCONNECT, action);


        fMenu.addSeparator();
        fMenu.add(mi = new JMenuItem(action = new GUIAction(GLocalized.ENABLEFOLLOWME, null,
            48)));


        // Off macOS, this menu also carries a second transfer-filters item and the Options item,
        // each set off by a separator.
        if (!GLocalized.onMacOSX) {
            fMenu.addSeparator();
            fMenu.add(mi = new JMenuItem(action = new GShowTransferFiltersAction(
                GLocalized.TRANSFERFILTERS)));
            fMenu.addSeparator();
            fMenu.add(new JMenuItem(new GUIAction(GLocalized.OPTIONS, null, 28)));
        }
        return fMenu;
    }


}
