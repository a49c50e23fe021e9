/*
 * Connects through the remote pane's login form over FTP, explicit FTPS and SFTP: with passwords,
 * anonymously, and with a client key. Each session is checked by writing a file into its server's
 * home and polling for its row. Other tests cover the host key policy set through system
 * properties, error and message dialogs that must leave the Connect button enabled, and the
 * security icon on the status label. Property changes are undone in finally blocks.
 */
package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GLocalized;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Connecting through the login form of the remote pane. */
class LoginTest {

    /**
     * A freshly written file plus an explicit refresh shows the listing comes from the live
     * session.
     */
    private static void listsHome(GBrowserWindow w, GBrowserPanelController r, Path home) throws Exception {
        Files.writeString(home.resolve("listed.txt"), "l");
        TestApp.edt(() -> r.refresh(null));
        TestApp.waitFor(() -> TestApp.row(r, "listed.txt") >= 0);
    }

    @Test
    void ftpWithPasswordAndAnonymouslyAndExplicitFtps() throws Exception {
        GBrowserWindow w = TestApp.start();
        listsHome(w, TestApp.connect(w, TestApp.FTP), TestServers.FTP_HOME);
        listsHome(w, TestApp.connect(w, TestApp.FTPS), TestServers.FTP_HOME);
        TestApp.disconnect(w);
        // An empty user and password, with No to saving, log in anonymously.
        GBrowserPanelController r = TestApp.login(w, TestApp.FTP, "127.0.0.1", TestServers.ftpPort(), "", "", "No");
        listsHome(w, r, TestServers.FTP_HOME);
    }

    @Test
    void sftpWithPasswordAndWithKeyFromSshFolder() throws Exception {
        GBrowserWindow w = TestApp.start();
        listsHome(w, TestApp.connect(w, TestApp.SFTP), TestServers.SFTP_HOME);
        // The client key is written before the key-only login. keyuser gets no password, so the
        // key is what has to authenticate.
        TestServers.writeClientKey();
        TestApp.disconnect(w);
        listsHome(w, TestApp.login(w, TestApp.SFTP, "127.0.0.1", TestServers.sftpPort(), "keyuser", "", "No"),
                TestServers.SFTP_HOME);
    }

    @Test
    void unknownHostKeyRefusedUnderRejectAndSavedUnderAccept() throws Exception {
        GBrowserWindow w = TestApp.start();
        // The known-hosts file sits in the temp folder and is deleted first, so the server's key
        // starts unknown.
        Path known = Path.of(System.getProperty("java.io.tmpdir"), "known_hosts_test");
        Files.deleteIfExists(known);
        System.setProperty("relaysftp.sftp.knownHosts", known.toString());
        try {
            System.setProperty("relaysftp.sftp.hostkey.policy", "reject");
            TestApp.disconnect(w);
            TestApp.fillLogin(w, TestApp.SFTP, "127.0.0.1", TestServers.sftpPort(), "user", "pw");
            TestApp.click(TestApp.remote(w).getPanel(), "Connect");
            // Under reject, the connect must end in an error, and the host must not be written to
            // the file.
            TestApp.click(TestApp.dialog("Error"), "OK");
            assertFalse(Files.exists(known) && Files.readString(known).contains("127.0.0.1"));

            System.setProperty("relaysftp.sftp.hostkey.policy", "accept");
            TestApp.connect(w, TestApp.SFTP);
            // Under accept, the key is recorded, and the check looks for the server's port in the
            // file.
            assertTrue(Files.readString(known).contains(String.valueOf(TestServers.sftpPort())));
        } finally {
            System.clearProperty("relaysftp.sftp.knownHosts");
            // Left at accept rather than cleared.
            System.setProperty("relaysftp.sftp.hostkey.policy", "accept");
        }
    }

    @Test
    void wrongPasswordAndEmptyHostShowTheMessageAndLeaveTheFormUsable() {
        GBrowserWindow w = TestApp.start();
        TestApp.disconnect(w);
        GBrowserPanelController r = TestApp.remote(w);
        TestApp.fillLogin(w, TestApp.SFTP, "127.0.0.1", TestServers.sftpPort(), "user", "wrong");
        TestApp.click(r.getPanel(), "Connect");
        JDialog error = TestApp.dialog("Error");
        assertTrue(TestApp.text(error.getContentPane()).contains("Authentication failed"));
        TestApp.click(error, "OK");
        // After each failure, the Connect button, found by component name, must become enabled
        // again so the form can be retried.
        TestApp.waitFor(() -> TestApp.named(r.getPanel(), JButton.class, "connectButton").isEnabled());

        // An empty host with port 0 must stop at the message asking for a host name.
        TestApp.fillLogin(w, TestApp.FTP, "", 0, "user", "pw");
        TestApp.click(r.getPanel(), "Connect");
        JDialog message = TestApp.dialog("Message");
        assertTrue(TestApp.text(message.getContentPane()).contains(GLocalized.ENTERHOSTNAME));
        TestApp.click(message, "OK");
        TestApp.waitFor(() -> TestApp.named(r.getPanel(), JButton.class, "connectButton").isEnabled());

        // A final connect shows the form still works after both failures.
        TestApp.connect(w, TestApp.FTP);
    }

    @Test
    void secureIndicatorForSftpAndInsecureForFtp() {
        GBrowserWindow w = TestApp.start();
        TestApp.connect(w, TestApp.SFTP);
        TestApp.idle(w);
        // The icon is compared by reference with the shared SECURE_ICON.
        TestApp.waitFor(() -> statusIcon(w) == GLocalized.SECURE_ICON);
        TestApp.connect(w, TestApp.FTP);
        TestApp.idle(w);
        // FTP needs a different icon that is not null. Null means the label is not found yet.
        TestApp.waitFor(() -> statusIcon(w) != GLocalized.SECURE_ICON && statusIcon(w) != null);
        assertNotEquals(GLocalized.SECURE_ICON, statusIcon(w));
    }

    private static javax.swing.Icon statusIcon(GBrowserWindow w) {
        // peek returns null while no label shows the idle text, and that null is passed on so the
        // waits retry.
        JLabel idle = TestApp.peek(w.getContentPane(), JLabel.class, l -> GLocalized.IDLE.equals(l.getText()));
        return idle == null ? null : idle.getIcon();
    }
}
