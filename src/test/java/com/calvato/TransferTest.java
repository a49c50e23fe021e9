package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Uploads and downloads between the local pane and FTP or SFTP, as the browser builds the jobs. */
class TransferTest {

    private static final Path HOME = Path.of(System.getProperty("user.home"));

    private static Path localTree(String name) throws Exception {
        Path dir = HOME.resolve(name);
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/inner.txt"), "inner");
        Files.writeString(HOME.resolve(name + ".txt"), "file");
        return dir;
    }

    @Test
    void uploadFileAndFolderWithSubfolderToSftpAndFtp() throws Exception {
        GBrowserWindow w = TestApp.start();
        localTree("upTree");
        for (int protocol : new int[] { TestApp.SFTP, TestApp.FTP }) {
            Path home = protocol == TestApp.SFTP ? TestServers.SFTP_HOME : TestServers.FTP_HOME;
            GBrowserPanelController r = TestApp.connect(w, protocol);
            GBrowserPanelController l = TestApp.local(w);
            TestApp.edt(() -> l.refresh(null));
            TestApp.select(l, "upTree", "upTree.txt");
            TestApp.action(33);
            TestApp.idleAnswering(w, "Replace");
            assertEquals("inner", Files.readString(home.resolve("upTree/sub/inner.txt")));
            assertEquals("file", Files.readString(home.resolve("upTree.txt")));
            TestApp.waitFor(() -> TestApp.row(r, "upTree") >= 0);
        }
    }

    @Test
    void downloadFileAndFolderByMenuAndDrag() throws Exception {
        GBrowserWindow w = TestApp.start();
        for (int protocol : new int[] { TestApp.FTP, TestApp.SFTP }) {
            Path home = protocol == TestApp.SFTP ? TestServers.SFTP_HOME : TestServers.FTP_HOME;
            String name = "down" + protocol;
            Files.createDirectories(home.resolve(name + "/deep"));
            Files.writeString(home.resolve(name + "/deep/d.txt"), "deep");
            Files.writeString(home.resolve(name + ".txt"), "top");
            GBrowserPanelController r = TestApp.connect(w, protocol);
            GBrowserPanelController l = TestApp.local(w);
            TestApp.select(r, name);
            TestApp.action(5);
            TestApp.select(r, name + ".txt");
            TestApp.drag(r, l);
            TestApp.idle(w);
            assertEquals("deep", Files.readString(HOME.resolve(name + "/deep/d.txt")));
            assertEquals("top", Files.readString(HOME.resolve(name + ".txt")));
        }
    }

    @Test
    void uploadOntoExistingFileAnsweredReplaceThenSkipThenCancel() throws Exception {
        GBrowserWindow w = TestApp.start();
        Files.writeString(TestServers.SFTP_HOME.resolve("clash.txt"), "old");
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        GBrowserPanelController l = TestApp.local(w);
        String[] answers = { "Replace", "Skip", "Cancel" };
        String[] expected = { "new0", "new0", "new0" };
        for (int i = 0; i < answers.length; i++) {
            Files.writeString(HOME.resolve("clash.txt"), "new" + i);
            TestApp.edt(() -> l.refresh(null));
            TestApp.idle(w);
            TestApp.select(l, "clash.txt");
            TestApp.action(33);
            TestApp.click(TestApp.dialog("Upload - File Exists"), answers[i]);
            TestApp.idle(w);
            assertEquals(expected[i], Files.readString(TestServers.SFTP_HOME.resolve("clash.txt")));
        }
    }

    @Test
    void downloadWithUnreadableFileAnsweredSkip() throws Exception {
        GBrowserWindow w = TestApp.start();
        Path dir = Files.createDirectories(TestServers.SFTP_HOME.resolve("locked"));
        Files.writeString(dir.resolve("open.txt"), "open");
        Files.writeString(dir.resolve("shut.txt"), "shut");
        Files.setPosixFilePermissions(dir.resolve("shut.txt"), java.util.Set.of());
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        TestApp.select(r, "locked");
        TestApp.action(5);
        TestApp.click(TestApp.dialog("Unreadable Files"), "Skip");
        TestApp.idle(w);
        assertEquals("open", Files.readString(HOME.resolve("locked/open.txt")));
        assertTrue(Files.notExists(HOME.resolve("locked/shut.txt")));
    }

    @Test
    void ftpTransferModeBinaryKeepsBytesAndAsciiConvertsLineEnds() throws Exception {
        GBrowserWindow w = TestApp.start();
        // The FTP test server stores an ASCII upload with its own line ends (LF).
        Files.writeString(HOME.resolve("mode.txt"), "ab\r\ncd\r\nef\r\n");
        TestApp.connect(w, TestApp.FTP);
        GBrowserPanelController l = TestApp.local(w);
        TestApp.edt(() -> l.refresh(null));
        for (int code : new int[] { 17, 18 }) {
            TestApp.focus(w);
            TestApp.action(code);
            TestApp.select(l, "mode.txt");
            TestApp.action(33);
            TestApp.idleAnswering(w, "Replace");
            assertEquals(code == 17 ? 12 : 9, Files.size(TestServers.FTP_HOME.resolve("mode.txt")));
        }
        TestApp.action(19);
    }
}
