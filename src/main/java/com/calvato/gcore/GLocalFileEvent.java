package com.calvato.gcore;

/**
 * Event emitted when the local filesystem changes.
 *
 * Carries a simple event type identifier and an optional path that changed.
 */
public class GLocalFileEvent {

    /* Constants for local filesystem events */
    public static final String LOCAL_FOLDER_CHANGED = "com.calvato.gcore.LOCAL_FOLDER_CHANGED";

    /**
     * Final fields let an event be passed to another thread unchanged after construction.
     */
    private final String eventType;
    private final String changedPath;

    /**
     * Constructs a new GLocalFileEvent.
     * @param eventType the event type identifier
     * @param changedPath the path that changed, or null
     */
    public GLocalFileEvent(String eventType, String changedPath) {
        // Neither argument is checked, so the event type may also be null.
        this.eventType = eventType;
        this.changedPath = changedPath;
    }

    /** @return the event type identifier */
    public String getEventType() {
        return eventType;
    }

    /** @return the path that changed, or null */
    public String getChangedPath() {
        return changedPath;
    }

}
