package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gja.GTransferFilter;
import com.calvato.gja.GTransferFilterManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

/** Mirroring a folder between the local pane and the SFTP pane (File > Mirror). */
class MirrorTest {

    private static final Path HOME = Path.of(System.getProperty("user.home"));

    /** Opens the named folders in both panes, runs the body in the mirror view, then goes back up. */
    private static void inFolders(String local, String remote, ThrowingConsumer<GBrowserWindow> body) throws Exception {
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        GBrowserPanelController l = TestApp.local(w);
        TestApp.edt(() -> l.refresh(null));
        TestApp.clickRow(l, local, 2, false);
        TestApp.clickRow(r, remote, 2, false);
        TestApp.waitFor(() -> l.getVirtualCWD().getName().equals(local) && r.getVirtualCWD().getName().equals(remote));
        TestApp.focus(w);
        TestApp.action(49);
        try {
            body.accept(w);
        } finally {
            AbstractButton close = TestApp.peek(w.getContentPane(), AbstractButton.class, b -> "mirrorRunClose".equals(b.getName()));
            if (close != null) TestApp.edt(close::doClick);
            TestApp.edt(w::exitMirrorView);
            TestApp.clickRow(l, "..", 2, false);
            TestApp.waitFor(() -> HOME.toString().equals(l.getVirtualCWD().getCompletePath()));
        }
    }

    interface ThrowingConsumer<T> { void accept(T t) throws Exception; }

    private static void press(GBrowserWindow w, String name) {
        AbstractButton b = TestApp.named(w.getContentPane(), AbstractButton.class, name);
        TestApp.edt(b::doClick);
    }

    private static void runMirror(GBrowserWindow w) {
        press(w, "mirrorPreflightButton");
        TestApp.named(w.getContentPane(), JLabel.class, "mirrorReviewSummary");
        press(w, "mirrorButton");
        TestApp.waitFor(() -> "Mirror complete".equals(TestApp.named(w.getContentPane(), JLabel.class, "mirrorRunTitle").getText()));
    }

    @Test
    void mirrorLocalToRemoteSkippingFilteredFiles() throws Exception {
        Files.createDirectories(HOME.resolve("mup/sub"));
        Files.writeString(HOME.resolve("mup/sub/a.txt"), "a");
        Files.writeString(HOME.resolve("mup/b.skip"), "b");
        Files.createDirectories(TestServers.SFTP_HOME.resolve("mupdest"));
        if (!GTransferFilterManager.matchesFilter(new GFileItem(null, "b.skip", 0, null)))
            GTransferFilterManager.addTransferFilter(new GTransferFilter(true, "Skip", GTransferFilter.TF_ENDSWITH, ".skip"));
        inFolders("mup", "mupdest", w -> {
            press(w, "mirrorUpArrow");
            assertTrue(TestApp.named(w.getContentPane(), JCheckBox.class, "mirrorSkipFilters").isSelected());
            runMirror(w);
            assertEquals("a", Files.readString(TestServers.SFTP_HOME.resolve("mupdest/sub/a.txt")));
            assertTrue(Files.notExists(TestServers.SFTP_HOME.resolve("mupdest/b.skip")));
        });
    }

    @Test
    void mirrorRemoteToLocal() throws Exception {
        Files.createDirectories(HOME.resolve("mdowndest"));
        Files.createDirectories(TestServers.SFTP_HOME.resolve("mdown/deep"));
        Files.writeString(TestServers.SFTP_HOME.resolve("mdown/deep/c.txt"), "c");
        inFolders("mdowndest", "mdown", w -> {
            press(w, "mirrorDownArrow");
            runMirror(w);
            assertEquals("c", Files.readString(HOME.resolve("mdowndest/deep/c.txt")));
        });
    }

    @Test
    void fileReplacesAFolderOfTheSameNameWhenExtrasAreDeleted() throws Exception {
        Files.createDirectories(HOME.resolve("mrep"));
        Files.createDirectories(TestServers.SFTP_HOME.resolve("mrep/x"));
        Files.writeString(HOME.resolve("mrep/x"), "file");
        Files.writeString(TestServers.SFTP_HOME.resolve("mrep/x/inner.txt"), "old");
        for (String k : new String[] {"k1", "k2", "k3"}) {
            Files.writeString(HOME.resolve("mrep/" + k), k);
            Files.writeString(TestServers.SFTP_HOME.resolve("mrep/" + k), k);
        }
        inFolders("mrep", "mrep", w -> {
            press(w, "mirrorUpArrow");
            TestApp.edt(TestApp.named(w.getContentPane(), JCheckBox.class, "mirrorDeleteExtras")::doClick);
            runMirror(w);
            assertEquals("file", Files.readString(TestServers.SFTP_HOME.resolve("mrep/x")));
        });
    }

    @Test
    void refusesToDeleteEverythingWhenTheSourceListsNothing() throws Exception {
        Files.createDirectories(HOME.resolve("mempty"));
        Files.createDirectories(TestServers.SFTP_HOME.resolve("mfull"));
        Files.writeString(TestServers.SFTP_HOME.resolve("mfull/precious.txt"), "p");
        inFolders("mempty", "mfull", w -> {
            press(w, "mirrorUpArrow");
            TestApp.edt(TestApp.named(w.getContentPane(), JCheckBox.class, "mirrorDeleteExtras")::doClick);
            press(w, "mirrorPreflightButton");
            JDialog d = TestApp.dialog("Mirror — Preflight failed");
            assertTrue(TestApp.text(d.getContentPane()).contains("refusing to delete"));
            TestApp.click(d, "OK");
            assertTrue(Files.exists(TestServers.SFTP_HOME.resolve("mfull/precious.txt")));
        });
    }

    @Test
    void uploadWithManualOffsetMatchingTheServerClockFindsIdenticalFilesUnchanged() throws Exception {
        FileTime local = FileTime.fromMillis(1_700_000_000_000L);
        FileTime server = FileTime.fromMillis(1_700_000_000_000L + 2 * 3_600_000L);
        Files.createDirectories(HOME.resolve("mclock"));
        Files.createDirectories(TestServers.SFTP_HOME.resolve("mclock"));
        Files.setLastModifiedTime(Files.writeString(HOME.resolve("mclock/same.txt"), "same"), local);
        Files.setLastModifiedTime(Files.writeString(TestServers.SFTP_HOME.resolve("mclock/same.txt"), "same"), server);
        inFolders("mclock", "mclock", w -> {
            press(w, "mirrorUpArrow");
            TestApp.click(w.getContentPane(), "Time Offset…");
            JDialog d = TestApp.dialog("Time Offset");
            TestApp.edt(() -> {
                TestApp.peek(d, JComboBox.class, c -> true).setSelectedIndex(1);
                TestApp.peek(d, JSpinner.class, s -> true).setValue(2);
            });
            TestApp.click(d, "OK");
            TestApp.waitFor(() -> !d.isShowing());
            press(w, "mirrorPreflightButton");
            JLabel summary = TestApp.named(w.getContentPane(), JLabel.class, "mirrorReviewSummary");
            TestApp.waitFor(() -> summary.getText().startsWith("0 copy"));
        });
    }
}
