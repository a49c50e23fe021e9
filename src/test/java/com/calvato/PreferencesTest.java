package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gcore.GFtpFirewallType;
import com.calvato.gcore.GProxyConfig;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.preferences.GPreferencesWindow;
import com.calvato.gideon.preferences.GSFTPPreferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Preferences (28): each panel's setting is saved on close and read where the code uses it. */
class PreferencesTest {

    /** Opens the preferences, shows the named tab, runs the body (on this thread), and closes the window. */
    private static void inPreferences(String tab, Runnable edit) {
        TestApp.action(28);
        GPreferencesWindow p = TestApp.find(null, GPreferencesWindow.class, x -> true);
        JTabbedPane tabs = TestApp.find(p.getContentPane(), JTabbedPane.class, t -> true);
        TestApp.edt(() -> tabs.setSelectedIndex(tabs.indexOfTab(tab)));
        edit.run();
        TestApp.focus(p);
        TestApp.action(15);
        TestApp.waitFor(() -> !p.isShowing());
    }

    private static <T extends java.awt.Component> T field(Class<T> type, String name) {
        return TestApp.named(TestApp.find(null, GPreferencesWindow.class, x -> true).getContentPane(), type, name);
    }

    @Test
    void ftpFirewallTypeRunsItsLoginStepsAndNoPasvUsesActiveMode() {
        GBrowserWindow w = TestApp.start();
        int port = TestServers.ftpPort();
        TestApp.disconnect(w);
        inPreferences("FTP", () -> TestApp.edt(() -> {
            JComboBox<?> type = field(JComboBox.class, "ftpProxyTypeCombo");
            for (int i = 0; i < type.getItemCount(); i++)
                if (((GFtpFirewallType) type.getItemAt(i)).id().equals("USER_NO_LOGON")) type.setSelectedIndex(i);
            field(JTextField.class, "ftpProxyHost").setText("127.0.0.1");
            field(JTextField.class, "ftpProxyPort").setText(String.valueOf(port));
        }));
        assertEquals("USER_NO_LOGON", GProxyConfig.getType().id());
        TestApp.fillLogin(w, TestApp.FTP, "127.0.0.1", 2121, "fw", "pw");
        TestApp.click(TestApp.remote(w).getPanel(), "Connect");
        TestApp.waitFor(() -> TestServers.FTP_COMMANDS.contains("USER fw@127.0.0.1:2121"));
        TestApp.click(TestApp.dialog("Error"), "OK");
        TestApp.idle(w);

        inPreferences("FTP", () -> TestApp.edt(() -> {
            field(JComboBox.class, "ftpProxyTypeCombo").setSelectedIndex(0);
            field(JCheckBox.class, "ftpDontUsePASV").setSelected(true);
        }));
        try {
            assertTrue(GSFTPPreferences.dontUsePASV());
            TestServers.FTP_COMMANDS.clear();
            TestApp.connect(w, TestApp.FTP);
            assertTrue(TestServers.FTP_COMMANDS.stream().anyMatch(c -> c.startsWith("PORT") || c.startsWith("EPRT")));
        } finally {
            inPreferences("FTP", () -> TestApp.edt(() -> field(JCheckBox.class, "ftpDontUsePASV").setSelected(false)));
        }
    }

    @Test
    void socksHostIsSavedAndReadBack() {
        TestApp.start();
        inPreferences("SOCKS5", () -> TestApp.edt(() -> {
            field(JTextField.class, "socksHost").setText("socks.test");
            field(JTextField.class, "socksPort").setText("1080");
        }));
        assertEquals("socks.test", GProxyConfig.getSocksHost());
        assertEquals(1080, GProxyConfig.getSocksPort());
        assertTrue(!GProxyConfig.isSocksEnabled());
    }

    @Test
    void generalHomeFolderOpensInANewTabAndSftpMonitorOptionIsSaved() throws Exception {
        GBrowserWindow w = TestApp.start();
        java.nio.file.Path home = java.nio.file.Files.createDirectories(
                java.nio.file.Path.of(System.getProperty("user.home"), "startshere"));
        String before = GSFTPPreferences.defaultLocalHomeFolder();
        inPreferences(com.calvato.gideon.core.GLocalized.GENERALTABTITLE, () -> {
            TestApp.later(TestApp.find(null, javax.swing.JButton.class,
                    b -> com.calvato.gideon.core.GLocalized.BM_SETLOCALHOME.equals(b.getText()))::doClick);
            EditorTest.choose(home.toFile());
            TestApp.find(null, JTextField.class, f -> home.toString().equals(f.getText()));
        });
        JCheckBox[] monitor = new JCheckBox[1];
        inPreferences("SFTP", () -> {
            monitor[0] = TestApp.find(null, JCheckBox.class, c -> c.getText().startsWith("Monitor remote"));
            TestApp.edt(() -> monitor[0].setSelected(false));
        });
        try {
            assertTrue(!GSFTPPreferences.monitorRemoteChangesOn());
            TestApp.focus(w);
            TestApp.action(14);
            TestApp.waitFor(() -> TestApp.local(w).getVirtualCWD() != null
                    && home.toString().equals(TestApp.local(w).getVirtualCWD().getCompletePath()));
            TestApp.action(54);
        } finally {
            GSFTPPreferences.setDefaultLocalHomeFolder(before);
            GSFTPPreferences.setMonitorRemoteChangesOn(true);
        }
    }
}
