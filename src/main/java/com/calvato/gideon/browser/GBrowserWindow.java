/*
 * Builds a tabbed file-transfer window in which each tab shows a local and a remote file browser
 * side by side, or only the remote one, above a status strip, and keeps one connection set per tab
 * in a shared connection set manager. getContentView creates the tab's controllers and stores them
 * as tab attributes under the private keys. tabWillBeAdded then gives a tab that has those
 * attributes a connection set with a local connection. tabSelected makes that set active,
 * bpl_connected records the remote connection in it, and tabWillClose unhooks the tab's listeners
 * and reaps the set. Focus changes decide the key browser, which the toolbar search field filters
 * and the popup menu inspects; the mirror button swaps the current tab's centre panel for a mirror
 * panel and back.
 */
package com.calvato.gideon.browser;

import com.formdev.flatlaf.icons.FlatSearchIcon;
import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkManager;
import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GConnectionSet;
import com.calvato.gcore.GConnectionSetManager;
import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GListenerList;
import com.calvato.gdo.GDataArray;
import com.calvato.gideon.actions.GCancelUIAction;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.core.GActivityPanelController;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GGideonPanelController;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.core.GMenuBar;
import com.calvato.gideon.core.GPopupMenuProviderInterface;
import com.calvato.gideon.core.GStatusPanelController;
import com.calvato.gideon.core.GideonConfiguration;
import com.calvato.gideon.logviewer.GLogManager;
import com.calvato.gideon.logviewer.GLogWindow;
import com.calvato.gideon.mirroring.GMirrorPanel;
import com.calvato.gideon.preferences.GSFTPPreferences;
import com.calvato.gideon.toolbar.GActivityToolbarItem;
import com.calvato.gideon.toolbar.GCancelToolbarItem;
import com.calvato.gideon.toolbar.GToolbar;
import com.calvato.gideon.toolbar.GToolbarItem;
import com.calvato.gja.GJobManager;
import com.calvato.gja.GJobManagerEvent;
import com.calvato.tabkit.GTabBarItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The window acts as focus listener, delegate and panel listener for its browser controllers, and
 * as popup provider. Per-tab state lives in tab attributes rather than fields; the fields below
 * hold state that is shared by the whole window.
 */
public class GBrowserWindow extends GFrame implements FocusListener, GBrowserWindowCommandInterface, GBrowserPanelListenerInterface, GPopupMenuProviderInterface {
    /**
     * Attribute keys on each GTabBarItem for the local controller, the remote controller, the
     * status controller and the connection set. isCurrentConnectionActive uses the literal
     * "CONNECTION_SET", which equals the value of CONNECTION_SET.
     */
    private static final String REMOTE_BROWSER_KEY = "REMOTE_BROWSER_KEY";
    private static final String LOCAL_BROWSER_KEY = "LOCAL_BROWSER_KEY";
    private static final String STATUS_PANEL_KEY = "STATUS_PANEL_KEY";
    private static final String CONNECTION_SET = "CONNECTION_SET";
    protected JPanel rootPanel;
    /**
     * Owns the connection sets of all tabs and tracks which one is active; windowWillClose reaps
     * every set and then sets this field to null.
     */
    protected GConnectionSetManager gbwConnectionManager = new GConnectionSetManager();
    protected JSplitPane browserLogPanel = null;
    /**
     * Stays null until getToolbar builds the button, and validateToolbar returns early while it is
     * null.
     */
    protected JButton mirrorItem = null;
    /**
     * Written by each getContentView call, so it holds the layout of the most recently built tab
     * rather than of the selected tab.
     */
    protected boolean fLocalFilesVisible = false;
    /**
     * Assigned in getToolbar; until then updateSearchScope does nothing.
     */
    private JTextField fSearchField = null;
    /**
     * Assigned only after the chained constructors finish, so showsLocalFileArea reads false
     * during construction.
     */
    protected boolean fRemoteOnly = false;
    /**
     * Fallback used by currentContentPanel when the window is not using tabs.
     */
    private JComponent lastContentPanel;
    /**
     * A non-null value means the mirror view is showing; it is the panel whose centre was
     * replaced.
     */
    private Container mirrorContent;
    /**
     * The centre component removed by enterMirrorView, which exitMirrorView puts back.
     */
    private Component mirrorSavedCenter;

    /**
     * Every constructor chains here, so every window uses tabs and shows a menu.
     */
    public GBrowserWindow(GFrameManager m) {
        super(m);
        setUseTabs(true);
        setShowsMenu(true);
    }

    @Override
    public HashMap getFrameSettings() {
        // The minimum size is 795 by 570 pixels, stored as boxed Integers under string keys in a
        // raw map.
        HashMap settings = new HashMap();
        settings.put("MINIMUM_WIDTH", 795);
        settings.put("MINIMUM_HEIGHT", 570);
        return settings;
    }

    public GBrowserWindow(GFrameManager m, GBookmark bm) {
        this(m);

        Container contentPane = null;
        JMenuBar mBar = null;
        GConnectionSet cs = null;

        //should we allow no manager
        if (m == null) throw new NullPointerException("GBrowserWindow-GBrowserWindow : frame manager was null");

        // Saved bounds are restored only when both a size and a location are stored. For example,
        // a location of (100, 50) and a size of 800x600 lead to setBounds(100, 50, 800, 600), and
        // gfBoundsRestored is then set.
        if (GideonConfiguration.REMEMBERWINDOSIZES) {
            Dimension size = GSFTPPreferences.getDefaultWindowSize();
            Point location = GSFTPPreferences.getDefaultWindowLocation();

            if (size != null && location != null) {
                setBounds((int) location.getX(), (int) location.getY(), (int) size.getWidth(), (int) size.getHeight());
                gfBoundsRestored = true;
            }
        }//end if
    }

    /**
     * Marks the window as remote-only, which makes later getContentView calls skip the local
     * browser.
     */
    public GBrowserWindow(GFrameManager m, GBookmark bm, boolean remoteOnly) {
        this(m, bm);
        fRemoteOnly = remoteOnly;
    }

    //Browser views

    //Returns a controller for the browser panel
    public GBrowserPanelController localViewController() {
        // The 0x0 minimum size lets the split pane shrink this side fully. The controller starts
        // on its browser panel, and the window becomes its delegate and focus listener.
        GBrowserPanelController lb = new GBrowserPanelController(this);
        lb.getPanel().setMinimumSize(new Dimension(0, 0));
        lb.showBrowserPanel();
        lb.setDelegate(this);
        lb.addFocusListener(this);

        return lb;
    }

    public GBrowserPanelController remoteViewController() {
        // Unlike the local controller, the remote one starts on its login panel, so it shows no
        // files until a connection is made.
        GBrowserPanelController rb = new GBrowserPanelController(this);
        rb.getPanel().setMinimumSize(new Dimension(0, 0));
        rb.addFocusListener(this);
        rb.setDelegate(this);
        rb.showLoginPanel(null);

        return rb;
    }

    @Override
    public boolean newTabCreated(GTabBarItem item) {
        return true;
    }

    @Override
    public JComponent getContentView(GTabBarItem tbI) {
        // Assembles the tab view: a bordered root panel whose centre holds the browsers and whose
        // bottom edge holds a status strip. Each controller is also stored on the tab so that
        // later callbacks can find it.
        JComponent browserPanel = null;
        GJobManager gbwJobManager = this.getJobManager();

        JPanel browserRootPanel = new JPanel(new BorderLayout());
        browserRootPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

        // Build local & remote browsers
        GBrowserPanelController localBrowser = null;
        // In remote-only windows localBrowser stays null, and a null attribute is stored for it
        // below.
        if (showsLocalFileArea()) localBrowser = localViewController();
        GBrowserPanelController remoteBrowser = remoteViewController();
        // The remote controller is the only one registered here as a browser-panel listener, so
        // bpl_connected events arrive through it.
        remoteBrowser.addBrowserPanelListener(this);

        // Store them in the tab item container
        tbI.setAttribute(LOCAL_BROWSER_KEY, localBrowser);
        tbI.setAttribute(REMOTE_BROWSER_KEY, remoteBrowser);

        // Pair the browsers with each other
        if (remoteBrowser != null) remoteBrowser.setBuddy(localBrowser);
        if (localBrowser != null) {
            localBrowser.setBuddy(remoteBrowser);
            localBrowser.setHasFocus(true);
        }

        if (localBrowser != null) {
            setLocalFilesVisible(true);
            // A resize weight of 0.5 gives each side half of any extra width when the window
            // grows.
            browserPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, localBrowser.getPanel(), remoteBrowser.getPanel());
            ((JSplitPane) browserPanel).setContinuousLayout(true);
            ((JSplitPane) browserPanel).setResizeWeight(0.5);
            ((JSplitPane) browserPanel).setBorder(BorderFactory.createEmptyBorder());
        } else {
            browserPanel = remoteBrowser.getPanel();
            // In remote-only tabs the window records that local files are hidden. A split view
            // sets the flag to true above.
            setLocalFilesVisible(false);
        }

        // BorderLayout places a component added without a constraint in CENTER, which is the
        // component enterMirrorView later swaps out.
        browserRootPanel.add(browserPanel);

        // Status strip
        GStatusPanelController gbwStatusAreaPanel = new GStatusPanelController(gbwJobManager);
        // Stored so that updateTitleAndStatusForConnectionSet and tabWillClose can reach this
        // tab's strip.
        tbI.setAttribute(STATUS_PANEL_KEY, gbwStatusAreaPanel);
        browserRootPanel.add(gbwStatusAreaPanel.getPanel(), BorderLayout.PAGE_END);

        // We return the outer panel
        lastContentPanel = browserRootPanel;
        return browserRootPanel;
    }

    @Override
    public GTabBarItem getCustomTab() {
        // Null uses the stock tab.
        return null;
    }

    @Override
    public void validateToolbar() {
        // The mirror button is enabled only when the current tab's remote browser has a connection
        // that is both remote and connected. Any exception during the check, including the
        // NullPointerException getRemoteBrowser throws when there is no current tab, leaves it
        // disabled.
        super.validateToolbar();
        if (mirrorItem == null) return;
        // Enable mirror only when a connected remote is active
        boolean enabled = false;
        try {
            GBrowserPanelCommandInterface rb = getRemoteBrowser();
            GConnection con = rb != null ? rb.getConnection() : null;
            enabled = (con != null && con.getIsRemote() && con.getIsConnected());
        } catch (Exception e) {
            enabled = false;
        }
        mirrorItem.setEnabled(enabled);
    }

    public void toggleMirrorView() {
        // The state comes only from mirrorContent, so each press alternates between entering and
        // leaving the mirror view.
        if (mirrorContent != null) {
            exitMirrorView();
        } else {
            enterMirrorView();
        }
    }

    public void enterMirrorView() {
        // Does nothing when the mirror view is already showing, when the content does not use
        // BorderLayout, or when it has no centre component. The content and its centre are saved
        // before the swap so that exitMirrorView can undo it.
        if (mirrorContent != null) return;
        Container content = currentContentPanel();
        if (content == null || !(content.getLayout() instanceof BorderLayout)) return;
        BorderLayout bl = (BorderLayout) content.getLayout();
        Component center = bl.getLayoutComponent(BorderLayout.CENTER);
        if (center == null) return;
        GMirrorPanel mirror = new GMirrorPanel(this);
        mirrorContent = content;
        mirrorSavedCenter = center;
        // BorderLayout holds one component per region, so the old centre is removed before the
        // mirror panel takes its place; revalidate and repaint then refresh the layout on screen.
        content.remove(center);
        content.add(mirror, BorderLayout.CENTER);
        content.revalidate();
        content.repaint();
    }

    public void exitMirrorView() {
        // Whatever now fills the centre, normally the mirror panel, is removed and the saved
        // centre returns. Both fields are then cleared so the next toggle enters the mirror view
        // again.
        if (mirrorContent == null || mirrorSavedCenter == null) return;
        BorderLayout bl = (BorderLayout) mirrorContent.getLayout();
        Component cur = bl.getLayoutComponent(BorderLayout.CENTER);
        if (cur != null) mirrorContent.remove(cur);
        mirrorContent.add(mirrorSavedCenter, BorderLayout.CENTER);
        mirrorContent.revalidate();
        mirrorContent.repaint();
        mirrorContent = null;
        mirrorSavedCenter = null;
    }

    private Container currentContentPanel() {
        // In tab mode this is the current tab's view when it is a Container; otherwise it falls
        // back to the last panel built by getContentView.
        if (useTabs()) {
            if (getCurrentTab() != null && getCurrentTab().getTabview() instanceof Container)
                return (Container) getCurrentTab().getTabview();
        }
        return lastContentPanel;
    }

    @Override
    public void tabWillBeAdded(GTabBarItem tab) {
        // Tabs that have neither browser attribute get no connection set and are ignored by
        // tabSelected and tabWillClose.
        if ((tab.getAttribute(LOCAL_BROWSER_KEY) == null) && (tab.getAttribute(REMOTE_BROWSER_KEY) == null)) return;

        GConnectionSet cs = new GConnectionSet(GLocalized.DEFAULTCONNECTIONNAME);
        GConnection nConnection = null;

        // The local connection is built from a bookmark on the default local home folder with the
        // shared local favourites. If GConnectionException is thrown, the set is still created and
        // stored, with a null local connection.
        try {
            GBookmark myBookmark = new GBookmark("local", GSFTPPreferences.defaultLocalHomeFolder(), "user", "password", 0, 2);
            GDataArray nDA = GBookmarkManager.getSharedLocalFavoritePaths();
            myBookmark.setFavoritePaths(nDA);
            nConnection = new GConnection(myBookmark);
        } catch (GConnectionException e) {
        }

        cs.setLocalConnection(nConnection);

        // The set is added only when the manager does not already contain it.
        if (!gbwConnectionManager.containsConnectionSet(cs)) {
            gbwConnectionManager.addConnectionSet(cs, true);
        }

        // Remote-only tabs have no local browser, so only the set is stored.
        GBrowserPanelCommandInterface localBrowser = (GBrowserPanelCommandInterface) tab.getAttribute(LOCAL_BROWSER_KEY);
        if (localBrowser != null) {
            localBrowser.connectionToConnection(cs.getLocalConnection());
        }

        // tabSelected, tabWillClose and bpl_connected look the set up under this key.
        tab.setAttribute(CONNECTION_SET, cs);
    }

    @Override
    public void tabSelected(GTabBarItem tab) {

        // Tabs without a connection set are ignored; otherwise the set becomes active and the
        // window and tab titles follow it.
        GConnectionSet cs = (GConnectionSet) tab.getAttribute(CONNECTION_SET);
        if (cs == null) return;

        System.out.println("\tMaking connection set key : " + cs.hashCode());
        gbwConnectionManager.setActiveConnectionSet(cs);
        updateTitleAndStatusForConnectionSet(cs);
        System.out.println("GBrowserWindow::tabSelected exiting");
    }

    public void updateTitleAndStatusForConnectionSet(GConnectionSet cs) {
        // Always updates the current tab, whichever tab the set belongs to. For a set named
        // "Prod", the window title becomes DEFAULTBROWSERNAME + " - Prod" and the tab title
        // becomes "Prod". The window title is set before the current-tab check, so it changes even
        // when that check throws.
        GConnection remoteConnection = cs.getRemoteConnection();

        setTitle(GLocalized.DEFAULTBROWSERNAME + " - " + cs.getName());
        GTabBarItem tab = getCurrentTab();
        if (tab == null) throw new NullPointerException("updateTitleAndStatusForConnectionSet - could not get current tab");
        tab.setTitle(cs.getName());
        updateTabTitle(tab);

        boolean secureHost = false;

        // With no remote connection, the host counts as not secure.
        if (remoteConnection != null && remoteConnection.getIsSecure()) {
            secureHost = true;
        }
        System.out.println("Host is secure : " + secureHost);
        // Secure-host status is pushed to the current tab's status strip; a tab without one still
        // gets its title updated and the method stops here.
        GStatusPanelController status = (GStatusPanelController) tab.getAttribute(STATUS_PANEL_KEY);
        if (status == null) return;
        status.setIsSecureRemoteHost(secureHost);
    }

    public boolean showsLocalFileArea() {
        return !fRemoteOnly;
    }

    @Override
    public void show() {
        // Listeners hear about the opening only after the frame has been shown.
        super.show();
        fireWindowEvent("browser-window opening", l -> l.bwl_browserOpening(this));
    }

    @Override
    public void tabWillClose(GTabBarItem tab) {
        // Tabs without a connection set are skipped entirely. For each browser controller the
        // window sends it the closing notice and removes the listener links in both directions,
        // then drops the status strip from the job manager and removes and reaps the tab's set.
        GConnectionSet cs = (GConnectionSet) tab.getAttribute(CONNECTION_SET);
        if (cs == null) return;

        // Unhook browser listeners first
        for (String key : new String[]{LOCAL_BROWSER_KEY, REMOTE_BROWSER_KEY}) {
            if (tab.getAttribute(key) instanceof GBrowserPanelController b) {
                b.bwl_browserClosing(this);
                b.removeBrowserPanelListener(this);
                removeBrowserWindowListener(b);
            }
        }

        // The tab's status strip stops reporting the window's jobs, so it shows no error dialogs.
        getJobManager().removeStatusListener(tab.getAttribute(STATUS_PANEL_KEY));

        gbwConnectionManager.removeConnectionSetNoAutoSet(cs);
        gbwConnectionManager.reap(cs);
    }


    // --- Browser window listener plumbing ---
    private final GListenerList<GBrowserWindowListenerInterface> windowListeners = new GListenerList<>();

    @Override
    public void addBrowserWindowListener(GBrowserWindowListenerInterface l) {
        windowListeners.add(l);
    }

    @Override
    public void removeBrowserWindowListener(GBrowserWindowListenerInterface l) {
        windowListeners.remove(l);
    }

    private void fireWindowEvent(String context, Consumer<GBrowserWindowListenerInterface> call) {
        windowListeners.dispatch(context, call);
    }

    private void updateSearchScope(Object panel) {
        // The placeholder becomes "remote" or "local" by identity comparison with the current
        // tab's browsers; any other panel restores "Search". Both lookups throw when there is no
        // current tab.
        if (fSearchField == null) return;
        String hint = "Search";
        if (panel == getRemoteBrowser()) {
            hint = "remote";
        } else if (panel == getLocalBrowser()) {
            hint = "local";
        }
        fSearchField.putClientProperty("JTextField.placeholderText", hint);
        fSearchField.repaint();
    }


    //Report activity to GJobManager
    @Override
    public boolean needsJobManager() {
        // Tells the frame that this window reports its activity to a job manager.
        return true;
    }

    @Override
    public void bpl_connected(GBrowserPanelController panel) {
        // Looks for the tab whose browser attribute is this same panel and uses that tab's set,
        // falling back to the manager's active set when no tab matches. The titles are refreshed
        // only when that tab is the current one; for example, a connection finishing in a
        // background tab updates its set, and its titles catch up when tabSelected runs.
        GConnectionSet cs = gbwConnectionManager.getActiveConnectionSet();
        GBrowserPanelCommandInterface bp = panel;
        boolean ownTabIsCurrent = true;
        for (GTabBarItem tab : getTabs()) {
            if ((tab.getAttribute(REMOTE_BROWSER_KEY) == panel || tab.getAttribute(LOCAL_BROWSER_KEY) == panel)
                    && tab.getAttribute(CONNECTION_SET) instanceof GConnectionSet tabSet) {
                cs = tabSet;
                ownTabIsCurrent = (tab == getCurrentTab());
                break;
            }
        }

        if (bp == null) {
            throw new NullPointerException("browser_connectionIsConnecting - browser panel was null");
        }
        GConnection conn = bp.getConnection();

        // Register connection log in central log manager and window
        if (conn != null) {
            // The connection's log is registered under its log name with both the log manager and
            // the log window.
            GLogManager.shared().registerLog(conn.getLog().getName(), conn.getLog());
            GLogWindow.registerConnection(conn.getLog().getName(), conn);
            // The connection is recorded in the set of the panel's own tab, falling back to the
            // active set only when no tab holding the panel has a set.
            cs.setRemoteConnection(conn);
        }
        if (ownTabIsCurrent) updateTitleAndStatusForConnectionSet(cs);
    }

    @Override
    public void disconnectBrowser(GBrowserPanelCommandInterface b) {
        // A null browser is ignored; otherwise the browser disconnects, clears its connection and
        // returns to its login panel.
        if (b == null) return;
        b.disconnect(null);
        b.setConnection(null);
        b.showLoginPanel(null);
    }

    /**
     * Opens a specific bookmark
     */
    public void openBookmark(GBookmark bm) {
        // Both connections are built before the active set is fetched, so a GConnectionException
        // from either leaves the active set untouched and cs null. The bookmark's local home path
        // is used when present, otherwise the default home folder. The active set is renamed to
        // the bookmark's name and reused, not replaced, and the current tab's browsers are then
        // pointed at its connections.
        GConnectionSet cs = null;

        if (bm != null) {
            System.out.println("Bookmark is NOT null");
            try {
                GConnection rConnection = new GConnection(bm);
                String homePath = bm.getLocalHomePath();
                if (homePath == null) {
                    homePath = GSFTPPreferences.defaultLocalHomeFolder();
                }
                GBookmark localBM = new GBookmark("local", homePath, null, null, 0, GBookmark.G_FILE_PROTOCOL);
                GDataArray nDA = GBookmarkManager.getSharedLocalFavoritePaths();

                localBM.setFavoritePaths(nDA);
                GConnection lConnection = new GConnection(localBM);
                cs = gbwConnectionManager.getActiveConnectionSet();
                cs.setLocalConnection(lConnection);
                cs.setRemoteConnection(rConnection);
                cs.setName(bm.getName());
            } catch (GConnectionException e) {
            }//end catch

        }//end if

        // Nothing to open without a connection set
        if (cs == null) return;

        GBrowserPanelCommandInterface localBrowser = getLocalBrowser();

        if (localBrowser != null) {
            localBrowser.connectionToConnection(cs.getLocalConnection());
        }//end if

        GBrowserPanelCommandInterface remoteBrowser = getRemoteBrowser();

        if (remoteBrowser != null) {
            remoteBrowser.connectionToConnection(cs.getRemoteConnection());
        }//end if
    }

    public boolean isCurrentConnectionActive() {
        // Reports whether the current tab's set has a connected remote side; it throws when there
        // is no current tab.
        boolean retValue = false;
        GTabBarItem tabInfo = getCurrentTab();

        if (tabInfo == null) throw new NullPointerException("GBrowserWindow : getLocalBrowser() - tab info is null");

        GConnectionSet cs = (GConnectionSet) tabInfo.getAttribute("CONNECTION_SET");

        return cs.isRemoteConnected();
    }

    //Returns a popup menu
    @Override
    public JPopupMenu popupMenu(GFileItem[] selection) {
        // Each call builds a new menu from the actions the menu bar keeps for the toolbar,
        // removing their icons so the menu shows text only.
        GUIAction action = null;
        JMenuItem mi = null;
        JPopupMenu gbwPopupMenu = null;
        GMenuBar mmBar = (GMenuBar) this.getJMenuBar();

        HashMap toolbarActions = mmBar.getToolbarActions();

        gbwPopupMenu = new JPopupMenu();

        //Create folder
        action = (GUIAction) toolbarActions.get(GLocalized.TB_NEWFOLDER);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        //Create file
        action = (GUIAction) toolbarActions.get(GLocalized.NEWFILE);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        gbwPopupMenu.addSeparator();
        //Download
        action = (GUIAction) toolbarActions.get(GLocalized.TB_DOWNLOAD);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        //Upload
        action = (GUIAction) toolbarActions.get(GLocalized.TB_UPLOAD);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        gbwPopupMenu.addSeparator();

        //Preview
        action = (GUIAction) toolbarActions.get(GLocalized.TB_PREVIEW);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        //Edit file
        action = (GUIAction) toolbarActions.get(GLocalized.TB_EDIT);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        //Get Info
        action = (GUIAction) toolbarActions.get(GLocalized.TB_GETINFO);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        //Set permission
        action = (GUIAction) toolbarActions.get(GLocalized.SETPERMISSIONS);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        //Rename
        action = (GUIAction) toolbarActions.get(GLocalized.RENAME);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        //Delete
        action = (GUIAction) toolbarActions.get(GLocalized.TB_DELETE);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        gbwPopupMenu.addSeparator();

        //Copy Url
        action = (GUIAction) toolbarActions.get(GLocalized.COPYURL);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        // The temporary-link item appears only when the key browser's bookmark uses the S3
        // protocol. A null key browser fails the instanceof test, so the item is left out.
        if (getKeyBrowser() instanceof GBrowserPanelController s3kb) {
            if (s3kb.getConnection() != null && s3kb.getConnection().getBookmark() != null && s3kb.getConnection().getBookmark().getProtocol() == GBookmark.G_S3_PROTOCOL) {
                //make s3 link
                gbwPopupMenu.add(mi = new JMenuItem(new GUIAction(GLocalized.COPY_TEMP_LINK, null, 50)));
                mi.setIcon(null);
            }
        }
        //Add favorite
        action = (GUIAction) toolbarActions.get(GLocalized.ADDFAVORITE_LOCAL);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        //Home
        action = (GUIAction) toolbarActions.get(GLocalized.SET_HOME_FOLDER);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        gbwPopupMenu.addSeparator();

        //Refresh
        action = (GUIAction) toolbarActions.get(GLocalized.TB_REFRESH);
        gbwPopupMenu.add(mi = new JMenuItem(action));
        mi.setIcon(null);

        return gbwPopupMenu;
    }

    //Toolbar
    @Override
    public GToolbar getToolbar() {
        // Glue added first pushes the search field, activity panel, mirror button and cancel
        // button to the right edge. The mirror button starts disabled until validateToolbar
        // enables it.
        boolean isMacOSX = GLocalized.onMacOSX;
        GUIAction action = null;
        GToolbarItem b = null;
        GMenuBar mmBar = (GMenuBar) this.getJMenuBar();
        GToolbar toolBar = new GToolbar("Gideon TB");

        HashMap toolbarActions = mmBar.getToolbarActions();

        if (toolbarActions == null) {
            throw new NullPointerException("Toolbar Actions were null");
        }//end if

        // push activity/progress panel to the right side
        toolBar.add(Box.createHorizontalGlue());

        // Search field placeholder pill
        final JTextField searchField = new JTextField();
        fSearchField = searchField;
        searchField.putClientProperty("JTextField.placeholderText", "Search");
        searchField.putClientProperty("JTextField.leadingIcon", new FlatSearchIcon());
        searchField.putClientProperty("JTextField.showClearButton", true);
        searchField.putClientProperty("JComponent.roundRect", true);
        searchField.setPreferredSize(new Dimension(140, searchField.getPreferredSize().height));
        searchField.setMaximumSize(new Dimension(160, 28));
        // Filter active browser.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { filterKeyBrowser(searchField); }
            @Override public void removeUpdate(DocumentEvent e)  { filterKeyBrowser(searchField); }
            @Override public void changedUpdate(DocumentEvent e) { filterKeyBrowser(searchField); }
        });
        // Add to action bar
        toolBar.add(searchField);
        toolBar.addSeparator(new Dimension(6, 0));

        //Add activity panel

        GActivityPanelController activityController = new GActivityPanelController(getJobManager(), this);
        GActivityToolbarItem activityItem = new GActivityToolbarItem(activityController);
        toolBar.add(activityItem);
        // Mirror toggle button
        mirrorItem = new JButton(GLocalized.MIRROR_SVG_ICON);
        mirrorItem.setToolTipText("Mirror");
        mirrorItem.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        mirrorItem.putClientProperty("JButton.buttonType", "toolBarButton");
        mirrorItem.setFocusable(false);
        mirrorItem.setEnabled(false);
        mirrorItem.addActionListener(ev -> toggleMirrorView());
        toolBar.add(mirrorItem);
        // Cancel Job button
        action = (GCancelUIAction) toolbarActions.get(GLocalized.TB_CANCEL);
        b = new GCancelToolbarItem(action);
        ((GCancelUIAction) action).setJobManager(getJobManager());
        action.setEnabled(false); //disabled by default
        b.setAction(action);
        // Initial icon
        b.setIcon(GLocalized.CANCEL_SVG_ICON);
        b.setText(null);
        toolBar.add(b);

        return toolBar;
    }

    // Methods

    @Override
    public void setTitleTo(String title) {
        // Renames only the active connection set; neither the window title nor the tab title
        // changes here.
        GConnectionSet cSet = gbwConnectionManager.getActiveConnectionSet();
        cSet.setName(title);
    }

    @Override
    public boolean windowWillClose() {
        boolean ret = true;
        fireWindowEvent("browser-window closing", l -> l.bwl_browserClosing(this));
        gbwConnectionManager.reapAll();
        gbwConnectionManager = null;

        if (GideonConfiguration.REMEMBERWINDOSIZES) {
            Dimension size = this.getSize();
            Point location = this.getLocation();

            GSFTPPreferences.setWindowSizeDefaults(size, location);
        }


        return ret;
    }

    @Override
    public void jobCompleted(GJobManagerEvent e) {
    }

    @Override
    public GBrowserPanelCommandInterface getRemoteBrowser() {
        GTabBarItem tabInfo = getCurrentTab();

        if (tabInfo == null) throw new NullPointerException("GBrowserWindow : getLocalBrowser() - tab info is null");

        return (GBrowserPanelCommandInterface) tabInfo.getAttribute(REMOTE_BROWSER_KEY);
    }

    /**
     * Iterate all open tabs and refresh any connected browser panes.
     */
    public void refreshAllBrowsers() {
        // Refreshes every local and remote controller in every tab whose connection exists and
        // reports itself connected; a GConnectionException during that check skips the pane.
        for (GTabBarItem tab : getTabs()) {
            for (String bKey : new String[]{LOCAL_BROWSER_KEY, REMOTE_BROWSER_KEY}) {
                if (tab.getAttribute(bKey) instanceof GBrowserPanelController b) {
                    GConnection con = b.getConnection();
                    try {
                        if (con == null || !con.getIsConnected()) continue; // skip disconnected
                    } catch (GConnectionException e) {
                        continue; // guard: skip on error
                    }
                    b.refresh(null);
                }
            }
        }
    }

    @Override
    public GBrowserPanelCommandInterface getLocalBrowser() {
        GTabBarItem tabInfo = getCurrentTab();

        if (tabInfo == null) throw new NullPointerException("GBrowserWindow : getLocalBrowser() - tab info is null");

        return (GBrowserPanelCommandInterface) tabInfo.getAttribute(LOCAL_BROWSER_KEY);
    }

    // Filter the currently active (key) browser with the current search text.
    private void filterKeyBrowser(JTextField searchField) {
        // When no browser has focus, the search text is not applied anywhere.
        GBrowserPanelCommandInterface kb = getKeyBrowser();
        if (kb instanceof GBrowserPanelController) {
            ((GBrowserPanelController) kb).applyFilter(searchField.getText());
        }
    }

    @Override
    public GBrowserPanelCommandInterface getKeyBrowser() {
        // The local browser wins when both claim focus. Both controllers are cast to
        // GGideonPanelController to ask for focus, and null is returned when neither has it.
        GBrowserPanelCommandInterface lBrowser = getLocalBrowser();

        if (lBrowser != null && ((GGideonPanelController) lBrowser).hasFocus()) {
            return lBrowser;
        }

        GBrowserPanelCommandInterface rBrowser = getRemoteBrowser();

        if (rBrowser != null && ((GGideonPanelController) rBrowser).hasFocus()) {
            return rBrowser;
        }

        return null;
    }

    @Override
    public boolean getSideBarVisible() {
        return false;
    }

    @Override
    public void setSideBarVisible(boolean isVisible) {
        // no-op
    }

    @Override
    public boolean getLocalFilesVisible() {
        return fLocalFilesVisible;
    }

    @Override
    public void setLocalFilesVisible(boolean isVisible) {
        fLocalFilesVisible = isVisible;
    }

    //Focus Listener

    @Override
    public void focusGained(FocusEvent e) {
        // Refreshes the toolbar state, then moves the search placeholder and notifies listeners.
        // It throws when neither browser reports focus.
        validateToolbar(); //check that we enable toolbar items appropriately
        GBrowserPanelCommandInterface bp = this.getKeyBrowser();

        if (bp == null) throw new NullPointerException("focusGained() key browser panel is null");
        updateSearchScope(bp);
        fireWindowEvent("key panel changed", l -> l.bwl_keyPanelChanged(this, bp));
    }

    @Override
    public void focusLost(FocusEvent e) {
        // no-op
    }

    @Override
    public void userDoubleClickedFile(GFileItem f) {
        if (f.getIsFileLocal() && GLocalized.onMacOSX) {
            try {
                Runtime.getRuntime().exec(new String[]{"open", f.getCompletePath()});
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
