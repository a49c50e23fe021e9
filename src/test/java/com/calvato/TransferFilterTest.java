package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gja.GTransferFilterManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Transfer filters: the list window, and the transfers that skip what they match. */
class TransferFilterTest {

    private static final Path HOME = Path.of(System.getProperty("user.home"));

    /** Adds an enabled "ends with .skip" filter through the Transfer Filters window. */
    @BeforeAll
    static void addFilterInWindow() {
        GBrowserWindow w = TestApp.start();
        TestApp.action(45);
        JTable table = TestApp.named(null, JTable.class, "transferFilterTable");
        int rows = TestApp.onEdt(table::getRowCount);
        TestApp.click(table.getTopLevelAncestor(), GLocalized.ADD_TF);
        TestApp.waitFor(() -> table.getRowCount() == rows + 1);
        TestApp.edt(() -> {
            table.setValueAt("Skip files", rows, 1);
            table.setValueAt("Ends With", rows, 2);
            table.setValueAt(".skip", rows, 3);
        });
        TestApp.edt(() -> table.getTopLevelAncestor().setVisible(false));
        TestApp.focus(w);
    }

    @Test
    void savedListIsWhatTheNextLoadReads() throws Exception {
        TestApp.edt(GTransferFilterManager::saveTransferFilters);
        JsonArray saved = JsonParser.parseString(Files.readString(Path.of(GLocalized.DATA_FOLDER_PATH, "TransferFilters.json"))).getAsJsonArray();
        JsonObject last = saved.get(saved.size() - 1).getAsJsonObject();
        assertEquals("Skip files", last.get("name").getAsString());
        assertEquals(4, last.get("type").getAsInt());
        assertEquals(".skip", last.get("value").getAsString());
        assertTrue(last.get("enabled").getAsBoolean());
        assertEquals(".DS_Store", saved.get(1).getAsJsonObject().get("value").getAsString());
    }

    @Test
    void uploadAndDownloadSkipMatchingFilesInsideFolders() throws Exception {
        GBrowserWindow w = TestApp.start();
        Path up = Files.createDirectories(HOME.resolve("fup"));
        Files.writeString(up.resolve("keep.txt"), "k");
        Files.writeString(up.resolve("drop.skip"), "d");
        Path down = Files.createDirectories(TestServers.SFTP_HOME.resolve("fdown"));
        Files.writeString(down.resolve("keep.txt"), "k");
        Files.writeString(down.resolve("drop.skip"), "d");
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        GBrowserPanelController l = TestApp.local(w);
        TestApp.edt(() -> l.refresh(null));

        TestApp.select(l, "fup");
        TestApp.action(33);
        TestApp.idle(w);
        assertTrue(Files.exists(TestServers.SFTP_HOME.resolve("fup/keep.txt")));
        assertTrue(Files.notExists(TestServers.SFTP_HOME.resolve("fup/drop.skip")));

        TestApp.select(r, "fdown");
        TestApp.action(5);
        TestApp.idle(w);
        assertTrue(Files.exists(HOME.resolve("fdown/keep.txt")));
        assertTrue(Files.notExists(HOME.resolve("fdown/drop.skip")));
    }
}
