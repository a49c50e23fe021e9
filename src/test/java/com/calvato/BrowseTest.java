/*
 * Drives the file browser end to end through the TestApp helpers. Tests write files into the user
 * home or a test server's root, start the window, act on a pane, and then poll with
 * TestApp.waitFor until the pane shows the expected state. Pane state is read on the Swing event
 * thread through TestApp.onEdt, as cwd does. The last test reads the system clipboard directly.
 * Tests that flip a shared switch, such as a system property or an action called twice, flip it
 * back so later tests start from the default.
 */
package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GLocalized;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Moving around the panes. */
class BrowseTest {

    /**
     * Expected paths are built from this as strings and compared with the pane's complete path, so
     * they rely on the local pane starting at this same user.home folder.
     */
    private static final Path HOME = Path.of(System.getProperty("user.home"));

    /**
     * Reads the pane's virtual working directory on the event thread and yields null while none is
     * set. Waits that compare against it with equals then keep polling instead of throwing.
     */
    private static String cwd(GBrowserPanelController p) {
        return TestApp.onEdt(() -> p.getVirtualCWD() == null ? null : p.getVirtualCWD().getCompletePath());
    }

    @Test
    void openFolderParentBreadcrumbHiddenFilesAndFilter() throws Exception {
        // createDirectories makes nav and nav/inner in one call, and getParent hands back nav
        // itself, the folder the rest of the test fills.
        Path nav = Files.createDirectories(HOME.resolve("nav/inner")).getParent();
        Files.writeString(nav.resolve("inner/deeper.txt"), "d");
        // The leading dot is what lets the hidden-name checks below tell this file apart from
        // plain.txt.
        Files.writeString(nav.resolve(".secret"), "s");
        Files.writeString(nav.resolve("plain.txt"), "p");
        Files.writeString(nav.resolve("other.log"), "o");
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController l = TestApp.local(w);
        // Refreshing makes the pane list the files just written before any row is clicked.
        TestApp.edt(() -> l.refresh(null));

        // A count of 2 is a double click on the row. Each wait polls until the working directory
        // reaches nav, then nav/inner, then back to nav through the .. row.
        TestApp.clickRow(l, "nav", 2, false);
        TestApp.waitFor(() -> HOME.resolve("nav").toString().equals(cwd(l)));
        TestApp.clickRow(l, "inner", 2, false);
        TestApp.waitFor(() -> nav.resolve("inner").toString().equals(cwd(l)));
        TestApp.clickRow(l, "..", 2, false);
        TestApp.waitFor(() -> nav.toString().equals(cwd(l)));

        // Written before connecting so the FTP listing already holds it. The assertion then checks
        // that both panes start with dotted names hidden.
        Files.writeString(TestServers.FTP_HOME.resolve(".ftpsecret"), "s");
        GBrowserPanelController r = TestApp.connect(w, TestApp.FTP);
        assertTrue(TestApp.row(l, ".secret") < 0 && TestApp.row(r, ".ftpsecret") < 0);
        // The first call must make both dotted files show in their panes, and the second must hide
        // them again, leaving the listing as it started.
        TestApp.action(60);
        TestApp.waitFor(() -> TestApp.row(l, ".secret") >= 0 && TestApp.row(r, ".ftpsecret") >= 0);
        TestApp.action(60);
        TestApp.waitFor(() -> TestApp.row(l, ".secret") < 0 && TestApp.row(r, ".ftpsecret") < 0);

        TestApp.select(l, "plain.txt");
        // The search field is found by its showClearButton client property rather than by name or
        // text.
        JTextField search = TestApp.find(w.getContentPane(), JTextField.class,
                f -> Boolean.TRUE.equals(f.getClientProperty("JTextField.showClearButton")));
        TestApp.edt(() -> search.setText(".log"));
        // Typing .log must filter the pane down to the matching row. Clearing the text afterwards
        // brings the full listing back.
        TestApp.waitFor(() -> TestApp.row(l, "plain.txt") < 0 && TestApp.row(l, "other.log") >= 0);
        TestApp.edt(() -> search.setText(""));

        // Clicking the breadcrumb button labelled home must take the pane from nav back to HOME.
        JButton crumb = TestApp.find(l.getPanel(), JButton.class, b -> "home".equals(b.getText()));
        TestApp.edt(crumb::doClick);
        TestApp.waitFor(() -> HOME.toString().equals(cwd(l)));
    }

    @Test
    void localPaneShowsNewFileWithoutRefresh() throws Exception {
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController l = TestApp.local(w);
        TestApp.waitFor(() -> HOME.toString().equals(cwd(l)));
        // Nothing refreshes the pane after the write, so the new row can only come from the pane
        // noticing the change on its own.
        TestApp.idle(w);
        Files.writeString(HOME.resolve("appeared.txt"), "a");
        TestApp.waitFor(() -> TestApp.row(l, "appeared.txt") >= 0);
    }

    @Test
    void remotePaneShowsServerChangeThroughThePoll() throws Exception {
        // A 500 ms interval is set before start. The 1500 ms sleep lets a few polls pass, so the
        // file written afterwards can only show up through a later poll.
        System.setProperty("relaysftp.mtime.interval.ms", "500");
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        TestApp.sleep(1500);
        Files.writeString(TestServers.SFTP_HOME.resolve("polled.txt"), "p");
        TestApp.waitFor(() -> TestApp.row(r, "polled.txt") >= 0);
        // Cleared so later tests start with the default interval.
        System.clearProperty("relaysftp.mtime.interval.ms");
    }

    @Test
    void followMeMovesTheLocalPaneWithTheRemoteOne() throws Exception {
        // The same folder name exists locally and on the server, so opening it in the remote pane
        // can be mirrored in the local one.
        Files.createDirectories(HOME.resolve("together"));
        Files.createDirectories(TestServers.SFTP_HOME.resolve("together"));
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController l = TestApp.local(w);
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        TestApp.edt(() -> l.refresh(null));
        TestApp.waitFor(() -> HOME.toString().equals(cwd(l)) && TestApp.row(l, "together") >= 0);
        // The first call turns following on. The finally block calls it again, so a failed wait
        // still leaves it off for the next test.
        TestApp.action(48);
        try {
            TestApp.clickRow(r, "together", 2, false);
            TestApp.waitFor(() -> HOME.resolve("together").toString().equals(cwd(l)));
        } finally {
            TestApp.action(48);
        }
        // Once following is off, going up locally works on its own and must return to HOME.
        TestApp.clickRow(l, "..", 2, false);
        TestApp.waitFor(() -> HOME.toString().equals(cwd(l)));
    }

    @Test
    void downloadWithNothingSelectedShowsTheMessage() {
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        // The remote pane gets focus with an empty selection, so the next action works on nothing
        // and must raise the message dialog.
        TestApp.edt(() -> {
            r.getFileTable().clearSelection();
            r.setHasFocus(true);
            TestApp.local(w).setHasFocus(false);
        });
        TestApp.action(5);
        JDialog d = TestApp.dialog("Message");
        assertTrue(TestApp.text(d.getContentPane()).contains(GLocalized.NO_SELECTION));
        TestApp.click(d, "OK");
    }

    @Test
    void contextMenuActsOnThePaneRightClicked() throws Exception {
        Files.writeString(HOME.resolve("mine.txt"), "m");
        Files.writeString(TestServers.SFTP_HOME.resolve("theirs.txt"), "t");
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController l = TestApp.local(w);
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        TestApp.edt(() -> l.refresh(null));
        TestApp.select(l, "mine.txt");
        TestApp.edt(() -> r.getFileTable().clearSelection());
        // A single click with the popup flag on theirs.txt opens the context menu on the remote
        // pane while mine.txt stays selected locally. The copied URL must name the remote file.
        TestApp.clickRow(r, "theirs.txt", 1, true);
        JPopupMenu menu = TestApp.find(null, JPopupMenu.class, m -> true);
        JMenuItem copyUrl = TestApp.find(menu, JMenuItem.class, i -> GLocalized.COPYURL.equals(i.getText()));
        // The click is queued through later rather than run inline, and the clipboard is then
        // polled until the URL arrives.
        TestApp.later(copyUrl::doClick);
        // The copied text ends with a newline, and the comparison is exact.
        TestApp.waitFor(() -> "sftp://127.0.0.1/theirs.txt\n".equals(clipboard()));
        TestApp.edt(() -> menu.setVisible(false));
    }

    /**
     * Returns null when the clipboard cannot be read or holds no string, so the polling wait
     * simply retries.
     */
    private static String clipboard() {
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }
}
