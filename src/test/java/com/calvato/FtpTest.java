package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class FtpTest {

    @Test
    void connectWithPasswordListsHomeFolder() throws Exception {
        Files.writeString(TestServers.FTP_HOME.resolve("hello.txt"), "hi");
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = TestApp.login(w, TestApp.FTP, "127.0.0.1", TestServers.ftpPort(), "user", "pw", "No");
        TestApp.waitFor(() -> TestApp.row(r, "hello.txt") >= 0);
        TestApp.action(8);
        TestApp.idle(w);
    }
}
