/*
 * Exercises the text editor window opened from the browser. Files are written to the user home or
 * the SFTP server root, opened through edit, changed in the RSyntaxTextArea and saved. The file on
 * disk is then polled through read until it holds the expected text. The static helpers edit,
 * area, localWith, choose, read and getInfoShows are shared by the tests and work on a browser
 * window started by TestApp.start. Tests finish by disposing the editor window on the event
 * thread.
 */
package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.editor.GEditorWindow;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.find.GInlineFindBar;
import com.calvato.gideon.getinfo.GGetInfoUIAction;
import com.calvato.gideon.getinfo.GGetInfoWindow;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Test;

/** The text editor window, opened from the browser as File > Edit and File > New File do. */
class EditorTest {

    private static final Path HOME = Path.of(System.getProperty("user.home"));

    /** Opens the named file of the pane in the editor (File > Edit) and waits for its text. */
    static GEditorWindow edit(GBrowserWindow w, GBrowserPanelController pane, String name) {
        // The browser window is focused before selecting and running the action, so the action is
        // handled by the browser with this pane's selection.
        TestApp.focus(w);
        TestApp.select(pane, name);
        TestApp.action(37);
        // The editor is matched by a title equal to the file name and a file item that is already
        // set.
        GEditorWindow ed = TestApp.find(null, GEditorWindow.class, e -> e.getTitle().equals(name) && e.getFileItem() != null);
        // Either condition ends the wait, so an empty file does not keep it waiting.
        TestApp.waitFor(() -> ed.getFocusedEditor().getText().length() > 0 || ed.getFileItem() != null);
        // Focusing the editor directs later TestApp.action calls to it.
        TestApp.focus(ed);
        return ed;
    }

    /**
     * Returns the first RSyntaxTextArea found in the editor's content pane.
     */
    static RSyntaxTextArea area(GEditorWindow ed) {
        return TestApp.find(ed.getContentPane(), RSyntaxTextArea.class, a -> true);
    }

    /**
     * Writes the file into HOME, refreshes the local pane and waits for its row, so edit can
     * select it right away.
     */
    static GBrowserPanelController localWith(GBrowserWindow w, String name, String text) throws Exception {
        Files.writeString(HOME.resolve(name), text);
        GBrowserPanelController l = TestApp.local(w);
        TestApp.edt(() -> l.refresh(null));
        TestApp.waitFor(() -> TestApp.row(l, name) >= 0);
        return l;
    }

    @Test
    void editLocalFileClickUndoAndSave() throws Exception {
        GBrowserWindow w = TestApp.start();
        GEditorWindow ed = edit(w, localWith(w, "ed.txt", "hello\n"), "ed.txt");
        RSyntaxTextArea a = area(ed);
        TestApp.edt(() -> {
            // A synthetic left-button press comes before the edits. The two inserts at offset 0
            // give YXhello. The next action must leave Xhello, removing only the later Y, so each
            // insert is its own step.
            a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            a.insert("X", 0);
            a.insert("Y", 0);
        });
        assertEquals("YXhello\n", TestApp.onEdt(a::getText));
        TestApp.action(38);
        assertEquals("Xhello\n", TestApp.onEdt(a::getText));
        // After the save action the file on disk must hold the edited text. read returns null
        // until the file can be read, so the wait keeps polling.
        TestApp.action(40);
        TestApp.waitFor(() -> "Xhello\n".equals(read(HOME.resolve("ed.txt"))));
        TestApp.edt(ed::dispose);
    }

    @Test
    void editRemoteFileOverSftpAndSaveItBack() throws Exception {
        Files.writeString(TestServers.SFTP_HOME.resolve("remote.txt"), "far\n");
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        GEditorWindow ed = edit(w, r, "remote.txt");
        RSyntaxTextArea a = area(ed);
        // The remote text loads after the window opens. The area must hold the server text and be
        // editable before the insert is made.
        TestApp.waitFor(() -> a.getText().equals("far\n") && a.isEditable());
        TestApp.edt(() -> a.insert("so ", 0));
        TestApp.action(40);
        // The save goes back over SFTP, so the check reads the file in the server's root on disk.
        TestApp.waitFor(() -> "so far\n".equals(read(TestServers.SFTP_HOME.resolve("remote.txt"))));
        TestApp.edt(ed::dispose);
    }

    @Test
    void saveAsAndSaveACopyAs() throws Exception {
        GBrowserWindow w = TestApp.start();
        Path as = Files.createDirectories(HOME.resolve("saveas"));
        Path copy = Files.createDirectories(HOME.resolve("savecopy"));
        GEditorWindow ed = edit(w, localWith(w, "orig.txt", "one\n"), "orig.txt");
        RSyntaxTextArea a = area(ed);
        TestApp.edt(() -> a.insert("0", 0));
        // The first save goes to savecopy through the chooser. The assertion then checks that the
        // editor still points at the original path.
        TestApp.action(42);
        choose(copy.toFile());
        TestApp.waitFor(() -> "0one\n".equals(read(copy.resolve("orig.txt"))));
        assertEquals(HOME.resolve("orig.txt").toString(), TestApp.onEdt(() -> ed.getFileItem().getCompletePath()));

        // The second save moves the editor to saveas/orig.txt. HOME/orig.txt must keep its first
        // content, one, without the inserted 0.
        TestApp.action(41);
        choose(as.toFile());
        TestApp.waitFor(() -> "0one\n".equals(read(as.resolve("orig.txt"))));
        assertEquals(as.resolve("orig.txt").toString(), TestApp.onEdt(() -> ed.getFileItem().getCompletePath()));
        assertEquals("one\n", read(HOME.resolve("orig.txt")));
        TestApp.edt(ed::dispose);
    }

    @Test
    void closingWithChangesAnsweredCancelKeepsWindowAndText() throws Exception {
        GBrowserWindow w = TestApp.start();
        GEditorWindow ed = edit(w, localWith(w, "keep.txt", "keep\n"), "keep.txt");
        RSyntaxTextArea a = area(ed);
        TestApp.edt(() -> a.insert("!", 0));
        // Closing with an unsaved edit brings up the Unsaved Changes dialog. After Cancel, the
        // window must stay displayable and keep the ! insert. The 300 ms sleep gives the window
        // time to close if it were going to.
        TestApp.action(15);
        TestApp.click(TestApp.dialog("Unsaved Changes"), "Cancel");
        TestApp.sleep(300);
        assertTrue(TestApp.onEdt(ed::isDisplayable));
        assertEquals("!keep\n", TestApp.onEdt(a::getText));
        TestApp.edt(ed::dispose);
    }

    @Test
    void replaceAllEndsWithEveryMatchReplaced() throws Exception {
        GBrowserWindow w = TestApp.start();
        GEditorWindow ed = edit(w, localWith(w, "rep.txt", "a b a\nA\n"), "rep.txt");
        // Opens the inline find bar. Clicking the arrow button expands it, which is detected when
        // the bar holds two text fields.
        TestApp.action(43);
        GInlineFindBar bar = TestApp.find(ed.getContentPane(), GInlineFindBar.class, b -> true);
        TestApp.click(bar, "\u25B6");
        TestApp.waitFor(() -> TestApp.all(bar, JTextField.class).size() == 2);
        List<JTextField> fields = TestApp.all(bar, JTextField.class);
        // Field 0 is the search text and field 1 the replacement. The capital A also becomes aa,
        // so the search here ignores case: a b a and A turn into aa b aa and aa.
        TestApp.edt(() -> { fields.get(0).setText("a"); fields.get(1).setText("aa"); });
        TestApp.click(bar, "All");
        TestApp.waitFor(() -> area(ed).getText().equals("aa b aa\naa\n"));
        // An empty replacement then deletes every match, leaving only the spaces and newlines.
        TestApp.edt(() -> fields.get(1).setText(""));
        TestApp.click(bar, "All");
        TestApp.waitFor(() -> area(ed).getText().equals(" b \n\n"));
        TestApp.edt(ed::dispose);
    }

    @Test
    void fileThatCannotBeReadOpensReadOnlyWithAnError() throws Exception {
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController l = localWith(w, "bad.txt", "");
        // The file is rewritten after its row is listed. The trailing 0xff byte is not valid
        // UTF-8, so reading it must fail and show an error naming the file.
        Files.write(HOME.resolve("bad.txt"), new byte[] {'o', 'k', (byte) 0xff});
        TestApp.focus(w);
        TestApp.select(l, "bad.txt");
        TestApp.action(37);
        JDialog d = TestApp.dialog("Error");
        assertTrue(TestApp.text(d.getContentPane()).contains("bad.txt"));
        TestApp.click(d, "OK");
        // After the error is dismissed, the editor is still there, but its area must be empty and
        // not editable.
        GEditorWindow ed = TestApp.find(null, GEditorWindow.class, e -> e.getTitle().equals("bad.txt"));
        TestApp.waitFor(() -> !area(ed).isEditable() && area(ed).getText().isEmpty());
        TestApp.edt(ed::dispose);
    }

    /** Get Info from the editor (File > Properties) opens on the edited file. */
    static void getInfoShows(GEditorWindow ed, String text) {
        // The action runs with the editor focused, so Get Info opens on the edited file. Its text
        // must contain the given name or folder before the window is disposed.
        TestApp.focus(ed);
        TestApp.run(new GGetInfoUIAction("Get Info", null));
        GGetInfoWindow info = TestApp.find(null, GGetInfoWindow.class, x -> true);
        assertTrue(TestApp.text(info.getContentPane()).contains(text));
        TestApp.edt(info::dispose);
    }

    @Test
    void getInfoFromTheEditorOpensAlsoAfterSaveAs() throws Exception {
        GBrowserWindow w = TestApp.start();
        Path as = Files.createDirectories(HOME.resolve("infoas"));
        GEditorWindow ed = edit(w, localWith(w, "info.txt", "i\n"), "info.txt");
        getInfoShows(ed, "info.txt");
        TestApp.focus(ed);
        TestApp.action(41);
        choose(as.toFile());
        // Polls because the file item only changes once the save as has finished.
        TestApp.waitFor(() -> as.resolve("info.txt").toString().equals(ed.getFileItem().getCompletePath()));
        // After save as, Get Info must show the new folder.
        getInfoShows(ed, as.toString());
        TestApp.edt(ed::dispose);
    }

    @Test
    void newFileSavedIntoRemoteFolder() throws Exception {
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        // Selects the first entry of the remote folder before the new-file action. An empty folder
        // leaves an empty name to select.
        TestApp.select(r, TestApp.onEdt(() -> r.getVirtualCWD().getChildCount() > 0
                ? r.getVirtualCWD().getChild(0).getName() : ""));
        TestApp.action(58);
        GEditorWindow ed = TestApp.find(null, GEditorWindow.class, e -> "Untitled".equals(e.getTitle()));
        TestApp.focus(ed);
        TestApp.edt(() -> area(ed).setText("brand new\n"));
        // The untitled editor has no path, so saving asks for a name in the New File input. The
        // file must then land on the server and appear in the remote listing.
        TestApp.action(40);
        TestApp.answerInput("New File", "fresh.txt");
        TestApp.waitFor(() -> "brand new\n".equals(read(TestServers.SFTP_HOME.resolve("fresh.txt"))));
        TestApp.waitFor(() -> TestApp.row(r, "fresh.txt") >= 0);
        getInfoShows(ed, "fresh.txt");
        TestApp.edt(ed::dispose);
    }

    /** Picks the folder in the showing file chooser and approves it. */
    static void choose(File dir) {
        // Takes the chooser that is showing and approves it in a queued task. The call returns at
        // once and callers poll for the result.
        JFileChooser fc = TestApp.find(null, JFileChooser.class, c -> true);
        TestApp.later(() -> { fc.setSelectedFile(dir); fc.approveSelection(); });
    }

    /**
     * Returns null on any read failure, such as a file not written yet, which keeps waitFor
     * polling.
     */
    static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (Exception e) {
            return null;
        }
    }
}
