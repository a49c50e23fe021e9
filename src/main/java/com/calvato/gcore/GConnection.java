package com.calvato.gcore;

import com.calvato.gideon.preferences.GSFTPPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Wraps one protocol plugin chosen from the bookmark's protocol code. It forwards operations to
 * that plugin and keeps the GFileItem model in step once a plugin call returns without throwing.
 */
public class GConnection extends GListenableItem {
  public interface FolderChangeListener {
    void localFolderChanged(GLocalFileEvent event);
  }

  private GProtocolPlugin gcProtocol = null;
  private GLog gcLog = null;
  private FolderChangeListener folderChangeListener = null;
  private GBookmark gcBookmark = null;
  private GListParser gcParser = null;
  private GFileItem gcCurrentFileItem = null;
  private GFileItem gcRootFileItem = null;
  private boolean gcRemoteConnection = false;
  private boolean gcForcedToDisconnect = false;
  private GConnectionStats gcStats = new GConnectionStats();
  private final GListingPool gcListingPool = new GListingPool();

  // ── Connection registry ───────────────────────────────────────────────
  // Tracks every constructed GConnection. WeakHashMap so dropped references
  // don't leak. Entries are removed in logout(); dropped connections vanish on GC.
  private static final Set<GConnection> OPEN_CONNECTIONS =
      Collections.synchronizedSet(
          Collections.newSetFromMap(
              new WeakHashMap<GConnection, Boolean>()));

  /**
   * Snapshot of the registered connections that report being connected.
   * The returned list is a copy; safe to iterate without holding the
   * registry lock.
   */
  public static List<GConnection> openConnections() {
    List<GConnection> out = new ArrayList<>();
    // A synchronized set must be iterated while holding its own lock. The copy lets callers
    // iterate without it.
    synchronized (OPEN_CONNECTIONS) {
      for (GConnection c : OPEN_CONNECTIONS) {
        if (c == null) continue;
        // A connection whose status check throws is treated as not connected and left out.
        try { if (c.getIsConnected()) out.add(c); }
        catch (GConnectionException ignored) { /* not connected */ }
      }
    }
    return out;
  }

  // CONSTRUCTORS ----------------------------------------------------------------------------------

  public GConnection(GBookmark b) throws GConnectionException {
    super();
    // Registration comes before the checks below, so an instance whose constructor throws stays in
    // the weak set only until it is collected.
    OPEN_CONNECTIONS.add(this);

    if (b == null) {
      throw new NullPointerException("GConnection : null Bookmark passed in to constructor");
    }

    setBookmark(b);

    // Choose plugin based on bookmark protocol
    if (b.getProtocol() == GBookmark.G_FTP_PROTOCOL) {
      gcProtocol = new GProtocolPluginFTP(this);
      gcRemoteConnection = true;
    }
    else if (b.getProtocol() == GBookmark.G_FTPSSL_PROTOCOL) {
      gcProtocol = new GProtocolPluginFTP(this, true);
      gcRemoteConnection = true;
    }
    else if (b.getProtocol() == GBookmark.G_SFTP_PROTOCOL) {
      gcProtocol = new GProtocolPluginSFTP(this);
      gcRemoteConnection = true;
    }
    else if (b.getProtocol() == GBookmark.G_S3_PROTOCOL) {
      gcProtocol = new GProtocolPluginS3(this);
      gcRemoteConnection = true;
    }
    else if(b.getProtocol() == GBookmark.G_FILE_PROTOCOL) {
      gcProtocol = new GProtocolPluginFILE(this);
      gcRemoteConnection = false;
    }
    else {
      // Any other code throws here, so the default branch of the switch below is never reached
      // from this constructor.
      throw new IllegalArgumentException("GConnection->GConnection : unknown protocol : " + b.getProtocol());
    }

    String protocolName;
    switch (b.getProtocol()) {
      case 0: protocolName = "FTP"; break;
      case 1: protocolName = "SFTP"; break;
      case 2: protocolName = "Local"; break;
      case 3: protocolName = "FTPS"; break;
      case 4: protocolName = "S3"; break;
      default: protocolName = ""; break;
    }
    // E.g. host "host1" with protocol 1 gives the log name "host1 (SFTP)".
    String logName = b.getHostname() + " (" + protocolName + ")";

    GLog log = new GLog(logName);
    setLog(log);
  }

  public GConnection(String host, String un, String pw, int port, int protocol) throws GConnectionException {
    this(new GBookmark(host, null, un, pw, port, protocol));
  }

  // INSTANCE METHODS --------------------------------------------------------------------------------

  public boolean getIsRemote() {
    return gcRemoteConnection;
  }

  public boolean getIsSecure() {
    return gcProtocol.getIsSecure();
  }

  public GBookmark getBookmark() {
    return gcBookmark;
  }

  public void setBookmark(GBookmark b) {
    if (b == null) {
      throw new NullPointerException();
    }
    gcBookmark = b;
  }

  public GListParser getListParser() {
    return gcParser;
  }

  public void setListParser(GListParser lp) {
    if (lp == null) {
      throw new NullPointerException();
    }
    gcParser = lp;
  }

  public GFileItem getCurrentWorkingDirectory() {
    return gcCurrentFileItem;
  }

  private void setCurrentWorkingDirectory(GFileItem cFI) {
    if (cFI == null) {
      throw new NullPointerException();
    }
    gcCurrentFileItem = cFI;
  }

  public GLog getLog() { return gcLog; }

  public void setLog(GLog log) {
    if (log == null) { throw new NullPointerException(); }

    gcLog = log;
  }

  public boolean getIsConnected() throws GConnectionException {
    return gcProtocol.getIsConnected();
  }

  public boolean userDisconnectedConnection() {
    return gcForcedToDisconnect;
  }

  public void login() throws GConnectionException {
    GBookmark bm = getBookmark();
    // Capture login latency for the audit log (local connections are not audited).
    long startMs = System.currentTimeMillis();
    String host  = (bm.getHostname() != null) ? bm.getHostname() : "";
    String proto = protocolLabel(bm.getProtocol());
    // Local connections are not audited.
    boolean auditLogin = (bm.getProtocol() != GBookmark.G_FILE_PROTOCOL);
    try {
      gcProtocol.gpp_connect(bm);
    } catch (GConnectionException e) {
      // Only a GConnectionException from gpp_connect is audited as a failed login. Errors from the
      // later steps propagate without an audit entry.
      if (auditLogin) {
        GAuditLog.login(host, proto, System.currentTimeMillis() - startMs, false);
      }
      throw e;
    }

    // list() depends on this parser, so it must be set before any listing.
    setListParser(gcProtocol.gpp_parser_instance());

    // Probe capabilities and populate stats
    gcProtocol.gpp_probeCapabilities();
    gcStats.setHostname(bm.getHostname() != null ? bm.getHostname() : "");
    gcStats.setPort(bm.getPort());
    gcStats.setConnectedSince(System.currentTimeMillis());
    switch (bm.getProtocol()) {
      case 0:  gcStats.setProtocol("FTP"); break;
      case 1:  gcStats.setProtocol("SFTP"); break;
      case 2:  gcStats.setProtocol("Local"); break;
      case 3:  gcStats.setProtocol("FTPS"); break;
      case 4:  gcStats.setProtocol("S3"); break;
      default: gcStats.setProtocol("Unknown"); break;
    }
    // A probe's answer is kept; without one the plugin's claim stands. hasCapability("warp-list")
    // also requires the exec preference, regardless of this flag.
    if (!gcStats.isWarpListChecked()) gcStats.setWarpListSupported(gcProtocol.gpp_supportsFastList());
    if (auditLogin) {
      GAuditLog.login(host, proto, System.currentTimeMillis() - startMs, true);
    }
  }

  /**
   * Same names as the constructor's switch, except unknown codes give "Unknown" instead of "".
   */
  private static String protocolLabel(int p) {
    switch (p) {
      case 0:  return "FTP";
      case 1:  return "SFTP";
      case 2:  return "Local";
      case 3:  return "FTPS";
      case 4:  return "S3";
      default: return "Unknown";
    }
  }

  public void logout() throws GConnectionException {
    // Stop watching before disconnecting.
    try {
      // Watching stops before the disconnect. Both calls sit inside the try, so the registry entry
      // is dropped even if either throws.
      gcProtocol.gpp_stopWatching();
      gcProtocol.gpp_disconnect(this);
    } finally {
      // Always drop from the registry, even if disconnect threw — the caller
      // is done with this connection regardless of the error.
      OPEN_CONNECTIONS.remove(this);
    }
    // Reached only when neither plugin call threw. Otherwise the parser and working directory are
    // kept.
    gcParser = null;
    gcCurrentFileItem = null;
  }

  public GConnectionStats getStats() {
    return gcStats;
  }

  /**
   * Returns true if this connection supports the given capability.
   * For "warp-list" the exec preference must also be enabled.
   */
  public boolean hasCapability(String capability) {
    // The preference is checked first, so stats are not consulted when exec is disabled.
    if ("warp-list".equals(capability) && !GSFTPPreferences.useExec()) {
      return false;
    }
    return gcStats.hasCapability(capability);
  }

  public void setFolderChangeListener(FolderChangeListener l) {
    folderChangeListener = l;
  }

  public FolderChangeListener getFolderChangeListener() {
    return folderChangeListener;
  }

  public void watchFolder(GFileItem folderItem) {
    gcProtocol.gpp_watchFolder(folderItem);
  }

  public void stopWatching() {
    gcProtocol.gpp_stopWatching();
  }

  /** Delete {@code remotePath} through the plugin's fast delete; returns the plugin's result. */
  public boolean fastDelete(String remotePath) throws GConnectionException {
    return gcProtocol.gpp_fastDelete(remotePath);
  }

  /**
   * Ask the server for the modification time of a single file.
   * Returns -1 if not supported / unavailable.
   */
  public long getRemoteMtime(String remotePath) {
    long mtime = gcProtocol.gpp_getRemoteMtime(remotePath);
    if (gcLog != null) {
      // -1 is the plugin's "unsupported or unavailable" value.
      if (mtime == -1L)
        gcLog.logMessage(new GLogMessage(3, "MTIME-CHECK " + remotePath + " — not supported"));
      else
        gcLog.logMessage(new GLogMessage(3, "MTIME-CHECK " + remotePath + " — " + mtime));
    }
    return mtime;
  }

  public String pathForWorkingDirectory() throws GConnectionException {
    return gcProtocol.gpp_get_pwd();
  }

  public GFileItem getMyComputerFileItem() {
    return gcProtocol.gpp_getMyComputerFileItem();
  }

  public String getSeparator() {
    return gcProtocol.gpp_getSeparator();
  }

  public void newfolder(GFileItem f, String name) throws GConnectionException {
    if(f.getIsDir() == false) {
      throw new IllegalArgumentException("Parent file item is not a folder.");
    }	

    if (f == null) {
      throw new NullPointerException("null parent file item");
    }

    if (name == null) {
      throw new NullPointerException("Null name for new folder");
    }

    String comParentPath = f.getCompletePath();

    StringBuilder sb = new StringBuilder(comParentPath);

    // Avoids a double slash at the root: "/" plus "docs" gives "/docs", and "/home" plus "docs"
    // gives "/home/docs". The join always uses "/", not getSeparator().
    if(comParentPath.compareToIgnoreCase("/") == 0) {
      sb.append(name);
    }
    else {
      sb.append("/" + name);
    }

    String newFolderCompletePath = sb.toString();

    // The model item is created only after the plugin's mkdir returns without throwing.
    gcProtocol.gpp_mkdir(newFolderCompletePath);

    GFileItem newFolder = new GFileItem(name, newFolderCompletePath, this);
    // Same file type as the placeholder folders created in fastListRecursive.
    newFolder.setFileType(GFileItem.G_FOLDER);

    f.addChild(newFolder);    // A folder created under a local parent is local too
    if (f.getIsFileLocal()) {
      newFolder.setFileIsLocal(true);
    }
  }

  public void newfolder(GFileItem f) throws GConnectionException {
    if (f == null) {
      throw new NullPointerException("GConnection->newfolder (GFileItem) : user passed in null parent file item");
    }

    // Creates a folder at the item's own path and does not touch the model.
    String newFolderCompletePath = f.getCompletePath();

    gcProtocol.gpp_mkdir(newFolderCompletePath);
  }

  /** Create a folder at the specified path. */
  public void makeFolderAtPath(String completePath) throws GConnectionException {
    if (completePath == null) {
      throw new NullPointerException("GConnection->makeFolderAtPath : null folder path");
    }
    gcProtocol.gpp_mkdir(completePath);
  }

  /** Set the modification time of a remote file. */
  public void setModifiedTime(String path, long epochMillis) throws GConnectionException {
    if (path == null) {
      throw new NullPointerException("GConnection->setModifiedTime : null path");
    }
    gcProtocol.gpp_setModifiedTime(path, epochMillis);
  }

  public void list(GFileItem f) throws GConnectionException {
    if (f == null) {
      throw new NullPointerException();
    }

    String completePath = f.getCompletePath();
    Object results = gcProtocol.gpp_list(completePath);

    // Drop the children of a previously listed folder before re-parsing.
    if (f.getFileState() == GFileItem.STATE_LISTED) {
      f.removeAllChildren();
      f.setFileState(GFileItem.STATE_NOT_LISTED);
    }

    getListParser().parseList(results, this, f);
    f.setFileState(GFileItem.STATE_LISTED);
  }

  /** Returns the shared listing pool for canonicalizing file items. */
  public GListingPool getListingPool() {
    return gcListingPool;
  }

  /** Returns true if this connection supports fast remote listing. */
  public boolean supportsFastList() {
    if (!GSFTPPreferences.useExec()) return false;
    return gcProtocol.gpp_supportsFastList();
  }

  /**
   * Fetch a recursive listing of rootItem's folder tree in a single call
   * and populate the existing tree directly. Items already present in the
   * tree are kept; missing ancestors are created as placeholder folders.
   *
   * @return true if the fast listing was performed, false if not supported
   *         and the caller should fall back to lazy listing.
   */
  public boolean fastListRecursive(GFileItem rootItem) throws GConnectionException {
    // Returns false both when unsupported and when the plugin returns null. The caller then uses
    // lazy listing.
    if (!supportsFastList()) return false;

    String rootPath = rootItem.getCompletePath();
    Object result = gcProtocol.gpp_fastListRecursive(rootPath);
    if (result == null) return false;

    // The plugin result must be a String array. Any other type throws ClassCastException.
    String[] lines = (String[]) result;
    for (String line : lines) {
      if (line == null || line.trim().isEmpty()) continue;
      com.calvato.gcore.GFileItem parsed =
          com.calvato.gcore.GListParserUNIX.parseOneLine(line, this);
      if (parsed == null) continue;

      // Canonicalize via the listing pool
      gcListingPool.canonicalize(parsed);
      String fullPath = parsed.getCompletePath();
      if (fullPath == null) continue;
      // Skip the root directory itself
      if (fullPath.equals(rootPath)) {
        rootItem.setFileState(GFileItem.STATE_LISTED);
        continue;
      }
      // Derive relative path from rootPath
      String relativePath;
      // E.g. root "/srv" and "/srv/a/b.txt" give "a/b.txt". The second branch covers root "/",
      // where "/etc" gives "etc".
      if (fullPath.startsWith(rootPath + "/")) {
        relativePath = fullPath.substring(rootPath.length() + 1);
      } else if (fullPath.startsWith(rootPath)) {
        relativePath = fullPath.substring(rootPath.length());
        if (relativePath.startsWith("/")) relativePath = relativePath.substring(1);
      } else {
        continue;  // not under rootPath — ignore
      }
      if (relativePath.isEmpty()) continue;

      // "a/b.txt" splits to ["a", "b.txt"]. Every part but the last is a folder to walk or create.
      String[] parts = relativePath.split("/");
      com.calvato.gcore.GFileItem parent = rootItem;
      // Walk / create intermediate ancestors as placeholder folders
      for (int i = 0; i < parts.length - 1; i++) {
        com.calvato.gcore.GFileItem child = parent.getChildNamed(parts[i]);
        if (child == null) {
          String parentPath = parent.getCompletePath();
          child = new com.calvato.gcore.GFileItem(
              parts[i], (parentPath.endsWith("/") ? parentPath : parentPath + "/") + parts[i], this);
          child.setFileType(GFileItem.G_FOLDER);
          // Placeholder ancestors start as listed so we don't re-fetch a
          // sub-listing immediately after fast list completes.
          child.setFileState(GFileItem.STATE_LISTED);
          child.setParentFileItem(parent);
          parent.addChild(child);
        }
        parent = child;
      }
      // Add the leaf itself unless the parent already has it
      String leafName = parts[parts.length - 1];
      com.calvato.gcore.GFileItem existing = parent.getChildNamed(leafName);
      // An item already in the tree is kept as it is, and the parsed copy is discarded.
      if (existing == null) {
        parsed.setParentFileItem(parent);
        parent.addChild(parsed);
        // Directories count as listed: their contents come from this fast list.
        if (parsed.getIsDir()) {
          parsed.setFileState(GFileItem.STATE_LISTED);
        }
      }
      // Every parent that receives an entry counts as listed.
      parent.setFileState(GFileItem.STATE_LISTED);
    }
    rootItem.setFileState(GFileItem.STATE_LISTED);
    return true;
  }

  public void changeWorkingDirectoryAndList(GFileItem f) throws GConnectionException {
    gcProtocol.gpp_cwd(f.getCompletePath());
    list(f);
    // The working directory changes only after both the cd and the listing return without
    // throwing.
    setCurrentWorkingDirectory(f);
  }

  public void ping() throws GConnectionException {
    gcProtocol.gpp_ping();
  }

  public boolean needsKeepAlive() {
    return gcProtocol.gpp_needsKeepAlive();
  }

  public void rename(GFileItem f, String name) throws GConnectionException {
    String thePath = null;
    String renameToPath = null;

    if(f == null || name == null) {
      throw new NullPointerException("GConnection : rename() file or name was null.");
    }

    if(name.length() == 0) {
      throw new IllegalArgumentException("GConnection : rename() zero length name.");
    }

    thePath = f.getCompletePath();

    // Some plugins need the complete destination path; others only the new name
    if (gcProtocol.gpp_needsCompletePathForRename()) {
      GFileItem pFI = f.getParentFileItem();
      if (pFI == null) renameToPath = getSeparator() + name;
      else renameToPath = pFI.getCompletePath() + getSeparator() + name;
    }
    else {
      renameToPath = name;
    }

    gcProtocol.gpp_rename(thePath, renameToPath);

    // Update the model item
    f.setName(name);
    GFileItem pFI = f.getParentFileItem();
    if (pFI != null) f.setCompletePath(pFI.getCompletePath() + getSeparator() + name);
    if (f.getIsDir() && f.getFileState() == GFileItem.STATE_LISTED) {
      f.removeAllChildren();
      f.setFileState(GFileItem.STATE_NOT_LISTED);
    }
  }

  public void move(GFileItem f, GFileItem nP) throws GConnectionException {
    if (f == null) { throw new NullPointerException(); }

    String thePath = f.getCompletePath();
    String newPath = nP.getCompletePath();

    gcProtocol.gpp_move(thePath, newPath);
    // The item leaves the old parent's child list, joins the new parent's and takes its new path.
    GFileItem oldParent = f.getParentFileItem();
    if (oldParent != null) oldParent.removeChild(f);
    f.setParentFileItem(nP);	
    String sep = getSeparator();
    f.setCompletePath((newPath.endsWith(sep) ? newPath : newPath + sep) + f.getName());
    nP.addChild(f);
    if (f.getIsDir() && f.getFileState() == GFileItem.STATE_LISTED) {
      f.removeAllChildren();
      f.setFileState(GFileItem.STATE_NOT_LISTED);
    }
  }

  public void delete(GFileItem f) throws GConnectionException {
    if (f == null) { throw new NullPointerException(); }

    String thePath = f.getCompletePath();

    gcProtocol.gpp_rm(thePath, f.getIsDir());
    if (f.getParentFileItem() != null) {
      // The model child is removed only after the remote delete returns without throwing.
      f.getParentFileItem().removeChild(f);
    }	
  }

  public GFileItem exists(GFileItem f) throws GConnectionException {
    if (f == null) { throw new NullPointerException(); }

    return gcProtocol.gpp_exists(f.getCompletePath(), f.getName(), f.getIsDir());
  }

  public void chmod(GFileItem f, GPermissions pmO) throws GConnectionException {
    if (f == null) { throw new NullPointerException(); }

    String thePath = f.getCompletePath();

    gcProtocol.gpp_chmod(thePath, pmO);
    // Permissions are stored locally only after the plugin call returns without throwing.
    f.setPermissions(pmO);
  }

  public String sendCommand(String c) throws GConnectionException {
    if (c == null) { throw new NullPointerException(); }

    if (c.length() == 0) { throw new IllegalArgumentException(); }

    return gcProtocol.gpp_send_command(c);
  }

  public void setConnectMode(int flag) throws GConnectionException {
    gcProtocol.gpp_setConnectMode(flag);
  }

  public void upload(String c, FileInputStream srcStream, File localFile, GTransferProgressListener l) throws GConnectionException {
    if(c == null || srcStream == null) {
      throw new NullPointerException();
    }
    if (c.length() == 0) {
      throw new IllegalArgumentException();
    }
    gcProtocol.gpp_upload(c, srcStream, localFile, l);
  }

  /** Let the plugin prepare for transferring the given file. */
  public void prepareToTransferFile(GFileItem file, int flag) throws GConnectionException {
    gcProtocol.gpp_prepareToTransferFile(file, flag);
  }

  /** Ask the plugin for a presigned GET URL for the remote file. */
  public String presignGet(String path, Duration expiry) throws GConnectionException {
    return gcProtocol.gpp_presignGet(path, expiry);
  }

  /** Cancel any in-progress transfer. */
  public void cancelTransfer() {
    gcProtocol.gpp_cancelTransfer();
  }

  /** Returns true if the plugin needs a fresh login after a cancelled transfer. */
  public boolean requiresLoginAfterCancellation() {
    return gcProtocol.gpp_requiresLoginAfterCancellation();
  }

  public void download(String c, FileOutputStream dstStream, File localFile, GTransferProgressListener l) throws GConnectionException {
    if(c == null ||  dstStream == null) {
      throw new NullPointerException();
    }

    if (c.length() == 0) {
      throw new IllegalArgumentException();
    }

    gcProtocol.gpp_download(c, dstStream, localFile, l);
  }
}
