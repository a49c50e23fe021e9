package com.calvato.gideon.core;

import com.calvato.gcore.GAuditLog;
import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkChangeListenerInterface;
import com.calvato.gcore.GBookmarkManager;
import com.calvato.gideon.bookmarks.GBookmarkUIAction;

import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Taskbar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Builds and maintains the macOS dock menu, listing bookmark names, and opens a
 * connection when one is clicked.
 *
 * <p>The menu structure (name column and de-duplication) is computed by the
 * AWT-free {@link #entries(List)}; the AWT glue lives in {@link #install()}.</p>
 *
 * <p>The menu never re-sorts the user's bookmarks. It listens for
 * {@link com.calvato.gcore.GBookmarkChangeListenerInterface} changes
 * and rebuilds itself when the bookmark list or a bookmark changes.</p>
 */
public final class GDockMenu implements GBookmarkChangeListenerInterface
{

    /** Cap on how many bookmarks are listed in the dock menu. */
    public static final int MAX_ENTRIES = 30;


    /**
     * One dock-menu row: the label to display and the bookmark to open (a
     * non-clickable placeholder when {@code null}).
     */
    public record Entry(String label, GBookmark bookmark)
    {
    }

    /**
     * source is called again on every rebuild and resync. sink replaces the whole OS menu each
     * time it is called.
     */
    private final java.util.function.Supplier<List<GBookmark>>      source;
    private final java.util.function.Consumer<List<Entry>>         sink;

    /** The bookmarks whose change events are observed. */
    private final List<GBookmark> registered = new ArrayList<>();


    /**
     * @param source
     *            supplies the current bookmark list (in original order)
     * @param sink
     *            receives the built entries to install into the OS menu
     */
    public GDockMenu(java.util.function.Supplier<List<GBookmark>> source,
                     java.util.function.Consumer<List<Entry>> sink) {
        this.source = source;
        this.sink = sink;

    }


    /**
     * Turns a bookmark list into display entries, in the order given. The
     * list is listed as-is (never re-sorted), capped at {@link #MAX_ENTRIES}
     * with the remainder dropped. Each entry name is its bookmark's name when
     * set, otherwise the hostname. Entries whose name is duplicated are
     * disambiguated to {@code "name — host"}; if that is still duplicated, to
     * {@code "name — user@host:port"}, so no de-duplication ever changes the
     * saved order. An empty or null list yields a single
     * {@link GLocalized#NOBOOKMARKS} entry without a bookmark.
     *
     * @param bookmarks
     *            the bookmarks in their saved order (may be null or empty)
     * @return the menu entries in the same order (never empty)
     */
    public static List<Entry> entries(List<GBookmark> bookmarks)
    {
        List<Entry> out = new ArrayList<>();
        if (bookmarks == null || bookmarks.isEmpty()) {
            out.add(new Entry(GLocalized.NOBOOKMARKS,
                null));
            return out;
        }

        // This is a view of the caller's list; it is only read here.
        List<GBookmark> shown = bookmarks.size() > MAX_ENTRIES ? bookmarks.subList(0,
            MAX_ENTRIES) : bookmarks;

        // duplicate counts for the raw name
        Map<String, Integer> nameCount = new HashMap<>();
        for (GBookmark bm : shown) {
            nameCount.merge(nameOf(bm),
                1,
                Integer::sum);
        }
        // duplicate counts for "name — host" among ambiguous names
        Map<String, Integer> hostLabelCount = new HashMap<>();
        for (GBookmark bm : shown) {
            // Every shown bookmark was counted above, so this lookup is never null.
            if (nameCount.get(nameOf(bm)) > 1) {
                // A null hostname becomes "null" through string concatenation.
                hostLabelCount.merge(nameOf(bm) + " — " + bm.getHostname(),
                    1,
                    Integer::sum);
            }
        }

        // Example: "Work"@a, "Work"@b and "Home" give "Work — a", "Work — b" and "Home". If both
        // Work entries are on host a, each becomes "Work — user@a:port". Labels can still repeat
        // when user, host and port all match.
        for (GBookmark bm : shown) {
            String name = nameOf(bm);
            String label = name;
            if (nameCount.get(name) > 1) {
                label = name + " — " + bm.getHostname();
                if (hostLabelCount.getOrDefault(label,
                    0) > 1) {
                    label = name + " — " + bm.getUsername() + "@" + bm.getHostname() + ":"
                        + bm.getPort();
                }
            }
            out.add(new Entry(label,
                bm));
        }
        return out;
    }


    /**
     * A bookmark's display name: its saved name if non-empty, else its hostname
     * as a string.
     *
     * @param bm
     *            the bookmark
     * @return the display name (never null)
     */
    private static String nameOf(GBookmark bm)
    {
        String n = bm.getName();
        if (n == null || n.isEmpty()) {
            n = String.valueOf(bm.getHostname());
        }
        return n;
    }


    /** Rebuild and install, marshalling to the EDT if necessary. */
    public void rebuild()
    {
        // On the EDT the rebuild runs immediately. Otherwise it is queued, and source is read only
        // when the queued task runs.
        if (SwingUtilities.isEventDispatchThread()) {
            sink.accept(entries(source.get()));
        }
        else {
            SwingUtilities.invokeLater(() -> sink.accept(entries(source.get())));
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see com.calvato.gcore.GBookmarkChangeListenerInterface#
     * bm_bookmarksChanged()
     */
    @Override
    public void bm_bookmarksChanged()
    {
        // resync per-bookmark observers to the current list, then rebuild
        for (GBookmark bm : registered) {
            // Dropping every earlier registration first stops removed bookmarks from calling back.
            // It also means this method adds each current bookmark only once per resync.
            bm.removeStatusListener(this);
        }
        registered.clear();
        // This reads source on the calling thread, which may not be the EDT.
        for (GBookmark bm : source.get()) {
            bm.addStatusListener(this);
            registered.add(bm);
        }
        rebuild();
    }


    /*
     * (non-Javadoc)
     *
     * @see com.calvato.gcore.GBookmarkChangeListenerInterface#
     * bm_bookmarkChanged(com.calvato.gcore.GBookmark)
     */
    @Override
    public void bm_bookmarkChanged(GBookmark bm)
    {
        rebuild();
    }


    /**
     * Installs the macOS dock menu.
     *
     * <p>It registers as a global {@link GBookmarkChangeListenerInterface} and
     * builds the OS menu, which is then rebuilt as bookmarks change. It does
     * nothing off macOS, when headless, or when Taskbar MENU is
     * unsupported.</p>
     *
     * @return {@code true} if the menu was installed, {@code false} when
     * unsupported (non-macOS, headless, or Taskbar MENU unsupported) or when
     * installing failed
     */
    public static boolean install()
    {

        if (!GLocalized.onMacOSX || GraphicsEnvironment.isHeadless()) {
            return false;
        }
        try {
            if (!Taskbar.isTaskbarSupported()) {
                return false;
            }
            Taskbar taskbar = Taskbar.getTaskbar();
            if (!taskbar.isSupported(Taskbar.Feature.MENU)) {
                return false;
            }

            // the bookmark manager's list, in saved order
            java.util.function.Supplier<List<GBookmark>> source = () -> {
                List<GBookmark> all = new ArrayList<>();
                int n = GBookmarkManager.getBookmarkCount();
                for (int i = 0; i < n; i++) {
                    all.add(GBookmarkManager.getBookmark(i));
                }
                return all;
            };

            java.util.function.Consumer<List<Entry>> sink = entries -> {
                PopupMenu menu = new PopupMenu();
                for (Entry e : entries) {
                    MenuItem item = new MenuItem(e.label());
                    // Only the "no bookmarks" placeholder has no bookmark; it is shown but cannot
                    // be clicked.
                    if (e.bookmark() == null) {
                        item.setEnabled(false);
                    }
                    else {
                        item.addActionListener(ev -> GBookmarkUIAction.openBookmark(e.bookmark()));
                    }
                    menu.add(item);
                }
                taskbar.setMenu(menu);
            };

            GDockMenu dock = new GDockMenu(source,
                sink);
            // The listener is registered before the first sync, so a list change arriving in
            // between still causes a rebuild.
            GBookmarkManager.addStatusListener(dock);
            dock.bm_bookmarksChanged();
            return true;
        }
        catch (UnsupportedOperationException | SecurityException e) {
            // Taskbar failures are logged and reported as not installed.
            GAuditLog.error("",
                "dock-menu",
                null,
                e);
            return false;
        }
    }

}
