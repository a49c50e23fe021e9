package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GTemporaryFileItem;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GCommonEvents;
import com.calvato.gideon.core.GLocalized;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Quitting, which ends the program: this class runs last. */
@Order(Integer.MAX_VALUE)
class QuitTest {

    @Test
    void quitSavesBookmarksAndFiltersLogsOutAndCleansOnlyItsTempFiles() throws Exception {
        GBrowserWindow w = TestApp.start();
        TestApp.connect(w, TestApp.SFTP);
        TestApp.action(1);
        TestApp.answerInput("Input", "atquit");
        Path filters = Path.of(GLocalized.DATA_FOLDER_PATH, "TransferFilters.json");
        Path bookmark = Path.of(GLocalized.DATA_FOLDER_PATH, "Bookmarks", "atquit.relay");
        TestApp.idle(w);
        Files.deleteIfExists(filters);
        Files.deleteIfExists(bookmark);
        Path other = Files.writeString(Path.of(System.getProperty("java.io.tmpdir"), "other-program.txt"), "x");
        File mine = new GTemporaryFileItem("tmp").getOriginalFile();
        Files.writeString(mine.toPath(), "temp");
        assertTrue(!GConnection.openConnections().isEmpty());

        // The quit sequence of GCommonEvents.doQuit, with an exit that leaves the test JVM running.
        TestApp.edt(() -> GCommonEvents.performShutdown(() -> {}));
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("shutdown-watchdog")) t.interrupt();

        assertTrue(Files.exists(bookmark));
        assertTrue(Files.exists(filters));
        assertEquals(0, GConnection.openConnections().size());
        assertTrue(Files.exists(other));
        assertTrue(!mine.exists());
    }
}
