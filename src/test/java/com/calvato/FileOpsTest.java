/*
 * Checks file operations on the SFTP test server by writing fixtures straight into SRV, acting
 * through browser actions and their dialogs, and then checking both the pane listing and the
 * server's folder on disk. Dialogs are answered through TestApp helpers. Waits poll until the
 * listing or the file permissions catch up.
 */
package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.getinfo.GGetInfoUIAction;
import com.calvato.gideon.getinfo.GGetInfoWindow;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** File operations on the SFTP test server, through the browser's menu actions and dialogs. */
class FileOpsTest {

    /**
     * The server's root on the local disk, where fixtures are written and results are read
     * directly.
     */
    private static final Path SRV = TestServers.SFTP_HOME;

    @Test
    void newFolderRenameAndDeleteFileAndFolderWithoutShell() throws Exception {
        Files.createDirectories(SRV.resolve("full/inside"));
        Files.writeString(SRV.resolve("full/inside/x.txt"), "x");
        Files.writeString(SRV.resolve("gone.txt"), "g");
        Files.writeString(SRV.resolve("before.txt"), "b");
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);

        // With a root file selected, the new folder must appear in the root, as the disk check
        // confirms.
        TestApp.select(r, "before.txt");
        TestApp.action(11);
        TestApp.answerInput("New Folder", "made");
        TestApp.waitFor(() -> TestApp.row(r, "made") >= 0);
        assertTrue(Files.isDirectory(SRV.resolve("made")));

        TestApp.select(r, "before.txt");
        TestApp.action(20);
        TestApp.answerInput("Rename", "after.txt");
        TestApp.waitFor(() -> TestApp.row(r, "after.txt") >= 0);
        assertEquals("b", Files.readString(SRV.resolve("after.txt")));

        // A non-empty folder and a file are selected together. Both must disappear from the
        // listing and the disk, so the folder goes with its contents.
        TestApp.select(r, "full", "gone.txt");
        TestApp.action(6);
        TestApp.click(TestApp.dialog("Delete"), "Yes");
        TestApp.waitFor(() -> TestApp.row(r, "full") < 0 && TestApp.row(r, "gone.txt") < 0);
        assertTrue(Files.notExists(SRV.resolve("full")) && Files.notExists(SRV.resolve("gone.txt")));
    }

    @Test
    void setPermissionsOfTwoItemsAndGetInfo() throws Exception {
        Files.writeString(SRV.resolve("p1.txt"), "1");
        Files.writeString(SRV.resolve("p2.txt"), "2");
        // Both files start at rw-r--r--, so a later rw------- can only come from the Apply.
        for (String n : new String[] { "p1.txt", "p2.txt" })
            Files.setPosixFilePermissions(SRV.resolve(n), PosixFilePermissions.fromString("rw-r--r--"));
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);

        TestApp.select(r, "p1.txt", "p2.txt");
        TestApp.action(4);
        // The window starts at rwxrwxrwx: clear all but the owner's read and write.
        for (String box : new String[] { "ownerExecute", "groupRead", "groupWrite", "groupExecute",
                "worldRead", "worldWrite", "worldExecute" }) {
            // Boxes are looked up by component name, and each click flips one. Turning off these
            // seven from rwxrwxrwx leaves rw-------.
            JCheckBox b = TestApp.named(null, JCheckBox.class, box);
            TestApp.edt(b::doClick);
        }
        TestApp.click(null, "Apply");
        TestApp.idle(w);
        // The wait polls p2.txt, then p1.txt is checked once, so both selected items must receive
        // the mode.
        TestApp.waitFor(() -> "rw-------".equals(perms(SRV.resolve("p2.txt"))));
        assertEquals("rw-------", perms(SRV.resolve("p1.txt")));

        TestApp.focus(w);
        TestApp.select(r, "p1.txt");
        TestApp.run(new GGetInfoUIAction("Get Info", null));
        GGetInfoWindow info = TestApp.find(null, GGetInfoWindow.class, x -> true);
        JTabbedPane tabs = TestApp.find(info.getContentPane(), JTabbedPane.class, x -> true);
        // Get Info on the remote file must open with two tabs and show the file's name.
        assertEquals(2, tabs.getTabCount());
        assertTrue(TestApp.text(info.getContentPane()).contains("p1.txt"));
        TestApp.edt(info::dispose);
    }

    @Test
    void copyUrlAddFavouriteAndSetHomeFolder() throws Exception {
        Files.createDirectories(SRV.resolve("fav"));
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);

        TestApp.select(r, "fav");
        TestApp.action(16);
        // The copied URL names the host and path and ends with a newline. It is read straight from
        // the system clipboard.
        assertEquals("sftp://127.0.0.1/fav\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        TestApp.action(51);
        // The favourite is checked in the text of the bookmark's JSON array of favourite paths.
        assertTrue(TestApp.onEdt(() -> r.getBookmark().getFavoritePaths().getJsonArray().toString().contains("/fav")));

        // A bookmark named favhost is created before the home path is set. The home path is then
        // read back from the pane's bookmark as /fav.
        TestApp.action(1);
        TestApp.answerInput("Input", "favhost");
        TestApp.action(59);
        assertEquals("/fav", TestApp.onEdt(() -> r.getBookmark().getHomePath()));
    }

    /**
     * Returns an empty string when permissions cannot be read. That never equals the expected
     * mode, so waits keep polling.
     */
    private static String perms(Path p) {
        try {
            return PosixFilePermissions.toString(Files.getPosixFilePermissions(p));
        } catch (Exception e) {
            return "";
        }
    }
}
