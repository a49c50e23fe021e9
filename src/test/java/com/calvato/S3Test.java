package com.calvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.testing.s3mock.junit5.S3MockExtension;
import com.calvato.gcore.GBookmarkManager;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserPanelListenerInterface;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GLocalized;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;

/** S3 through the login form's S3 panel, against S3Mock on 127.0.0.1. */
class S3Test {

    private static final Path HOME = Path.of(System.getProperty("user.home"));

    @RegisterExtension
    static final S3MockExtension S3 = S3MockExtension.builder().silent().withSecureConnection(false)
            .withInitialBuckets("b").withRootFolder(Path.of(System.getProperty("java.io.tmpdir"), "s3mock").toString()).build();

    private static boolean exists(S3Client s3, String key) {
        return s3.listObjectsV2(ListObjectsV2Request.builder().bucket("b").prefix(key).build()).keyCount() > 0;
    }

    /** Fills the S3 panel of the login form, connects, and answers Yes to saving the secret. */
    private static GBrowserPanelController connect(GBrowserWindow w) throws Exception {
        TestApp.disconnect(w);
        GBrowserPanelController r = TestApp.remote(w);
        JComboBox<?> protocol = TestApp.named(r.getPanel(), JComboBox.class, "protocolCombo");
        TestApp.edt(() -> protocol.setSelectedIndex(3));
        List<JTextComponent> f = TestApp.all(r.getPanel(), JTextComponent.class);
        // bucket, access key, secret key, region, endpoint, initial path
        TestApp.edt(() -> {
            f.get(0).setText("b");
            f.get(1).setText("AKIATEST");
            f.get(2).setText("secret");
            f.get(3).setText("us-east-1");
            f.get(4).setText(S3.getServiceEndpoint());
            f.get(5).setText("conn/");
        });
        CountDownLatch connected = new CountDownLatch(1);
        GBrowserPanelListenerInterface l = new GBrowserPanelListenerInterface() {
            @Override public void bpl_connected(GBrowserPanelController c) { connected.countDown(); }
        };
        TestApp.edt(() -> r.addBrowserPanelListener(l));
        TestApp.click(r.getPanel(), "Connect");
        TestApp.click(TestApp.dialog("Save Password"), "Yes");
        assertTrue(connected.await(30, TimeUnit.SECONDS));
        TestApp.edt(() -> r.removeBrowserPanelListener(l));
        TestApp.idle(w);
        return r;
    }

    @Test
    void s3ConnectListTransferEditAndTemporaryLink() throws Exception {
        S3Client s3 = S3.createS3ClientV2();
        s3.putObject(b -> b.bucket("b").key("docs/sub/deep.txt"), RequestBody.fromString("deep"));
        s3.putObject(b -> b.bucket("b").key("top.txt"), RequestBody.fromString("top"));
        for (String k : List.of("conn/one.txt", "conn/two.txt", "conn/dir/three.txt"))
            s3.putObject(b -> b.bucket("b").key(k), RequestBody.fromString(k));
        Files.createDirectories(HOME.resolve("s3up/in"));
        Files.writeString(HOME.resolve("s3up/in/f.txt"), "folder file");
        Files.writeString(HOME.resolve("s3file.txt"), "single");

        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = connect(w);
        assertTrue(TestApp.onEdt(() -> GBookmarkManager.hasStoredPassword(r.getBookmark())));
        // The login's Remote Path "conn/" opens that folder; ".." leads to the bucket's top.
        TestApp.waitFor(() -> TestApp.row(r, "one.txt") >= 0 && TestApp.row(r, "two.txt") >= 0 && TestApp.row(r, "dir") >= 0);
        assertTrue(TestApp.row(r, "top.txt") < 0);
        TestApp.clickRow(r, "..", 2, false);
        TestApp.waitFor(() -> TestApp.row(r, "docs") >= 0 && TestApp.row(r, "top.txt") >= 0);
        TestApp.clickRow(r, "docs", 2, false);
        TestApp.waitFor(() -> TestApp.row(r, "sub") >= 0);
        TestApp.clickRow(r, "..", 2, false);
        TestApp.waitFor(() -> TestApp.row(r, "top.txt") >= 0);

        GBrowserPanelController l = TestApp.local(w);
        TestApp.edt(() -> l.refresh(null));
        TestApp.select(l, "s3up", "s3file.txt");
        TestApp.action(33);
        TestApp.idle(w);
        assertTrue(exists(s3, "s3up/in/f.txt") && exists(s3, "s3file.txt"));

        TestApp.edt(() -> r.refresh(null));
        TestApp.select(r, "top.txt");
        TestApp.action(5);
        TestApp.idle(w);
        assertEquals("top", Files.readString(HOME.resolve("top.txt")));

        TestApp.action(11);
        TestApp.answerInput("New Folder", "made");
        TestApp.waitFor(() -> TestApp.row(r, "made") >= 0);

        TestApp.select(r, "s3file.txt");
        TestApp.action(20);
        TestApp.answerInput("Rename", "renamed.txt");
        TestApp.waitFor(() -> TestApp.row(r, "renamed.txt") >= 0);
        assertTrue(exists(s3, "renamed.txt"));

        TestApp.select(r, "docs");
        TestApp.action(6);
        TestApp.click(TestApp.dialog("Delete"), "Yes");
        TestApp.waitFor(() -> TestApp.row(r, "docs") < 0);
        assertTrue(!exists(s3, "docs/"));

        TestApp.clickRow(r, "renamed.txt", 1, true);
        JPopupMenu menu = TestApp.find(null, JPopupMenu.class, m -> true);
        JMenuItem link = TestApp.find(menu, JMenuItem.class, i -> GLocalized.COPY_TEMP_LINK.equals(i.getText()));
        TestApp.later(link::doClick);
        TestApp.click(TestApp.dialog(GLocalized.COPY_TEMP_LINK), "OK");
        TestApp.waitFor(() -> clipboard() != null && clipboard().startsWith("http"));
        HttpResponse<String> got = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(clipboard().trim())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("single", got.body());
        TestApp.disconnect(w);
    }

    private static String clipboard() {
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }
}
