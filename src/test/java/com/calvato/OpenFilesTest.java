package com.calvato;

import com.calvato.editor.GEditorWindow;
import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkStore;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GCommonEvents;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Test;

/** Files given on the command line: Gideon hands each one to GCommonEvents.doOpenFile. */
class OpenFilesTest {

    private static final Path HOME = Path.of(System.getProperty("user.home"));

    @Test
    void bookmarkFileOpensItsConnectionAndTextFileOpensAnEditor() throws Exception {
        GBrowserWindow w = TestApp.start();
        TestServers.writeClientKey();
        GBookmark bm = new GBookmark("opened", "127.0.0.1", null, "keyuser", null, TestServers.sftpPort(), 1);
        Path relay = HOME.resolve("opened" + GBookmarkStore.EXT);
        Files.writeString(relay, GBookmarkStore.toJson(bm).toString());
        Path text = Files.writeString(HOME.resolve("arg.txt"), "from the command line\n");
        TestApp.disconnect(w);

        TestApp.later(() -> GCommonEvents.doOpenFile(relay.toFile()));
        TestApp.waitFor(() -> TestApp.connectedTo(TestApp.remote(w), "opened"));
        TestApp.idle(w);

        TestApp.later(() -> GCommonEvents.doOpenFile(new File(text.toString())));
        GEditorWindow ed = TestApp.find(null, GEditorWindow.class, e -> "arg.txt".equals(e.getTitle()));
        RSyntaxTextArea area = TestApp.find(ed.getContentPane(), RSyntaxTextArea.class, a -> true);
        TestApp.waitFor(() -> area.getText().startsWith("from the command line"));
        EditorTest.getInfoShows(ed, "arg.txt");
        TestApp.edt(ed::dispose);
        TestApp.disconnect(w);
    }
}
