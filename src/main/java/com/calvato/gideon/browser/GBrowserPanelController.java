package com.calvato.gideon.browser;

import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GFileItem;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.core.GConnectionPanelInterface;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GGideonPanelController;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.core.GideonConfiguration;
import com.calvato.gideon.preferences.GSFTPPreferences;
import com.calvato.gideon.widgets.GTable;
import com.calvato.gja.GJobManagerListenerInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class GBrowserPanelController
        extends GGideonPanelController
        implements GBrowserPanelCommandInterface,
        GBrowserWindowListenerInterface,
        GJobManagerListenerInterface,
        TableModel,
        MouseListener,
        ListSelectionListener,
        ActionListener,
        PopupMenuListener {

    private javax.swing.JButton fivLoginButton;
    private javax.swing.JComboBox protocolCombo;
    private javax.swing.JPanel fivLoginPanel;
    private javax.swing.JPanel connectionCardPanel;
    private java.awt.CardLayout connectionCardLayout;

    private java.util.Map<String, GConnectionPanelInterface> connectionPanels = new java.util.LinkedHashMap<>();


    private javax.swing.JPanel fivBrowserPanel = null;
    private com.calvato.gideon.browser.GBreadcrumbBar fivBreadcrumbBar;
    private GFileItem gbpPendingOpenItem = null;
    private javax.swing.JTable fivFileTable;
    private javax.swing.JLabel fileCountField;
    private com.calvato.gcore.GConnection fivConnection = null;
    private java.util.List treeModelListeners = new java.util.concurrent.CopyOnWriteArrayList();
    private GFileItem fivCWD = null;
    private Object delegate = null;

    private java.util.ArrayList listeners = new java.util.ArrayList();


    private javax.swing.JPanel bPanelMasterPanel;


    private com.calvato.gcore.GBookmark currentBookmark = null;
    private com.calvato.gja.GJobManager jobManager = null;
    private boolean gbpPopupShowing = false;
    private javax.swing.JPopupMenu gbpPUM = null;

    private javax.swing.Timer bpwPingTimer;

    /**
     * -1 means there is no baseline yet; the next mtime result sets it without refreshing.
     */
    private long lastKnownMtime = -1;

    private boolean reallyFollowMe = false;
    private javax.swing.table.TableRowSorter<javax.swing.table.TableModel> rowSorter = null;
    public boolean fConfiguredTable = false;
    private boolean initialWidthNotSet = true; // for initial width of name column


    /**
     * Comparators used by the table's {@link javax.swing.table.TableRowSorter}.
     */
    class GNameComparator implements java.util.Comparator {
        @Override
        public int compare(Object a, Object b) {
            // A null value compares as the empty string, as does the CDUP row's name. In ascending
            // order the CDUP row therefore comes before every named entry: "" < "Apps" < "readme",
            // ignoring case.
            String sa = (a == null) ? "" : a.toString();
            String sb = (b == null) ? "" : b.toString();
            return sa.compareToIgnoreCase(sb);
        }
    }

    class GDateComparator implements java.util.Comparator {
        @Override
        public int compare(Object a, Object b) {
            // Nulls order first, so in ascending order an undated row always comes before a dated
            // one.
            if (a == null && b == null) return 0;
            if (a == null) return -1;
            if (b == null) return 1;
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        }
    }

    class GSizeComparator implements java.util.Comparator {
        @Override
        public int compare(Object a, Object b) {
            // values that are not a Long sort as -1
            long la = (a instanceof Long) ? (Long) a : -1;
            long lb = (b instanceof Long) ? (Long) b : -1;
            // Example: CDUP (-1) sorts before an empty file (0), which sorts before a 2048-byte
            // file.
            return Long.compare(la, lb);
        }
    }

    /**
     * Flat FlatLaf style for the combo's arrow button
     * (no separator, combo background, plain chevron).
     */
    private static void flattenComboArrow(javax.swing.JComboBox combo) {
        combo.putClientProperty("FlatLaf.style",
                "buttonStyle: auto; " +
                "arrowType: chevron; " +
                "buttonSeparatorWidth: 0; " +
                "buttonBackground: $ComboBox.background; " +
                "buttonArrowColor: $ComboBox.buttonArrowColor");
    }

    // Constructor
    public GBrowserPanelController(GFrame browserWindow) {

        super();

        if (browserWindow == null)
            throw new NullPointerException("GBrowserPanelController : null browser window provided in constructor");

        setParentFrame(browserWindow);
        setJobManager(browserWindow.getJobManager());

        // create control master panel
        bPanelMasterPanel = new javax.swing.JPanel(new java.awt.CardLayout());

        bPanelMasterPanel.setMinimumSize(new java.awt.Dimension(0, 0));

        // The master panel becomes this controller's panel before any card is added through
        // getPanel().
        setPanel(bPanelMasterPanel);

        // create fivBrowserPanel and add to controlPanel
        fivBrowserPanel = new javax.swing.JPanel(new java.awt.BorderLayout(0, 6));

        // breadcrumb path bar: clicking a segment changes to that folder
        fivBreadcrumbBar = new com.calvato.gideon.browser.GBreadcrumbBar(this::breadcrumbSelected);
        fivBreadcrumbBar.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 2, 8));
        fivBrowserPanel.add(fivBreadcrumbBar, BorderLayout.NORTH);

        // create file table and add it to a scroll pane
        fivFileTable = new GTable();
        ((GTable) fivFileTable).setBrowserPanel(this);
        fivFileTable.addMouseListener(this);
        // no grid lines and no intercell spacing
        fivFileTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        fivFileTable.setShowGrid(false);
        fivFileTable.setShowHorizontalLines(false);
        fivFileTable.setShowVerticalLines(false);
        // check for selection state of the table
        fivFileTable.getSelectionModel().addListSelectionListener(this);
        fivFileTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        javax.swing.InputMap inputMap = fivFileTable.getInputMap(javax.swing.JComponent.WHEN_FOCUSED);
        // getKeyStroke(char) gives a key-typed stroke, and the map is WHEN_FOCUSED, so '.' and 'r'
        // act only while the table has focus.
        inputMap.put(javax.swing.KeyStroke.getKeyStroke('.'), "toggleDotFiles");
        javax.swing.ActionMap actionMap = fivFileTable.getActionMap();
        actionMap.put("toggleDotFiles", new GUIAction(GLocalized.SHOW_HIDDEN_FILES, null, 60));

        inputMap.put(javax.swing.KeyStroke.getKeyStroke('r'), "refreshPane");
        actionMap.put("refreshPane", new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                refresh(null);
            }
        });

        // draws a focus-coloured border around the scroll pane while a drop is in progress
        javax.swing.JScrollPane fileScrollPane = new javax.swing.JScrollPane(
                fivFileTable,
                javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS) {
            @Override
            public void paint(java.awt.Graphics g) {
                super.paint(g);
                if (((GTable) fivFileTable).isShowingDropBorder()) {
                    java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                    g2.setColor(javax.swing.UIManager.getColor("Component.focusColor"));
                    g2.setStroke(new java.awt.BasicStroke(2f));
                    g2.drawRect(1, 1, getWidth() - 2, getHeight() - 2);
                    g2.dispose();
                }
            }
        };
        // repaint while the drop location updates so the border appears/moves on target change
        fivFileTable.addPropertyChangeListener("dropLocation", evt -> fileScrollPane.repaint());

        fivBrowserPanel.add(fileScrollPane, BorderLayout.CENTER);

        // item-count area, inset from the panel edges
        fileCountField = new javax.swing.JLabel("x Items.");
        fileCountField.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.PLAIN, 10));
        fileCountField.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        javax.swing.JPanel bottomBar = new javax.swing.JPanel(new BorderLayout());
        bottomBar.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 8, 4, 8));
        bottomBar.add(fileCountField, BorderLayout.EAST);
        fivBrowserPanel.add(bottomBar, BorderLayout.SOUTH);

        // configure drag-and-drop
        fivFileTable.setDragEnabled(true);
        // With ON, a drop targets a row itself, not the gap between rows.
        fivFileTable.setDropMode(javax.swing.DropMode.ON);
        // The buddy is passed as a supplier, so the handler uses whichever buddy is set when a
        // transfer happens.
        fivFileTable.setTransferHandler(new com.calvato.gideon.browser.BrowserTransferHandler(this, () -> (GBrowserPanelCommandInterface) getBuddy()));

        // installs drill-down navigation on the file table
        new DrillDownHandler(fivFileTable, this);

        // get notified when the browser window closes
        if (browserWindow instanceof GBrowserWindow bw)
            bw.addBrowserWindowListener(this);

        // Browser is the first card added, so the master CardLayout shows it until showLoginPanel
        // switches cards.
        getPanel().add("Browser", fivBrowserPanel);

    }

    // the browser window is closing: stop the ping timer, the connection's watching
    // and the remote-mtime timer
    @Override
    public void bwl_browserClosing(GBrowserWindow window) {
        // Stops the ping timer, the connection's watching and the mtime poll. stopPollers does the
        // same except for the watching.
        if (this.bpwPingTimer != null)
            this.bpwPingTimer.stop();
        this.bpwPingTimer = null;
        if (this.getConnection() != null)
            this.getConnection().stopWatching();
        this.stopRemoteMtimeTimer();
    }

    // job manager
    public com.calvato.gja.GJobManager getJobManager() {
        return this.jobManager;
    } // end getJobManager

    public void setJobManager(com.calvato.gja.GJobManager jm) {
        this.jobManager = jm;
    } // end setJobManager

    /**
     * Forwards the focus listener to the underlying file table.
     */
    public void addFocusListener(java.awt.event.FocusListener focusListener) {
        if (this.fivFileTable != null)
            this.fivFileTable.addFocusListener(focusListener);
    }

    public void removeFocusListener(java.awt.event.FocusListener focusListener) {
        if (this.fivFileTable != null)
            this.fivFileTable.removeFocusListener(focusListener);
    }

    /**
     * Sets the delegate for this browser panel controller
     *
     * @param del
     */
    public void setDelegate(Object del) {
        // The delegate must be a GFrame. A non-null one registers this panel for status events
        // from its job manager. Other handlers cast it further to GBrowserWindowCommandInterface.
        this.delegate = del;
        if (del != null)
            ((GFrame) this.delegate).getJobManager().addStatusListener(this);
    }

    public Object getDelegate() {
        return this.delegate;
    }

    // table management

    // selection state kept by name, and the cached rows of the current folder
    private java.util.Set<String> gbpSelectedNames = new java.util.HashSet<>();
    private String gbpSelectedFolderPath = null; // parent whose children were selected
    private boolean gbpRestoringSelection = false; // guards the name-restore; our own
    // code repairing a selection must not re-capture it mid-rebuild
    private java.util.ArrayList gbpTableRows = new java.util.ArrayList();

    private void rebuildTableRows() {
        com.calvato.gcore.GFileItem cwd = getVirtualCWD();
        // The table reads only this cached list, so its rows change only when the list is rebuilt.
        // With no CWD the table is empty.
        this.gbpTableRows = (cwd != null) ? cwd.getChildrenSnapshot()
                : new java.util.ArrayList();
        // A folder with a parent starts with the ".." row, which opens that parent.
        if (cwd != null && cwd.getParentFileItem() != null) {
            com.calvato.gcore.GFileItem up = new com.calvato.gcore.GFileItem(null, "..", 0, null);
            up.setFileType(com.calvato.gcore.GFileItem.G_CDUP);
            this.gbpTableRows.add(0, up);
        }
    } // end rebuildTableRows

    /**
     * Takes a model index. A negative or out-of-range index gives null, which the renderer and
     * getValueAt treat as an empty row.
     */
    private com.calvato.gcore.GFileItem rowItem(int mr) {
        java.util.ArrayList rows = this.gbpTableRows;
        if (mr >= 0 && mr < rows.size())
            return (com.calvato.gcore.GFileItem) rows.get(mr);
        return null;
    } // end rowItem

    public void valueChanged(javax.swing.event.ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) return; // drag in progress; wait for the settled state
        // capture the stable NAME KEYS of the selection (indices don't survive a
        // listing rebuild, names do). skip while re-applying a captured selection,
        // or we'd re-record stale state mid-rebuild
        if (!this.gbpRestoringSelection) captureSelectedNames();
        ((GFrame) delegate).validateToolbar();
    } // end valueChanged

    /**
     * Selected view rows are mapped through the sorter to model rows before lookup, because
     * sorting and filtering reorder the view. The folder path is stored with the names so that a
     * restore in a different folder is refused.
     */
    private void captureSelectedNames() {
        java.util.HashSet<String> names = new java.util.HashSet<>();
        com.calvato.gcore.GFileItem cwd = getVirtualCWD();
        if (this.fivFileTable != null && cwd != null) {
            for (int vr : this.fivFileTable.getSelectedRows()) {
                int mr = this.fivFileTable.convertRowIndexToModel(vr);
                com.calvato.gcore.GFileItem ch = rowItem(mr);
                if (ch != null) names.add(ch.getName());
            }
        }
        this.gbpSelectedNames = names;
        this.gbpSelectedFolderPath = (cwd != null) ? cwd.getCompletePath() : null;
    } // end captureSelectedNames

    /**
     * Re-applies the captured names onto the current cached rows; called after a
     * listing rebuild so a refresh keeps the selection. Only applies within the
     * same folder -- a navigation into a different folder leaves nothing selected.
     */
    private void restoreSelectionByName() {
        if (this.fivFileTable == null || this.gbpSelectedNames == null
                || this.gbpSelectedNames.isEmpty()) return;
        com.calvato.gcore.GFileItem cwd = getVirtualCWD();
        if (cwd == null) return;
        if (this.gbpSelectedFolderPath == null
                || !this.gbpSelectedFolderPath.equals(cwd.getCompletePath())) return;
        javax.swing.ListSelectionModel selm = this.fivFileTable.getSelectionModel();
        // Walks the model rows and maps each to its view row. A row hidden by the current filter
        // maps to -1 and stays unselected. Selection is only added to here, since the data-changed
        // event has already cleared it.
        for (int mr = 0; mr < this.gbpTableRows.size(); mr++) {
            com.calvato.gcore.GFileItem ch = rowItem(mr);
            if (ch != null && this.gbpSelectedNames.contains(ch.getName())) {
                int vr = this.fivFileTable.convertRowIndexToView(mr);
                if (vr >= 0) selm.addSelectionInterval(vr, vr);
            }
        }
    } // end restoreSelectionByName

    // bookmark management
    public void showLoginPanel(com.calvato.gcore.GBookmark bm) {
        // The login card is built once and reused. Later calls only re-enable the button and
        // repopulate the form from the bookmark.
        if (this.fivLoginPanel == null) {
            this.fivLoginPanel = new javax.swing.JPanel(new java.awt.BorderLayout());

            // Protocol selector (top, centered)
            javax.swing.JPanel protocolPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER));
            protocolPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
            protocolCombo = new javax.swing.JComboBox<>();
            protocolCombo.setName("protocolCombo");
            protocolCombo.setFocusable(false);
            protocolCombo.putClientProperty("JComponent.roundRect", true);
            flattenComboArrow(protocolCombo);
            // Item order fixes the combo indices read by protocolComboToCardName and
            // populateLoginPanelForBookmark: 0 FTP, 1 SFTP, 2 FTPS, 3 S3.
            protocolCombo.addItem(com.calvato.gideon.core.GLocalized.FTP);
            protocolCombo.addItem(com.calvato.gideon.core.GLocalized.SFTP);
            protocolCombo.addItem(com.calvato.gideon.core.GLocalized.FTPS);
            protocolCombo.addItem(com.calvato.gideon.core.GLocalized.S3);
            protocolPanel.add(protocolCombo);
            this.fivLoginPanel.add(protocolPanel, BorderLayout.NORTH);

            // Protocol-specific form area
            connectionCardLayout = new java.awt.CardLayout();
            connectionCardPanel = new javax.swing.JPanel(connectionCardLayout);
            // no top inset; side and bottom insets around the form
            connectionCardPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 18, 10, 20));

            // Create protocol panels (0 = FTP, 1 = SFTP, 3 = FTPS)
            com.calvato.gideon.core.GFTPConnectionPanel ftpPanel =
                    new com.calvato.gideon.core.GFTPConnectionPanel(0);
            com.calvato.gideon.core.GFTPConnectionPanel sftpPanel =
                    new com.calvato.gideon.core.GFTPConnectionPanel(1);
            com.calvato.gideon.core.GFTPConnectionPanel ftpsPanel =
                    new com.calvato.gideon.core.GFTPConnectionPanel(3);

            com.calvato.gideon.core.GS3ConnectionPanel s3Panel =
                    new com.calvato.gideon.core.GS3ConnectionPanel();

            // Keys must match the card names, since getActiveConnectionPanel looks panels up by
            // card name.
            connectionPanels.put("FTP", ftpPanel);
            connectionPanels.put("SFTP", sftpPanel);
            connectionPanels.put("FTPS", ftpsPanel);
            connectionPanels.put("S3", s3Panel);

            connectionCardPanel.add(ftpPanel.getPanel(), "FTP");
            connectionCardPanel.add(sftpPanel.getPanel(), "SFTP");
            connectionCardPanel.add(ftpsPanel.getPanel(), "FTPS");
            connectionCardPanel.add(s3Panel.getPanel(), "S3");

            // Wire protocol combo to card switching
            protocolCombo.addItemListener(e -> {
                if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
                    String card = protocolComboToCardName();
                    connectionCardLayout.show(connectionCardPanel, card);
                }
            });

            // Set default protocol selection from preferences
            if (com.calvato.gideon.preferences.GSFTPPreferences.defaultToSFTP()) {
                protocolCombo.setSelectedIndex(1); // SFTP
            } else {
                // Adding the first item already selected index 0 before the listener existed, so
                // this fires no event. The card layout shows FTP anyway, because it was the first
                // card added.
                protocolCombo.setSelectedIndex(0); // FTP
            }

            fivLoginButton = new javax.swing.JButton(
                    com.calvato.gideon.core.GLocalized.LP_CONNECT);
            fivLoginButton.setName("connectButton");
            // rounded-rect button style
            fivLoginButton.putClientProperty("JButton.buttonType", "roundRect");
            fivLoginButton.setFont(fivLoginButton.getFont().deriveFont(java.awt.Font.BOLD));

            java.awt.event.ActionListener lpal =
                    new GBPLoginPanelActionListener(this);

            fivLoginButton.addActionListener(lpal);
            fivLoginButton.setDefaultCapable(true);

            // Centered button below the form
            javax.swing.JPanel connectPanel = new javax.swing.JPanel(
                    new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 8));
            connectPanel.add(fivLoginButton);

            // form anchored to the top, connect button directly below it
            javax.swing.JPanel centerWrapper = new javax.swing.JPanel(new java.awt.BorderLayout());
            centerWrapper.add(connectionCardPanel, BorderLayout.NORTH);
            centerWrapper.add(connectPanel, BorderLayout.CENTER);

            this.fivLoginPanel.add(centerWrapper, BorderLayout.CENTER);

            getPanel().add("Login", fivLoginPanel);
        }

        this.fivLoginButton.setEnabled(true);

        // Show Login Panel
        // populate panels from current bookmark
        populateLoginPanelForBookmark(bm);
        java.awt.CardLayout cLay = (java.awt.CardLayout) getPanel().getLayout();
        ((GFrame) this.delegate).setDefaultButton(this.fivLoginButton);
        cLay.show(getPanel(), "Login");
    }

    public void showBrowserPanel() {

        // Show Browser Panel
        if (this.fivLoginButton != null)
            this.fivLoginButton.setEnabled(false);

        java.awt.CardLayout cLay = (java.awt.CardLayout) getPanel().getLayout();
        cLay.show(getPanel(), "Browser");
    }

    /**
     * Populates the login panel widgets (protocol selector + active card) from a bookmark.
     *
     * @param bm the bookmark to read values from; null leaves panels at defaults
     */
    private void populateLoginPanelForBookmark(com.calvato.gcore.GBookmark bm) {
        if (bm == null) return;
        // Set protocol combo to match bookmark
        int proto = bm.getProtocol();
        // Bookmark protocol codes and combo indices differ: code 3 (FTPS) is index 2 and code 4
        // (S3) is index 3. Any other code falls back to FTP.
        switch (proto) {
            case 0: // FTP
                protocolCombo.setSelectedIndex(0);
                break;
            case 1: // SFTP
                protocolCombo.setSelectedIndex(1);
                break;
            case 3: // FTPS
                protocolCombo.setSelectedIndex(2);
                break;
            case 4: // S3
                protocolCombo.setSelectedIndex(3);
                break;
            default:
                protocolCombo.setSelectedIndex(0);
                break;
        }
        // Ensure correct card is visible
        String card = protocolComboToCardName();
        connectionCardLayout.show(connectionCardPanel, card);

        // Populate the active panel from bookmark
        GConnectionPanelInterface activePanel = connectionPanels.get(card);
        if (activePanel != null) {
            activePanel.populateFromBookmark(bm);
        }
    }

    /**
     * @return card name string corresponding to the current protocol combo index.
     */
    private String protocolComboToCardName() {
        int idx = protocolCombo.getSelectedIndex();
        switch (idx) {
            case 1:
                return "SFTP";
            case 2:
                return "FTPS";
            case 3:
                return "S3";
            default:
                return "FTP";
        }
    }

    /**
     * @return the active connection panel instance.
     */
    GConnectionPanelInterface getActiveConnectionPanel() {
        return connectionPanels.get(protocolComboToCardName());
    }

    /**
     * Three outcomes. A live connection shows its CWD. A dropped one that the user did not
     * disconnect is reconnected from its bookmark. Anything else returns to an empty login panel.
     * A failed status query shows a message and then ends the process.
     */
    public void connectionToConnection(com.calvato.gcore.GConnection c) {
        try {
            if (c != null && c.getIsConnected()) {
                setConnection(c);
                if (c.getIsRemote() && this.delegate instanceof GBrowserWindowCommandInterface)
                    ((GBrowserWindowCommandInterface) this.delegate).setTitleTo(c.getBookmark().getHostname());
                com.calvato.gcore.GFileItem cwd = c.getCurrentWorkingDirectory();
                if (cwd != null) {
                    setVirtualCWD(cwd);
                    showBrowserPanel();
                    refreshTable();
                    updateButtonAndDropDown();
                    updateFileCountArea(cwd);
                }
            } else {
                // not connected: reconnect unless the user disconnected it,
                // otherwise show the login panel
                if (c != null && !c.userDisconnectedConnection()) {
                    setConnection(c);
                    connectForBookmark(c.getBookmark());
                } else {
                    setConnection(null);
                    setVirtualCWD(null);
                    showLoginPanel(null);
                }
            }
        } catch (com.calvato.gcore.GConnectionException e) {
            javax.swing.JOptionPane.showMessageDialog(null,
                    com.calvato.gideon.core.GLocalized.ERROR_GETTINGCONNECTIONSTATUS + e.toString());
            System.exit(0);
        }
    }

    /**
     * Requires a connection, and for a remote one also a bookmark; either missing throws. The text
     * is the label followed by the child count and the items word in parentheses.
     */
    private void updateFileCountArea(com.calvato.gcore.GFileItem fi) {
        com.calvato.gcore.GConnection con = getConnection();
        if (con == null)
            throw new NullPointerException("Connection was null line 889 GBrowserPanelController.java");
        if (con.getIsRemote()) {
            com.calvato.gcore.GBookmark bm = con.getBookmark();
            if (bm == null)
                throw new NullPointerException("Bookmark was null line 900 GBrowserPanelController.java");
            this.fileCountField.setText(
                    com.calvato.gideon.core.GLocalized.REMOTEFILESLABEL + " (" +
                            fi.getChildCount() + " " +
                            com.calvato.gideon.core.GLocalized.ITEMS_STRING + ")");
        } else {
            this.fileCountField.setText(
                    com.calvato.gideon.core.GLocalized.LOCALFILESLABEL + " (" +
                            fi.getChildCount() + " " +
                            com.calvato.gideon.core.GLocalized.ITEMS_STRING + ")");
        }
    }

    /**
     * Validates the bookmark per protocol, showing a message and returning at the first problem,
     * then queues a login job (type 7). The checks use protocol 0 for FTP, 1 for SFTP and 4 for
     * S3.
     */
    public void connectForBookmark(com.calvato.gcore.GBookmark bm) {
        String name = null;
        String bmPath = null;
        com.calvato.gcore.GFileItem nFI = null;
        com.calvato.gcore.GConnection conn = null;
        getJobManager();
        com.calvato.gja.GJobDescription loginJob = null;

        // Show the login panel for remote bookmarks
        if (bm.isLocal() == false)
            showLoginPanel(bm);

        // check hostname (needed for all remote protocols)
        // For S3, hostname is the bucket name
        if (bm.getHostname() == null) {
            javax.swing.JOptionPane.showMessageDialog(null,
                    com.calvato.gideon.core.GLocalized.ENTERHOSTNAME);
            return;
        }

        // FTP: check username against password
        if (bm.getProtocol() == GBookmark.G_FTP_PROTOCOL) {
            String un = bm.getUsername();
            String pw = com.calvato.gcore.GBookmarkManager.getPassword(bm);
            // Only a password without a username is refused; with both missing, validation passes.
            if (un == null && pw != null) {
                javax.swing.JOptionPane.showMessageDialog(null,
                        com.calvato.gideon.core.GLocalized.FTP_ENTERPASSANDUN);
                return;
            }
        }

        // SFTP: verify username present (password not required)
        if (bm.getProtocol() == GBookmark.G_SFTP_PROTOCOL) {
            if (bm.getUsername() == null) {
                javax.swing.JOptionPane.showMessageDialog(null,
                        com.calvato.gideon.core.GLocalized.SFTP_ENTERPASSANDUN);
                return;
            }
        }

        // S3: verify bucket name, access key, and secret key present
        if (bm.getProtocol() == GBookmark.G_S3_PROTOCOL) {
            if (bm.getHostname() == null || bm.getS3AccessKey() == null ||
                    com.calvato.gcore.GBookmarkManager.getPassword(bm) == null) {
                javax.swing.JOptionPane.showMessageDialog(null,
                        "Please specify a Bucket, Access Key, and Secret Key for S3.");
                return;
            }
        }

        // Reuse the current connection or create one for the bookmark
        try {
            // An existing connection is reused. The login panel drops it first when the server
            // changes, so a new one is made here.
            conn = getConnection();
            if (conn == null)
                conn = new com.calvato.gcore.GConnection(bm);
        } catch (com.calvato.gcore.GConnectionException e1) {
            javax.swing.JOptionPane.showMessageDialog(null, e1.toString());
            return;
        }

        // Connection firing
        firePanelEvent("browser-panel connecting",
                l -> l.bpl_connecting(this));

        name = com.calvato.gideon.core.GLocalized.LOGIN_JOB_TYPE +
                " to \"" + bm.getHostname() + "\"";

        // Create login job (type 7)
        loginJob = new com.calvato.gja.GJobDescription(
                com.calvato.gja.GJobDescription.LOGIN_JOB_TYPE, conn, name);

        // Pass the bookmark's home path as the default folder
        bmPath = bm.getHomePath();
        if (bmPath != null)
            loginJob.addProperty("DEFAULT_FOLDER_JOB_PROP", bmPath);

        // The login button is built lazily by showLoginPanel, which has already run for remote
        // bookmarks. The button is disabled below only in that same case.
        loginJob.setOriginator(this);

        // Disable the connect button while logging in
        if (bm.isLocal() == false)
            this.fivLoginButton.setEnabled(false);

        // Queue and start
        queueAndStartJob(loginJob);
    } // end connectForBookmark()

    // panel listener plumbing (connecting/connected/disconnecting)
    private final com.calvato.gcore.GListenerList<GBrowserPanelListenerInterface>
            panelListeners = new com.calvato.gcore.GListenerList<>();

    public void addBrowserPanelListener(GBrowserPanelListenerInterface l) {
        this.panelListeners.add(l);
    } // end addBrowserPanelListener

    public void removeBrowserPanelListener(GBrowserPanelListenerInterface l) {
        this.panelListeners.remove(l);
    } // end removeBrowserPanelListener

    // dispatches the call to every registered panel listener
    private void firePanelEvent(String context,
                                java.util.function.Consumer<GBrowserPanelListenerInterface> call) {
        this.panelListeners.dispatch(context, call);
    } // end firePanelEvent

    // number of registered panel listeners
    public int browserPanelListenerCount() {
        return this.panelListeners.size();
    } // end browserPanelListenerCount

    // job manager listener methods
    public void jm_jobCompleted(com.calvato.gja.GJobManagerEvent e) {

        // Get JobType
        com.calvato.gja.GJobDescription jd = e.getJobDescription();
        com.calvato.gcore.GFileItem ci = null;

        // only handle jobs started by this panel
        if (jd.getOriginator().equals(this)) {

            // get job type
            int jType = jd.getJobType();

            // get the connection
            com.calvato.gcore.GConnection c = jd.getConnectionToUse();

            // Only jobs whose originator equals this panel reach here, so a disconnect queued with
            // another originator is not handled. Job types without a case, such as ping (11), need
            // no follow-up.
            switch (jType) {

                case 0: // download
                case 1: // upload

                    // refresh the buddy once no other transfer jobs from this panel are pending
                    if (!this.getJobManager().getTransferQueue().hasOtherJobsForOriginator(this, jd)) {
                        com.calvato.gideon.core.GGideonPanelController cnt = getBuddy();
                        if (cnt instanceof GBrowserPanelController)
                            ((GBrowserPanelController) cnt).refresh(this);
                    }

                    break;

                case 2: // delete
                case 6: // rename

                    // follow the rename: add the new name so the refresh selects the renamed row
                    if (jType == com.calvato.gja.GJobDescription.RENAME_JOB_TYPE) {
                        // The new name is added to the saved selection so the refresh selects the
                        // renamed row. The old name stays in the set but no longer matches a row.
                        String newName = (String) jd.getProperty("NAME_JOB_PROP");
                        if (newName != null) this.gbpSelectedNames.add(newName);
                    }
                    // get the parent file and refresh
                    ci = getVirtualCWD();
                    if (ci != null)
                        updateFileCountArea(ci);
                    refreshTable();
                    break;

                case 9: // refresh

                    refreshTable();
                    break;

                case 5: // list

                    // Update the CWD
                    ci = c.getCurrentWorkingDirectory();
                    setVirtualCWD(ci);
                    // update file count area
                    updateFileCountArea(ci);
                    refreshTable();
                    updateButtonAndDropDown();

                    // follow me path
                    if (GideonConfiguration.FOLLOWMEENABLED &&
                            this.reallyFollowMe) {
                        // The buddy changes folder with follow-me off, so it does not send the
                        // navigation back.
                        com.calvato.gideon.core.GGideonPanelController cnt = getBuddy();
                        if (cnt instanceof GBrowserPanelController)
                            ((GBrowserPanelController) cnt).changeToFolderNamed(ci.getName());
                    }

                    break;

                case 7: // login

                    this.setConnection(c);
                    this.showBrowserPanel();
                    ci = c.getCurrentWorkingDirectory();

                    // With no CWD the handler returns before panel listeners hear "connected".
                    if (ci == null) {
                        System.out.println("Current Working Directory was null");
                        return;
                    }
                    this.setVirtualCWD(ci);

                    // update file count area
                    this.updateFileCountArea(ci);
                    this.refreshTable();
                    this.updateButtonAndDropDown();

                    if (c.getIsRemote())
                        ((com.calvato.gideon.browser.GBrowserWindowCommandInterface)
                                this.delegate).setTitleTo(c.getBookmark().getHostname());

                    // The name column gets 270 px only on the first successful login in this
                    // panel; later logins keep the user's width.
                    if (this.initialWidthNotSet) {
                        javax.swing.table.TableColumnModel colModel = this.fivFileTable.getColumnModel();
                        javax.swing.table.TableColumn tCol = colModel.getColumn(0);
                        tCol.setPreferredWidth(270);
                        initialWidthNotSet = false;
                    }

                    com.calvato.gcore.GBookmark loginBM = c.getBookmark();
                    String loginPW = com.calvato.gcore.GBookmarkManager.getPassword(loginBM);
                    // The password prompt applies only to remote bookmarks with a non-empty
                    // password. A password that is already stored is updated without asking.
                    // Otherwise the user is asked, unless the bookmark is marked never-save.
                    if (loginBM != null && !loginBM.isLocal() &&
                            loginPW != null && !loginPW.isEmpty()) {
                        if (com.calvato.gcore.GBookmarkManager.hasStoredPassword(loginBM)) {
                            // Already stored -- just update it
                            com.calvato.gcore.GBookmarkManager.savePassword(loginBM);
                        } else if (!loginBM.getNeverSavePassword()) {
                            String[] options = {"Yes", "No", "Never ask for this host"};
                            int choice = javax.swing.JOptionPane.showOptionDialog(null,
                                    "Would you like to save the password for \"" + loginBM.getName() + "\"?",
                                    "Save Password",
                                    javax.swing.JOptionPane.DEFAULT_OPTION,
                                    javax.swing.JOptionPane.QUESTION_MESSAGE,
                                    null, options, options[0]);
                            // 0 is "Yes". 2 is "Never ask for this host", which is saved with the
                            // bookmarks. "No", or closing the dialog (-1), stores nothing.
                            if (choice == 0) {
                                com.calvato.gcore.GBookmarkManager.savePassword(loginBM);
                            } else if (choice == 2) {
                                loginBM.setNeverSavePassword(true);
                                com.calvato.gcore.GBookmarkManager.saveBookmarks();
                            }
                        }
                    }

                    // handlePingTimer reads the CWD to decide whether to poll, so it runs after
                    // setVirtualCWD.
                    this.handlePingTimer(true);
                    ((GBrowserWindowCommandInterface) this.delegate).validateToolbar();

                    // Connection firing
                    firePanelEvent("browser-panel connected",
                            l -> l.bpl_connected(this));
                    break;

                case 8: // new folder
                    // Refresh so the new folder appears in the browser pane
                    refresh(this);
                    break;

                case 10: // disconnect

                    // Perform any clean-ups here
                    ((GBrowserWindowCommandInterface) this.delegate).validateToolbar();
                    this.handlePingTimer(false);

                    break;

                case 13: // mtime check
                    this.handleMtimeResult(jd);
                    break;

            } // end switch on job type
        } // end if same originator

    } // end jm_jobCompleted()

    /**
     * Starts or stops the keep-alive ping and the remote-change poll together from one connected
     * flag. With server keep-alive off in preferences it returns before touching either, so the
     * mtime poll is then neither started nor stopped here. The poll needs a non-local CWD, the
     * monitoring preference and the connection's "mtime" capability; if any of these is missing,
     * the poll is stopped.
     */
    public void handlePingTimer(boolean connected) {

        // when keep-alive is off we never start or stop a ping timer here
        if (!com.calvato.gideon.preferences.GSFTPPreferences.serverKeepAliveOn())
            return;

        com.calvato.gcore.GConnection c = this.getConnection();
        if (c == null)
            return;

        // keep-alive ping only for connections that need it
        if (connected && c.needsKeepAlive()) {
            if (this.bpwPingTimer == null) {
                // 150000 ms is one ping every 2.5 minutes. The timer's listener is this panel, so
                // each tick arrives in actionPerformed. A timer is only created while none exists,
                // so repeated logins don't stack timers.
                this.bpwPingTimer = new javax.swing.Timer(150000, this);
                this.bpwPingTimer.setRepeats(true);
                this.bpwPingTimer.start();
            }
        } else {
            if (this.bpwPingTimer != null)
                this.bpwPingTimer.stop();
            this.bpwPingTimer = null;
        }

        // Remote-change poll: when connected to a remote host,
        // periodically check mtime of cwd so external changes are surfaced.
        if (connected && !this.hasLocalSelection() &&
                GSFTPPreferences.monitorRemoteChangesOn() &&
                c.hasCapability("mtime")) {
            if (this.remoteMtimeTimer == null)
                startRemoteMtimeTimer();
        } else
            stopRemoteMtimeTimer();
    } // end handlePingTimer()

    /**
     * Requires a CWD; throws without one.
     */
    private void updateButtonAndDropDown() {

        com.calvato.gcore.GFileItem fi = getVirtualCWD();
        if (fi == null)
            throw new NullPointerException("GBrowserControlPanel updateButtonAndDropDown : virtual cwd was null");

        // walk to root and create a line item for each ancestor, root → cwd
        java.util.List<GFileItem> path = new java.util.ArrayList<>();
        // a remote browser never shows the virtual MyComputer root
        boolean isRemote = getConnection() != null && getConnection().getIsRemote();
        // Items are prepended, so the list runs root first: a CWD nested as root > home > user
        // gives [root, home, user]. On a remote connection any MyComputer item in the chain is
        // left out.
        for (GFileItem pFi = fi; pFi != null; pFi = pFi.getParentFileItem()) {
            if (isRemote && pFi.getIsMyComputer())
                continue;
            path.add(0, pFi);
        }

        this.fivBreadcrumbBar.setPath(path, isRemote);

    }

    /**
     * Breadcrumb segment clicks change to the selected folder.
     */
    private void breadcrumbSelected(GFileItem sItem) {
        // Clicking the current folder does nothing. Otherwise the selection is cleared first,
        // which records an empty name set, so nothing carries over into the new folder.
        if (sItem.equals(getVirtualCWD()))
            return;
        this.fivFileTable.getSelectionModel().clearSelection();
        changeToFolder(sItem);
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
        int j = 0;

        // ping on each keep-alive timer tick
        if (this.bpwPingTimer != null &&
                e.getSource().equals(this.bpwPingTimer))
            this.ping();

    }

    public void jm_keyJobChanged(com.calvato.gja.GJobManagerEvent e) {
        // N/A for browser panel
    }

    public void jm_jobStarted(com.calvato.gja.GJobManagerEvent e) {
        // N/A for browser panel
    }

    public void jm_jobStopped(com.calvato.gja.GJobManagerEvent e) {
        // frees the single-flight guard for the remote-mtime poll
        com.calvato.gja.GJobDescription jd = e.getJobDescription();
        // Compared by identity, like the mtime target check. Only this panel's type 13 jobs clear
        // the guard.
        if (jd != null && jd.getOriginator() == this
                && jd.getJobType() == com.calvato.gja.GJobDescription.MTIME_JOB_TYPE)
            this.mtimeJobPending = false;
    }

    public void jm_jobNeedsInput(com.calvato.gja.GJobManagerEvent e, com.calvato.gja.GJobUserMessage m) {
        // N/A for browser panel
    }

    public void jm_jobHasMessage(com.calvato.gja.GJobManagerEvent e) {
        // N/A for browser panel
    }

    public void jm_jobCancelling(com.calvato.gja.GJobManagerEvent e) {
        // N/A for browser panel
    }

    public void jm_shuttingDown(com.calvato.gja.GJobManagerEvent e) {
        // N/A for browser panel
    }

    public void jm_jobFailed(com.calvato.gja.GJobManagerEvent e) {

        // Get JobType
        com.calvato.gja.GJobDescription jd = e.getJobDescription();
        com.calvato.gcore.GFileItem ci = null;

        // only handle jobs started by this panel
        if (jd.getOriginator().equals(this)) {

            // get job type
            int jType = jd.getJobType();

            // get the connection
            com.calvato.gcore.GConnection c = jd.getConnectionToUse();

            // Only this panel's jobs are handled. A failed upload or download still refreshes the
            // buddy once the last transfer from this panel ends.
            switch (jType) {

                case 0: // download
                case 1: // upload

                    // refresh the buddy once no other transfer jobs from this panel are pending
                    if (!this.getJobManager().getTransferQueue().hasOtherJobsForOriginator(this, jd)) {
                        com.calvato.gideon.core.GGideonPanelController fcnt = getBuddy();
                        if (fcnt instanceof GBrowserPanelController)
                            ((GBrowserPanelController) fcnt).refresh(this);
                    }

                    break;

                case 2: // delete

                    // refresh the listing
                    this.refresh(this);
                    break;

                case 7: // login

                    // Reset login button
                    if (this.fivLoginButton != null)
                        this.fivLoginButton.setEnabled(true);

                    break;

                case 13: // mtime check

                    // a failed mtime probe stops the polling; clear the single-flight guard
                    this.mtimeJobPending = false;
                    // After a failed probe the poll stays off until handlePingTimer starts it on a
                    // later connect.
                    this.stopRemoteMtimeTimer();
                    break;
            } // end switch on job type
        } // end if same originator

    } // end jm_jobFailed()

    public void refreshTable() {

        com.calvato.gcore.GFileItem fi = getVirtualCWD();

        // configure the table
        if (this.fConfiguredTable == false) {
            // Done once, on the first refresh. The panel is its own table model, and the sorter is
            // built over it. Comparator indices follow getColumnValue: 0 name, 1 size, 2 date.
            this.fivFileTable.setModel(this);
            this.rowSorter = new javax.swing.table.TableRowSorter<javax.swing.table.TableModel>(this);
            this.rowSorter.setComparator(0, new GNameComparator()); // name
            this.rowSorter.setComparator(1, new GSizeComparator()); // size
            this.rowSorter.setComparator(2, new GDateComparator()); // date modified
            this.rowSorter.toggleSortOrder(0); // always sort name first
            // The sorter is installed with name ascending already set, so the first listing
            // appears sorted.
            this.fivFileTable.setRowSorter(this.rowSorter);
            // configure cell editors and renderers
            DefaultTableCellRenderer fileRenderer = new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                                                               boolean isSelected, boolean hasFocus,
                                                               int row, int column) {
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    // row is a view index; the sorter's order must be undone before looking up the
                    // item.
                    int modelRow = table.convertRowIndexToModel(row);
                    // resolve the row's GFileItem by model index
                    GFileItem child = rowItem(modelRow);
                    if (child == null) return this;
                    if (column == 0) {
                        setIconTextGap(2);
                        setHorizontalTextPosition(RIGHT);
                        setHorizontalAlignment(LEFT);
                        // Only remote items whose permissions are known and lack owner read get a
                        // no-access icon; local items never do.
                        boolean noRead = !child.getIsFileLocal() && child.getPermissions() != null && !child.getPermissions().getOwnerHasRead();
                        if (child.getIsDir()) {
                            if (child.getIsDesktop())
                                setIcon(com.calvato.gideon.core.GLocalized.DESKTOP_SMALL_ICON);
                            else
                                setIcon(noRead ? GLocalized.SMALL_FOLDER_NOACCESS_ICON : com.calvato.gideon.core.GLocalized.SMALL_FOLDER_ICON);
                        } else if (child.getIsLink())
                            setIcon(com.calvato.gideon.core.GLocalized.SMALL_LINK_ICON);
                        else if (child.getIsCDUP())
                            setIcon(com.calvato.gideon.core.GLocalized.CDUP_ICON);
                        else if (child.getIsApplication())
                            setIcon(com.calvato.gideon.core.GLocalized.SMALL_APP_ICON);
                        else if (child.getIsHardDrive())
                            setIcon(com.calvato.gideon.core.GLocalized.SMALL_HD_ICON);
                        else if (child.getIsRemovableMedia())
                            setIcon(com.calvato.gideon.core.GLocalized.SMALL_RM_ICON);
                        else if (child.getIsFloppy())
                            setIcon(com.calvato.gideon.core.GLocalized.SMALL_FLOPPY_ICON);
                        else
                            setIcon(noRead ? GLocalized.SMALL_FILE_NOACCESS_ICON : com.calvato.gideon.core.GLocalized.SMALL_FILE_ICON);
                        // CDUP row shows only its icon, no text
                        setText(child.getIsCDUP() ? "" : child.getName());
                    } else if (column == 1) {
                        setIcon(null);
                        setHorizontalAlignment(RIGHT);
                        if (child.getIsCDUP()) {
                            setText("");
                        } else if (child.getIsFile()) {
                            setText(child.getHumanReadableSize());
                        } else {
                            setText("--");
                        }
                    } else if (column == 2) {
                        // A formatter with the default locale's SHORT date and time styles is
                        // created for each date cell.
                        java.text.DateFormat df;
                        setIcon(null);
                        setHorizontalAlignment(LEFT);
                        if (child.getIsCDUP() || child.getDateModified() == null) {
                            setText("");
                        } else {
                            df = java.text.DateFormat.getDateTimeInstance(
                                    java.text.DateFormat.SHORT,
                                    java.text.DateFormat.SHORT);
                            setText(df.format(child.getDateModified()));
                        }
                    }
                    return this;
                }
            };

            // getColumnClass reports String, Long and Date. String falls back to the Object
            // renderer. Long and Date are registered explicitly so the table's built-in number and
            // date renderers don't take those columns.
            this.fivFileTable.setDefaultRenderer(Object.class, fileRenderer);
            this.fivFileTable.setDefaultRenderer(Long.class, fileRenderer);
            this.fivFileTable.setDefaultRenderer(Date.class, fileRenderer);
            this.fConfiguredTable = true;
        } // end if table has not been configured yet

        // rebuild the cached rows, restore selection by name, refresh
        rebuildTableRows();
        // The guard goes up before the table is notified. A data-changed event makes the table
        // drop its selection, and the valueChanged that follows would otherwise overwrite the
        // saved names with an empty set before they can be re-applied.
        this.gbpRestoringSelection = true;
        fireTableDataChanged();
        // This runs after the sorter has re-sorted the new rows, so the model-to-view mapping
        // inside uses the current order. The saved names stay as they are afterwards, until the
        // user's next selection change captures new ones.
        restoreSelectionByName();
        // Lowered only after every row has been re-added. Each addSelectionInterval fires
        // valueChanged, which must skip capture until this point.
        this.gbpRestoringSelection = false;
    } // end refreshTable()

    public void setVirtualCWD(com.calvato.gcore.GFileItem c) {
        this.fivCWD = c;
        // Reset mtime baseline when CWD changes — next poll establishes a new baseline
        this.lastKnownMtime = -1;
        // A local connection watches the folder shown.
        if (c != null && getConnection() != null && !getConnection().getIsRemote())
            getConnection().watchFolder(c);
        // Rows are rebuilt here so rowItem already answers for the new folder. The table only
        // learns of the change when refreshTable fires its event.
        rebuildTableRows();
    }

    private javax.swing.Timer remoteMtimeTimer;
    // single-flight guard for the background mtime poll: only ever one mtime job in flight
    private boolean mtimeJobPending = false;

    /**
     * Always restarts from scratch: the old timer is stopped and the baseline cleared, so the
     * first result after a start only sets a baseline. The default is 15000 ms, one check every 15
     * s. Integer.getInteger falls back to it when the property is absent or not a number.
     */
    private void startRemoteMtimeTimer() {
        stopRemoteMtimeTimer();
        // poll interval, overridable by system property
        this.lastKnownMtime = -1;
        int intervalMs = Integer.getInteger("relaysftp.mtime.interval.ms", 15000);
        this.remoteMtimeTimer = new javax.swing.Timer(
                intervalMs,
                e -> queueMtimeCheck());
        this.remoteMtimeTimer.setRepeats(true);
        this.remoteMtimeTimer.start();
    }

    /**
     * Stops the keep-alive ping timer and the remote-mtime timer.
     */
    public void stopPollers() {
        if (this.bpwPingTimer != null) {
            this.bpwPingTimer.stop();
            this.bpwPingTimer = null;
        }
        stopRemoteMtimeTimer();
    } // end stopPollers()

    private void stopRemoteMtimeTimer() {
        if (this.remoteMtimeTimer != null) {
            this.remoteMtimeTimer.stop();
            this.remoteMtimeTimer = null;
        }
    }

    private void queueMtimeCheck() {
        // Polls only for a remote folder on an existing connection. A local CWD skips the tick
        // without stopping the timer.
        if (this.fivCWD == null || this.fivCWD.getIsFileLocal() || this.getConnection() == null)
            return;
        // one mtime job at a time
        if (this.mtimeJobPending)
            return;
        com.calvato.gja.GJobDescription job = new com.calvato.gja.GJobDescription(
                com.calvato.gja.GJobDescription.MTIME_JOB_TYPE, this.getConnection(),
                com.calvato.gideon.core.GLocalized.MTIME_JOB_TYPE);
        job.setTargetFile(this.fivCWD);
        job.setOriginator(this);
        // Set before queuing, so a timer tick that arrives while the job is still running is
        // skipped. Completion (handleMtimeResult), failure and stop each clear it again.
        this.mtimeJobPending = true;
        this.queueAndStartJob(job);
    } // end queueMtimeCheck()

    /**
     * Handles a finished mtime job (type 13). The target is compared by reference with the current
     * folder object, so a navigation that replaced the CWD object discards the result even when
     * the path is the same. A value of -1, or a property that is not a Long, counts as unknown and
     * ends polling until handlePingTimer starts it again. The first known value only sets the
     * baseline. Each later value that differs queues a refresh: baseline 1000, then 1000 does
     * nothing, then 1012 refreshes and becomes the new baseline.
     */
    private void handleMtimeResult(com.calvato.gja.GJobDescription jd) {
        // this job has settled either way -- release the single-flight guard (before the
        // stale-CWD bail) so the next poll can run
        this.mtimeJobPending = false;
        // CWD changed while the job was in flight; result is stale -- discard
        if (jd.getTargetFile() != this.fivCWD)
            return;
        Object v = jd.getProperty("MTIME_RESULT_JOB_PROP");
        long mtime = (v instanceof Long) ? (Long) v : -1L;
        if (mtime == -1L) {
            // unknown mtime -- stop polling this connection
            this.stopRemoteMtimeTimer();
            return;
        }
        // mtime polling works, so the keep-alive ping timer is stopped
        if (this.bpwPingTimer != null) { this.bpwPingTimer.stop(); this.bpwPingTimer = null; }
        if (this.lastKnownMtime == -1L) {
            // first result sets baseline -- no refresh
            this.lastKnownMtime = mtime;
            return;
        }
        if (mtime != this.lastKnownMtime) {
            this.lastKnownMtime = mtime;
            if (this.fivCWD != null)
                this.refresh(null);
        }
    } // end handleMtimeResult()

    public GFileItem getVirtualCWD() {
        return this.fivCWD;
    }

    public javax.swing.JTable getFileTable() {
        return this.fivFileTable;
    } // end getFileTable()

    public com.calvato.gcore.GBookmark getBookmark() {
        com.calvato.gcore.GConnection c = getConnection();
        if (c == null)
            return null;
        return c.getBookmark();
    }

    /**
     * currentBookmark always follows the connection and is cleared with it.
     */
    public void setConnection(com.calvato.gcore.GConnection c) {
        this.fivConnection = c;
        if (c != null)
            this.currentBookmark = c.getBookmark();
        else
            this.currentBookmark = null;
        // A local pane refreshes when the folder it shows changes on disk.
        if (c != null && !c.getIsRemote() && c.getFolderChangeListener() == null)
            c.setFolderChangeListener(e -> {
                if (getVirtualCWD() != null && getVirtualCWD().getCompletePath().equals(e.getChangedPath()))
                    refresh(this);
            });
    }

    public com.calvato.gcore.GConnection getConnection() {
        return this.fivConnection;
    }

    // file utilities
    public void setPermissions(com.calvato.gcore.GFileItem[] fileItems, com.calvato.gcore.GPermissions permissions, boolean recrusive, Object listener) {
        for (int i = 0; i < java.lang.reflect.Array.getLength(fileItems); ++i) {
            com.calvato.gcore.GFileItem cItem = (com.calvato.gcore.GFileItem) java.lang.reflect.Array.get(fileItems, i);
            String name = com.calvato.gideon.core.GLocalized.CHMOD_JOB_TYPE +
                    " \"" + cItem.getName() + "\"";
            com.calvato.gja.GJobDescription chmodJob = new com.calvato.gja.GJobDescription(
                    com.calvato.gja.GJobDescription.CHMOD_JOB_TYPE, this.getConnection(), name);
            chmodJob.addProperty("PERMISSIONS_JOB_PROP", permissions);
            chmodJob.addProperty("RECURSIVE_JOB_PROP", recrusive);
            chmodJob.setTargetFile(cItem);
            chmodJob.setOriginator(this);
            this.queueAndStartJob(chmodJob);
        }
    }

    public void deleteItems(com.calvato.gcore.GFileItem[] fileItems, Object listener) {
        for (int i = 0; i < java.lang.reflect.Array.getLength(fileItems); ++i) {
            com.calvato.gcore.GFileItem targetItem = (com.calvato.gcore.GFileItem) java.lang.reflect.Array.get(fileItems, i);
            String name = com.calvato.gideon.core.GLocalized.DELETE_JOB_TYPE +
                    " \"" + targetItem.getName() + "\"";
            com.calvato.gja.GJobDescription deleteJob = new com.calvato.gja.GJobDescription(
                    com.calvato.gja.GJobDescription.DELETE_JOB_TYPE, this.getConnection(), name);
            deleteJob.setTargetFile(targetItem);
            deleteJob.setOriginator(this);
            this.queueAndStartJob(deleteJob);
        }
    }

    public void downloadTo(com.calvato.gcore.GFileItem[] fileItems, com.calvato.gcore.GFileItem targetFile, Object listener) {
        com.calvato.gcore.GConnection bConnection = null;
        com.calvato.gcore.GFileItem downloadLocation = null;

        // When this panel shows a local folder, the transfer uses the buddy's connection. The item
        // being moved goes in the target slot and the destination folder in the source slot.
        if (this.hasLocalSelection())
            bConnection = ((GBrowserPanelController) this.getBuddy()).getConnection();
        else
            bConnection = this.getConnection();

        // With no explicit target the buddy's CWD is used. With no buddy, ~/Downloads is used and
        // created if missing.
        if (targetFile == null) {
            if (this.getBuddy() != null)
                downloadLocation = ((GBrowserPanelController) this.getBuddy()).getVirtualCWD();
            else {
                java.io.File downloadsDir = new java.io.File(
                        System.getProperty("user.home"), "Downloads");
                downloadsDir.mkdirs();
                downloadLocation = new com.calvato.gcore.GFileItem(downloadsDir);
            } // end else
        } else downloadLocation = targetFile;

        for (int i = 0; i < java.lang.reflect.Array.getLength(fileItems); ++i) {
            com.calvato.gcore.GFileItem targetItem = (com.calvato.gcore.GFileItem) java.lang.reflect.Array.get(fileItems, i);
            String name = com.calvato.gideon.core.GLocalized.DOWNLOAD_JOB_TYPE +
                    " \"" + targetItem.getName() + "\"";
            com.calvato.gja.GJobDescription downloadJob = new com.calvato.gja.GJobDescription(
                    com.calvato.gja.GJobDescription.DOWNLOAD_JOB_TYPE, bConnection, name);
            downloadJob.setTargetFile(targetItem);
            downloadJob.setSourceFile(downloadLocation);
            downloadJob.setOriginator(this);
            this.handleTransferMode(downloadJob);
            this.queueAndStartJob(downloadJob);
        }
    }

    public void download(com.calvato.gcore.GFileItem[] fileItems, Object listener) {
        downloadTo(fileItems, null, listener);
    }

    public void uploadTo(com.calvato.gcore.GFileItem[] sourceItems, com.calvato.gcore.GFileItem targetFile, Object listener) {
        com.calvato.gcore.GConnection bConnection = null;
        com.calvato.gcore.GFileItem uploadLocation = null;

        if (this.hasLocalSelection())
            bConnection = ((GBrowserPanelController) this.getBuddy()).getConnection();
        else
            bConnection = this.getConnection();

        // With no explicit target a buddy is required, and its CWD is the destination.
        if (targetFile == null)
            uploadLocation = ((GBrowserPanelController) this.getBuddy()).getVirtualCWD();
        else uploadLocation = targetFile;

        for (int i = 0; i < java.lang.reflect.Array.getLength(sourceItems); ++i) {
            com.calvato.gcore.GFileItem targetItem = (com.calvato.gcore.GFileItem) java.lang.reflect.Array.get(sourceItems, i);
            String name = com.calvato.gideon.core.GLocalized.UPLOAD_JOB_TYPE +
                    " \"" + targetItem.getName() + "\"";
            com.calvato.gja.GJobDescription uploadJob = new com.calvato.gja.GJobDescription(
                    com.calvato.gja.GJobDescription.UPLOAD_JOB_TYPE, bConnection, name);
            uploadJob.setTargetFile(targetItem);
            uploadJob.setSourceFile(uploadLocation);
            uploadJob.setOriginator(this);
            this.handleTransferMode(uploadJob);
            this.queueAndStartJob(uploadJob);
        }

    }

    public void upload(com.calvato.gcore.GFileItem[] sourceItems, Object listener) {
        uploadTo(sourceItems, null, listener);
    }

    private void handleTransferMode(com.calvato.gja.GJobDescription j) {
        Preferences prefs = Preferences.userNodeForPackage(GideonConfiguration.class);
        int tMode = prefs.getInt("TRANSFERMODE_JOB_PROP", -1);
        // A missing preference (-1) falls back to mode 0.
        if (tMode == -1)
            tMode = 0;
        Integer tModeObject = tMode;
        j.addProperty("TRANSFERMODE_JOB_PROP", tModeObject);
    }

    public void ping() {

        // Only a live timer pings; once the timer is dropped, a stray call does nothing.
        if (this.bpwPingTimer == null) {
            System.out.println("Ping timer is null - not pinging");
            return;
        }

        com.calvato.gja.GJobDescription pingJob = new com.calvato.gja.GJobDescription(
                com.calvato.gja.GJobDescription.PING_JOB_TYPE, this.getConnection(), com.calvato.gideon.core.GLocalized.PING_JOB_TYPE);
        pingJob.setOriginator(this);
        this.queueAndStartJob(pingJob);
    }

    public void setName(String newName, com.calvato.gcore.GFileItem fItem, Object listener) {
        String name = com.calvato.gideon.core.GLocalized.RENAME_JOB_TYPE +
                " \"" + newName + "\"";
        com.calvato.gja.GJobDescription renameJob = new com.calvato.gja.GJobDescription(
                com.calvato.gja.GJobDescription.RENAME_JOB_TYPE, this.getConnection(), name);
        renameJob.addProperty("NAME_JOB_PROP", newName);
        renameJob.setTargetFile(fItem);
        renameJob.setOriginator(this);
        this.queueAndStartJob(renameJob);
    }

    public boolean isConnected() {
        boolean retValue = false;

        com.calvato.gcore.GConnection con = getConnection();
        if (con == null)
            return false;
        // A failed status query counts as not connected.
        try {
            retValue = con.getIsConnected();
        } catch (com.calvato.gcore.GConnectionException e) {
        }

        return (retValue);
    }

    public com.calvato.gcore.GFileItem getWorkingFolder() {
        return getVirtualCWD();
    }

    public void disconnect(Object listener) {

        // connection firing
        firePanelEvent("browser-panel disconnecting",
                l -> l.bpl_disconnecting(this));

        String name = com.calvato.gideon.core.GLocalized.DISCONNECT_JOB_TYPE;
        com.calvato.gja.GJobDescription disconnectJob = new com.calvato.gja.GJobDescription(
                com.calvato.gja.GJobDescription.DISCONNECT_JOB_TYPE, this.getConnection(), name);

        // With an outside listener as originator, this panel's completion handler ignores the job.
        // Case 10 cleanup therefore runs only when no listener is given.
        if (listener != null)
            disconnectJob.setOriginator(listener);
        else disconnectJob.setOriginator(this);

        // stop the periodic pollers (remote-mtime + ping)
        this.stopRemoteMtimeTimer();
        if (this.bpwPingTimer != null)
            this.bpwPingTimer.stop();
        this.bpwPingTimer = null;

        // Queued after the timers are stopped, so no later ping or mtime job from this panel
        // follows the disconnect job.
        this.queueAndStartJob(disconnectJob);

    } // end disconnect()

    /**
     * The listener is not used. The job always reports back to this panel, so completion (case 9)
     * rebuilds the table.
     */
    public void refresh(Object listener) {
        String name = com.calvato.gideon.core.GLocalized.REFRESH_JOB_TYPE;
        com.calvato.gja.GJobDescription listJob = new com.calvato.gja.GJobDescription(
                com.calvato.gja.GJobDescription.REFRESH_JOB_TYPE, this.getConnection(), name);
        listJob.setTargetFile(this.getVirtualCWD());
        listJob.setOriginator(this);
        this.queueAndStartJob(listJob);
    }

    /**
     * Completion (case 8) queues a refresh, which in turn rebuilds the table.
     */
    public void newFolder(String folderName, Object listener) {
        String name = com.calvato.gideon.core.GLocalized.NEWFOLDER_JOB_TYPE +
                " \"" + folderName + "\"";
        com.calvato.gja.GJobDescription folderJob = new com.calvato.gja.GJobDescription(
                com.calvato.gja.GJobDescription.NEWFOLDER_JOB_TYPE, this.getConnection(), name);
        folderJob.addProperty("NAME_JOB_PROP", folderName);
        folderJob.setTargetFile(this.getVirtualCWD());
        folderJob.setOriginator(this);
        this.queueAndStartJob(folderJob);
    }

    /**
     * Without a job manager the job is dropped. All transfers share one queue, so the limit from
     * the bookmark of the most recently queued transfer applies to all of them.
     */
    public void queueAndStartJob(com.calvato.gja.GJobDescription theJob) {
        com.calvato.gja.GJobManager sjm = this.getJobManager();
        if (sjm == null)
            return;
        // Route to transfer or task queue based on job type
        com.calvato.gja.GQueue queue;
        if (theJob.isTransferJob()) {
            queue = sjm.getTransferQueue();
            // Apply per-bookmark transfer concurrency limit
            com.calvato.gcore.GConnection conn = theJob.getConnectionToUse();
            if (conn != null && conn.getBookmark() != null)
                queue.setMaxActiveJobs(conn.getBookmark().getMaxConcurrentTransfers());
        } else {
            queue = sjm.getTaskQueue();
        }
        queue.addJobToQueue(theJob);
        sjm.startNextJobForQueue(queue);
    }

    /**
     * Returns the selected items in view order, or null when nothing is selected or there is no
     * CWD. The selection model holds view indices, so each is mapped to a model row before lookup.
     * An entry is null if its index falls outside the cached rows.
     */
    public com.calvato.gcore.GFileItem[] getSelection() {
        com.calvato.gcore.GFileItem fileItemArray[] = null;
        int startIndex = 0;
        int endIndex = 0;
        com.calvato.gcore.GFileItem currentFI = null;
        int j = 0;
        int i = 0;
        int length = 0;

        if (this.fivFileTable == null)
            return new com.calvato.gcore.GFileItem[0];

        // check for valid selection
        javax.swing.ListSelectionModel selModel = this.fivFileTable.getSelectionModel();

        if (selModel.isSelectionEmpty())
            return new com.calvato.gcore.GFileItem[0];

        // Get Start Index
        startIndex = selModel.getMinSelectionIndex();
        endIndex = selModel.getMaxSelectionIndex();
        currentFI = getVirtualCWD();
        com.calvato.gcore.GFileItem cFileItem = null;
        if (currentFI == null)
            return null;
        System.out.println("Start : " + startIndex);
        System.out.println("End : " + endIndex);
        // Min equals max only when exactly one row is selected, so no counting is needed.
        if (startIndex == endIndex) {
            fileItemArray = (com.calvato.gcore.GFileItem[]) java.lang.reflect.Array.newInstance(
                    com.calvato.gcore.GFileItem.class, 1);
            int modelIndex = this.fivFileTable.convertRowIndexToModel(startIndex);
            cFileItem = rowItem(modelIndex);
            java.lang.reflect.Array.set(fileItemArray, 0, cFileItem);
            return fileItemArray;
        } // end if no multiple selection

        j = 0;
        length = 0;
        // Counts the selected indices in the min..max span first so the array is sized exactly.
        // For example, rows 2, 3 and 5 selected give min 2, max 5 and length 3, with row 4
        // skipped.
        for (i = startIndex; i <= endIndex; ++i) {
            if (selModel.isSelectedIndex(i) == true)
                length++;
        } // end for each pos

        fileItemArray = (com.calvato.gcore.GFileItem[]) java.lang.reflect.Array.newInstance(com.calvato.gcore.GFileItem.class, length);

        // for each pos
        j = 0;
        for (i = startIndex; i <= endIndex; ++i) {
            if (selModel.isSelectedIndex(i) == true) {
                cFileItem = null;
                int modelIndex = this.fivFileTable.convertRowIndexToModel(i);
                cFileItem = rowItem(modelIndex);
                java.lang.reflect.Array.set(fileItemArray, j++, cFileItem);
            }

        } // end for each index position

        return fileItemArray;
    }

    /**
     * true when the current folder is local
     */
    public boolean hasLocalSelection() {
        // Reports whether the current folder is local, regardless of any selection; false when
        // there is no CWD.
        com.calvato.gcore.GFileItem vwd = getVirtualCWD();
        if (vwd != null)
            return vwd.getIsFileLocal();

        return false;
    }

    public boolean hasSelection() {
        if (this.fivFileTable.getSelectedRowCount() > 0)
            return true;
        else return false;
    }

    public boolean hasMultipleSelection() {
        if (this.fivFileTable.getSelectedRowCount() > 1)
            return true;
        else return false;
    }

    /**
     * Returns the file item for a model row; the column is ignored.
     */
    public com.calvato.gcore.GFileItem getItemAt(int row, int column) {
        // row is a model index, not a view index.
        return rowItem(row);
    }

    // utilities
    public com.calvato.gdo.GDataArray getFavoriteFolderList() {
        com.calvato.gcore.GBookmark bm = getBookmark();
        if (bm == null)
            return null;
        return bm.getFavoritePaths();
    }

    /**
     * Creates a chain of file items representing the local path up to the target file.
     *
     * @param file the target file to reach
     * @param treeRoot the root file item of the chain
     * @return the target file item; if there are missing elements in the tree (path up to the target) they will be created
     */
    static com.calvato.gcore.GFileItem buildLocalFileItemWithParents(java.io.File file, com.calvato.gcore.GFileItem treeRoot) {
        // Collect the parent chain from target up to root (target first)
        java.util.ArrayList<java.io.File> chain = new java.util.ArrayList<>();
        // For /a/b the chain is [/a/b, /a, /], and it is walked from / downwards.
        for (java.io.File f = file; f != null; f = f.getParentFile())
            chain.add(f);

        // Walk from root down to target, linking into cached children where possible
        com.calvato.gcore.GFileItem current = treeRoot;
        for (int i = chain.size() - 1; i >= 0; i--) {
            java.io.File segment = chain.get(i);
            String segName = segment.getName();
            // Only the filesystem root has an empty name. It is skipped when current already
            // stands there; otherwise a fresh root item replaces current.
            if (segName.isEmpty()) {
                // filesystem root has an empty name
                if (current != null && current.getCompletePath() != null &&
                        current.getCompletePath().equals(segment.getAbsolutePath()))
                    continue; // already positioned at root
                current = new com.calvato.gcore.GFileItem(segment);
                continue;
            }
            // Look for existing child matching this segment
            GFileItem cached = current != null ? current.getChildNamed(segName) : null;
            // Cached children are reused so the result shares items with the existing tree. Only
            // missing segments are created and linked upward.
            if (cached != null) {
                current = cached;
            } else {
                com.calvato.gcore.GFileItem item = new com.calvato.gcore.GFileItem(segment);
                if (current != null) {
                    // create the parent relationship
                    item.setParentFileItem(current);
                }
                current = item;
            }
        }
        return current;
    } // end buildLocalFileItemWithParents()

    // tablemodel interface methods
    public int getColumnCount() {
        return 3;
    }

    public int getRowCount() {
        return this.gbpTableRows.size();
    }

    public String getColumnName(int colIndex) {
        String value;
        if (colIndex == 0)
            value = com.calvato.gideon.core.GLocalized.NAME_COLUMN_TITLE;
        else if (colIndex == 1)
            value = com.calvato.gideon.core.GLocalized.SIZE_COLUMN_TITLE;
        else if (colIndex == 2)
            value = com.calvato.gideon.core.GLocalized.DATE_COLUMN_TITLE;
        else
            value = "!UNDEFINED";
        return value;
    }

    public Class getColumnClass(int colIndex) {
        Class value;
        if (colIndex == 1)
            value = Long.class; // so the size column sorts numerically
        else if (colIndex == 2)
            value = Date.class; // so the date column sorts by date
        else value = String.class;
        return value;
    }

    public Object getColumnValue(Object childObject, int colIndex) {
        Object value;
        com.calvato.gcore.GFileItem child = (com.calvato.gcore.GFileItem) childObject;

        if (colIndex == 0)
            value = child.getIsCDUP() ? "" : child.getName();
        else if (colIndex == 1)
            value = child.getIsCDUP() ? (Long) (-1l) : Long.valueOf(child.getRawSize());
        else if (colIndex == 2)
            value = child.getIsCDUP() ? null : child.getDateModified();
        else value = "";

        return value;
    }

    public Object getValueAt(int rowIndex, int colIndex) {
        Object value;

        // Get node for row index
        com.calvato.gcore.GFileItem child = rowItem(rowIndex);
        // Out-of-range rows read as "" in every column.
        if (child == null)
            return "";
        // Get attribute for column name
        value = getColumnValue(child, colIndex);

        return value;
    }

    public boolean isCellEditable(int rowIndex, int colIndex) {
        return false;
    }

    public void setValueAt(Object aValue, int rowIndex, int colIndex) {
    }

    public void addTableModelListener(javax.swing.event.TableModelListener l) {
        treeModelListeners.add(l);
    }

    public void removeTableModelListener(javax.swing.event.TableModelListener l) {
        treeModelListeners.remove(l);
    }

    /**
     * A TableModelEvent built from the source alone means every row may have changed, so the table
     * re-sorts and drops its selection.
     */
    private void fireTableDataChanged() {
        javax.swing.event.TableModelEvent e = new javax.swing.event.TableModelEvent(this);
        for (int i = 0; i < treeModelListeners.size(); ++i) {
            javax.swing.event.TableModelListener l = (javax.swing.event.TableModelListener) treeModelListeners.get(i);
            l.tableChanged(e);
        }
    }

    /**
     * Filters the table's rows through the RowSorter: the text is matched as a
     * case-insensitive substring of the name; empty text clears the filter.
     */
    public void applyFilter(String text) {
        // Does nothing until the first refreshTable has installed the sorter.
        if (this.rowSorter == null)
            return;
        // Whitespace-only text clears the filter; any other text is used untrimmed. Pattern.quote
        // makes it literal, so "a.b" matches only names containing "a.b". Only column 0 is
        // matched, and there the CDUP row holds "", so CDUP is hidden while any filter is active.
        if (text == null || text.trim().isEmpty())
            this.rowSorter.setRowFilter(null);
        else
            this.rowSorter.setRowFilter(javax.swing.RowFilter.regexFilter("(?i)" +
                    java.util.regex.Pattern.quote(text), 0));
    } //  end applyFilter

    // folder navigation
    public void changeToFolder(com.calvato.gcore.GFileItem selectedItem) {
        realChangeToFolder(selectedItem, true);
    } // end changeToFolder()

    /**
     * File state 5 (unlisted) queues a list job, and the folder only becomes the CWD when that job
     * completes (case 5 in jm_jobCompleted). That is why the follow-me flag is kept in a field.
     * State 4 navigates at once. Any other state does nothing.
     */
    private void realChangeToFolder(com.calvato.gcore.GFileItem selectedItem, boolean doFollowMe) {
        String name = null;
        com.calvato.gcore.GFileItem nFI =
                null;
        getJobManager();
        com.calvato.gja.GJobDescription listJob = null;

        this.reallyFollowMe =
                doFollowMe;

        // Is Selected Item Listed ? If no list it (5 = unlisted, 4 = listed)
        if (selectedItem.getFileState() == GFileItem.STATE_NOT_LISTED) {
            System.out.println("Processing UnListed Item");
            name = com.calvato.gideon.core.GLocalized.LIST_JOB_TYPE +
                    " \"" + selectedItem.getName() + "\"";
            listJob = new com.calvato.gja.GJobDescription(
                    com.calvato.gja.GJobDescription.CHANGE_AND_LIST_JOB_TYPE, this.getConnection(), name);
            listJob.setTargetFile(selectedItem);
            listJob.setOriginator(this);
            this.queueAndStartJob(listJob);
        } // end if file is not listed
        else if (selectedItem.getFileState() == GFileItem.STATE_LISTED) {
            // if item is listed, just navigate to it
            System.out.println("Processing Listed Item");
            // Set the CWD
            this.setVirtualCWD(selectedItem);
            // update file count area
            this.updateFileCountArea(selectedItem);
            System.out.println("Refreshing Table");
            // refresh table
            this.refreshTable();
            this.updateButtonAndDropDown();

            // follow me path
            if (GideonConfiguration.FOLLOWMEENABLED &&
                    doFollowMe) {
                com.calvato.gideon.core.GGideonPanelController cnt = getBuddy();
                if (cnt instanceof GBrowserPanelController)
                    ((GBrowserPanelController) cnt).changeToFolderNamed(selectedItem.getName());
            }
        } // end else item is already listed
    } // end realChangeToFolder

    /**
     * Requires a CWD. If there is no child of that name, follow-me is switched off globally for
     * every panel, not just this pair. Navigation from here passes follow-me off, so two panels
     * don't keep echoing each other.
     */
    public void changeToFolderNamed(String folderName) {
        com.calvato.gcore.GFileItem fi = getVirtualCWD();
        if (fi == null)
            return;
        com.calvato.gcore.GFileItem cFI = fi.getChildNamed(folderName);
        if (cFI != null)
            realChangeToFolder(cFI, false);
        else GideonConfiguration.FOLLOWMEENABLED = false;
    }

    /**
     * Follow-me is off for parent navigation, so the buddy is not moved up as well.
     */
    private void goToParentFolder() {
        realChangeToFolder(getVirtualCWD().getParentFileItem(), false);
    }

    // MouseListener method group
    public void mousePressed(java.awt.event.MouseEvent e) {
        String name = null;
        com.calvato.gcore.GFileItem nFI = null;
        getJobManager();
        com.calvato.gja.GJobDescription listJob = null;

        // Evaluate Popup
        java.awt.AWTEvent ev = null;
        // A popup trigger ends handling here, so a right-click never records an item to open.
        if (evaluatePopup(e))
            return;

        // Get selected row and determine model index
        int selRow = this.fivFileTable.getSelectedRow();
        // getSelectedRow gives the first selected view row, or -1 when nothing is selected. The -1
        // case is handled as a click on empty space.
        if (selRow != -1) {
            com.calvato.gcore.GFileItem selectedItem = null;
            int modelIndex = this.fivFileTable.convertRowIndexToModel(selRow);
            selectedItem = rowItem(modelIndex);

            // SINGLE CLICK :set focus and interface components
            if (e.getClickCount() == 1) {

                // set focus to this panel
                this.setHasFocus(true);

                // Adjust for multi-selection
                if (hasMultipleSelection() == true) {
                    // With several rows selected the click is consumed and the buddy keeps its
                    // focus flag. Only a single selection takes focus away from the buddy.
                    e.consume();
                    return;
                } // end if multi-selection

                if (this.getBuddy() != null)
                    this.getBuddy().setHasFocus(false);
            } // end if single-click

            // DOUBLE-CLICK: remember the item; it is opened in mouseReleased
            else if (e.getClickCount() == 2)
                this.gbpPendingOpenItem = selectedItem;
        } // end else a valid row is selected

        else {
            // Set focus
            this.fivFileTable.grabFocus();
            this.setHasFocus(true);
            if (this.getBuddy() != null)
                this.getBuddy().setHasFocus(false);
            ((GBrowserWindowCommandInterface)
                    this.delegate).validateToolbar();
        }
    } // end mousePressed

    public void mouseClicked(java.awt.event.MouseEvent e) {
    } // end mouseClicked()

    /**
     * The pending item is cleared before use, so a release without a preceding double-click opens
     * nothing. CDUP goes to the parent with follow-me off. A listable item is entered with
     * follow-me on. Anything else goes to the delegate.
     */
    public void mouseReleased(java.awt.event.MouseEvent e) {

        this.evaluatePopup(e);

        // open the item remembered by a double-click, if any
        com.calvato.gcore.GFileItem item = this.gbpPendingOpenItem;
        this.gbpPendingOpenItem = null;

        if (item == null)
            return;

        if (item.getIsCDUP())
            this.goToParentFolder();
        else if (item.getIsListable())
            this.changeToFolder(item);
        else
            ((GBrowserWindowCommandInterface) this.getDelegate()).userDoubleClickedFile(item);
    } // end mouseReleased

    public void mouseEntered(java.awt.event.MouseEvent e) {
    } // end mouseEntered

    public void mouseExited(java.awt.event.MouseEvent e) {
    } // end mouseExited

    // Evaluates popup menu: true if popup was invoked and PUM displayed
    private boolean evaluatePopup(java.awt.event.MouseEvent e) {

        // Called on both press and release, because the popup trigger comes with the press on some
        // platforms and with the release on others.
        if (e.isPopupTrigger()) {

            // keep a multi-selection so the menu targets every selected item;
            // otherwise select the row under the pointer
            com.calvato.gcore.GFileItem[] sel =
                    getSelection();
            // An empty or single selection is moved to the row under the pointer. A point below
            // the last row gives -1, which the default selection model ignores.
            if (sel != null && java.lang.reflect.Array.getLength(sel) <= 1) {
                int r = this.fivFileTable.rowAtPoint(e.getPoint());
                this.fivFileTable.getSelectionModel().setSelectionInterval(r, r);
            }

            // The pane that was right-clicked becomes the key pane, so the menu acts on it.
            this.setHasFocus(true);
            if (this.getBuddy() != null)
                this.getBuddy().setHasFocus(false);
            if (this.delegate instanceof GBrowserWindowCommandInterface w)
                w.validateToolbar();

            // The menu is built by the delegate for this pane on each popup. A null delegate or a
            // null menu shows nothing and returns false, so the press is handled normally.
            if (this.delegate == null)
                return false;

            this.gbpPUM = ((com.calvato.gideon.core.GPopupMenuProviderInterface)
                    this.delegate).popupMenu(sel);

            if (this.gbpPUM == null)
                return false;

            this.gbpPUM.addPopupMenuListener(this);

            // show popup
            this.gbpPUM.show(this.fivFileTable, e.getX(), e.getY());
            this.setPopupShowing(true);

            return true;
        } // end if ispopup trigger

        return false;
    } // end evaluatePopup()

    public javax.swing.JPopupMenu getPopupMenuForSelection() {

        com.calvato.gcore.GFileItem[] sel =
                getSelection();
        if (sel == null) {
            System.out.println("selection was null");
            return null;
        }

        return ((com.calvato.gideon.core.GPopupMenuProviderInterface)
                this.delegate).popupMenu(sel);

    } // end getPopupMenuForSelection

    // PopupMenu management interface
    public boolean getPopupShowing() {
        return this.gbpPopupShowing;
    } // end getPopupShowing

    public void setPopupShowing(boolean popupShowing) {
        this.gbpPopupShowing = popupShowing;
    } // end setPopupShowing

    public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {

    } // end popupMenuWillBecomeInvisible

    public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
        if (this.gbpPopupShowing == true)
            this.setPopupShowing(false);
    } // end popupMenuCanceled

    public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {

    } // end popupMenuWillBecomeVisible

    // ============================================================================================

    /**
     * Button action listener on login panel to connect button.
     */
    public class GBPLoginPanelActionListener implements java.awt.event.ActionListener {

        private GBrowserPanelController lpal;

        public GBPLoginPanelActionListener(GBrowserPanelController bpc) {
            this.lpal = bpc;
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {

            // Create bookmark with all login needed items
            com.calvato.gcore.GBookmark n = null;
            // The button stays disabled for the attempt; a failed login job (type 7) re-enables
            // it.
            fivLoginButton.setEnabled(false);

            // copy the existing bookmark so advanced settings are preserved
            if (currentBookmark == null)
                n = new GBookmark("somehost.com", null, null, null, 0, -1);
            else {
                // This copy is a scratch bookmark used to read the form and compare servers. It is
                // connected with only when the server differs.
                n = new GBookmark(currentBookmark);
                // copy the fields that are set separately on the new bookmark
                n.setLocalHomePath(currentBookmark.getLocalHomePath());
                n.setNeverSavePassword(currentBookmark.getNeverSavePassword());
                n.setMaxConcurrentTransfers(currentBookmark.getMaxConcurrentTransfers());
            }

            // Apply protocol-specific panel values
            GConnectionPanelInterface activePanel = lpal.getActiveConnectionPanel();
            if (activePanel != null)
                activePanel.applyToBookmark(n);

            // same server: apply the panel values to the current bookmark and
            // reuse it; different server: drop the current connection
            if (currentBookmark != null) {
                // Same protocol, port, user and host: the form values are written onto the current
                // bookmark as well, and that object is kept, so the existing connection is reused.
                // Otherwise the connection is dropped and connectForBookmark builds a new one for
                // the copy.
                if (isSameServer(n, currentBookmark)) {
                    if (activePanel != null)
                        activePanel.applyToBookmark(currentBookmark);
                    n = currentBookmark;
                } else
                    lpal.setConnection(null);
            }

            // Connect
            lpal.connectForBookmark(n);

        } // end actionPerformed()

    } // end GBPLoginPanelActionListener

    /** true when two bookmarks have the same protocol, port, user and
     *  host (host compared case-insensitively) */
    static boolean isSameServer(com.calvato.gcore.GBookmark a,
                                 com.calvato.gcore.GBookmark b) {
        // Example: hosts "Example.COM" and "example.com" match; a null username matches only
        // another null.
        return a.getProtocol() == b.getProtocol()
                && a.getPort() == b.getPort()
                && java.util.Objects.equals(a.getUsername(), b.getUsername())
                && (a.getHostname() == null ? b.getHostname() == null
                : a.getHostname().equalsIgnoreCase(b.getHostname()));
    } // end isSameServer()

    // ============================================================================================
} // end class GBrowserPanelController
