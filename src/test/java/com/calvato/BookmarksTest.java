package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkManager;
import com.calvato.gcore.GBookmarkStore;
import com.calvato.gideon.bookmarks.GBookmarkManagerWindow;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.toolbar.GToolbarItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** Bookmarks: the manager window (2), the Bookmarks menu (0) and the files in the data folder. */
class BookmarksTest {

    private static final File DIR = new File(GLocalized.DATA_FOLDER_PATH, "Bookmarks");

    private static GBookmarkManagerWindow manager() {
        TestApp.action(2);
        GBookmarkManagerWindow m = TestApp.find(null, GBookmarkManagerWindow.class, x -> true);
        TestApp.focus(m);
        return m;
    }

    private static void toolbar(GBookmarkManagerWindow m, String name) {
        GToolbarItem b = TestApp.find(m.getContentPane(), GToolbarItem.class,
                t -> t.getAction() != null && name.equals(t.getAction().getValue(Action.NAME)));
        TestApp.edt(b::doClick);
    }

    private static void close(GBookmarkManagerWindow m) {
        TestApp.focus(m);
        TestApp.action(15);
        TestApp.waitFor(() -> !m.isShowing());
    }

    private static int rowOf(JTable t, String name) {
        return TestApp.onEdt(() -> {
            for (int r = 0; r < t.getRowCount(); r++) if (name.equals(((GBookmark) t.getValueAt(r, 0)).getName())) return r;
            return -1;
        });
    }

    @Test
    void newEditOpenFavouriteReloadAndDelete() throws Exception {
        GBrowserWindow w = TestApp.start();
        TestServers.writeClientKey();
        Files.createDirectories(TestServers.SFTP_HOME.resolve("favdir"));

        GBookmarkManagerWindow m = manager();
        GBookmarkManagerWindow first = m;
        JTable list = TestApp.find(m.getContentPane(), JTable.class, t -> true);
        int before = TestApp.onEdt(list::getRowCount);
        toolbar(m, GLocalized.TB_NEWBOOKMARK);
        TestApp.waitFor(() -> list.getRowCount() == before + 1);
        int row = rowOf(list, "Untitled Bookmark");
        TestApp.edt(() -> {
            list.setValueAt("Managed", row, 0);
            TestApp.peek(first.getContentPane(), JComboBox.class, c -> true).setSelectedIndex(1);
        });
        List<JTextComponent> f = TestApp.all(m.getContentPane(), JTextComponent.class).stream()
                .filter(c -> c.getName() != null).toList();
        TestApp.edt(() -> {
            for (JTextComponent c : f) {
                switch (c.getName()) {
                    case "hostnameField" -> c.setText("127.0.0.1");
                    case "usernameField" -> c.setText("keyuser");
                    case "portField" -> c.setText(String.valueOf(TestServers.sftpPort()));
                    default -> c.setText("");
                }
            }
        });
        close(m);

        TestApp.disconnect(w);
        GBrowserPanelController r = TestApp.openBookmark(w, "Managed");
        TestApp.select(r, "favdir");
        TestApp.action(51);

        TestApp.edt(GBookmarkManager::saveBookmarks);
        GBookmark loaded = GBookmarkStore.load(DIR).stream().filter(b -> "Managed".equals(b.getName())).findFirst().get();
        assertEquals("127.0.0.1", loaded.getHostname());
        assertEquals(TestServers.sftpPort(), loaded.getPort());
        assertEquals("keyuser", loaded.getUsername());
        assertTrue(loaded.getFavoritePaths().getJsonArray().toString().contains("/favdir"));

        m = manager();
        JTable list2 = TestApp.find(m.getContentPane(), JTable.class, t -> true);
        TestApp.edt(() -> list2.setRowSelectionInterval(rowOf(list2, "Managed"), rowOf(list2, "Managed")));
        JTabbedPane tabs = TestApp.find(m.getContentPane(), JTabbedPane.class, t -> true);
        TestApp.edt(() -> tabs.setSelectedIndex(1));
        assertTrue(TestApp.onEdt(() -> {
            JTable favs = TestApp.peek((java.awt.Container) tabs.getSelectedComponent(), JTable.class, t -> true);
            return favs.getRowCount() == 1 && String.valueOf(favs.getValueAt(0, 1)).contains("/favdir");
        }));
        toolbar(m, GLocalized.TB_DELETEBOOKMARK);
        TestApp.waitFor(() -> rowOf(list2, "Managed") < 0);
        close(m);
        TestApp.edt(GBookmarkManager::saveBookmarks);
        assertTrue(GBookmarkStore.load(DIR).stream().noneMatch(b -> "Managed".equals(b.getName())));
        TestApp.disconnect(w);
    }
}
