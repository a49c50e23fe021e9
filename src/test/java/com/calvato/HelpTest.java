/*
 * Checks the Help menu actions. The diagnostics export must write a zip to the temp folder, and
 * the About box must lay out its version label. Help home must hand its URL to a GLinkOpener that
 * is swapped in for the test instead of a real browser.
 */
package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gideon.actions.GHelpAction;
import com.calvato.gideon.core.GLinkOpener;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.widgets.GAboutBox;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** The Help menu: export diagnostics (56), About (27), Help home (26). */
class HelpTest {

    @Test
    void exportDiagnosticsWritesAZipWithTheLogs() throws Exception {
        TestApp.start();
        // The zip goes to a fixed name in java.io.tmpdir and must contain an entry whose name
        // includes log.
        File zip = new File(System.getProperty("java.io.tmpdir"), "diag.zip");
        TestApp.action(56);
        JFileChooser fc = TestApp.find(null, JFileChooser.class, c -> true);
        TestApp.later(() -> { fc.setSelectedFile(zip); fc.approveSelection(); });
        // The Message dialog is dismissed before the zip is opened, so the export has reported
        // back first.
        TestApp.click(TestApp.dialog("Message"), "OK");
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(z.stream().anyMatch(e -> e.getName().contains("log")));
        }
    }

    @Test
    void aboutOpensAndHelpHomeHandsItsUrlToTheBrowser() {
        com.calvato.gideon.browser.GBrowserWindow w = TestApp.start();
        TestApp.action(27);
        GAboutBox about = TestApp.find(null, GAboutBox.class, a -> true);
        JLabel version = TestApp.find(about.getContentPane(), JLabel.class, l -> GLocalized.VERSION.equals(l.getText()));
        // A positive width shows the label was laid out, not only created.
        assertTrue(TestApp.onEdt(version::getWidth) > 0);
        TestApp.edt(about::dispose);
        TestApp.focus(w);

        AtomicReference<String> opened = new AtomicReference<>();
        // The stub records the URL instead of opening anything. The finally block resets the
        // opener by passing null.
        GLinkOpener.setForTesting(new GLinkOpener() {
            @Override public void openUrl(String url) { opened.set(url); }
            @Override public void openMail(String mailtoUri) { }
        });
        try {
            TestApp.action(26);
            TestApp.waitFor(() -> opened.get() != null);
            assertEquals(GHelpAction.HOME_URL, opened.get());
        } finally {
            GLinkOpener.setForTesting(null);
        }
    }
}
