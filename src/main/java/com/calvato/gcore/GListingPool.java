package com.calvato.gcore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded LRU canonicalization pool for directory-listing fields (owner, group, human-readable
 * size and permissions). Equivalent values are collapsed to one shared instance: the first
 * occurrence is remembered and every later equal value returns that same reference, so the
 * duplicates become garbage. Both maps are access-ordered with a hard capacity ({@value #CAPACITY})
 * that evicts the least-recently-used mapping, so memory stays bounded.
 */
public final class GListingPool {

    /** Maximum number of remembered values per pool before LRU eviction. */
    static final int CAPACITY = 4096;

    /**
     * The third argument true selects access order, so a lookup counts as use. After a put, the
     * eldest entry is dropped once size exceeds CAPACITY, so adding the 4097th distinct value
     * evicts the least-recently-used one.
     */
    private final Map<String, String>       strings     =
        new LinkedHashMap<String, String>(256, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) {
                return size() > CAPACITY;
            }
        };
    private final Map<String, GPermissions> permissions =
        new LinkedHashMap<String, GPermissions>(32, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, GPermissions> e) {
                return size() > CAPACITY;
            }
        };

    /**
     * Returns the canonical instance for {@code s}: the previously remembered equal string
     * when present (so the caller's duplicate becomes garbage), otherwise {@code s} itself,
     * which is then remembered as the canonical instance. A null input returns null.
     *
     * @param s candidate string (may be null)
     * @return the shared canonical instance, or {@code s} when absent
     */
    public synchronized String canonical(String s) {
        if (s == null) {
            return null;
        }
        // A hit moves the entry to most-recent, so frequently seen owners and groups stay pooled.
        String existing = strings.get(s);
        if (existing != null) {
            return existing;
        }
        strings.put(s, s);
        return s;
    }

    /**
     * Returns the canonical permissions object for the candidate's start character and
     * bit field. The identity is the pair {@code startChar|bitField}: equal permissions
     * collapse to one shared instance exactly as strings do.
     *
     * @param p candidate permissions (may be null)
     * @return the shared canonical instance, or {@code p} when absent
     */
    public synchronized GPermissions canonical(GPermissions p) {
        if (p == null) {
            return null;
        }
        // The key for "-rw-r--r--" is "-|75", since the bits are 1+2+8+64. Pooled instances are
        // shared, so a twiddle method called on one changes it for every item holding it.
        final String key = p.getStartChar() + "|" + p.getBitField();
        GPermissions existing = permissions.get(key);
        if (existing != null) {
            return existing;
        }
        permissions.put(key, p);
        return p;
    }

    /**
     * Convenience: canonicalizes values of a freshly parsed {@link GFileItem} in place —
     * owner, group, humanReadableSize and permissions. The name is left alone.
     *
     * @param fi parsed GFileItem (null is a no-op)
     */
    public void canonicalize(GFileItem fi) {
        // Not synchronized itself; each canonical call takes the lock separately.
        if (fi == null) {
            return;
        }
        final String owner = fi.getOwner();
        if (owner != null) {
            fi.setOwner(canonical(owner));
        }
        final String group = fi.getGroup();
        if (group != null) {
            fi.setGroup(canonical(group));
        }
        final String hrs = fi.getHumanReadableSize();
        // Empty sizes are not pooled.
        if (hrs != null && !hrs.isEmpty()) {
            fi.setHumanReadableSize(canonical(hrs));
        }
        final GPermissions perms = fi.getPermissions();
        if (perms != null) {
            fi.setPermissions(canonical(perms));
        }
    }

    synchronized int stringCount() {
        return strings.size();
    }

    synchronized int permissionCount() {
        return permissions.size();
    }

}
