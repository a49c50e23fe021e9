package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GLocalized;

import java.io.File;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(1)
class StartTest {

    @Test
    void startOpensBrowserWithHomeFolderAndLoginForm() {
        GBrowserWindow w = TestApp.start();

        assertTrue(new File(GLocalized.DATA_FOLDER_PATH, "TransferFilters.json").isFile());
        TestApp.waitFor(() -> TestApp.local(w).getVirtualCWD() != null);
        assertEquals(new File(System.getProperty("user.home")).getAbsolutePath(),
                TestApp.onEdt(() -> TestApp.local(w).getVirtualCWD().getCompletePath()));
        JComboBox<?> protocol = TestApp.named(TestApp.remote(w).getPanel(), JComboBox.class, "protocolCombo");
        assertTrue(TestApp.onEdt(() -> javax.swing.SwingUtilities.isDescendingFrom(protocol, w)));
    }
}
