package com.calvato.gideon.mirroring;

/**
 * One unit of work in a {@link GMirrorPlan}: copy, create-folder, delete, or skip,
 * carrying the entries involved and a human-readable reason for the preview.
 */
public final class GMirrorAction {

    /**
     * RMDIR is the folder form of DELETE; the engine runs both in a single pass, in plan order.
     */
    public enum Type { COPY, MKDIR, DELETE, RMDIR, SKIP }

    public enum Reason { NEW, CHANGED, EXTRA, EQUAL }

    /** Path relative to the mirror roots, '/'-separated. */
    public final String relPath;
    public final Type type;
    public final Reason reason;
    /** Master side entry, or null for replica-only extras. */
    public final GMirrorEntry master;
    /** Replica side entry, or null when the path is absent from the replica. */
    public final GMirrorEntry replica;
    /** Bytes to transfer for COPY; 0 otherwise. */
    public final long bytes;

    public GMirrorAction(String relPath, Type type, Reason reason,
                         GMirrorEntry master, GMirrorEntry replica, long bytes) {
        this.relPath = relPath;
        this.type = type;
        this.reason = reason;
        this.master = master;
        this.replica = replica;
        this.bytes = bytes;
    }

    @Override
    public String toString() {
        // The byte count appears only when it is positive, e.g. "COPY/NEW a/b.txt (120b)"; an
        // empty-file copy prints without it.
        return type + "/" + reason + " " + relPath + (bytes > 0 ? " (" + bytes + "b)" : "");
    }
}
