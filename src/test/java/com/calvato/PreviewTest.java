package com.calvato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.toolbar.GToolbarItem;
import com.calvato.gideon.widgets.GPreviewWindow;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.Action;

import org.junit.jupiter.api.Test;

/** File > Preview (36) of a remote image, and its "Save Local Copy". */
class PreviewTest {

    @Test
    void previewedImageIsSavedIntoTheChosenFolderUnderItsName() throws Exception {
        Path image = TestServers.SFTP_HOME.resolve("photo.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", image.toFile());
        Path folder = Files.createDirectories(Path.of(System.getProperty("user.home"), "saved-previews"));
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        TestApp.select(r, "photo.png");
        TestApp.action(36);
        GPreviewWindow preview = TestApp.find(null, GPreviewWindow.class, p -> p.getTitle().contains("photo.png"));
        GToolbarItem save = TestApp.find(preview.getContentPane(), GToolbarItem.class,
                t -> t.getAction() != null && GLocalized.SAVELOCALCOPY.equals(t.getAction().getValue(Action.NAME)));
        TestApp.idle(w);
        TestApp.later(save::doClick);
        EditorTest.choose(folder.toFile());
        TestApp.waitFor(() -> Files.isRegularFile(folder.resolve("photo.png")));
        assertArrayEquals(Files.readAllBytes(image), Files.readAllBytes(folder.resolve("photo.png")));
        TestApp.edt(preview::dispose);
    }
}
