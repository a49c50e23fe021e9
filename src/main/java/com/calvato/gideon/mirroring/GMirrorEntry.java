package com.calvato.gideon.mirroring;

import com.calvato.gcore.GFileItem;

/** One enumerated item of a mirror side, keyed by its relative path. */
public final class GMirrorEntry {

    /** Path relative to the mirror root, '/'-separated. */
    public final String relPath;
    public final boolean isDir;
    public final long size;
    /** Modification time in epoch millis, or 0 when unknown. */
    public final long mtimeMillis;
    /** Original listing entry. */
    public final GFileItem item;
    /** Content digest reported by the listing, or null when none is available. */
    public final String digest;

    /**
     * Entries built through this constructor carry a null digest.
     */
    public GMirrorEntry(String relPath, boolean isDir, long size, long mtimeMillis, GFileItem item) {
        this(relPath, isDir, size, mtimeMillis, item, null);
    }

    public GMirrorEntry(String relPath, boolean isDir, long size, long mtimeMillis, GFileItem item, String digest) {
        this.relPath = relPath;
        this.isDir = isDir;
        this.size = size;
        this.mtimeMillis = mtimeMillis;
        this.item = item;
        this.digest = digest;
    }

    @Override
    public String toString() {
        // Debug form, e.g. "FILE a/b.txt (120b @0)" for a file whose mtime is unknown.
        return (isDir ? "DIR  " : "FILE ") + relPath + " (" + size + "b @" + mtimeMillis + ")";
    }
}
