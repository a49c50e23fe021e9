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

    /**
     * Adds three filters through the Transfer Filters window: one left as Add makes it, a
     * "matches skipdir" folder filter and an enabled "ends with .skip" filter.
     */
    @BeforeAll
    static void addFilterInWindow() {
        GBrowserWindow w = TestApp.start();
        TestApp.action(45);
        JTable table = TestApp.named(null, JTable.class, "transferFilterTable");
        int rows = TestApp.onEdt(table::getRowCount);
        for (int i = 1; i <= 3; i++) {
            int n = rows + i;
            TestApp.click(table.getTopLevelAncestor(), GLocalized.ADD_TF);
            TestApp.waitFor(() -> table.getRowCount() == n);
        }
        TestApp.edt(() -> {
            table.setValueAt("Matches", rows + 1, 2);
            table.setValueAt("skipdir", rows + 1, 3);
            table.setValueAt("Skip files", rows + 2, 1);
            table.setValueAt("Ends With", rows + 2, 2);
            table.setValueAt(".skip", rows + 2, 3);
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

    /** A tree with a kept file, a skipped file, a kept subfolder and a filtered folder. */
    private static void tree(Path dir) throws Exception {
        Files.createDirectories(dir.resolve("sub"));
        Files.createDirectories(dir.resolve("skipdir"));
        Files.writeString(dir.resolve("keep.txt"), "k");
        Files.writeString(dir.resolve("drop.skip"), "d");
        Files.writeString(dir.resolve("sub/b.txt"), "b");
        Files.writeString(dir.resolve("skipdir/inner.txt"), "i");
    }

    /** What arrived: the kept file and subfolder, nothing the filters match. */
    private static void filtered(Path dir) throws Exception {
        assertEquals("k", Files.readString(dir.resolve("keep.txt")));
        assertEquals("b", Files.readString(dir.resolve("sub/b.txt")));
        assertTrue(Files.notExists(dir.resolve("drop.skip")));
        assertTrue(Files.notExists(dir.resolve("skipdir")));
    }

    @Test
    void uploadAndDownloadSkipMatchingFilesAndFoldersInsideFolders() throws Exception {
        GBrowserWindow w = TestApp.start();
        tree(HOME.resolve("fup"));
        tree(TestServers.SFTP_HOME.resolve("fdown"));
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        GBrowserPanelController l = TestApp.local(w);
        TestApp.edt(() -> l.refresh(null));

        TestApp.select(l, "fup");
        TestApp.action(33);
        TestApp.idle(w);
        filtered(TestServers.SFTP_HOME.resolve("fup"));

        TestApp.select(r, "fdown");
        TestApp.action(5);
        TestApp.idle(w);
        filtered(HOME.resolve("fdown"));
    }
}
