package com.calvato.gcore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Thread-safe listener registry: listeners are only ever added or removed under a lock,
 * dispatch snapshots the list under that same lock and then iterates the private snapshot
 * outside it, so a notification never races a mutation. A listener that throws is logged
 * and skipped so one bad listener cannot break delivery to the rest, and a delivery made
 * off the Swing Event Dispatch Thread is logged.
 *
 * @param <T> the listener interface type
 */
public final class GListenerList<T> {

    private final List<T> listeners = new ArrayList<>();

    /**
     * Adds a listener; adding an already-present listener is a no-op.
     *
     * @param listener the listener (must not be null)
     */
    public synchronized void add(T listener) {
        if (listener == null) {
            throw new NullPointerException("GListenerList: null listener");
        }
        // The contains check uses equals, so equal listeners are registered only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void remove(T listener) {
        listeners.remove(listener);
    }

    public synchronized int size() {
        return listeners.size();
    }

    /**
     * Dispatches a notification to every registered listener. The registry is
     * snapshotted under the lock and the snapshot is iterated outside it; a listener
     * exception is audited and skipped, and a dispatch off the Swing Event Dispatch
     * Thread is audited.
     *
     * @param context the call-site label used in the audit line
     * @param call    the per-listener notification
     */
    public void dispatch(String context, Consumer<T> call) {
        List<T> snapshot;
        synchronized (this) {
            // Copying under the lock lets listeners add or remove listeners during dispatch, and
            // callbacks run without holding the lock.
            snapshot = new ArrayList<>(listeners);
        }
        // Dispatch off the EDT is only logged; delivery still happens on the calling thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            GAuditLog.error("", context, null,
                    new IllegalStateException("listener dispatch off the EDT"));
        }
        for (T listener : snapshot) {
            try {
                call.accept(listener);
            } catch (RuntimeException e) {
                GAuditLog.error("", context, null, e);
            }
        }
    }

}
