/*
 * Tests that drive browser windows and tabs through numbered menu actions, then wait for the
 * resulting Swing state. Each test starts from the window that TestApp.start returns. Counts are
 * read through TestApp.onEdt before any action, so every check compares against that earlier count
 * rather than a fixed number.
 */
package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.logviewer.GLogWindow;

import java.awt.Frame;

import org.junit.jupiter.api.Test;

/** Tabs and windows, through the menu actions. */
class WindowsTest {

    @Test
    void newAndCloseTab() {
        GBrowserWindow w = TestApp.start();
        // Captured before any action, so the checks below still hold if other tabs already exist.
        int tabs = TestApp.onEdt(() -> w.getTabs().size());
        TestApp.action(14);
        TestApp.waitFor(() -> w.getTabs().size() == tabs + 1);
        TestApp.action(54);
        TestApp.waitFor(() -> w.getTabs().size() == tabs);

        // The closed tab's status strip no longer reports the window's jobs: one error, one dialog.
        TestApp.disconnect(w);
        TestApp.fillLogin(w, TestApp.SFTP, "127.0.0.1", TestServers.sftpPort(), "user", "wrong");
        TestApp.click(TestApp.remote(w).getPanel(), "Connect");
        javax.swing.JDialog error = TestApp.dialog("Error");
        TestApp.click(error, "OK");
        TestApp.waitFor(() -> !error.isShowing());
        // The pause gives a second Error dialog time to appear before the peek checks that none is
        // showing.
        TestApp.sleep(500);
        assertNull(TestApp.peek(null, javax.swing.JDialog.class, d -> "Error".equals(d.getTitle())));
    }

    @Test
    void newWindowRemoteOnlyWindowMinimizeAndClose() {
        GBrowserWindow w = TestApp.start();
        // This snapshot lets later lookups find new windows by excluding known ones, without
        // relying on list order.
        java.util.List<GBrowserWindow> before = TestApp.onEdt(() -> TestApp.fm().getBrowserWindows());
        int windows = before.size();
        TestApp.action(13);
        TestApp.waitFor(() -> TestApp.fm().getBrowserWindows().size() == windows + 1);
        GBrowserWindow second = TestApp.onEdt(() -> TestApp.fm().getBrowserWindows().stream().filter(x -> !before.contains(x)).findFirst().get());
        TestApp.focus(second);
        TestApp.action(55);
        TestApp.waitFor(() -> TestApp.fm().getBrowserWindows().size() == windows + 2);
        // The window opened by the second action is the only one that is neither in the snapshot
        // nor the second window.
        GBrowserWindow remoteOnly = TestApp.onEdt(() -> TestApp.fm().getBrowserWindows().stream()
                .filter(x -> !before.contains(x) && x != second).findFirst().get());
        assertFalse(TestApp.onEdt(remoteOnly::showsLocalFileArea));
        TestApp.focus(remoteOnly);
        TestApp.action(15);
        TestApp.waitFor(() -> !remoteOnly.isDisplayable());
        // Minimize, then close the minimized window, which stays the key window.
        TestApp.focus(second);
        TestApp.action(30);
        // ICONIFIED is one bit of the extended state, so masking still detects it when other state
        // bits are set.
        TestApp.waitFor(() -> (second.getExtendedState() & Frame.ICONIFIED) != 0);
        TestApp.action(15);
        TestApp.waitFor(() -> !second.isDisplayable());
        // The cast unboxes the generic result, so the int overload of assertEquals is used.
        assertEquals(windows, (int) TestApp.onEdt(() -> TestApp.fm().getBrowserWindows().size()));
        TestApp.focus(w);
    }

    @Test
    void connectionsLogWindowOpens() {
        GBrowserWindow w = TestApp.start();
        // The menu item is looked up now; only its doClick is handed to TestApp.later.
        TestApp.later(TestApp.menuItem(w, "Connections")::doClick);
        TestApp.waitFor(() -> GLogWindow.shared().isShowing());
        TestApp.edt(() -> GLogWindow.shared().setVisible(false));
    }
}
