/*
 * Implements the SFTP side of the GProtocolPlugin contract on top of an sshj SSHClient.
 * gpp_connect opens the SSH socket, through a SOCKS5 or system proxy if one applies, and verifies
 * the host key. It then authenticates with a default ~/.ssh key or a password, opens a primary
 * SFTPClient and records the canonical start directory. Browsing, rename, delete, chmod and mtime
 * calls use that primary client and resolve relative paths against the locally tracked currentDir.
 * Transfers use a second SFTPClient, which gpp_prepareToTransferFile creates under transferLock
 * and which cancel or disconnect closes. Recursive listing, capability probing and fast delete run
 * shell commands over separate exec sessions and report failure as null, false or -1 instead of
 * throwing.
 */
package com.calvato.gcore;

import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.preferences.GSFTPPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.xfer.InMemoryDestFile;
import net.schmizz.sshj.xfer.InMemorySourceFile;

/**
 * SSH/SFTP protocol implementation using sshj.
 *
 * Supports public key and password authentication, and fast recursive
 * listing and deletion via SSH exec.
 */
class GProtocolPluginSFTP extends GProtocolPlugin {

    /**
     * Set by gpp_connect and reset to null by closeSshQuietly and gpp_disconnect;
     * gpp_probeCapabilities, gpp_fastListRecursive and gpp_prepareToTransferFile use it directly,
     * so they require a connected plugin.
     */
    private SSHClient sshClient = null;
    /**
     * Primary channel shared by every non-transfer operation, including gpp_ping, stat and
     * canonicalize calls.
     */
    private SFTPClient sftpClient = null;
    /**
     * A transfer-only client, so cancelling a transfer can close it without closing the browsing
     * client; created lazily and cleared by gpp_cancelTransfer and gpp_disconnect.
     */
    private volatile SFTPClient transSftpClient = null; // dedicated for in-progress transfers (volatile for thread safety)
    /**
     * Listener of the most recent upload or download; the stream wrappers re-read it on every
     * chunk, so a later transfer replaces the one being notified.
     */
    private volatile GTransferProgressListener dataListener = null;
    private final Object transferLock = new Object(); // synchronize access to transSftpClient
    /**
     * Canonical absolute server path; it starts as "/" and is replaced by canonicalize(".") on
     * connect and by each successful gpp_cwd.
     */
    private String currentDir = "/";

    /**
     * Only marks the plugin as secure; no network activity happens until gpp_connect.
     */
    public GProtocolPluginSFTP(GConnection c) throws GConnectionException {
        super(c);
        setIsSecure(true);
    }

    /**
     * Returns an item built from a stat of fPath, or null when stat throws IOException, as for a
     * missing path; the folder/file type comes from the isDir argument, not from the server
     * attributes.
     */
    public GFileItem gpp_exists(String fPath, String fName, boolean isDir) throws GConnectionException {
        try {
            FileAttributes attrs = sftpClient.stat(fPath);
            
            // sshj reports mtime in epoch seconds, so it is scaled to milliseconds for Date, e.g.
            // 1700000000 becomes 1700000000000; the 1000L keeps the product in long arithmetic.
            Date mDate = new Date(attrs.getMtime() * 1000L);
            long fSize = attrs.getSize();
            
            GFileItem nFI = new GFileItem(null, fName, fSize, mDate);
            if (isDir) {
                nFI.setFileType(GFileItem.G_FOLDER);
            } else {
                nFI.setFileType(GFileItem.G_FILE);
            }
            return nFI;
            
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Steps run in a fixed order: host key verifier and socket factory are installed before
     * connect, then keepalive, banner, authentication, and finally the SFTP subsystem and start
     * directory; any failure inside the try leaves ok false so the finally block tears the session
     * down.
     */
    public void gpp_connect(GBookmark bookmark) throws GConnectionException {
        if (bookmark == null) throw new NullPointerException();

        sshClient = new SSHClient();

        // Host key verification against known hosts
        try {
            // Must be registered before connect, because sshj checks the host key during the
            // handshake.
            sshClient.addHostKeyVerifier(GKnownHostsVerifier.create());
        } catch (IOException hkv) {
            throw new GConnectionException("Could not initialize host key verification: " + hkv.getMessage(), 2);
        }

        int port = bookmark.getPort();
        // Used only for audit log entries; port 0 stands for the SSH default, e.g. host
        // example.org with port 0 gives "example.org:22".
        String target = bookmark.getHostname() + ":" + (port != 0 ? port : 22);
        String proxyLabel = null, proxyVia = null;

        // Route the SSH socket through the configured SOCKS5 proxy, or
        // otherwise through the system proxy for this host, if any.
        if (GProxyConfig.isSocksEnabled()) {
            proxyLabel = "SOCKS5";
            proxyVia = GProxyConfig.getSocksHost() + ":" + GProxyConfig.getSocksPort();
            sshClient.setSocketFactory(GSystemProxy.socks5Factory(
                    GProxyConfig.getSocksHost(), GProxyConfig.getSocksPort(),
                    GProxyConfig.getSocksUser(), GProxyConfig.getSocksPassword()));
            GAuditLog.proxy(bookmark.getHostname(), proxyLabel, proxyVia, target, "configured");
        } else {
            // Looks up the system proxy for the https scheme with the host and effective port; a
            // DIRECT result leaves sshj's default socket factory in place.
            Proxy sshProxy = GSystemProxy.forSocket("https", bookmark.getHostname(), (port != 0 ? port : 22));
            if (sshProxy.type() != Proxy.Type.DIRECT) {
                proxyLabel = GSystemProxy.describe(sshProxy);
                proxyVia = GSystemProxy.via(sshProxy);
                sshClient.setSocketFactory(GSystemProxy.socketFactory(sshProxy));
                GAuditLog.proxy(bookmark.getHostname(), proxyLabel, proxyVia, target, "configured");
            }
        }

        // Set only once SFTP is open and currentDir is known, so every earlier failure inside the
        // try triggers closeSshQuietly.
        boolean ok = false;
        try {
            try {
                // Port 0 lets sshj connect on its default SSH port.
                if (port != 0) {
                    getConnection().getLog().logMessage(new GLogMessage(3, GLocalized.USING_PORT + port));
                    sshClient.connect(bookmark.getHostname(), port);
                } else {
                    sshClient.connect(bookmark.getHostname());
                }
            } catch (IOException ce) {
                // A connect failure through a proxy is audited unless the label is HTTP-CONNECT,
                // and is then rethrown to become a code 2 GConnectionException below.
                if (proxyLabel != null && !"HTTP-CONNECT".equals(proxyLabel)) {
                    GAuditLog.proxy(bookmark.getHostname(), proxyLabel, proxyVia, target, "failed: " + ce.getMessage());
                }
                throw ce;
            }
            
            // Enable keepalive to detect dead connections (e.g. laptop sleep).
            sshClient.getConnection().getKeepAlive().setKeepAliveInterval(30);

            // Display SSH banner if provided
            if (sshClient.isConnected()) {
                // Null or empty banners are not logged.
                String banner = sshClient.getUserAuth().getBanner();
                if (banner != null && banner.length() > 0) {
                    getConnection().getLog().logMessage(new GLogMessage(3, banner));
                }
            }

            // Authenticate — try keys first, then password
            String bmPassword = GBookmarkManager.getPassword(bookmark);
            // The bookmark password doubles as the private key passphrase.
            KeyProvider keys = getPrivateKeyProvider(bmPassword);
            boolean authenticated = false;

            // keys is null when no default key file exists or the first one found fails to load;
            // password authentication then runs directly.
            if (keys != null) {
                logMessage(3, GLocalized.PK_AUTH + " Authentication.");
                try {
                    sshClient.authPublickey(bookmark.getUsername(), keys);
                    // authPublickey can return without throwing yet leave the session
                    // unauthenticated, so isAuthenticated decides whether password auth follows.
                    authenticated = sshClient.isAuthenticated();
                } catch (UserAuthException uae) {
                    // Key auth failed, fall through to password
                    logMessage(3, "Public key auth failed, trying password.");
                }
            }

            if (!authenticated) {
                logMessage(3, GLocalized.TRYING_PW_AUTH);
                String pw = bmPassword;
                // A missing password is sent as an empty string rather than skipping the attempt.
                if (pw == null) pw = "";
                try {
                    sshClient.authPassword(bookmark.getUsername(), pw);
                } catch (UserAuthException uae) {
                    throw new GConnectionException("Authentication failed", 6);
                }
            }

            // Covers a password attempt that returned without throwing but did not authenticate;
            // both failure paths use code 6.
            if (!sshClient.isAuthenticated()) {
                throw new GConnectionException("Authentication failed", 6);
            }

            // Marked connected before SFTP opens; if newSFTPClient or canonicalize then throws,
            // closeSshQuietly in the finally sets it back to false.
            setIsConnected(true);

            // Open SFTP subsystem
            sftpClient = sshClient.newSFTPClient();
            
            // Canonicalize initial working directory
            currentDir = sftpClient.canonicalize(".");
            ok = true;
            
            logMessage(3, "Authentication Complete. Logged in.");

        } catch (IOException ie) {
            // IOExceptions are wrapped with code 2, while GConnectionExceptions such as the code 6
            // ones pass through unchanged; both still run the cleanup in finally.
            throw new GConnectionException("IO Exception while connecting: " + ie.getMessage(), 2);
        } finally {
            if (!ok) closeSshQuietly();
        }
    }

    /**
     * Best-effort teardown used after a failed connect: each close swallows its own exception so
     * the disconnect still runs, and transSftpClient is left untouched.
     */
    private void closeSshQuietly() {
        try { if (sftpClient != null) sftpClient.close(); } catch (Exception e) {}
        try { if (sshClient != null) sshClient.disconnect(); } catch (Exception e) {}
        sftpClient = null; sshClient = null;
        setIsConnected(false);
    }

    /**
     * Records two capability flags in the connection stats. The exec probe runs only when the exec
     * preference is on; otherwise the Warp List flag keeps its current value.
     */
    public void gpp_probeCapabilities() {
        GConnectionStats stats = getConnection().getStats();

        // Probe WARP-LIST support: run find with -maxdepth 0 on the current dir.
        // If the server blocks exec or doesn't support it, this fails gracefully
        if (GSFTPPreferences.useExec()) {
            try {
                Session session = sshClient.startSession();
                try {
                    // Quote the path to handle spaces and special chars
                    String escapedPath = currentDir.replace("'", "'\\''");
                    // -maxdepth 0 keeps find on the directory itself, so a working exec yields
                    // exactly one ls line.
                    try (Session.Command cmd = session.exec("find '" + escapedPath + "' -maxdepth 0 -exec ls -ld '{}' +")) {
                        // Output is read to end of stream before join; the bytes are decoded with
                        // the platform default charset.
                        String output = new String(cmd.getInputStream().readAllBytes()).trim();
                        // If no exit status arrives within 5 seconds it stays null, maps to -1,
                        // and the server is marked as not supported.
                        cmd.join(5, TimeUnit.SECONDS);
                        int exitCode = cmd.getExitStatus() != null ? cmd.getExitStatus() : -1;
                        // Both a zero exit and non-empty output are required.
                        if (exitCode == 0 && !output.isEmpty()) {
                            stats.setWarpListSupported(true);
                            logMessage(3, "Warp List: supported");
                        } else {
                            stats.setWarpListSupported(false);
                            logMessage(3, "Warp List: not supported (exit " + exitCode + ")");
                        }
                    }
                } finally {
                    session.close();
                }
            } catch (Exception e) {
                // SSH exec not allowed or SSH session failed
                stats.setWarpListSupported(false);
                logMessage(3, "Warp List: not available (" + e.getMessage() + ")");
            }
        }

        // Probe mtime support: check if server responds to getRemoteMtime
        try {
            // gpp_getRemoteMtime returns -1 rather than throwing when the client is disconnected,
            // an earlier check failed, or this stat fails.
            long mtime = gpp_getRemoteMtime(currentDir);
            if (mtime != -1) {
                stats.setMtimeSupported(true);
                logMessage(3, "Server supports mtime checking");
            } else {
                stats.setMtimeSupported(false);
                logMessage(3, "Server does not support mtime checking");
            }
        } catch (Exception e) {
            stats.setMtimeSupported(false);
            logMessage(3, "Mtime checking not available: " + e.getMessage());
        }
    }

    /**
     * Tries the names in the fixed order and stops at the first file that exists; if that file
     * fails to load, null is returned and later names are not tried, e.g. an encrypted id_ed25519
     * with no passphrase hides an id_rsa.
     */
    private KeyProvider getPrivateKeyProvider(String passphrase) {
        // Use the first default key file found in ~/.ssh
        String[] keyNames = {"id_ed25519", "id_rsa", "id_ecdsa", "id_dsa", "identity"};
        // Resolved from the JVM user.home property on each call.
        String sshDir = System.getProperty("user.home") + File.separator + ".ssh" + File.separator;

        for (String name : keyNames) {
            File keyFile = new File(sshDir + name);
            if (keyFile.exists()) {
                logMessage(3, GLocalized.USING_SSH_KEY + keyFile.getAbsolutePath());
                try {
                    if (passphrase != null && !passphrase.isEmpty()) {
                        return sshClient.loadKeys(keyFile.getAbsolutePath(), passphrase.toCharArray());
                    }
                    return sshClient.loadKeys(keyFile.getAbsolutePath());
                } catch (IOException ie) {
                    // Key parse failed (encrypted without passphrase, etc.)
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The transfer client is closed under transferLock so this cannot interleave with
     * gpp_prepareToTransferFile or gpp_cancelTransfer; the connection argument is only checked for
     * null.
     */
    public void gpp_disconnect(GConnection connection) throws GConnectionException {
        if (connection == null) throw new NullPointerException();
        logMessage(1, "DISCONNECT");
        synchronized (transferLock) {
            try { if (transSftpClient != null) transSftpClient.close(); } catch (Exception e) {}
            transSftpClient = null;
        }
        try { if (sftpClient != null) sftpClient.close(); } catch (Exception e) {}
        try { if (sshClient != null) sshClient.disconnect(); } catch (Exception e) {}
        sftpClient = null;
        sshClient = null;
        setIsConnected(false);
    }

    public GListParser gpp_parser_instance() throws GConnectionException {
        return new GListParserSFTP();
    }

    /**
     * Returns an Object[] whose elements are sshj RemoteResourceInfo entries, not text lines; an
     * IOException becomes a code 2 GConnectionException.
     */
    public Object gpp_list(String path) throws GConnectionException {
        logMessage(1, "LIST " + path);
        try {
            List<RemoteResourceInfo> listing = sftpClient.ls(path);
            logMessage(0, listing.size() + " entries");
            return listing.toArray();
        } catch (IOException ie) {
            throw new GConnectionException("IO Exception while listing " + path, 2);
        }
    }

    /**
     * No server round trip; returns the locally tracked directory.
     */
    public String gpp_get_pwd() throws GConnectionException {
        return currentDir;
    }

    /**
     * Always true whatever the probe found; real availability is discovered per call, since
     * gpp_fastListRecursive returns null when exec fails.
     */
    public boolean gpp_supportsFastList() {
        return true; // SFTP supports fast list via SSH exec (warp list)
    }

    /**
     * Returns one ls -ld line for path and each descendant, or null when exec throws, the exit
     * status is non-zero or missing, or there is no output; only the non-zero or empty case marks
     * Warp List unsupported.
     */
    public Object gpp_fastListRecursive(String path) throws GConnectionException {
        // Execute `find <path> -exec ls -ld {} +` via SSH channel: one round-trip for entire tree
        logMessage(3, "WARP-LIST " + path + " (via SSH exec)");
        long startTime = System.currentTimeMillis();

        try {
            Session session = sshClient.startSession();
            try {
                // Quote the path to handle spaces and special chars
                String escapedPath = path.replace("'", "'\\''");
                // The + form of -exec batches many paths into each ls invocation, and '{}' is
                // quoted so paths with spaces stay single arguments.
                String cmd = "find '" + escapedPath + "' -exec ls -ld '{}' +";
                Session.Command command = session.exec(cmd);

                // Read all output, then wait up to 30s for the exit status
                ArrayList<String> lines = new ArrayList<>();
                int exitCode;
                // try-with-resources closes both the reader and the command even when reading
                // throws.
                try (command;
                     BufferedReader reader = new BufferedReader(
                         new InputStreamReader(command.getInputStream())))
                {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                    }
                    // Waits up to 30 seconds after end of output; a status still null afterwards
                    // counts as -1 and makes the call return null.
                    command.join(30, TimeUnit.SECONDS);
                    exitCode = command.getExitStatus() != null ? command.getExitStatus() : -1;
                }

                long elapsed = System.currentTimeMillis() - startTime;
                logMessage(3, "WARP-LIST completed: " + lines.size()
                    + " entries in " + elapsed + "ms (exit " + exitCode + ")");

                // find exits non-zero when any entry it visits cannot be read, so a tree with one
                // unreadable subdirectory is treated as a failure and its collected lines are
                // discarded.
                if (exitCode != 0 || lines.isEmpty()) {
                    logMessage(3, "WARP-LIST failed or empty — will fall back to SFTP LIST");
                    getConnection().getStats().setWarpListSupported(false);
                    return null;
                }

                getConnection().getStats().setWarpListSupported(true);
                return lines.toArray(new String[0]);
            } finally {
                session.close();
            }
        } catch (Exception e) {
            long elapsed = System.currentTimeMillis() - startTime;
            logMessage(3, "WARP-LIST not available (" + e.getMessage()
                + ", " + elapsed + "ms) — will fall back to SFTP LIST");
            return null;
        }
    }

    /**
     * Sticky: after one failed stat, every later call returns -1 without contacting the server for
     * the life of this object; nothing shown resets it, not even a reconnect.
     */
    private boolean mtimeCheckFailed = false;

    /**
     * Returns mtime in epoch seconds, or -1; a successful stat also marks mtime as supported and
     * stores the raw value in stats.
     */
    public long gpp_getRemoteMtime(String path) {
        if (mtimeCheckFailed || sftpClient == null || sshClient == null || !sshClient.isConnected())
            return -1;
        GConnectionStats stats = getConnection().getStats();
        try {
            FileAttributes attrs = sftpClient.stat(path);
            long mtime = attrs.getMtime(); // epoch seconds
            stats.setLastMtimeResponse(String.valueOf(mtime));
            stats.setMtimeSupported(true);
            return mtime;
        } catch (Exception e) {
            // Any exception, including stat of a missing path, disables further mtime checks.
            mtimeCheckFailed = true;
            stats.setMtimeSupported(false);
            stats.setLastMtimeResponse("Error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Deletes path and everything below it with one rm -rf over exec; returns false instead of
     * throwing when not connected, exec fails, or the exit status is non-zero or missing.
     */
    public boolean gpp_fastDelete(String path) throws GConnectionException {
        if (sshClient == null || !sshClient.isConnected()) return false;
        try {
            Session session = sshClient.startSession();
            try {
                String escapedPath = path.replace("'", "'\\''");
                String cmd = "rm -rf '" + escapedPath + "'";
                logMessage(1, "EXEC " + cmd);
                Session.Command command = session.exec(cmd);
                // stdout and then stderr are drained to end of stream so the remote command can
                // finish and report its exit status.
                command.getInputStream().transferTo(OutputStream.nullOutputStream());
                command.getErrorStream().transferTo(OutputStream.nullOutputStream());
                // Waits up to 60 seconds; a status that never arrives becomes -1 and the call
                // returns false.
                command.join(60, TimeUnit.SECONDS);
                command.close();
                int exitCode = command.getExitStatus() != null ? command.getExitStatus() : -1;

                if (exitCode == 0) {
                    logMessage(0, "FAST-DELETE OK");
                    return true;
                } else {
                    logMessage(0, "FAST-DELETE failed (exit " + exitCode + ")");
                    return false;
                }
            } finally {
                session.close();
            }
        } catch (Exception e) {
            logMessage(0, "FAST-DELETE unavailable: " + e.getMessage());
            return false;
        }
    }

    /**
     * canonicalize(".") serves as a cheap round trip; any failure, including a null client before
     * connect, becomes a code 2 GConnectionException.
     */
    public void gpp_ping() throws GConnectionException {
        try {
            sftpClient.canonicalize(".");
        } catch (Exception e) {
            throw new GConnectionException("Connection test failed: " + e.getMessage(), 2);
        }
    }

    /**
     * Relative paths are joined to currentDir with "/" and canonicalized by the server, which also
     * resolves "..", e.g. /home/u plus ../tmp becomes /home/tmp; on failure currentDir is
     * unchanged and code 7 is thrown.
     */
    public void gpp_cwd(String path) throws GConnectionException {
        logMessage(1, "CWD " + path);
        try {
            String target = path.startsWith("/") ? path : currentDir + "/" + path;
            currentDir = sftpClient.canonicalize(target);
            logMessage(0, "CWD OK " + currentDir);
        } catch (IOException ie) {
            throw new GConnectionException("IO Exception while changing working directory to " + path, 7);
        }
    }

    /**
     * The working directory exists only on the client side, so rename must receive full paths.
     */
    public boolean gpp_needsCompletePathForRename() {
        return true;
    }

    public void gpp_rename(String from, String to) throws GConnectionException {
        logMessage(1, "RENAME " + from + " -> " + to);
        try {
            sftpClient.rename(from, to);
            logMessage(0, "RENAME OK");
        } catch (IOException ie) {
            throw new GConnectionException("IO Exception while renaming " + from + " to " + to, 2);
        }
    }

    /**
     * A move is a plain SFTP rename of the full paths.
     */
    public void gpp_move(String from, String to) throws GConnectionException {
        gpp_rename(from, to);
    }

    /**
     * SFTP rmdir removes only empty directories, so a non-empty one fails with an IOException
     * wrapped as code 2.
     */
    public void gpp_rm(String path, boolean isDir) throws GConnectionException {
        logMessage(1, (isDir ? "RMDIR " : "RM ") + path);
        try {
            if (isDir) {
                sftpClient.rmdir(path);
            } else {
                sftpClient.rm(path);
            }
            logMessage(0, "DELETE OK");
        } catch (IOException ie) {
            throw new GConnectionException("IO Exception while removing " + path, 2);
        }
    }

    public void gpp_chmod(String path, GPermissions perms) throws GConnectionException {
        logMessage(1, "CHMOD " + perms.getNumericValueAsString() + " " + path);
        try {
            // Parse octal numeric value (e.g. 644) into the mode bits for sshj
            int unixPerms = Integer.parseInt(String.valueOf(perms.getNumericValue()), 8);
            sftpClient.chmod(path, unixPerms);
            logMessage(0, "CHMOD OK");
        } catch (IOException ie) {
            throw new GConnectionException("IO Exception while changing permissions of " + path, 2);
        }
    }

    public void gpp_setModifiedTime(final String path, final long epochMillis) throws GConnectionException {
        // Milliseconds are truncated to whole seconds, e.g. 1700000000999 gives 1700000000; atime
        // is set to the same value.
        final int _mtime = (int) (epochMillis / 1000);
        logMessage(1, "SETSTAT mtime=" + _mtime + " " + path);
        try {
            FileAttributes attrs = new FileAttributes.Builder()
                .withAtimeMtime(_mtime, _mtime)
                .build();
            sftpClient.setattr(path, attrs);
            logMessage(0, "SETSTAT OK");
        } catch (IOException ie) {
            throw new GConnectionException("IO Exception while setting mtime of " + path, 2);
        }
    }

    /**
     * Creates a single directory level; a missing parent or an existing path surfaces as a code 2
     * GConnectionException.
     */
    public void gpp_mkdir(String dirPath) throws GConnectionException {
        logMessage(1, "MKDIR " + dirPath);
        try {
            sftpClient.mkdir(dirPath);
            logMessage(0, "MKDIR OK");
        } catch (IOException ie) {
            throw new GConnectionException("IO Exception while creating directory " + dirPath, 2);
        }
    }

    /**
     * Always returns null; no command channel is offered over SFTP.
     */
    public String gpp_send_command(String command) throws GConnectionException {
        // Not implemented for SFTP
        return null;
    }

    /**
     * Idempotent: reuses the cached transfer client and ignores file and flag. It must precede
     * gpp_upload and gpp_download, which throw "Transfer cancelled" when no client is cached, and
     * the lock makes check-and-create atomic against cancel and disconnect.
     */
    public void gpp_prepareToTransferFile(GFileItem file, int flag) throws GConnectionException {
        try {
            synchronized (transferLock) {
                // Only create if one isn't already cached
                if (transSftpClient != null) return;
                transSftpClient = sshClient.newSFTPClient();
            }
        } catch (IOException ie) {
            throw new GConnectionException("IO Exception while preparing transfer: " + ie.getMessage(), 2);
        }
    }

    /**
     * Streams srcStream to remotePath through the transfer client; length -1 marks the size as
     * unknown, and the progress count comes from bytes read, not from server acknowledgements.
     */
    public void gpp_upload(final String remotePath, final FileInputStream srcStream, File localFile,
            final GTransferProgressListener listener) throws GConnectionException {
        logMessage(1, "PUT " + remotePath);
        dataListener = listener;
        // One-element array so the anonymous stream class can update the running total.
        final long[] totalSent = {0};

        // Local copy, since a concurrent cancel may clear the field
        final SFTPClient client = transSftpClient;
        // If a cancel closes this client during put, put throws IOException, which becomes a code
        // 2 GConnectionException.
        if (client == null) throw new GConnectionException("Transfer cancelled", 2);

        try {
            client.put(new InMemorySourceFile() {
                public String getName() { return remotePath; }
                public long getLength() { return -1; }
                public InputStream getInputStream() throws IOException {
                    return new FilterInputStream(srcStream) {
                        // Only the bulk read is wrapped; count > 0 skips end of stream and empty
                        // reads, and the listener receives cumulative totals, e.g. reads of 32768
                        // and 1000 report 32768 then 33768.
                        public int read(byte[] buffer, int off, int len) throws IOException {
                            int count = super.read(buffer, off, len);
                            if (count > 0) {
                                totalSent[0] += count;
                                if (dataListener != null)
                                    dataListener.updateTransferStats(totalSent[0]);
                            }
                            return count;
                        }
                    };
                }
            }, remotePath);

            logMessage(0, "PUT OK " + totalSent[0] + " bytes");
        } catch (IOException ie) {
            throw new GConnectionException("IO Exception while uploading to " + remotePath + " : " + ie.getMessage(), 2);
        }
    }

    /**
     * Writes the remote file into dstStream through the transfer client, counting bytes as they
     * are written; the append flag is ignored, so both overloads continue from the stream's
     * current position.
     */
    public void gpp_download(String remotePath, final FileOutputStream dstStream, File localFile,
            final GTransferProgressListener listener) throws GConnectionException {
        logMessage(1, "GET " + remotePath);
        dataListener = listener;
        final long[] totalReceived = {0};

        // Local copy, since a concurrent cancel may clear the field
        final SFTPClient client = transSftpClient;
        if (client == null) throw new GConnectionException("Transfer cancelled", 2);

        try {
            client.get(remotePath, new InMemoryDestFile() {
                public long getLength() { return -1; }
                public OutputStream getOutputStream() throws IOException {
                    return new FilterOutputStream(dstStream) {
                        public void write(byte[] buffer, int off, int len) throws IOException {
                            // The total grows only after the underlying write succeeds, so
                            // reported progress never counts bytes that failed to reach dstStream.
                            super.write(buffer, off, len);
                            totalReceived[0] += len;
                            if (dataListener != null)
                                dataListener.updateTransferStats(totalReceived[0]);
                        }
                    };
                }
                public OutputStream getOutputStream(boolean append) throws IOException {
                    return getOutputStream();
                }
            });

            logMessage(0, "GET OK " + totalReceived[0] + " bytes");
        } catch (IOException ie) {
            throw new GConnectionException("IO Exception while downloading " + remotePath + " : " + ie.getMessage(), 2);
        }
    }

    /**
     * Closing the transfer client makes any put or get running on it fail; the next transfer needs
     * gpp_prepareToTransferFile again, and the primary client stays open.
     */
    public void gpp_cancelTransfer() {
        synchronized (transferLock) {
            if (transSftpClient != null) {
                try { transSftpClient.close(); } catch (IOException ie) {}
                transSftpClient = null;
            }
        }
    }

}
