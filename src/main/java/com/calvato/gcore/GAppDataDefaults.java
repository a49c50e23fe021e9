package com.calvato.gcore;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * First-run data initialization for the app data folder. Creates the directory tree and
 * writes the seed local-favorite-paths / transfer-filter JSON files only when they don't
 * already exist, so a user's edits are never clobbered.
 */
public final class GAppDataDefaults
{

    private GAppDataDefaults()
    {
    }

    /**
     * The seed {@code LocalFavoritePaths.json} contents for the given home directory.
     */
    public static String localFavoritesJson(final String homePath)
    {
        final JsonArray arr = new JsonArray();
        arr.add(favorite("Home", homePath));
        // Paths are joined with "/" whatever the platform, and homePath is used as given, so a
        // trailing slash in it gives "//Desktop".
        arr.add(favorite("Desktop", homePath + "/Desktop"));
        arr.add(favorite("Documents", homePath + "/Documents"));
        return pretty(arr);
    }

    /**
     * The seed {@code TransferFilters.json} contents.
     */
    public static String transferFiltersJson()
    {
        final JsonArray arr = new JsonArray();
        // Every seed filter starts enabled; the type numbers are stored as given.
        arr.add(filter(". File Filter", 3, "."));
        arr.add(filter("Mac OS X Databases", 2, ".DS_Store"));
        return pretty(arr);
    }

    /**
     * Creates the data/temp directories (throwing if they can't be created or aren't
     * readable/writable) and writes any seed files that don't yet exist.
     *
     * @throws IOException if a required directory can't be created or is not readable/writable,
     *                     or a seed file can't be written
     */
    public static void ensureDefaults(final File dataDir, final File tempDir, final String homePath) throws IOException
    {
        // Directories come first so the seed files have a parent to be written into; if either
        // directory fails, no seed file is written.
        ensureDir(dataDir);
        ensureDir(tempDir);
        writeIfAbsent(new File(dataDir, "LocalFavoritePaths.json"), localFavoritesJson(homePath));
        writeIfAbsent(new File(dataDir, "TransferFilters.json"), transferFiltersJson());
    }

    private static void ensureDir(final File d) throws IOException
    {
        // The exists() check comes first because mkdirs() returns false for a directory that is
        // already there, which would otherwise read as a failure.
        if (!d.exists() && !d.mkdirs())
        {
            throw new IOException("could not create " + d);
        }
        if (!d.canRead() || !d.canWrite())
        {
            throw new IOException("not readable/writable: " + d);
        }
    }

    private static void writeIfAbsent(final File f, final String content) throws IOException
    {
        // An existing file is kept as it is, even if it is empty or malformed, so a user's edits
        // survive every start.
        if (f.exists())
        {
            return;
        }
        // With no charset given, FileWriter uses the platform default encoding.
        try (FileWriter w = new FileWriter(f))
        {
            w.write(content);
        }
    }

    private static JsonObject favorite(final String name, final String path)
    {
        final JsonObject o = new JsonObject();
        o.addProperty("FAVORITE_NAME", name);
        o.addProperty("FAVORITE_PATH", path);
        return o;
    }

    private static JsonObject filter(final String name, final int type, final String value)
    {
        final JsonObject o = new JsonObject();
        o.addProperty("enabled", Boolean.valueOf(true));
        o.addProperty("name", name);
        o.addProperty("type", Integer.valueOf(type));
        o.addProperty("value", value);
        return o;
    }

    private static String pretty(final JsonArray arr)
    {
        return new GsonBuilder().setPrettyPrinting().create().toJson(arr);
    }

}
