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
}
