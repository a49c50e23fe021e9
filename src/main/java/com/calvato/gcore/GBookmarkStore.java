package com.calvato.gcore;

import com.calvato.gdo.GBookmarkFavoritePath;
import com.calvato.gdo.GDataArray;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Read/write a folder of <name>.relay files, one bookmark per file.
 *
 * On-disk format is a JSON object (schemaVersion + name + protocol +
 * hostname + port + host folder + local folder + username, optional
 * never-save-password flag, S3 settings and favorites).
 */
public final class GBookmarkStore {

  /** File extension for bookmark files. */
  public static final String EXT = ".relay";

  private GBookmarkStore() {}

  /** Read every <name>.relay file under {@code dir}. Returns empty list if missing. */
  public static List<GBookmark> load(File dir) {
    List<GBookmark> out = new ArrayList<>();
    // The extension match ignores case, so ".RELAY" files load too. save() uses the same filter
    // for its sweep.
    File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(EXT));
    // listFiles returns null when the folder is missing, is not a directory, or cannot be read, so
    // all of these give an empty list.
    if (files == null) return out;
    // listFiles order is unspecified, so sort by name, ignoring case, to get the same load order
    // on every platform.
    Arrays.sort(files, (first, second) -> first.getName().compareToIgnoreCase(second.getName()));
    for (File f : files) {
      try {
        String raw = Files.readString(f.toPath(), StandardCharsets.UTF_8);
        // A top-level value that is not an object throws here. The catch below then skips that
        // file.
        JsonObject obj = JsonParser.parseString(raw).getAsJsonObject();
        // A bookmark file without a usable "name" field is skipped with an
        // audit trail instead of loading as a blank entry.
        if (!obj.has("name") || obj.get("name").isJsonNull()) {
          GAuditLog.error("", "bookmark-load-skip",
              "missing 'name' in " + f.getName(), null);
          continue;
        }
        out.add(fromJson(obj));
      }
      catch (Exception e) {
        // Skip unreadable / corrupt files, but record why and keep a copy of the contents, since
        // the next save() sweeps files that did not load.
        GAuditLog.error("", "bookmark-load-skip",
            "cannot load " + f.getName() + ": " + e, null);
        try {
          Files.copy(f.toPath(), new File(dir, f.getName() + ".bak").toPath(),
              StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException copyErr) {
          GAuditLog.error("", "bookmark-load-skip",
              "cannot keep a copy of " + f.getName() + ": " + copyErr, null);
        }
      }
    }
    return out;
  }

  /**
   * Atomically replace the file backing each bookmark, then delete any
   * stale .relay files in {@code dir} that don't correspond to a current
   * bookmark. Filenames are derived from the bookmark name.
   *
   * Per-bookmark writes go through {@link GAtomicFileWriter#writeUtf8}.
   * The stale-file sweep compares lower-cased names regardless of platform
   * case sensitivity.
   */
  public static void save(File dir, List<GBookmark> bookmarks) throws IOException {
    dir.mkdirs();
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    Set<String> written = new HashSet<>();
    Set<String> usedNames = new HashSet<>();
    for (GBookmark bm : bookmarks) {
      // usedNames is shared across the loop, so duplicate names and names that differ only in case
      // get distinct files, e.g. "Prod" and "prod" become "Prod.relay" and "prod 2.relay".
      String fileName = fileNameFor(bm, usedNames);
      File f = new File(dir, fileName);
      GAtomicFileWriter.writeUtf8(f, gson.toJson(toJson(bm)));
      // Stored lower-cased so the sweep below matches names regardless of case.
      written.add(fileName.toLowerCase());
    }
    File[] existing = dir.listFiles((d, n) -> n.toLowerCase().endsWith(EXT));
    if (existing != null) {
      for (File f : existing) {
        // The sweep runs only after every write has succeeded. If a write throws, no stale file is
        // deleted. The result of delete is ignored.
        if (!written.contains(f.getName().toLowerCase())) f.delete();
      }
    }
  }

  /** Derive a filesystem-safe filename for a bookmark. */
  public static String fileNameFor(GBookmark bm, Set<String> usedNames) {
    String base = (bm.getName() != null) ? bm.getName().trim() : "";
    // Allow letters, digits, space, dot, hyphen, underscore.
    base = base.replaceAll("[^a-zA-Z0-9 ._-]", "_").trim();
    // Null, blank or whitespace-only names fall back to "bookmark".
    if (base.isEmpty()) base = "bookmark";
    String name = base;
    int n = 2;
    // Suffixes start at 2, giving "web", "web 2", "web 3". Names are compared lower-cased, so two
    // files never differ only in case.
    while (usedNames.contains(name.toLowerCase())) {
      name = base + " " + (n++);
    }
    usedNames.add(name.toLowerCase());
    return name + EXT;
  }

  // -----------------------------------------------------------------------
  // JSON ↔ GBookmark
  // -----------------------------------------------------------------------

  /** Serialize a bookmark to its on-disk JSON object. */
  public static JsonObject toJson(GBookmark cBM) {
    JsonObject obj = new JsonObject();
    // Always written as 1. fromJson does not read it.
    obj.addProperty("schemaVersion", 1);
    obj.addProperty("name",          cBM.getName());
    obj.addProperty("protocol",      cBM.getProtocol());
    obj.addProperty("hostname",      cBM.getHostname());
    obj.addProperty("port",          cBM.getPort());
    // Null is stored as "", and fromJson turns "" back into null, so the value round-trips.
    obj.addProperty("hfolder",       (cBM.getHomePath() != null) ? cBM.getHomePath() : "");
    obj.addProperty("lfolder",       (cBM.getLocalHomePath() != null) ? cBM.getLocalHomePath() : "");
    obj.addProperty("un",            (cBM.getUsername() != null) ? cBM.getUsername() : "");
    // Written only when true. A missing key reads back as false.
    if (cBM.getNeverSavePassword()) obj.addProperty("never_save_pw", true);

    // S3 bookmarks
    if (cBM.getProtocol() == GBookmark.G_S3_PROTOCOL) {
      obj.addProperty("s3ak",  (cBM.getS3AccessKey() != null) ? cBM.getS3AccessKey() : "");
      obj.addProperty("s3reg", (cBM.getS3Region() != null) ? cBM.getS3Region() : "");
      obj.addProperty("s3ep",  (cBM.getS3EndpointUrl() != null) ? cBM.getS3EndpointUrl() : "");
      obj.addProperty("s3am",  (cBM.getS3AuthMethod() != null) ? cBM.getS3AuthMethod() : "");
    }

    GDataArray fPaths = cBM.getFavoritePaths();
    // An empty favorites list is left out of the file.
    if (fPaths.getItemCount() > 0) {
      obj.add("favorites", fPaths.getJsonArray());
    }
    return obj;
  }

  /** Reconstruct a bookmark from a JSON object written by {@link #toJson}. */
  public static GBookmark fromJson(JsonObject obj) {
    String name = (obj.has("name") && !obj.get("name").isJsonNull()) ? obj.get("name").getAsString() : "";
    // A JSON null in any field read with getAsString throws. load() catches that and skips the
    // file. A missing port or protocol reads as 0.
    String host = obj.has("hostname") ? obj.get("hostname").getAsString() : "";
    String hfolder = obj.has("hfolder") ? obj.get("hfolder").getAsString() : null;
    String lfolder = obj.has("lfolder") ? obj.get("lfolder").getAsString() : null;
    String un   = obj.has("un")       ? obj.get("un").getAsString()       : null;
    int port    = obj.has("port")     ? obj.get("port").getAsInt()        : 0;
    int protocol= obj.has("protocol") ? obj.get("protocol").getAsInt()    : 0;
    if (hfolder != null && hfolder.isEmpty()) hfolder = null;
    if (lfolder != null && lfolder.isEmpty()) lfolder = null;
    if (un != null && un.isEmpty()) un = null;

    // The password is never read from the file.
    GBookmark nBM = new GBookmark(name, host, hfolder, un, null, port, protocol);
    nBM.setLocalHomePath(lfolder);

    if (obj.has("s3ak"))  nBM.setS3AccessKey(obj.get("s3ak").getAsString());
    if (obj.has("s3reg")) nBM.setS3Region(obj.get("s3reg").getAsString());
    if (obj.has("s3ep"))  nBM.setS3EndpointUrl(obj.get("s3ep").getAsString());
    if (obj.has("s3am"))  nBM.setS3AuthMethod(obj.get("s3am").getAsString());
    if (obj.has("never_save_pw") && obj.get("never_save_pw").getAsBoolean()) {
      nBM.setNeverSavePassword(true);
    }
    if (obj.has("favorites")) {
      JsonArray favArr = obj.getAsJsonArray("favorites");
      for (int j = 0; j < favArr.size(); j++) {
        // Each favorite must be an object with both keys. A missing key throws, and load() then
        // skips the whole bookmark.
        JsonObject favObj = favArr.get(j).getAsJsonObject();
        GBookmarkFavoritePath nFP = new GBookmarkFavoritePath(
          favObj.get("FAVORITE_NAME").getAsString(),
          favObj.get("FAVORITE_PATH").getAsString());
        nBM.addFavoritePath(nFP);
      }
    }
    return nBM;
  }

  /**
   * Resolve the password key name for a bookmark from its host, port and
   * username (for S3, the access key).
   */
  public static String passwordKey(GBookmark bm) {
    return GKeyringManager.passwordKey(bm.getHostname(), bm.getPort(), secretUser(bm));
  }

  /** The user a secret belongs to: the access key for S3, the username otherwise. */
  private static String secretUser(GBookmark bm) {
    return (bm.getProtocol() == GBookmark.G_S3_PROTOCOL) ? bm.getS3AccessKey() : bm.getUsername();
  }

  /** Is this bookmark anonymous (no or blank username, or for S3 no access key)? */
  public static boolean isAnonymous(GBookmark bm) {
    String u = secretUser(bm);
    // Whitespace-only usernames also count as anonymous.
    return (u == null) || u.isBlank();
  }
}
