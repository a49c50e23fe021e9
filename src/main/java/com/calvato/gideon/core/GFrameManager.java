/*
 * Tracks the application's registered frames and which one is key, and keeps their window menus
 * and toolbar actions in step. Frames join through addToWindowMenu, which subscribes this object
 * to their focus events. windowGainedFocus then calls makeKeyWindow, which records the key frame
 * and re-validates its toolbar. On macOS each add, remove or focus change rebuilds the window menu
 * of every registered frame from the shared frame map. As a MenuListener, it enables or disables
 * the items of each menu it listens to when that menu opens.
 */
package com.calvato.gideon.core;

import com.calvato.gideon.actions.GShowTransferFiltersAction;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.actions.GWindowUIAction;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.logviewer.GLogWindow;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class GFrameManager implements WindowFocusListener, MenuListener {

    /**
     * Set only in makeKeyWindow, and reset to null when the last frame is removed.
     */
    private GFrame gfmKeyWindow = null;
    /**
     * Raw map from each registered frame to the checkbox item last built for it by
     * updateWindowMenusForWindow, or to null before any rebuild. Its key set serves as the list of
     * open windows.
     */
    private HashMap gfmWindowList = null;

    public GFrameManager() {
        super();

        gfmWindowList = new HashMap();
    }

    /**
     * Registers the frame, rebuilds every window menu on macOS with no checkbox selected, then
     * listens for the frame's focus so that focusing it later makes it the key window.
     */
    public void addToWindowMenu(GFrame win) {
        Iterator i = null;
        JFrame nWin = null;
        Collection c = null;

        if (win == null) {
            throw new NullPointerException("<GFrameManager> : Window Event points to null window");
        }

        // The frame goes into the map before the rebuild, so it is listed in every menu, including
        // its own.
        gfmWindowList.put(win, null);
        if (GLocalized.onMacOSX) {
            c = gfmWindowList.keySet();
            i = c.iterator();
            while (i.hasNext()) {
                nWin = (JFrame) i.next();
                updateWindowMenusForWindow(nWin, null);
            }
        }
        win.addWindowFocusListener(this);
    }

    /**
     * Drops the frame and its focus listener. Once the map is empty the key frame is cleared as
     * well, so getKeyWindow returns null.
     */
    public void removeFromWindowMenu(JFrame win) {
        JMenu windowMenu = null;
        JFrame nWin = null;
        Iterator i = null;
        Collection c = null;

        if (win == null) {
            throw new NullPointerException("<GFrameManager> : Window Event points to null window");
        }

        if (GLocalized.onMacOSX) {
            c = gfmWindowList.keySet();
            i = c.iterator();
            while (i.hasNext()) {
                nWin = (JFrame) i.next();
                updateWindowMenusForWindow(nWin, null);
            }
        }

        gfmWindowList.remove(win);
        win.removeWindowFocusListener(this);

        if (gfmWindowList.size() == 0) {
            gfmKeyWindow = null;
        }
    }

    /**
     * Rebuilds one frame's window menu from scratch: minimize, the transfer-filters toggle, a
     * Connections item that toggles the log window, the theme submenu, then one checkbox per
     * registered frame. keyWindow, when not null, picks the checked entry.
     */
    private void updateWindowMenusForWindow(JFrame win, JFrame keyWindow) {
        JMenuItem mi = null;
        GWindowUIAction wAct = null;
        GShowTransferFiltersAction action = null;
        JMenu windowMenu = null;
        JFrame nWindow = null;
        int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        JMenuBar mbar = null;
        JMenuItem wMI = null;
        Iterator i = null;
        java.util.Collection c = null;
        ButtonGroup bg = null;

        // grab the proper menu for this window then fill with details
        mbar = win.getJMenuBar();
        // Frames without a menu bar are skipped quietly.
        if (mbar == null) {
            return;
        }

        // The menu at index 4 is taken as the window menu. A slot that holds no JMenu gives null,
        // which is reported as a NullPointerException.
        windowMenu = mbar.getMenu(4);
        if (windowMenu == null) {
            throw new NullPointerException("<GFrameManager> : update - Window points to null menu");
        }
        // Clearing first keeps repeated rebuilds from piling up duplicate items.
        windowMenu.removeAll();

        // add minimize
        windowMenu.add(mi = new JMenuItem(new GWindowUIAction(GLocalized.MINIMIZE, null, 30)));
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, shortcutKeyMask));

        windowMenu.addSeparator();

        // add toggle window filters up/down action
        windowMenu.add(mi = new JMenuItem(action = new GShowTransferFiltersAction(GLocalized.TRANSFERFILTERS)));

        // connections log toggle
        mi = new JMenuItem("Connections");
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, shortcutKeyMask | KeyEvent.SHIFT_DOWN_MASK));
        mi.addActionListener(e -> GLogWindow.toggle());
        windowMenu.add(mi);


        windowMenu.add(GTheme.buildMenu());


        // now the list of windows
        windowMenu.addSeparator();

        c = gfmWindowList.keySet();
        i = c.iterator();
        // A fresh group for each menu means at most one window entry is checked in that menu.
        bg = new ButtonGroup();
        // Entries follow HashMap iteration order, not opening order. Putting a new value under an
        // existing key is not a structural change, so the key-set iteration continues safely.
        // Because every rebuild replaces all values, the map ends up holding the items of the
        // frame rebuilt last.
        while (i.hasNext()) {
            nWindow = (JFrame) i.next();
            wMI = new JCheckBoxMenuItem(wAct = new GWindowUIAction(nWindow.getTitle(), null, 31));
            bg.add(wMI);
            wAct.setRepresentedObject(nWindow);
            if (keyWindow != null) {
                if (nWindow.equals(keyWindow)) {
                    wMI.setSelected(true);
                }
            }
            // put it in the hash list
            gfmWindowList.put(nWindow, wMI);

            // put the window menu item
            windowMenu.add(wMI);
        }

    }

    /**
     * The cast relies on the listener being attached through addToWindowMenu, which accepts only
     * GFrame.
     */
    @Override
    public void windowGainedFocus(WindowEvent e) {
        makeKeyWindow((GFrame) e.getWindow());
    }

    @Override
    public void windowLostFocus(WindowEvent e) {

    }

    /**
     * Records the key frame and, on macOS, rebuilds all menus with it checked. If the frame has a
     * toolbar, it passes the menu bar's toolbar action map to validateToolbarItems. That menu bar
     * must be a GMenuBar for the cast.
     */
    private void makeKeyWindow(GFrame win) {
        JMenuItem mItem = null;
        JMenuItem mi = null;
        Iterator i = null;
        Collection c = null;
        GMenuBar mBar = null;

        // make this the key window and refresh the window menus
        if (win == null) {
            throw new NullPointerException("<GFrameManager> makeKeyWindow - null window");
        }

        gfmKeyWindow = win;

        if (GLocalized.onMacOSX) {
            c = gfmWindowList.keySet();
            i = c.iterator();
            while (i.hasNext()) {
                JFrame nWin = (JFrame) i.next();
                updateWindowMenusForWindow(nWin, win);
            }
        }

        // turn actions on/off in toolbar
        if (gfmKeyWindow.hasToolbar()) {
            mBar = (GMenuBar) gfmKeyWindow.getJMenuBar();
            if (mBar == null) {
                return;
            }
            gfmKeyWindow.validateToolbarItems(mBar.getToolbarActions());
        }
    }


    /**
     * Counts the registered GBrowserWindow frames. For example, two browser windows plus a log
     * window give 2, so the result is false.
     */
    public boolean isLastBrowserWindow(GFrame win) {
        int count = 0;
        java.util.Iterator it;

        it = gfmWindowList.keySet().iterator();
        while (it.hasNext()) {
            Object w = it.next();
            if (w instanceof GBrowserWindow) count++;
        }
        return count <= 1;
    }

    public List<GBrowserWindow> getBrowserWindows() {
        List<GBrowserWindow> out = new ArrayList<>();
        if (gfmWindowList == null) return out;
        // Iterates over a copy of the keys, and the returned list is new, so callers may change it
        // without touching the map.
        java.util.Iterator it = new ArrayList<Object>(gfmWindowList.keySet()).iterator();
        while (it.hasNext()) {
            Object w = it.next();
            if (w instanceof GBrowserWindow bw) out.add(bw);
        }
        return out;
    }

    public GFrame getKeyWindow() {

        return gfmKeyWindow;
    }


    public boolean getWindowsOpen() {

        if (gfmWindowList.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void menuSelected(MenuEvent e) {

        JMenu menu = (JMenu) e.getSource();

        performMenuValidation(menu);
    }

    @Override
    public void menuDeselected(MenuEvent e) {

    }

    @Override
    public void menuCanceled(MenuEvent e) {

    }

    /**
     * Returns how many items count as active. An item whose GUIAction opts into validation is
     * enabled and counted when validateItem passes, and disabled otherwise; an action that opts
     * out is left alone and not counted. A submenu is handled recursively and disabled when it
     * counts zero. Any other item counts only when already enabled. Example: one passing action,
     * one failing action and one enabled plain item give 2.
     */
    private int performMenuValidation(JMenu menu) {
        int activeCount = 0;
        GUIAction theAction = null;
        JMenuItem cmItem = null;

        int count = menu.getItemCount();
        for (int i = 0; i < count; i++) {
            // get the menuitem
            cmItem = menu.getItem(i);
            // JMenu.getItem yields null for separators.
            if (cmItem == null) {
                continue;
            }

            theAction = (GUIAction) cmItem.getAction();
            if (theAction != null) {
                if (theAction.shouldValidateItem()) {
                    if (theAction.validateItem()) {
                        // This toggles the shared Action, so every component bound to it, such as
                        // a toolbar button, changes too.
                        theAction.setEnabled(true);
                        activeCount++;
                    } else {
                        theAction.setEnabled(false);
                    }
                }
                // An item that carries an action is never descended into, even when it is a JMenu.
                continue;
            }


            // check if it's a submenu and validate it recursively
            if (cmItem instanceof JMenu) {
                if (performMenuValidation((JMenu) cmItem) == 0) {
                    cmItem.setEnabled(false);
                }
                else {
                    activeCount++;
                }
            }
            else
                // no action attached to menu item - count it if it is enabled
                if (cmItem.isEnabled())
                    activeCount++;
        }
        return activeCount;
    }
}
