package com.calvato.gcore;

import com.calvato.gja.GJobManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * App-wide shutdown helper: a global "shutting down" flag, a watchdog that runs a callback
 * after a hard deadline, a bounded shutdown of a set of {@link GJobManager}s, and a bounded
 * logout of all open connections.
 */
public final class GAppShutdown {

    /**
     * Max time to wait for manager shutdown before proceeding regardless.
     */
    public static final long JOIN_BUDGET_MS = 4_000;

    /**
     * Max time to wait for logout handshakes before proceeding regardless.
     */
    public static final long DISCONNECT_BUDGET_MS = 4_000;

    /**
     * Deadline for the watchdog. Greater than {@link #JOIN_BUDGET_MS} +
     * {@link #DISCONNECT_BUDGET_MS} so a normal, timely shutdown never trips it.
     */
    public static final long WATCHDOG_MS = 10_000;

    /**
     * Volatile so a flag set by one thread is seen by every other thread without locking.
     */
    private static volatile boolean shuttingDown = false;

    private GAppShutdown() {
    }

    /**
     * Marks the app as shutting down. Stays set until {@link #reset()} is called.
     */
    public static void begin() {
        shuttingDown = true;
    }

    /**
     * Returns true once shutdown has begun.
     */
    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Clears the shutting-down flag.
     */
    public static void reset() {
        shuttingDown = false;
    }

    /**
     * Starts a daemon watchdog that sleeps {@code deadlineMs}, then runs
     * {@code onDeadline}. Interrupting the thread before the deadline cancels it.
     *
     * @return the watchdog thread (already started)
     */
    public static Thread startWatchdog(final long deadlineMs,
                                       final Runnable onDeadline) {
        final Thread t = new Thread(() -> {
            try {
                // The thread is a daemon, so a pending watchdog never keeps the JVM alive on its
                // own.
                Thread.sleep(deadlineMs);
            } catch (final InterruptedException ie) {
                return; // watchdog interrupted: do not fire
            }
            onDeadline.run();
        }, "shutdown-watchdog");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Stops each non-null manager in turn via {@link GJobManager#shutdown(long)}, sharing a
     * {@code joinBudgetMs} budget across all of them. Any runtime exception is logged and
     * swallowed so one bad manager cannot stall shutdown.
     */
    public static void stopManagers(final Collection<GJobManager> managers,
                                    final long joinBudgetMs) {
        // The deadline is computed once, so later managers get only the time earlier ones left.
        // For example, with a 4000 ms budget where the first manager takes 3000 ms, the second
        // gets about 1000 ms. Once the budget is spent, remaining is clamped to 0 and never goes
        // negative.
        final long deadline = System.currentTimeMillis() + joinBudgetMs;
        for (final GJobManager jm : managers) {
            if (jm == null) {
                continue;
            }
            final long remaining = Math.max(0L, deadline - System.currentTimeMillis());
            try {
                jm.shutdown(remaining);
            } catch (final RuntimeException e) {
                GAuditLog.error("", "shutdown: job manager " + jm, null, e);
            }
        }
    }

    /**
     * Logs out every open connection, waits up to {@code budgetMs} for the logouts to finish,
     * and returns the number that did NOT finish within the budget (0 means all closed). Returns
     * immediately when nothing is open. Each logout runs on its own virtual thread.
     */
    public static int disconnectAll(final long budgetMs) {
        final List<GConnection> open = GConnection.openConnections();
        if (open.isEmpty()) {
            return 0;
        }
        // The latch is sized to the snapshot list. Each logout counts down in finally, so a logout
        // that throws still counts as finished.
        final CountDownLatch done = new CountDownLatch(open.size());
        for (final GConnection c : open) {
            Thread.ofVirtual().name("shutdown-logout").start(() -> {
                try {
                    c.logout();
                } catch (final Exception e) {
                    GAuditLog.error("", "shutdown: logout", null, e);
                } finally {
                    done.countDown();
                }
            });
        }
        try {
            // The result is the number of logouts still pending. It fits in an int because it
            // never exceeds open.size().
            return done.await(budgetMs, TimeUnit.MILLISECONDS) ? 0 : (int) done.getCount();
        } catch (final InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it; the pending count at
            // that moment is returned.
            Thread.currentThread().interrupt();
            return (int) done.getCount();
        }
    }

    /**
     * Collects the non-null managers out of a set of candidates; {@code null} entries are
     * skipped.
     */
    public static List<GJobManager> managers(final GJobManager... ms) {
        final List<GJobManager> out = new ArrayList<>();
        for (final GJobManager m : ms) {
            if (m != null) {
                out.add(m);
            }
        }
        return out;
    }

}
