package com.calvato.gcore;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Watches a single local folder for OS-level filesystem changes using a
 * virtual thread and callbacks the Swing EDT via invokeLater.
 */
public class GLocalFolderWatcher {

    /**
     * Listener interface for folder content changes.
     */
    public interface Listener {
        /**
         * Called on the EDT when local folder contents change.
         * @param changedNames names of the entries that changed
         */
        void folderContentsChanged(List<String> changedNames);
    }

    private WatchService watchService;
    private Thread watchThread;
    private volatile boolean running = false;
    private Listener listener;

    public GLocalFolderWatcher(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts watching the given folder item, cancelling any prior watch.
     * @param folderItem the folder to watch
     */
    public void watch(GFileItem folderItem) {
        // Stopping first keeps at most one watch service and thread. A null item, missing path or
        // non-directory then leaves nothing watched.
        stop();
        if (folderItem == null || folderItem.getCompletePath() == null) return;

        Path dir = Path.of(folderItem.getCompletePath());
        if (!Files.isDirectory(dir)) return;

        try {
            watchService = FileSystems.getDefault().newWatchService();
            dir.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
            running = true;
            final WatchService ws = watchService;
            watchThread = Thread.ofVirtual().name("folder-watch").start(() -> {
                while (running) {
                    try {
                        // Blocks until an event arrives. Closing the service in stop() makes this
                        // throw ClosedWatchServiceException, which ends the loop.
                        WatchKey key = ws.take();
                        // First batch
                        List<WatchEvent<?>> events = key.pollEvents();
                        ArrayList<String> names = new ArrayList<>();
                        for (WatchEvent<?> event : events) {
                            Path ctx = (Path) event.context();
                            if (ctx != null) {
                                String name = ctx.toString();
                                if (!names.contains(name)) names.add(name);
                            }
                        }
                        // Without reset the key is not queued again, so later changes in the
                        // directory would not be reported.
                        key.reset();

                        // Debounce window — collect any rapid follow-up events
                        Thread.sleep(500);
                        WatchKey extra;
                        while ((extra = ws.poll()) != null) {
                            for (WatchEvent<?> event : extra.pollEvents()) {
                                Path ctx = (Path) event.context();
                                if (ctx != null) {
                                    String name = ctx.toString();
                                    if (!names.contains(name)) names.add(name);
                                }
                            }
                            extra.reset();
                        }

                        if (!names.isEmpty()) {
                            // A new list is built on each pass, so the list handed to the EDT is
                            // not changed afterwards.
                            SwingUtilities.invokeLater(() -> {
                                if (listener != null)
                                    listener.folderContentsChanged(names);
                            });
                        }
                    } catch (ClosedWatchServiceException ignored) {
                        break;
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
            });
        } catch (IOException e) {
            // Watch service not available — report and carry on without watching
            System.err.println("GLocalFolderWatcher: failed to watch " + dir + " — " + e.getMessage());
        }
    }

    /**
     * Stops watching and releases resources.
     */
    public void stop() {
        // Cleared before closing so the loop does not go round again after the close.
        running = false;
        if (watchService != null) {
            try { watchService.close(); } catch (IOException ignored) {}
            watchService = null;
        }
        if (watchThread != null) {
            // The interrupt wakes the thread if it is in the debounce sleep.
            watchThread.interrupt();
            watchThread = null;
        }
    }
}
