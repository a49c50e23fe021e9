package com.calvato;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.toolbar.GActivityToolbarItem;
import com.calvato.gja.GAbstractJobManagerListener;
import com.calvato.gja.GJobDescription;
import com.calvato.gja.GJobManagerEvent;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Cancelling the running job (7) and the Activity popover. */
class ActivityTest {

    @Test
    void cancelRunningDownloadThenActivityListsAndClears() throws Exception {
        long size = 4L << 30;
        try (RandomAccessFile f = new RandomAccessFile(TestServers.SFTP_HOME.resolve("big.bin").toFile(), "rw")) {
            f.setLength(size);
        }
        GBrowserWindow w = TestApp.start();
        GBrowserPanelController r = TestApp.connect(w, TestApp.SFTP);
        TestApp.select(r, "big.bin");
        TestApp.action(5);
        TestApp.waitFor(() -> {
            GJobDescription jd = w.getJobManager().getTransferQueue().getKeyJob();
            return jd != null && jd.getJobStatus().getBytesTransferred() > 0;
        });
        // Another job of the window (a refresh of the local pane) ends while the download runs;
        // Cancel stays usable and then stops the download.
        AtomicBoolean refreshed = new AtomicBoolean();
        GAbstractJobManagerListener ended = new GAbstractJobManagerListener() {
            @Override public void jm_jobCompleted(GJobManagerEvent e) { refreshed.set(true); }
        };
        TestApp.edt(() -> w.getJobManager().addStatusListener(ended));
        TestApp.edt(() -> TestApp.local(w).refresh(null));
        TestApp.waitFor(refreshed::get);
        TestApp.edt(() -> w.getJobManager().removeStatusListener(ended));
        assertTrue(TestApp.onEdt(() -> w.getJobManager().getTransferQueue().getKeyJob() != null));
        TestApp.action(7);
        TestApp.idle(w);
        Path local = Path.of(System.getProperty("user.home"), "big.bin");
        assertTrue(!Files.exists(local) || Files.size(local) < size);

        GActivityToolbarItem activity = TestApp.find(w.getContentPane(), GActivityToolbarItem.class, a -> true);
        TestApp.edt(activity::doClick);
        JLabel entry = TestApp.find(null, JLabel.class,
                l -> "activityHeaderLabel".equals(l.getName()) && l.getText().contains("big.bin"));
        TestApp.click(entry.getTopLevelAncestor() instanceof java.awt.Container c ? c : null, GLocalized.AP_CLEAR);
        TestApp.waitFor(() -> TestApp.peek(null, JLabel.class,
                l -> "activityHeaderLabel".equals(l.getName()) && l.getText().contains("big.bin")) == null);
        TestApp.edt(activity::doClick);
        Files.deleteIfExists(local);
        Files.deleteIfExists(TestServers.SFTP_HOME.resolve("big.bin"));
    }
}
