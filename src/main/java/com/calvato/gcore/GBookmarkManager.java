package com.calvato.gcore;

import com.calvato.gdo.GBookmarkFavoritePath;
import com.calvato.gdo.GDataArray;
import com.calvato.gideon.core.GLocalized;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Static manager that centralizes bookmark and local-favorite-paths handling:
 * loading and saving bookmarks, password storage via {@link GKeyringManager},
 * and bookmark-list change notification.
 *
 * Thread safety: none; callers must synchronize externally when concurrent
 * access is possible.
 */
public class GBookmarkManager
{

    // ===================================================================
    //  Private members
    // ===================================================================

    private static ArrayList listeners = new ArrayList();
    private static ArrayList gbmBookmarks = null;              /// All bookmarks
    private static File bookmarksDir = null;                   /// one .json file per bookmark
    private static File localFavoritesFile = null;             /// Local shared favorite paths file
    private static GDataArray sharedLocalFavoritePaths = null; /// Cached local favorite paths
    private static boolean passwordsLoaded = false;
    private static HashSet<String> storedPasswordKeys = new HashSet<>();

    /**
     * Runs on first use of the class and reads from disk. If an exception occurs partway, the
     * bookmarks already added stay, and both collections are always non-null afterwards.
     */
    static
    {
        try
        {
            // Bookmarks: loaded from data/Bookmarks/
            gbmBookmarks = new ArrayList();
            // The path is built by plain string concatenation, so DATA_FOLDER_PATH must end with a
            // separator.
            bookmarksDir = new File(GLocalized.DATA_FOLDER_PATH + "Bookmarks");
            // Set before any loading, so a failed load still leaves the file to save to.
            localFavoritesFile = new File(GLocalized.DATA_FOLDER_PATH + "LocalFavoritePaths.json");
            // A missing directory leaves the list empty and logs nothing.
            if (bookmarksDir.isDirectory())
            {
                for (GBookmark bm : GBookmarkStore.load(bookmarksDir))
                {
                    // addBookmark notifies listeners; the listeners field is declared above this
                    // block, so it is already initialized and empty here.
                    addBookmark(bm);
                }
                GAuditLog.lifecycle("bookmarks-loaded count=" + gbmBookmarks.size());
            }

            // Local favorite paths
            if (localFavoritesFile.exists())
            {
                // JSON file - load from JSON
                sharedLocalFavoritePaths = new GDataArray(localFavoritesFile, GBookmarkFavoritePath.class.getName());
            }
            else
            {
                // No file found - create empty GDataArray
                sharedLocalFavoritePaths = new GDataArray();
            }
        }
        catch (Exception e)
        {
            GAuditLog.error("", "bookmarks-load", null, e);
            if (gbmBookmarks == null)
            {
                gbmBookmarks = new ArrayList();
            }
            if (sharedLocalFavoritePaths == null)
            {
                sharedLocalFavoritePaths = new GDataArray();
            }
        }
    }

    // ===================================================================
    //  Password storage (GKeyringManager delegation)
    // ===================================================================

    public static void loadPasswords()
    {
        if (passwordsLoaded)
        {
            return; // lazy: load only on first use
        }
        // The flag is set before loadAll, so if loadAll throws it is not retried on later calls.
        passwordsLoaded = true;
        GKeyringManager.loadAll();
        for (int i = 0; i < gbmBookmarks.size(); i++)
        {
            GBookmark bm = (GBookmark) gbmBookmarks.get(i);
            if (canStoreSecret(bm))
            {
                String key = keyFor(bm);
                String pw = GKeyringManager.getPassword(key);
                // An in-memory password is replaced only when the keyring holds an entry for that
                // key.
                if (pw != null)
                {
                    bm.setPassword(pw);
                    storedPasswordKeys.add(key);
                }
            }
        }
    }

    public static String getPassword(GBookmark bm)
    {
        // Local bookmarks never trigger the keyring load.
        if (!bm.isLocal() && canStoreSecret(bm))
        {
            loadPasswords(); // no-op after the first call
        }
        return bm.getPassword();
    }

    public static void setPassword(GBookmark bm, String pw)
    {
        if (!bm.isLocal() && canStoreSecret(bm))
        {
            loadPasswords(); // load first so the stored value does not replace the new one
        }
        bm.setPassword(pw);
    }

    public static boolean hasStoredPassword(GBookmark bm)
    {
        if (!canStoreSecret(bm))
        {
            return false;
        }
        // Reflects only the keys seen by loadPasswords or savePassword in this run, so it returns
        // false before passwords are loaded.
        return storedPasswordKeys.contains(keyFor(bm));
    }

    private static String keyFor(GBookmark bm)
    {
        return GBookmarkStore.passwordKey(bm);
    }

    private static boolean canStoreSecret(GBookmark bm)
    {
        return !GBookmarkStore.isAnonymous(bm);
    }

    public static void savePassword(GBookmark bm)
    {
        // getPassword may trigger the lazy keyring load first, so a value just read from the
        // keyring can be stored again.
        String pw = getPassword(bm);
        if ((pw == null) || pw.isEmpty())
        {
            // Only store non-empty passwords in the secret store
            return;
        }
        if (!canStoreSecret(bm))
        {
            return;
        }
        String key = keyFor(bm);
        GKeyringManager.setPassword(key, pw);
        storedPasswordKeys.add(key);
    }

    public static void deletePassword(GBookmark bm)
    {
        // Runs for every bookmark, including anonymous ones, which never store a password.
        String key = keyFor(bm);
        GKeyringManager.deletePassword(key);
        storedPasswordKeys.remove(key);
    }

    // ===================================================================
    //  Local favorite paths
    // ===================================================================

    public static GDataArray getSharedLocalFavoritePaths()
    {
        return sharedLocalFavoritePaths;
    }

    // ===================================================================
    //  Bookmark list management
    // ===================================================================

    public static boolean hasBookmarks()
    {
        if (gbmBookmarks == null)
        {
            return false;
        }
        if (gbmBookmarks.size() > 0)
        {
            return true;
        }
        return false;
    }

    public static int getBookmarkCount()
    {
        if (gbmBookmarks == null)
        {
            return 0;
        }
        return gbmBookmarks.size();
    }

    public static GBookmark getBookmark(int i)
    {
        return (GBookmark) gbmBookmarks.get(i);
    }

    public static boolean contains(GBookmark bm)
    {
        if ((bm == null) || (gbmBookmarks == null))
        {
            return false;
        }
        for (Object o : gbmBookmarks)
        {
            // Identity comparison: an equal but distinct bookmark does not match.
            if (o == bm)
            {
                return true;
            }
        }
        return false;
    }

    public static int addBookmark(GBookmark bm)
    {
        gbmBookmarks.add(bm);
        notifyListeners();
        // indexOf returns the first match, so adding the same bookmark twice returns the earlier
        // index.
        return gbmBookmarks.indexOf(bm);
    }

    public static void removeBookmark(GBookmark bm)
    {
        gbmBookmarks.remove(bm);
        // The stored password is deleted even when bm was not in the list.
        deletePassword(bm); // also delete any stored password for this bookmark
        notifyListeners();
    }

    /**
     * Persists the local favorite paths and all bookmarks to disk.
     */
    public static void saveBookmarks()
    {
        // Save local favorites as JSON
        sharedLocalFavoritePaths.writeToJsonFile(localFavoritesFile);

        // Save the bookmarks into the bookmarks directory
        try
        {
            GBookmarkStore.save(bookmarksDir, gbmBookmarks);
        }
        catch (IOException e)
        {
            GAuditLog.error("", "bookmarks-save", null, e);
            GAtomicFileWriter.showSaveError("Failed to save bookmarks: " + e.getMessage());
        }
    }

    // ===================================================================
    //  Bookmark change listeners
    // ===================================================================

    public static void addStatusListener(Object ml)
    {
        // Any Object is accepted, but one that does not implement GBookmarkChangeListenerInterface
        // fails with ClassCastException on the next notification.
        listeners.add(ml);
    }

    public static void removeStatusListener(Object ml)
    {
        listeners.remove(ml);
    }

    private static void notifyListeners()
    {
        Iterator en = listeners.iterator();
        while (en.hasNext())
        {
            GBookmarkChangeListenerInterface listener = (GBookmarkChangeListenerInterface) en.next();
            listener.bm_bookmarksChanged();
        }
    }

}
