package com.calvato.gideon.mirroring;

import com.calvato.gcore.GAuditLog;
import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GTransferProgressListener;
import com.calvato.gja.GJobPlugin;
import com.calvato.gja.GTransferFilterManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Runs a mirror: enumerates both sides, diffs them into a plan, and executes it. */
public final class GMirrorEngine {

    /** Artificial pause (ms) after each copied item. 0 (default) = no delay.
     *  Set via -Drelaysftp.mirror.copyDelayMs. */
    private final long copyDelayMs = Long.getLong("relaysftp.mirror.copyDelayMs", 0L);

    /**
     * Minimum number of paired regular files with equal size required before a clock offset is trusted at all.
     */
    static final int MIN_OFFSET_SAMPLES = 3;

    /**
     * Enumerates both sides and produces a diff plan without transferring anything.
     */
    public GMirrorPlan scan(GMirrorSpec spec) throws GConnectionException {
        // Shared by both sides and keyed by relative path, so a path filtered on master and
        // replica counts once.
        Set<String> filtered = new LinkedHashSet<>();
        Map<String, GMirrorEntry> master = enumerate(spec.masterConn, spec.masterRoot,
                spec.applyTransferFilters, filtered);
        Map<String, GMirrorEntry> replica = enumerate(spec.replicaConn, spec.replicaRoot,
                spec.applyTransferFilters, filtered);
        // The offset must be set before diff, because withinModifiedWindow subtracts it. It is
        // written into the spec, so later diffs with the same spec reuse it.
        if (spec.clockOffsetAuto) {
            spec.clockOffsetMillis = measureClockOffset(master, replica);
        }
        GMirrorPlan plan = diff(master, replica, spec);
        plan.setFilteredCount(filtered.size());
        return plan;
    }

    /**
     * Recursively lists a root into a path-keyed map of regular files and directories.
     */
    private Map<String, GMirrorEntry> enumerate(GConnection conn, GFileItem root,
                                                boolean applyFilters, Set<String> filtered) throws GConnectionException {
        Map<String, GMirrorEntry> map = new LinkedHashMap<>();
        walk(conn, root, "", map, applyFilters, filtered);
        return map;
    }

    private void walk(GConnection conn, GFileItem folder, String prefix,
                      Map<String, GMirrorEntry> map, boolean applyFilters, Set<String> filtered) throws GConnectionException {
        // Folders that were already listed reuse their cached children instead of going back to
        // the server.
        if (!folder.hasBeenListed()) {
            conn.list(folder);
        }
        for (int i = 0; i < folder.getChildCount(); i++) {
            GFileItem c = folder.getChild(i);
            String n = c.getName();
            if (n == null || n.equals(".") || n.equals("..")) {
                continue;
            }
            if (c.getFileType() == GFileItem.G_LINK) {
                // Symlinks are skipped (not followed, not included)
                continue;
            }
            // Keys are always '/'-joined whatever the side's separator, and have no leading slash:
            // "a", then "a/b".
            String rel = prefix.isEmpty() ? n : prefix + "/" + n;
            if (applyFilters && GTransferFilterManager.matchesFilter(c)) {
                // A filtered folder is not descended into, so nothing beneath it is listed either.
                filtered.add(rel); // user-filtered items are out of scope: not listed, not diffed, not deleted
                continue;
            }
            // A folder's entry is put before any of its children's entries.
            map.put(rel, new GMirrorEntry(rel, c.getIsDir(), c.getRawSize(), mtimeOf(c), c, c.getDigest()));
            if (c.getIsDir()) {
                walk(conn, c, rel, map, applyFilters, filtered);
            }
        }
    }

    private static long mtimeOf(GFileItem f) {
        Date d = f.getDateModified();
        return d != null ? d.getTime() : 0L;
    }

    /**
     * Executes every runnable row of a plan, updating {@code state} per item (running → done /
     * skipped); progress counters are pushed to a GJobPlugin when provided. Per-item failures are
     * recorded as skipped and the run continues; an interrupt aborts the whole run: it propagates
     * as a GConnectionException after marking every not-yet-finished row cancelled. The deletion
     * safety guards run once, before any network activity.
     */
    public GMirrorResult execute(GMirrorPlan plan, GMirrorSpec spec, GJobPlugin progress) throws GConnectionException {
        return execute(plan, spec, progress, new GMirrorRunState(plan, 1));
    }

    public GMirrorResult execute(GMirrorPlan plan, GMirrorSpec spec, GJobPlugin progress,
                                 GMirrorRunState state) throws GConnectionException {
        // Runs before totals are pushed or any row starts, so a refused plan leaves progress and
        // the replica untouched.
        enforceDeletionGuards(plan, spec);
        long startMs = System.currentTimeMillis();
        if (progress != null) {
            progress.getJobStatus().incrementTotalFilesBy(state.size());
            progress.getJobStatus().incrementTotalSizeBy(state.totalBytes());
        }
        // Phases run in a fixed order: deletes, then folders, then copies. Deleting first clears
        // replaced items; creating folders before copies means copy targets have their parent folders.
        List<Integer> mkdirs = rowsOfType(state, GMirrorAction.Type.MKDIR);
        List<Integer> copies = rowsOfType(state, GMirrorAction.Type.COPY);
        List<Integer> dels = new ArrayList<>(rowsOfType(state, GMirrorAction.Type.DELETE));
        dels.addAll(rowsOfType(state, GMirrorAction.Type.RMDIR));
        // Natural Integer order restores plan row order after the two per-type lists are
        // concatenated.
        dels.sort(null); // back to plan order, where deletes are listed deepest first
        for (int i : dels) {
            runSerial(spec, state, progress, i);
        }
        for (int i : mkdirs) { // ascending lexical order already creates parents first
            runSerial(spec, state, progress, i);
        }
        // Workers are used only when more than one copy exists and the state allows more than one
        // in flight.
        if (state.maxInFlight() > 1 && copies.size() > 1) {
            runCopiesInParallel(spec, state, progress, copies);
        } else {
            for (int i : copies) runSerial(spec, state, progress, i);
        }
        int nCopies = 0, nDeletes = 0;
        long bytes = 0;
        // Totals count only DONE rows, so skipped and cancelled rows are left out. Bytes come from
        // the plan's sizes, not from the bytes measured during transfer.
        for (int i = 0; i < state.size(); i++) {
            if (state.status(i) != GMirrorRunState.Status.DONE) continue;
            switch (state.action(i).type) {
                case COPY -> {
                    nCopies++;
                    bytes += state.action(i).bytes;
                }
                case DELETE, RMDIR -> nDeletes++;
                default -> {
                }
            }
        }
        long ms = System.currentTimeMillis() - startMs;
        GAuditLog.mirror(connLabel(spec.replicaConn), nCopies, nDeletes, bytes, ms);
        return new GMirrorResult(nCopies, nDeletes, bytes, ms, state.skippedCount(), state.skips());
    }

    private static List<Integer> rowsOfType(GMirrorRunState state, GMirrorAction.Type t) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < state.size(); i++) {
            if (state.action(i).type == t) out.add(i);
        }
        return out;
    }

    /**
     * Runs one row on the calling thread using the spec's own transfer connection.
     * An interrupt turns into a run-level cancellation.
     */
    private void runSerial(GMirrorSpec spec, GMirrorRunState state, GJobPlugin progress, int row) throws GConnectionException {
        // Checked before each row, so a cancel takes effect between rows even when no transfer is
        // blocking.
        if (Thread.currentThread().isInterrupted()) {
            throw cancelled(state);
        }
        try {
            runAction(spec, remoteSide(spec), state, progress, row);
        } catch (GConnectionException e) {
            if (Thread.currentThread().isInterrupted()) {
                // cancellation, not a per-item failure: abort the run
                throw cancelled(state);
            }
            throw e;
        }
    }

    /** Executes one row on the given transfer connection. Per-item failures are recorded on the
     *  row; a failure while the thread is interrupted is rethrown for the caller to classify. */
    private void runAction(GMirrorSpec spec, GConnection remote, GMirrorRunState state,
                           GJobPlugin progress, int row) throws GConnectionException {
        GMirrorAction a = state.action(row);
        // Every row that reaches this point bumps processed files below, whether it ended done or
        // skipped.
        state.markRunning(row);
        try {
            switch (a.type) {
                case COPY -> copy(spec, remote, a, state, row);
                case DELETE, RMDIR -> {
                    spec.replicaConn.delete(a.replica.item);
                    GAuditLog.action("mirror-delete", connLabel(spec.replicaConn), a.replica.item.getCompletePath());
                }
                case MKDIR -> spec.replicaConn.makeFolderAtPath(spec.direction == GMirrorSpec.Direction.UPLOAD
                        ? replicaPath(spec, a.relPath) : localReplicaPath(spec, a.relPath));
                default -> {
                }
            }
            state.markDone(row);
        } catch (GConnectionException e) {
            // a skippable per-item failure; cancellation is the run's to handle
            if (Thread.currentThread().isInterrupted()) {
                // The interrupt flag is still set here, which lets runSerial or the worker treat
                // this as cancellation rather than a skip.
                throw e;
            }
            GAuditLog.action("mirror-skip", connLabel(spec.replicaConn), a.relPath + " : " + e.getMessage());
            state.markSkipped(row, shortReason(e));
        }
        if (progress != null) {
            // Parallel workers share the one progress object, so its two updates are made as a
            // unit.
            synchronized (progress) {
                progress.getJobStatus().incrementProcessedFilesBy(1);
                progress.updateTransferStats(state.bytesSoFar());
            }
        }
    }

    /**
     * Marks every not-yet-finished row cancelled and produces the cancellation exception.
     */
    private static GConnectionException cancelled(GMirrorRunState state) {
        // The exception is returned rather than thrown, so call sites read "throw
        // cancelled(state)".
        state.markRemainingCancelled();
        return new GConnectionException("Mirror cancelled", 5);
    }

    /**
     * The connection that performs transfers: the replica when uploading, the master when downloading.
     */
    private static GConnection remoteSide(GMirrorSpec spec) {
        return spec.direction == GMirrorSpec.Direction.UPLOAD ? spec.replicaConn : spec.masterConn;
    }

    /**
     * Fans copy rows out to a small pool of connection-per-thread workers. The first failure or
     * an interrupt of this thread makes every worker wind down; an interrupt ends in a run-level
     * cancellation, a worker failure is rethrown after the remaining rows are marked cancelled.
     */
    private void runCopiesInParallel(GMirrorSpec spec, GMirrorRunState state, GJobPlugin progress,
                                     List<Integer> copies) throws GConnectionException {
        // Never more threads than copies: maxInFlight 4 with 2 copies starts 2 workers.
        int workers = Math.min(state.maxInFlight(), copies.size());
        ConnectionPool pool = new ConnectionPool(remoteSide(spec), workers);
        AtomicInteger next = new AtomicInteger();
        AtomicBoolean cancel = new AtomicBoolean();
        AtomicReference<GConnectionException> failure = new AtomicReference<>();
        Thread[] threads = new Thread[workers];
        try {
            for (int w = 0; w < workers; w++) {
                // Daemon threads, so a worker still stuck after the bounded join below cannot keep
                // the JVM alive.
                threads[w] = Thread.ofPlatform().name("mirror-copy-" + w).daemon(true).unstarted(() -> {
                    while (!cancel.get() && !Thread.currentThread().isInterrupted()) {
                        // The shared counter hands each copy index to exactly one worker.
                        int n = next.getAndIncrement();
                        if (n >= copies.size()) return;
                        int row = copies.get(n);
                        GConnection conn = null;
                        try {
                            conn = pool.borrow();
                            // Checked again because borrow may have blocked while the run was
                            // being cancelled.
                            if (cancel.get() || Thread.currentThread().isInterrupted()) return;
                            runAction(spec, conn, state, progress, row);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        } catch (GConnectionException e) {
                            // the first failure stops dispatching; per-item failures were already
                            // recorded as skips on the row
                            if (!cancel.get() && !Thread.currentThread().isInterrupted()) {
                                // Only the first failure is kept; later ones lose the
                                // compareAndSet.
                                failure.compareAndSet(null, e);
                                cancel.set(true);
                            }
                            return;
                        } finally {
                            if (conn != null) {
                                // Released in finally so workers waiting in borrow always wake up.
                                pool.release(conn);
                            }
                        }
                    }
                });
                threads[w].start();
            }
            for (Thread t : threads) {
                t.join();
            }
        } catch (InterruptedException e) {
            // this thread was cancelled while joining: unblock the workers, fall through to
            // the cancellation result
            cancel.set(true);
            for (Thread t : threads) {
                if (t != null) t.interrupt();
            }
            pool.cancelTransfers(); // abort in-flight transfers so the workers' streams unblock now
            // join the workers before pool.close() so none is still holding a clone being
            // logged out underneath it; bounded so a wedged transfer can't hang cancellation
            for (Thread t : threads) {
                if (t != null) {
                    try {
                        t.join(5000L);
                    } catch (InterruptedException ignore) {
                    }
                }
            }
            // The interrupt flag is restored for the caller before the cancellation is raised.
            Thread.currentThread().interrupt();
            throw cancelled(state);
        } finally {
            // Runs on every path. It logs out only the clones; the primary is the spec's own
            // connection and stays open.
            pool.close();
        }
        // Only reached after every worker has been joined, so no row is still running when the
        // remaining rows are marked cancelled.
        if (failure.get() != null) {
            state.markRemainingCancelled();
            throw failure.get();
        }
    }

    /**
     * Lazily-grown pool of transfer connections: the caller's own connection for one slot, and
     * freshly logged-in clones (from a copy of its bookmark) for the rest. A failed login stops
     * further growth; the borrower then falls back to the connections already in the pool.
     */
    private static final class ConnectionPool {
        private final GConnection primary;
        private final int max;
        private final Deque<GConnection> idle = new ArrayDeque<>();
        private final List<GConnection> clones = new ArrayList<>();
        private int reserved;
        private boolean growthFailed;
        private boolean closed;

        ConnectionPool(GConnection primary, int max) {
            this.primary = primary;
            // At least one slot. The primary always takes one, so the pool holds at most max - 1
            // clones.
            this.max = Math.max(1, max);
            idle.push(primary);
        }

        GConnection borrow() throws InterruptedException {
            GConnection c;
            synchronized (this) {
                while (true) {
                    if (closed) {
                        throw new InterruptedException("pool closed");
                    }
                    if (!idle.isEmpty()) {
                        return idle.pop();
                    }
                    // 1 + reserved counts the primary plus every clone claimed, including logins
                    // still in progress. With max 3, two clones may be opened.
                    boolean grow = !growthFailed && 1 + reserved < max;
                    if (grow) {
                        // The slot is claimed under the lock, so concurrent borrowers cannot
                        // overshoot max while logins run unlocked.
                        reserved++; // claim a slot before the (slow) connect; do it outside the lock
                        c = null;
                        break;
                    }
                    wait();
                }
            }
            try {
                // If the constructor throws, c is still null and there is nothing to log out.
                c = new GConnection(new GBookmark(primary.getBookmark()));
                c.login();
            } catch (GConnectionException e) {
                if (c != null) logoutQuietly(c); // don't leak a half-opened connection
                synchronized (this) {
                    reserved--;
                    growthFailed = true; // stop minting connections; existing ones keep serving
                    GAuditLog.action("mirror-pool", connLabel(primary),
                            "extra connection refused; continuing with " + (1 + clones.size()) + " : " + e.getMessage());
                    notifyAll();
                }
                // growthFailed is now true, so the retry can only take an idle connection or wait;
                // it recurses at most once.
                return borrow(); // retry: hands back an idle connection or waits
            }
            synchronized (this) {
                // The pool closed during the login: the clone is logged out instead of being
                // added, and the borrower sees the closure as an interrupt.
                if (!closed) {
                    clones.add(c);
                    return c;
                }
            }
            logoutQuietly(c);
            throw new InterruptedException("pool closed");
        }

        synchronized void release(GConnection c) {
            idle.push(c);
            notifyAll();
        }

        /** Cancels any in-flight transfer on every connection in the pool (including the primary)
         *  so a worker blocked in a read/write fails out right away. */
        void cancelTransfers() {
            // A snapshot is taken under the lock and cancelled outside it, so slow cancel calls
            // never hold the pool's monitor.
            List<GConnection> all;
            synchronized (this) {
                all = new ArrayList<>();
                all.add(primary);
                all.addAll(clones);
            }
            for (GConnection c : all) {
                try {
                    c.cancelTransfer();
                } catch (Exception ignore) {
                }
            }
        }

        void close() {
            List<GConnection> all;
            synchronized (this) {
                closed = true;
                // Clearing the list means a second close logs out nothing.
                all = new ArrayList<>(clones);
                clones.clear();
                notifyAll();
            }
            for (GConnection c : all) {
                logoutQuietly(c);
            }
        }

        private static void logoutQuietly(GConnection c) {
            // The flag is restored after the logout, so a cancelled caller still sees its
            // interrupt.
            boolean wasInterrupted = Thread.interrupted(); // clear, so the logout can use the network
            try {
                c.logout();
            } catch (Exception ignore) {
            }
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Collapses a per-item failure into the short, human reason shown in the status column.
     */
    static String shortReason(GConnectionException e) {
        // A null message is treated as empty, which ends in "failed".
        String m = e.getMessage() != null ? e.getMessage() : "";
        String lower = m.toLowerCase();
        // Test order decides overlaps: a message containing both "denied" and "not found" yields
        // "permission denied". "access" alone also matches.
        if (lower.contains("permission") || lower.contains("denied") || lower.contains("access")) {
            return "permission denied";
        }
        if (lower.contains("no such file") || lower.contains("not found") || lower.contains("does not exist")
                || lower.contains("nosuchfile")) {
            return "not found";
        }
        if (lower.contains("cancel")) {
            return "cancelled";
        }
        // Only the first line is kept, capped at 60 characters: an 80-character line becomes its
        // first 57 characters plus "...".
        String first = m.split("\\r?\\n", 2)[0].trim();
        if (first.isEmpty()) first = "failed";
        return first.length() > 60 ? first.substring(0, 57) + "..." : first;
    }

    /**
     * Hard safety checks evaluated before any deletion runs
     */
    private void enforceDeletionGuards(GMirrorPlan plan, GMirrorSpec spec) {
        // With no deletions there is nothing to guard, even if the blast-radius figures are
        // unusual.
        if (plan.deleteCount() == 0) {
            return;
        }
        // The comparison is strict, so a fraction exactly at the threshold passes without
        // confirmation.
        if (!spec.confirmedLargeDelete && plan.blastRadiusFraction() > spec.deleteBlastRadiusFraction) {   // block unless explicitly confirmed
            throw new GMirrorSafetyException("Mirror would delete " + plan.deleteCount() + " of "
                    + plan.replicaEntryCount() + " replica items ("
                    + Math.round(plan.blastRadiusFraction() * 100.0) + "%) — over the "
                    + Math.round(spec.deleteBlastRadiusFraction * 100.0) + "% safety threshold. Confirm to proceed.");
        }
        for (GMirrorAction a : plan.actions()) {
            if (a.type != GMirrorAction.Type.DELETE && a.type != GMirrorAction.Type.RMDIR) {
                continue;
            }
            String target = a.replica.item.getCompletePath();
            // Every delete row is checked before any row runs, so one stray path blocks the whole
            // plan, not just that item.
            if (!isContained(spec, target) || a.relPath.contains("..")) {
                throw new GMirrorSafetyException("Refusing to delete outside the mirror root: " + target);
            }
        }
    }

    private static boolean isContained(GMirrorSpec spec, String targetPath) {
        String sep = spec.replicaConn.getSeparator();
        String root = spec.replicaRoot.getCompletePath();
        // The separator is appended so root "/data" does not accept "/data2/x". The root itself
        // counts as contained.
        String rootWithSep = root.endsWith(sep) ? root : root + sep;
        return targetPath != null && (targetPath.equals(root) || targetPath.startsWith(rootWithSep));
    }

    private static String connLabel(GConnection c) {
        return c != null && c.getBookmark() != null && c.getBookmark().getHostname() != null
                ? c.getBookmark().getHostname() : "";
    }

    /**
     * Transfers one file between the local side and the remote connection, in the plan's chosen direction.
     */
    private void copy(GMirrorSpec spec, GConnection remote, GMirrorAction a, GMirrorRunState state, int row) throws GConnectionException {
        // per-block byte progress goes to the run state for this row
        GTransferProgressListener onBytes = n -> state.setBytes(row, n);
        if (spec.direction == GMirrorSpec.Direction.UPLOAD) {
            // Upload: local master file → remote replica path
            File local = new File(a.master.item.getCompletePath());
            String remotePath = replicaPath(spec, a.relPath);
            try (FileInputStream in = new FileInputStream(local)) {
                remote.prepareToTransferFile(a.master.item, 0);
                remote.upload(remotePath, in, local, onBytes);
            } catch (IOException e) {
                throw new GConnectionException("Mirror upload failed: " + a.relPath + " : " + e.getMessage(), 5);
            }
            // Carry the master's mtime onto the new replica item, so it diffs equal to its master on the next scan.
            preserveRemoteMtime(remote, a, remotePath);
        } else {
            // Download: remote master file → local file under the replica root, then the
            // master's mtime is preserved on disk so the next sync diffs it equal.
            File local = new File(localReplicaPath(spec, a.relPath));
            try (FileOutputStream out = new FileOutputStream(local)) {
                remote.prepareToTransferFile(a.master.item, 0);
                remote.download(a.master.item.getCompletePath(), out, local, onBytes);
            } catch (IOException e) {
                throw new GConnectionException("Mirror download failed: " + a.relPath + " : " + e.getMessage(), 5);
            }
            if (a.master.mtimeMillis > 0) {
                local.setLastModified(a.master.mtimeMillis);
            }
        }
        throttle(); // no-op when copyDelayMs == 0
    }

    /**
     * Sleeps {@link #copyDelayMs} after a copy. Converts interrupts into a cancellation the run loop treats as cancel (not a skip).
     */
    private void throttle() throws GConnectionException {
        if (copyDelayMs <= 0) {
            return;
        }
        try {
            Thread.sleep(copyDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The flag is restored, so runAction rethrows this and the caller turns it into a
            // cancellation.
            throw new GConnectionException("Mirror cancelled", 5);
        }
    }

    /**
     * Sets the master's mtime on a freshly-uploaded replica item. Best-effort: a failure is logged and skipped.
     */
    private void preserveRemoteMtime(GConnection replica, GMirrorAction a, String remotePath) {
        // Mtime 0 means unknown; nothing is set.
        if (a.master.mtimeMillis <= 0) {
            return;
        }
        try {
            replica.setModifiedTime(remotePath, a.master.mtimeMillis);
        } catch (GConnectionException e) {
            // non-fatal: log the skip, don't fail the file
            GAuditLog.action("mirror-mtime-skip", connLabel(replica), a.relPath + " : " + e.getMessage());
        }
    }

    /**
     * Maps a '/'-relative path onto the replica root using the replica's separator.
     */
    private static String replicaPath(GMirrorSpec spec, String relPath) {
        String sep = spec.replicaConn.getSeparator();
        String root = spec.replicaRoot.getCompletePath();
        // Example: relPath "a/b.txt", separator "\\", root "C:\\rep\\" gives "C:\\rep\\a\\b.txt".
        String rel = "/".equals(sep) ? relPath : relPath.replace("/", sep);
        // A trailing separator on the root is trimmed so the join does not double it.
        String base = root.endsWith(sep) ? root.substring(0, root.length() - sep.length()) : root;
        return base + sep + rel;
    }

    /**
     * Maps a '/'-relative path onto a local replica root, requiring the result to stay below that root.
     */
    private static String localReplicaPath(GMirrorSpec spec, String relPath) throws GConnectionException {
        String path = replicaPath(spec, relPath);
        try {
            // Normalizing resolves "..", so a relPath that climbs above the root is caught here.
            // The root itself is rejected as a target.
            Path base = Paths.get(spec.replicaRoot.getCompletePath()).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            if (!target.equals(base) && target.startsWith(base)) {
                return path;
            }
        } catch (InvalidPathException e) {
            // falls through to the rejection below
        }
        throw new GConnectionException("Mirror target outside the replica root: " + relPath, 5);
    }

    /**
     * Diffs two enumerations into a plan at the current time.
     */
    public GMirrorPlan diff(Map<String, GMirrorEntry> master, Map<String, GMirrorEntry> replica, GMirrorSpec spec) {
        return diff(master, replica, spec, System.currentTimeMillis());
    }

    /**
     * Diffs two enumerations at an explicit {@code nowMillis}.
     */
    GMirrorPlan diff(Map<String, GMirrorEntry> master, Map<String, GMirrorEntry> replica, GMirrorSpec spec, long nowMillis) {
        // Applies only when extras would be deleted; without deleteExtras an empty master just
        // yields no rows.
        if (spec.deleteExtras && master.isEmpty() && !replica.isEmpty()) {
            // a master scan that lists nothing while the replica has content is far more likely
            // a failed/permission-denied listing than a genuinely empty master
            throw new GMirrorSafetyException("Master scan returned no entries; refusing to delete the entire replica ("
                    + replica.size() + " items). Check the connection and path, then retry.");
        }
        List<GMirrorAction> creates = new ArrayList<>();
        List<GMirrorAction> deletes = new ArrayList<>();
        List<GMirrorAction> equals = new ArrayList<>();
        List<String> masterKeys = new ArrayList<>(master.keySet());
        // Sorted keys put a parent before its children ("a" sorts before "a/b"), and this keeps
        // MKDIR rows parent-first.
        Collections.sort(masterKeys);
        // walk the master side; creates go parent-first
        for (String rel : masterKeys) {
            GMirrorEntry m = master.get(rel);
            GMirrorEntry r = replica.get(rel);
            if (r == null) {
                if (m.isDir) {
                    creates.add(new GMirrorAction(rel, GMirrorAction.Type.MKDIR, GMirrorAction.Reason.NEW, m, null, 0));
                } else if (withinModifiedWindow(m, spec, nowMillis)) {
                    creates.add(new GMirrorAction(rel, GMirrorAction.Type.COPY, GMirrorAction.Reason.NEW, m, null, m.size));
                } else {
                    // outside the modified-within window: don't create it on the replica
                    equals.add(new GMirrorAction(rel, GMirrorAction.Type.SKIP, GMirrorAction.Reason.EQUAL, m, null, 0));
                }
            } else if (m.isDir && r.isDir) {
                equals.add(new GMirrorAction(rel, GMirrorAction.Type.SKIP, GMirrorAction.Reason.EQUAL, m, r, 0));
            } else if (!m.isDir && !r.isDir) {
                // a changed file is re-copied only if it is inside the modified-within window
                if (spec.detector.isChanged(m, r, spec) && withinModifiedWindow(m, spec, nowMillis)) {
                    creates.add(new GMirrorAction(rel, GMirrorAction.Type.COPY, GMirrorAction.Reason.CHANGED, m, r, m.size));
                } else {
                    equals.add(new GMirrorAction(rel, GMirrorAction.Type.SKIP, GMirrorAction.Reason.EQUAL, m, r, 0));
                }
            } else {
                // same path is a file on one side and a folder on the other: replace
                if (spec.deleteExtras) {
                    // Replacement deletes keep the master entry set; replica-only extras below
                    // carry a null master.
                    deletes.add(r.isDir
                            ? new GMirrorAction(rel, GMirrorAction.Type.RMDIR, GMirrorAction.Reason.CHANGED, m, r, 0)
                            : new GMirrorAction(rel, GMirrorAction.Type.DELETE, GMirrorAction.Reason.CHANGED, m, r, 0));
                }
                creates.add(m.isDir
                        ? new GMirrorAction(rel, GMirrorAction.Type.MKDIR, GMirrorAction.Reason.CHANGED, m, null, 0)
                        : new GMirrorAction(rel, GMirrorAction.Type.COPY, GMirrorAction.Reason.CHANGED, m, null, m.size));
            }
        }
        // replica-only paths; deepest first so children are removed before their parents
        if (spec.deleteExtras) {
            List<String> replicaKeys = new ArrayList<>(replica.keySet());
            // Reverse order puts "a/b" before "a", so folders are emptied before they are removed.
            replicaKeys.sort(Collections.reverseOrder());
            for (String rel : replicaKeys) {
                if (master.containsKey(rel)) {
                    continue;
                }
                GMirrorEntry r = replica.get(rel);
                deletes.add(r.isDir
                        ? new GMirrorAction(rel, GMirrorAction.Type.RMDIR, GMirrorAction.Reason.EXTRA, null, r, 0)
                        : new GMirrorAction(rel, GMirrorAction.Type.DELETE, GMirrorAction.Reason.EXTRA, null, r, 0));
            }
        }
        // Deepest first across replacements and extras, so a folder's children go before it.
        deletes.sort((x, y) -> y.relPath.compareTo(x.relPath));
        // Plan order is creates, deletes, equals. execute relies on this order within the delete
        // rows.
        List<GMirrorAction> all = new ArrayList<>(creates.size() + deletes.size() + equals.size());
        all.addAll(creates);
        all.addAll(deletes);
        all.addAll(equals);
        // The replica size is the denominator of the blast-radius fraction.
        return new GMirrorPlan(all, replica.size());
    }

    /**
     * True if the master file falls inside the requested modified-within window
     */
    private static boolean withinModifiedWindow(GMirrorEntry m, GMirrorSpec spec, long nowMillis) {
        if (spec.modifiedWithin == null) {
            return true;
        }
        // A file with an unknown mtime always passes the window.
        if (m.mtimeMillis == 0) {
            return true;
        }
        // Example: master clock 60,000 ms ahead (offset 60000) and mtime T means the file is
        // judged as modified at T - 60000.
        long effective = m.mtimeMillis - spec.clockOffsetMillis;    // undo the measured server offset before judging recency
        return effective >= nowMillis - spec.modifiedWithin.toMillis();
    }

    /**
     * Measures the systematic master↔replica clock offset as the median delta of equal-size paired files;
     * only trusted when enough samples exist.
     */
    static long measureClockOffset(Map<String, GMirrorEntry> master, Map<String, GMirrorEntry> replica) {
        List<Long> deltas = new ArrayList<>();
        for (Map.Entry<String, GMirrorEntry> e : master.entrySet()) {
            GMirrorEntry m = e.getValue();
            GMirrorEntry r = replica.get(e.getKey());
            if (r == null || m.isDir || r.isDir) {
                continue;
            }
            // Only equal-size pairs with both mtimes known are sampled; they are taken as likely
            // copies of each other.
            if (m.size != r.size || m.mtimeMillis == 0 || r.mtimeMillis == 0) {
                continue;
            }
            deltas.add(m.mtimeMillis - r.mtimeMillis);
        }
        // With fewer than MIN_OFFSET_SAMPLES pairs no correction is applied and the offset is 0.
        if (deltas.size() < MIN_OFFSET_SAMPLES) {
            return 0;
        }
        Collections.sort(deltas);
        // Median; with an even count the upper middle is used, e.g. index 2 of 4 sorted deltas.
        return deltas.get(deltas.size() / 2);
    }
}
