/*
 * Swing action that carries an integer command code and runs one command against the frame
 * manager's current key window when fired: transfers, deletes, new folders, clipboard copies,
 * presigned links, preference toggles and new windows. Every instance shares two static holders,
 * the frame manager and the bookmark manager window. actionPerformed reads the frame manager
 * without a null check, so setSharedGFrameManager must be called before any action fires.
 * validateItem decides enablement from the same key window, and may rewrite the action's name or
 * selected state as it does. homeFolderTarget is used by both the Set Home Folder command and its
 * validation, so the two pick the same folder.
 */
package com.calvato.gideon.actions;

import com.calvato.editor.GEditorWindow;
import com.calvato.gcore.GAuditLog;
import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkManager;
import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;
import com.calvato.gideon.bookmarks.GBookmarkManagerWindow;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.browser.GBrowserWindowCommandInterface;
import com.calvato.gideon.core.GCommonEvents;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.core.GValidationInterface;
import com.calvato.gideon.core.GideonConfiguration;
import com.calvato.gideon.preferences.GSFTPPreferences;
import com.calvato.gideon.widgets.GRenamePanel;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Array;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

@SuppressWarnings({"WeakerAccess", "unused"})
public class GUIAction extends AbstractAction implements GValidationInterface {

    // Codes are plain ints matched in the switches of actionPerformed and validateItem; GA_NONE
    // (-1) matches no case in actionPerformed, so an action carrying it reaches the default
    // branch, which only prints its name.
    public static final int GA_NONE = -1;
    public static final int GA_BOOKMARK_OPEN = 0;
    public static final int GA_BOOKMARK_ADD = 1;
    public static final int GA_BOOKMARK_MANAGE = 2;
    public static final int GA_SHOWSIDEBAR = 3;
    public static final int GA_SET_PERMISSIONS = 4;
    public static final int GA_DOWNLOAD = 5;
    public static final int GA_DELETE = 6;
    public static final int GA_CANCEL = 7;
    public static final int GA_DISCONNECT = 8;
    public static final int GA_REFRESH = 9;
    public static final int GA_NEW_FOLDER = 11;
    public static final int GA_NEW_BROWSER = 13;
    public static final int GA_NEW_CONNECTION = 14;
    public static final int GA_CLOSE_BROWSER = 15;
    public static final int GA_COPY_URL = 16;
    // actionPerformed stores these three codes in the transfer-mode preference as 2 (binary), 1
    // (ASCII) and 0 (auto).
    public static final int GA_TRANSFER_BIN = 17, GA_TRANSFER_ASCII = 18, GA_TRANSFER_AUTO = 19;
    public static final int GA_RENAME = 20;
    public static final int GA_CUT = 21;
    public static final int GA_COPY = 22;
    public static final int GA_PASTE = 23;
    public static final int GA_SELECTALL = 24;

    public static final int GA_RELAYHOME = 26;
    public static final int GA_ABOUTRELAY = 27;
    public static final int GA_OPENPREFERENCES = 28;
    public static final int GA_EXIT = 29;
    public static final int GA_MINIMIZE = 30;
    public static final int GA_SELECTWINDOW = 31;
    public static final int GA_QUEUEMANGER = 32;
    public static final int GA_UPLOAD = 33;
    public static final int GA_REMOTEONLY = 35;
    public static final int GA_PREVIEW = 36;
    public static final int GA_EDIT = 37;
    public static final int GA_UNDO = 38;
    public static final int GA_REDO = 39;
    public static final int GA_SAVE = 40;
    public static final int GA_SAVEAS = 41;
    public static final int GA_SAVEACOPYAS = 42;

    public static final int GA_FIND = 43;

    public static final int GA_SHOWTF = 45;

    public static final int GA_SUPPORTFORUM = 47;
    public static final int GA_FOLLOWME = 48;
    public static final int GA_MIRROR = 49;
    public static final int GA_COPY_TEMP_LINK = 50;
    public static final int GA_ADD_FAVORITE = 51;
    public static final int GA_CLOSE_TAB = 54;
    public static final int GA_NEW_REMOTE_BROWSER = 55;
    public static final int GA_EXPORT_DIAGNOSTICS = 56;
    public static final int GA_NEW_FILE = 58;
    /** Set the selected folder (or the current view folder) as the
     *  connection's home/landing path — see {@link #homeFolderTarget}
     *  and {@link #validateItem}. */
    public static final int GA_SET_HOME_FOLDER = 59;
    public static final int GA_TOGGLE_DOTFILES = 60;

    // Static, so one frame manager serves every action instance; it stays null until
    // setSharedGFrameManager is called.
    private static GFrameManager guaFrameManager = null;

    // Rejects null, so once a manager has been assigned the holder can never return to null.
    public static void setSharedGFrameManager(GFrameManager theManager) {
        if (theManager == null) {
            throw new NullPointerException("Someone tried to assign a null GFrameManager");
        }
        guaFrameManager = theManager;
    }

    public static GFrameManager getSharedGFrameManager() {
        return guaFrameManager;
    }

    // Shared by all instances in the same way as the frame manager; it stays null until assigned.
    private static GBookmarkManagerWindow guaBookmarkManager = null;

    public static void setSharedGBookmarkManager(GBookmarkManagerWindow theManager) {
        if (theManager == null) {
            throw new NullPointerException("Someone tried to assign a null GBookmarkManagerWindow");
        }
        guaBookmarkManager = theManager;
    }

    public static GBookmarkManagerWindow getSharedGBookmarkManager() {
        return guaBookmarkManager;
    }

    // Selects the branch taken in both actionPerformed and validateItem; it can be changed after
    // construction through setGideonActionCode.
    private int guaCode;
    // GWindowUIAction casts this to GFrame for GA_SELECTWINDOW; GUIAction itself only stores it.
    private Object guaRepresentedObject = null;

    // The tooltip form is the only constructor that stores a LONG_DESCRIPTION, and it fixes the
    // code at GA_NONE until setGideonActionCode is called.
    public GUIAction(String name, Icon icon, String tooltip) {

        super(name, icon);
        setGideonActionCode(GA_NONE);
        putValue(AbstractAction.LONG_DESCRIPTION, tooltip);
    }

    public GUIAction(String name, Icon icon, int gaCode) {

        super(name, icon);
        setGideonActionCode(gaCode);
    }

    // Delegates with a null icon.
    public GUIAction(String name, int gaCode) {

        this(name, null, gaCode);
    }

    public void setRepresentedObject(Object rObject) {
        guaRepresentedObject = rObject;
    }

    public Object getRepresentedObject() {
        return guaRepresentedObject;
    }

    public void setGideonActionCode(int code) {
        guaCode = code;
    }

    // Stored only for callers; no method in this class reads it.
    private JMenu myMenu = null;
    public void setMenu(JMenu me) {
        myMenu = me;
    }

    public JMenu getMenu() {
        return myMenu;
    }

    public int getGideonActionCode() {
        return guaCode;
    }

    // Reads the key window once on entry. Most branches cast it straight to GBrowserWindow; for
    // those codes validateItem returns false whenever the key window is not a GBrowserWindow.
    public void actionPerformed(ActionEvent e) {

        GFrameManager theManager = getSharedGFrameManager();
        GFrame keyWindow = theManager.getKeyWindow();

        GBrowserPanelController brw;
        String result;
        GBrowserWindow bw;
        GFileItem[] selectedFiles;
        // A user preferences node keyed to GideonConfiguration's package; only the transfer-mode
        // cases write to it.
        Preferences prefs = Preferences.userNodeForPackage(GideonConfiguration.class);

        switch (getGideonActionCode()) {
            case GA_DOWNLOAD:
                brw = (GBrowserPanelController) ((GBrowserWindow) keyWindow).getKeyBrowser();
                selectedFiles = brw.getSelection();
                // An empty selection shows a message and returns before anything is audit-logged
                // or transferred.
                if (Array.getLength(selectedFiles) == 0) {
                    JOptionPane.showMessageDialog(null, GLocalized.NO_SELECTION);
                    return;
                }
                // The audit entry takes the connection's hostname and a selection label; both may
                // be null, and neither changes what is downloaded.
                GAuditLog.action("download", connLabel(brw), selLabel(selectedFiles));
                brw.download(selectedFiles, null);
                break;
            case GA_UPLOAD:
                brw = (GBrowserPanelController) ((GBrowserWindow) keyWindow).getKeyBrowser();
                selectedFiles = brw.getSelection();
                if (Array.getLength(selectedFiles) == 0) {
                    JOptionPane.showMessageDialog(null, GLocalized.NO_SELECTION);
                    return;
                }
                GAuditLog.action("upload", connLabel(brw), selLabel(selectedFiles));
                brw.upload(selectedFiles, null);
                break;
            case GA_MIRROR:
                // The instanceof guard means that a non-browser key window makes Mirror a silent
                // no-op.
                if (keyWindow instanceof GBrowserWindow) {
                    ((GBrowserWindow) keyWindow).enterMirrorView();
                }
                break;
            case GA_DELETE:
                brw = (GBrowserPanelController) ((GBrowserWindow) keyWindow).getKeyBrowser();
                selectedFiles = brw.getSelection();
                if (Array.getLength(selectedFiles) == 0) {
                    JOptionPane.showMessageDialog(null, GLocalized.NO_SELECTION);
                    return;
                }
                // With one selected item named a.txt, the prompt quotes the name; with three items
                // it reads "delete 3 items?".
                String deleteMsg = selectedFiles.length == 1
                    ? "Are you sure you want to delete \"" + selectedFiles[0].getName() + "\"?"
                    : "Are you sure you want to delete " + selectedFiles.length + " items?";
                int rep = JOptionPane.showConfirmDialog(null, deleteMsg, GLocalized.SURE_YOU_WANT_TO_DELETE_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Only YES proceeds; NO, or closing the dialog (CLOSED_OPTION), leaves the files
                // untouched and logs nothing.
                if (rep == JOptionPane.YES_OPTION) {
                    if (brw == null) {
                        System.out.println("Browser is null");
                    }
                    GAuditLog.action("delete", connLabel(brw), selLabel(selectedFiles));
                    brw.deleteItems(selectedFiles, null);
                }
                break;
            case GA_DISCONNECT:
                // Disconnect always targets the window's remote browser, whichever pane currently
                // has focus.
                bw = (GBrowserWindow) keyWindow;
                GAuditLog.action("disconnect", connLabel(bw.getRemoteBrowser()), null);
                bw.disconnectBrowser(bw.getRemoteBrowser());
                break;
            case GA_REFRESH:
                brw = (GBrowserPanelController) ((GBrowserWindow) keyWindow).getKeyBrowser();
                // Refresh returns quietly when the window has no key browser.
                if (brw == null) {
                    return;
                }
                brw.refresh(null);
                break;
            case GA_NEW_FOLDER:
                brw = (GBrowserPanelController) ((GBrowserWindow) keyWindow).getKeyBrowser();
                result = JOptionPane.showInputDialog(null, GLocalized.NAME_FOLDER_STRING, GLocalized.NEW_FOLDER_TITLE, JOptionPane.QUESTION_MESSAGE);
                // A cancelled dialog (null) and an empty name both skip creation; a name made only
                // of spaces still passes this check.
                if ((result != null) && (result.length() != 0)) {
                    if (brw == null) {
                        System.out.println("Browser is null");
                    }
                    GAuditLog.action("mkdir", connLabel(brw), result);
                    brw.newFolder(result, null);
                }
                break;
            case GA_NEW_BROWSER:
                // Opens a new browser window through the shared manager; the remote-only variant
                // below adds a true flag.
                bw = new GBrowserWindow(theManager, null);
                bw.show();
                break;
            case GA_NEW_REMOTE_BROWSER:
                // remote-only browser window
                bw = new GBrowserWindow(theManager, null, true);
                bw.show();
                break;
            case GA_NEW_CONNECTION:
                ((GBrowserWindowCommandInterface) keyWindow).newTab();
                break;

            case GA_CLOSE_BROWSER:
                // the key window is looked up at fire-time
                GFrame kWindow = theManager.getKeyWindow();
                // A synthesized WINDOW_CLOSING event goes through the window's own closing
                // listeners, exactly as if the user had clicked the close box.
                WindowEvent eEv = new WindowEvent(kWindow, WindowEvent.WINDOW_CLOSING);
                kWindow.dispatchEvent(eEv);
                break;
            case GA_COPY_URL:

                brw = (GBrowserPanelController) ((GBrowserWindow) keyWindow).getKeyBrowser();
                if (brw == null) {
                    throw new NullPointerException("Browser was null");
                }
                selectedFiles = brw.getSelection();
                // Each URL is followed by a newline, so the clipboard text ends with one; an empty
                // selection puts an empty string on the clipboard.
                int tSize = Array.getLength(selectedFiles);
                StringBuilder clipContents = new StringBuilder();
                for (int i = 0; i < tSize; i++) {
                    GFileItem cItem = (GFileItem) Array.get(selectedFiles, i);
                    clipContents.append(cItem.getURLString() + "\n");
                }
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                StringSelection data = new StringSelection(clipContents.toString());
                // The same StringSelection serves as both the contents and the ownership callback.
                clipboard.setContents(data, data);
                break;

            case GA_TRANSFER_BIN:
                // The mode is persisted as an int preference, so it outlasts this session and is
                // not tied to the current window.
                prefs.putInt("TRANSFERMODE_JOB_PROP", 2);
                break;
            case GA_TRANSFER_ASCII:
                prefs.putInt("TRANSFERMODE_JOB_PROP", 1);
                break;
            case GA_TRANSFER_AUTO:
                prefs.putInt("TRANSFERMODE_JOB_PROP", 0);
                break;
            case GA_RENAME:
                brw = (GBrowserPanelController) ((GBrowserWindow) keyWindow).getKeyBrowser();
                if (brw == null) {
                    JOptionPane.showMessageDialog(null, "Browser is null");
                    return;
                }
                selectedFiles = brw.getSelection();
                if (Array.getLength(selectedFiles) == 0) {
                    JOptionPane.showMessageDialog(null, GLocalized.NO_SELECTION);
                    return;
                }
                // Only the first selected item is renamed, even when several are selected.
                GFileItem selectedItem = (GFileItem) Array.get(selectedFiles, 0);
                GAuditLog.action("rename", connLabel(brw), selectedItem.getName());
                GRenamePanel rnp = new GRenamePanel(keyWindow);
                rnp.show(selectedItem, brw);
                break;
            case GA_FOLLOWME:
                // Follow Me toggles a global static flag whatever the key window is. The label
                // changes only for a browser window, and it names the next action: "disable" once
                // the flag is on.
                boolean isVisible = GideonConfiguration.FOLLOWMEENABLED;
                GideonConfiguration.FOLLOWMEENABLED = !isVisible;
                if (keyWindow instanceof GBrowserWindow) {
                    if (GideonConfiguration.FOLLOWMEENABLED) {
                        this.putValue(AbstractAction.NAME, GLocalized.DISABLEFOLLOWME);
                    } else {
                        this.putValue(AbstractAction.NAME, GLocalized.ENABLEFOLLOWME);
                    }
                }
                break;
            case GA_COPY_TEMP_LINK: {
                brw = (GBrowserPanelController) ((GBrowserWindow) keyWindow).getKeyBrowser();
                if (brw == null) {
                    break;
                }
                selectedFiles = brw.getSelection();
                // Unlike the other selection commands, an empty selection here ends quietly
                // without a message.
                if (selectedFiles == null || Array.getLength(selectedFiles) == 0) {
                    break;
                }
                String[] expiryChoices = { "1 hour", "24 hours", "7 days" };
                String chosen = (String) JOptionPane.showInputDialog(keyWindow, "Link expires in:", GLocalized.COPY_TEMP_LINK,
                                                                     JOptionPane.QUESTION_MESSAGE, null, expiryChoices, expiryChoices[1]);
                // Cancelling the choice dialog returns null and aborts.
                if (chosen == null) {
                    break;
                }
                java.time.Duration expiry;
                // "24 hours", and any string not matched here, falls to the 24-hour default.
                switch (chosen) {
                    case "1 hour":
                        expiry = java.time.Duration.ofHours(1);
                        break;
                    case "7 days":
                        expiry = java.time.Duration.ofDays(7);
                        break;
                    default:
                        expiry = java.time.Duration.ofHours(24);
                        break;
                }
                final java.time.Duration tlExpiry = expiry;
                final GConnection tlConn = brw.getConnection();
                StringBuilder links = new StringBuilder();
                try {
                    for (int i = 0, n = Array.getLength(selectedFiles); i < n; i++) {
                        GFileItem it = (GFileItem) Array.get(selectedFiles, i);
                        // Directories are skipped. If only folders are selected, links stays empty
                        // and the clipboard is left unchanged.
                        if (!it.getIsDir()) {
                            links.append(tlConn.presignGet(it.getCompletePath(), tlExpiry)).append("\n");
                        }
                    }
                } catch (GConnectionException ex) {
                    // The first presign failure aborts the loop; links already built are discarded
                    // and the clipboard is not touched.
                    JOptionPane.showMessageDialog(keyWindow, ex.getMessage(), GLocalized.COPY_TEMP_LINK, JOptionPane.ERROR_MESSAGE);
                    break;
                }
                if (links.length() > 0) {
                    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                    StringSelection sel = new StringSelection(links.toString());
                    cb.setContents(sel, sel);
                }
                break;
            }
            case GA_ABOUTRELAY:
                GCommonEvents.doAbout();
                break;
            case GA_OPENPREFERENCES:
                GCommonEvents.doPreferences();
                break;

            case GA_EXIT:
                GCommonEvents.doQuit();
                break;
            case GA_SET_HOME_FOLDER: {
                brw = (GBrowserPanelController) ((GBrowserWindow) keyWindow).getKeyBrowser();
                // A bookmark is required because the home path is stored either on the bookmark
                // or, for local connections, in preferences.
                if (brw == null || brw.getConnection() == null || brw.getConnection().getBookmark() == null) {
                    break;
                }
                // the chosen folder: the single selected folder, else the
                // view folder; no target means nothing to set
                GFileItem homeTarget = homeFolderTarget(brw.getSelection(), brw.getVirtualCWD());
                if (homeTarget == null) {
                    break;
                }
                GBookmark homeBm = brw.getConnection().getBookmark();
                // A local bookmark's home is written to GSFTPPreferences, and the audit entry uses
                // "local" in place of a hostname.
                if (homeBm.isLocal()) {
                    // the local home is stored as the Preferences default
                    // rather than on the bookmark
                    GSFTPPreferences.setDefaultLocalHomeFolder(
                        homeTarget.getCompletePath());
                    GAuditLog.action("set-home", "local", homeTarget.getCompletePath());
                    break;
                }
                // For a remote bookmark, the path is set on the bookmark and then all bookmarks
                // are saved, so the change persists; validateItem only enables this for bookmarks
                // the manager contains.
                homeBm.setHomePath(homeTarget.getCompletePath());
                GBookmarkManager.saveBookmarks();
                GAuditLog.action("set-home", homeBm.getHostname(), homeTarget.getCompletePath());
                break;
            }
            case GA_TOGGLE_DOTFILES:
                // Flips the shared preference, then refreshes every browser window, not just the
                // key one, so all views apply the new dotfile setting.
                GSFTPPreferences.setShowDotFiles(!GSFTPPreferences.showDotFiles());
                for (GBrowserWindow w2 : theManager.getBrowserWindows()) {
                    w2.refreshAllBrowsers();
                }
                break;
            default:
                // Codes with no branch here, for example GA_NONE or GA_SELECTALL, only print the
                // action's name.
                System.out.println("\"" + this.getValue(AbstractAction.NAME) + "\" Selected.");
                break;
        }
    }

    // labels for the audit log: the connection's hostname, or null when
    // unknown. Never drives behavior.
    private static String connLabel(Object browser) {
        // Any exception yields null, so building an audit label can never abort the action being
        // logged.
        try {
            // Takes Object so that the interface-typed remote browser can be passed in; null and
            // other types fail the instanceof test and give null.
            if (!(browser instanceof GBrowserPanelController)) {
                return null;
            }
            GConnection c = ((GBrowserPanelController) browser).getConnection();
            if (c == null) {
                return null;
            }
            GBookmark b = c.getBookmark();
            return (b != null) ? b.getHostname() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String selLabel(GFileItem[] sel) {
        if (sel == null || sel.length == 0) {
            return null;
        }
        // Gives "a.txt" for a single item and "3 items" for three.
        return (sel.length == 1) ? sel[0].getName() : sel.length + " items";
    }

    // GA_CANCEL is the only code that opts out of validation; every other code, including GA_NONE,
    // returns true.
    public boolean shouldValidateItem() {
        int gideonActionCode = getGideonActionCode();

        switch (gideonActionCode) {
            case GA_CANCEL:
                return false;
        }
        return true;
    }

    /**
     * The folder "Set as Home Folder" targets: the single selected FOLDER,
     * else the view folder when nothing is selected, else nothing — a file
     * selection or a multiple selection yields no target.
     */
    static GFileItem homeFolderTarget(GFileItem[] selection, GFileItem cwd) {
        // Traced cases: a single folder returns that folder; a single file, an item flagged
        // getIsCDUP, or two items return null; a null or empty selection returns cwd, which may
        // itself be null.
        if (selection != null && selection.length != 0) {
            if (selection.length == 1 && selection[0] != null
                && selection[0].getIsDir() && !selection[0].getIsCDUP()) {
                return selection[0];
            }
            return null;
        }
        return cwd;
    }

    // The checks run in order and return on the first match, so moving a block changes which codes
    // it governs. The keyWindow and keyBrowser arguments are replaced from theManager and the key
    // window before they are used.
    public boolean validateItem(GFrameManager theManager, GFrame keyWindow, boolean keyWindowIsBrowser, GBrowserPanelCommandInterface keyBrowser, GBrowserPanelCommandInterface localBrowser, GBrowserPanelCommandInterface remoteBrowser, int gideonActionCode) {

        boolean windowsOpen;

        switch (gideonActionCode) {
            // About and GA_SHOWTF are enabled before any manager or window check.
            case GA_ABOUTRELAY:
                return true;
            case GA_SHOWTF:
                return true;
        }

        // With no key window, only the two new-window codes stay enabled.
        keyWindow = theManager.getKeyWindow();
        if (keyWindow == null) {
            if ((gideonActionCode == GA_NEW_BROWSER) || (gideonActionCode == GA_NEW_REMOTE_BROWSER)) {
                return true;
            } else {
                return false;
            }
        }

        if (theManager == null) {
            System.out.println("Shared GFrameManager does not exist !");
            return false;
        }

        if (gideonActionCode == GA_CANCEL) {
            return this.isEnabled();
        }

        // The sidebar label tracks the key window's sidebar visibility and falls back to "show"
        // for other windows; the item itself is always enabled.
        if (gideonActionCode == GA_SHOWSIDEBAR) {
            if (keyWindow instanceof GBrowserWindow) {
                if (((GBrowserWindow) keyWindow).getSideBarVisible()) {
                    this.putValue(AbstractAction.NAME, GLocalized.HIDESIDEBAR);
                } else {
                    this.putValue(AbstractAction.NAME, GLocalized.SHOWSIDEBAR);
                }
            }
            else{
                this.putValue(AbstractAction.NAME, GLocalized.SHOWSIDEBAR);
            }

            return true;
        }

        // The key window is non-null here, so windowsOpen ends up true exactly when the code is
        // GA_CLOSE_BROWSER.
        windowsOpen = theManager.getKeyWindow() != null;
        windowsOpen &= (gideonActionCode == GA_CLOSE_BROWSER);

        if (windowsOpen || (gideonActionCode == GA_QUEUEMANGER)) {
            return true;
        }
        // New window, exit, preferences and sidebar are enabled with any kind of key window.
        if ((gideonActionCode == GA_NEW_BROWSER) || (gideonActionCode == GA_NEW_REMOTE_BROWSER)
                || (gideonActionCode == GA_EXIT) || (gideonActionCode == GA_OPENPREFERENCES) || (gideonActionCode == GA_SHOWSIDEBAR)) {
            return true;
        }

        // From here on, every code requires the key window to be a GBrowserWindow.
        if (!(keyWindow instanceof GBrowserWindow)) {
            return false;
        }

        // the dotfiles checkbox mirrors the current dotfiles preference
        if (gideonActionCode == GA_TOGGLE_DOTFILES) {
            this.putValue(AbstractAction.SELECTED_KEY, GSFTPPreferences.showDotFiles());
            return true;
        }

        if (gideonActionCode == GA_FOLLOWME) {
            // Checking to see if we can actually follow someone.
            boolean enableFollowMe = false;
            // The gate tests the local browser, but the connection is read from the remote
            // browser; any exception while querying it leaves Follow Me disabled.
            if (((GBrowserWindowCommandInterface) keyWindow).getLocalBrowser() != null) {
                GConnection con = ((GBrowserWindowCommandInterface) keyWindow).getRemoteBrowser().getConnection();

                try {
                    if (con != null && (con.getIsRemote() && (con.getIsConnected()))) {
                        enableFollowMe = true;
                    }
                } catch (Exception e) {
                    // looks like we already yanked this connection
                }
            }
            return enableFollowMe;

        }
        // Disconnect and Mirror need a remote connection that reports itself connected; any
        // exception counts as not connected.
        if ((gideonActionCode == GA_DISCONNECT) || (gideonActionCode == GA_MIRROR)) {
            GConnection con = ((GBrowserWindowCommandInterface) keyWindow).getRemoteBrowser().getConnection();
            try {
                return (con != null && (con.getIsRemote() && (con.getIsConnected())));
            } catch (Exception e) {
                return false;
            }
        }

        if (gideonActionCode == GA_REMOTEONLY) {
            return true;
        }
        // Transfer modes and New Connection need only a browser window; they do not depend on a
        // key browser or a selection.
        if ((gideonActionCode == GA_TRANSFER_ASCII) || (gideonActionCode == GA_TRANSFER_BIN) || (gideonActionCode == GA_TRANSFER_AUTO) || (gideonActionCode == GA_NEW_CONNECTION)) {
            if ((keyWindow instanceof GEditorWindow) && ((gideonActionCode == GA_NEW_CONNECTION))) {
                return false;
            }

            return true;
        }

        // All remaining codes act on the focused browser pane, so without one they are disabled.
        keyBrowser = ((GBrowserWindow) keyWindow).getKeyBrowser();
        if (keyBrowser == null) {
            return false;
        }

        // Download is enabled whenever the key browser has no local selection, and that includes
        // having no selection at all.
        if (gideonActionCode == GA_DOWNLOAD) {
            if (!keyBrowser.hasLocalSelection()) {
                return true;
            } else {
                return false;
            }
        }

        if (gideonActionCode == GA_UPLOAD) {
            // Upload needs a local selection and an existing remote connection, connected or not.
            if (keyBrowser.hasLocalSelection() && (((GBrowserWindow) keyWindow).getRemoteBrowser().getConnection() != null)) {
                return true;
            } else {
                return false;
            }
        }

        // Set as Home Folder needs a target folder and a bookmark that is
        // either local or saved in the bookmark manager
        if (gideonActionCode == GA_SET_HOME_FOLDER) {
            if (!(keyBrowser instanceof GBrowserPanelController)) {
                return false;
            }
            GBrowserPanelController panel = (GBrowserPanelController) keyBrowser;
            if (panel.getConnection() == null || panel.getConnection().getBookmark() == null) {
                return false;
            }
            GFileItem homeTarget = homeFolderTarget(panel.getSelection(), panel.getVirtualCWD());
            if (homeTarget == null) {
                return false;
            }
            GBookmark bm = panel.getConnection().getBookmark();
            // Remote bookmarks must already be held by GBookmarkManager, because actionPerformed
            // persists the change through saveBookmarks.
            return (bm.isLocal() || GBookmarkManager.contains(bm));
        }

        if (gideonActionCode == GA_PREVIEW) {
            // Preview is disabled only for exactly one selected folder: one file, or two folders,
            // leave it enabled.
            if (keyBrowser.hasSelection()) {  // it's OK to have selected directories
                final GFileItem[] items = keyBrowser.getSelection();
                if (items == null) {
                    return false;
                }

                final int count = Array.getLength(items);
                final GFileItem firstItem = (GFileItem)Array.get(items, 0);
                if ((count != 1) || !firstItem.getIsDir()) {
                    return true;
                }
            }
            return false;
        }

        // New Folder, New File and Refresh act on the browser's current
        // folder, so they are enabled with or without a selection
        if (keyBrowser.hasSelection() || (gideonActionCode == GA_NEW_FOLDER)
                || (gideonActionCode == GA_NEW_FILE) || (gideonActionCode == GA_REFRESH)) {
            return true;
        } else {
            return false;
        }
    }

    // Only the two new-window codes can run with no key window; every other code reports that it
    // needs one.
    public boolean needsBrowser(){

        if((getGideonActionCode() == GA_NEW_BROWSER) || (getGideonActionCode() == GA_NEW_REMOTE_BROWSER)) {
            return false;
        }

        return true;
    }

    // Gathers the key window's browsers for the seven-argument form, treating a missing frame
    // manager like a missing key window.
    public boolean validateItem() {

        GFrameManager theManager;
        GBrowserPanelCommandInterface keyBrowser = null;
        GBrowserPanelCommandInterface localBrowser = null;
        GBrowserPanelCommandInterface remoteBrowser = null;

        boolean keyWindowIsBrowser = false;
        GFrame keyWindow = null;

        theManager = getSharedGFrameManager();

        if(theManager != null) {
             keyWindow = theManager.getKeyWindow();
        }

        if(keyWindow != null) {
            if (keyWindow instanceof GBrowserWindow) {
                keyWindowIsBrowser = true;
                keyBrowser = ((GBrowserWindow) keyWindow).getKeyBrowser();
                localBrowser = ((GBrowserWindow) keyWindow).getLocalBrowser();
                remoteBrowser = ((GBrowserWindow) keyWindow).getRemoteBrowser();
            }
        }
        else{
            // Without a key window, every code except the new-window ones is reported disabled
            // here, before the seven-argument form runs; this includes GA_ABOUTRELAY, which that
            // form would otherwise always enable.
            if(needsBrowser()) {
                return false;
            }
        }
        return(this.validateItem(theManager, keyWindow, keyWindowIsBrowser, keyBrowser, localBrowser, remoteBrowser, getGideonActionCode()));
    }

}
