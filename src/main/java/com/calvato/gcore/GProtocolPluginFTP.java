package com.calvato.gcore;

import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.preferences.GSFTPPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamAdapter;

/** GProtocolPluginFTP.java
    Handles FTP Protocol
*/
class GProtocolPluginFTP extends GProtocolPlugin {
    public static final int FTP_AUTO_MODE = 0;
    public static final int FTP_ASCII_MODE = 1;
    public static final int FTP_BINARY_MODE = 2;

    protected FTPClient     ftpClient = null;

    /** Listener for keeping track of transfer statistics */
    private GTransferProgressListener tListener = null;

    private SimpleDateFormat mlstFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
    { mlstFormatter.setTimeZone(TimeZone.getTimeZone("UTC")); }
    // FTPS switch: when true, the client is FTPSClient (explicit or implicit TLS).
    private boolean useSsl = false;

    /** Switches between active (1) and passive (anything else) data connections */
    @Override
    public void gpp_setConnectMode(int connectMode) throws GConnectionException {
        // 1 selects active mode; any other value, including 0, selects passive.
        if(connectMode == 1)
            ftpClient.enterLocalActiveMode();
        else
            ftpClient.enterLocalPassiveMode();
    }

    public GProtocolPluginFTP(GConnection conn) throws GConnectionException {
        super(conn);
        useSsl = false;
    }

    /** FTPS variant: same engine, SSL client when ssl == true. */
    public GProtocolPluginFTP(GConnection conn, boolean ssl) throws GConnectionException {
        super(conn);
        useSsl = ssl;
    }

    /** Disconnect from current session */
    @Override
    public void gpp_disconnect(GConnection conn) throws GConnectionException {
        // conn is checked only for null; the session closed is always this plugin's own ftpClient.
        if(conn == null)
            throw new NullPointerException();

        try {
            // A failed logout is ignored so that disconnect is still attempted.
            try {
                ftpClient.logout();
            } catch(IOException ex) {

            }
            ftpClient.disconnect();
        } catch(IOException ex) {
            throw new GConnectionException(ex.toString(), 5);
        } finally {
            // The connected flag is cleared even when disconnect throws.
            setIsConnected(false);
        }
    }

    /** Connect to the host described by the GBookmark and log in.

        Throws a GConnectionException if the connection or the login was unsuccessful.
    */
    @Override
    public void gpp_connect(GBookmark bookmark) throws GConnectionException {

        String hn = null, proxyName = null, proxyHop = null;
        // Where the client actually connects -- direct, the firewall, or the
        // proxy -- filled in below and used for auditing.
        String proxyTarget = null;

        if(bookmark == null)
            throw new NullPointerException();

        // Use the bookmark's port, or the default FTP port when none is set.
        int port = bookmark.getPort();
        // A port of 0 means unset and falls back to the standard FTP port 21.
        if(port == 0)
            port = 21;

        try {
            getConnection().getLog().logMessage(new GLogMessage(3, GLocalized.USING_PORT + " " + port));

            hn = bookmark.getHostname();

            // FTPS uses a separate client that speaks FTPS; plain FTP otherwise.
            if(useSsl) {
                // Implicit TLS is chosen only when the bookmark port is exactly 990; FTPS on any
                // other port, including 21, uses explicit AUTH TLS on the plain control
                // connection.
                FTPSClient fs = new FTPSClient(port == 990);
                // The server certificate is checked against the host name the client connects to,
                // so a firewall or direct connection must present a certificate matching that
                // name.
                fs.setEndpointCheckingEnabled(true);
                ftpClient = fs;
            } else
                ftpClient = new FTPClient();
            // Dot files are asked for too (LIST -a); GListParser drops them while hidden files are
            // not shown.
            ftpClient.setListHiddenFiles(true);

            // Log every command sent and every reply received.
            ftpClient.addProtocolCommandListener(new ProtocolCommandListener() {
                @Override
                public void protocolCommandSent(ProtocolCommandEvent ev) {
                    String msg = ev.getMessage();
                    if(msg != null) {
                        // keep the password out of the log
                        if("PASS".equalsIgnoreCase(ev.getCommand()))
                            msg = "PASS ********";
                        GLogMessage cMSG = new GLogMessage(1, msg.trim());
                        getConnection().getLog().logMessage(cMSG);
                    }
                }

                @Override
                public void protocolReplyReceived(ProtocolCommandEvent ev) {
                    String msg = ev.getMessage();
                    if(msg != null) {
                        GLogMessage rMSG = new GLogMessage(0, msg.trim());
                        getConnection().getLog().logMessage(rMSG);
                    }
                }
            });

            // Connect to the built-in FTP firewall if one is enabled, otherwise
            // straight to the host.
            boolean viaFirewall = GProxyConfig.isEnabled();
            String cHost = viaFirewall ? GProxyConfig.getHost() : hn;
            // A firewall port of 0 falls back to 21. Line 223 repeats this default for the audit
            // entry and must stay in step with it.
            int cPort = viaFirewall ? (GProxyConfig.getPort() != 0 ? GProxyConfig.getPort() : 21) : port;
            proxyTarget = cHost + ":" + cPort;

            // For implicit FTPS the TLS handshake wraps the socket, so a custom
            // socket factory cannot be used; the proxy is set on the client instead.
            boolean implicitTls = useSsl && port == 990;

            if(GProxyConfig.isSocksEnabled()) {
                // Explicit built-in SOCKS5 gateway.
                proxyName = "SOCKS5";
                proxyHop = GProxyConfig.getSocksHost() + ":" + GProxyConfig.getSocksPort();
                if(implicitTls) {
                    ftpClient.setProxy(new Proxy(Proxy.Type.SOCKS,
                        new InetSocketAddress(GProxyConfig.getSocksHost(), GProxyConfig.getSocksPort())));
                } else {
                    ftpClient.setSocketFactory(GSystemProxy.socks5Factory(GProxyConfig.getSocksHost(),
                        GProxyConfig.getSocksPort(), GProxyConfig.getSocksUser(), GProxyConfig.getSocksPassword()));
                }
                GAuditLog.proxy(hn, proxyName, proxyHop, proxyTarget, "configured");
            } else {
                // Otherwise apply the system proxy for this target, if any.
                Proxy sp = GSystemProxy.forSocket("ftp", cHost, cPort);
                if(sp.type() != Proxy.Type.DIRECT) {
                    proxyName = GSystemProxy.describe(sp);
                    proxyHop = GSystemProxy.via(sp);
                    if(implicitTls) {
                        // For implicit TLS only a SOCKS system proxy can be applied; any other
                        // proxy type is not set on the client, which then connects to cHost:cPort
                        // directly.
                        if(sp.type() == Proxy.Type.SOCKS)
                            ftpClient.setProxy(sp);
                    } else {
                        ftpClient.setSocketFactory(GSystemProxy.socketFactory(sp));
                    }
                    GAuditLog.proxy(hn, proxyName, proxyHop, proxyTarget, "configured");
                }
            }

            // connect to the ftp (plain/explicit)/ftps (implicit) server
            ftpClient.connect(cHost, cPort);

            int reply = ftpClient.getReplyCode();
            if(!FTPReply.isPositiveCompletion(reply)) {
                // The audit entry is written before disconnect, which can clear the reply that is
                // read for it.
                if(proxyName != null) GAuditLog.proxy(hn, proxyName, proxyHop, proxyTarget, "failed: "+ftpClient.getReplyString().trim());
                String replyStr = ftpClient.getReplyString();
                ftpClient.disconnect();
                throw new GConnectionException(replyStr, 2);
            }
        } catch(IOException ex) {
            // Audit proxy connection failures, except for HTTP-CONNECT gateways.
            if(proxyName != null && !"HTTP-CONNECT".equals(proxyName))
                GAuditLog.proxy(hn, proxyName, proxyHop, proxyTarget != null ? proxyTarget : hn, "failed: "+ex.getMessage());
            throw new GConnectionException(ex.toString(), 5);
        }

        // now do the login from this point down
        boolean cleanDisconnect = false;
        try {
            if(useSsl) {
                // FTPS: protect the data channel (PBSZ 0 + PROT P) before login.
                FTPSClient fs = (FTPSClient)ftpClient;
                // PBSZ has to come before PROT, and both run before login, so the data channel is
                // protected for every transfer in the session.
                fs.execPBSZ(0);
                fs.execPROT("P");
                setIsSecure(true);
            }

            String username = bookmark.getUsername();
            String password = GBookmarkManager.getPassword(bookmark);
            // The anonymous defaults apply only when no username is stored. A named user with no
            // stored password sends an empty password instead.
            if(username == null) {
                username = "anonymous";
                if(password == null) {
                    password = "guest@mail.example";
                }
            }

            if(password == null)
                password = "";
            // With the built-in FTP firewall enabled, log in through it.
            boolean loggedIn;
            if(GProxyConfig.isEnabled()) {
                GFtpFirewallType fpwType = GProxyConfig.getType();
                // Through the firewall, the real host and port go to the login routine while the
                // socket stays connected to the firewall.
                loggedIn = GFtpProxyLogin.run(ftpClient, fpwType, hn, port, username, password,
                    GProxyConfig.getUser(), GProxyConfig.getPassword());
                int fwPort = (GProxyConfig.getPort() != 0 ? GProxyConfig.getPort() : 21);
                GAuditLog.proxy(hn, "FTP-firewall " + fpwType.label(),
                    GProxyConfig.getHost() + ":" + fwPort, hn + ":" + port,
                    loggedIn ? "login-ok" : "failed: " + ftpClient.getReplyString().trim());
            } else {
                loggedIn = ftpClient.login(username, password);
            }
            if(!loggedIn) {
                throw new GConnectionException(ftpClient.getReplyString(), 6);
            }

            // Connected successfully, mark the fact.
            setIsConnected(true);

            // config the ports that we'll use
            if(GSFTPPreferences.dontUsePASV()) {
                ftpClient.enterLocalActiveMode();
            } else {
                ftpClient.enterLocalPassiveMode();
            }

            // set the copy stream listener
            ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
                @Override
                public void bytesTransferred(long tBytes, int bLastTransferred, long sLength) {
                    // update the progress for each transfer
                    if(tListener != null)
                        tListener.updateTransferStats(tBytes);
                }
            });

            cleanDisconnect = true;
        } catch(IOException ex) {
            // Authentication error, disconnect and re-throw
            throw new GConnectionException(ex.toString(), 6);
        } finally {
            // Drop the connection if the login did not complete.
            if(cleanDisconnect == false) {
                try {
                    if(ftpClient != null)
                        ftpClient.disconnect();
                } catch(IOException ex) {}
                setIsConnected(false);
            }
        }
    }

    /**
        Test to see if a GFileItem exists on a remote system.

        @param  fPath       A string containing the file path.
        @param  fName       A string containing the given file name (just the last part of the path in case of dirs).
        @param  isDir       True if we're checking for dirs.

        @returns    This method will return a GFileItem Object if the file exists (applicable to directories). If
                    the file / folder does not exist, it will return null.
    */
    @Override
    public GFileItem gpp_exists(String fPath, String fName, boolean isDir) throws GConnectionException {
        GFileItem nFI = null;
        long fSize = 0;
        Date modDate = null;
        boolean fFolderDoesNotExist = false;

        try {
            if(!isDir) {
                // Files are looked up with MLST, falling back to SIZE.
                try {
                    // A file counts as missing only on a 550 reply. Other failures, or a size that
                    // does not parse, still return an item with size 0.
                    int rc = ftpClient.sendCommand("MLST " + fPath);
                    String replyStr = ftpClient.getReplyString();

                    // try to read the single file info
                    if(FTPReply.isPositiveCompletion(rc)) {
                        // If the Size value does not parse, the NumberFormatException skips the
                        // Modify lookup too, so modDate stays null.
                        String size = getMLSTValue("Size=", replyStr);
                        if(size != null)
                            fSize = Long.parseLong(size);

                        String mdString = getMLSTValue("Modify=", replyStr);
                        if(mdString != null) modDate = mlstFormatter.parse(mdString, new ParsePosition(0));
                    } else {
                        // problem
                        if(rc == 550) {
                            return null;
                        } else if(rc == 500 || rc == 502) {
                            // MLST not supported by this server, so try SIZE.
                            rc = ftpClient.sendCommand("SIZE " + fPath);
                            if(FTPReply.isPositiveCompletion(rc)) {
                                String sizeReply = ftpClient.getReplyString().trim();
                                // Reply format: "213 <size>". Pull out the size.
                                String[] parts = sizeReply.split("\\s+");
                                if(parts.length >= 2)
                                    fSize = Long.parseLong(parts[1]);
                            } else if(ftpClient.getReplyCode() == 550) {
                                // it just doesn't exist. no biggie.
                                return null;
                            } /* else report the path as existing with zero size */
                        }
                    }
                } catch(NumberFormatException nfe) {

                }
            } else {
                // we need to cwd into the directory and compare return values
                String lastCWD = ftpClient.printWorkingDirectory();

                boolean c = ftpClient.changeWorkingDirectory(fPath);
                // Only a 550 reply means "does not exist"; any other CWD failure still reports the
                // folder as existing.
                if(!c && ftpClient.getReplyCode() == 550) {
                    System.out.println("\tFolder Does Not Exist");
                    fFolderDoesNotExist = true;
                }

                // cd back to the old dir
                gpp_cwd(lastCWD);

                if(fFolderDoesNotExist)
                    return null;

                // the directory exists: folder sizes and dates are not tracked.
                fSize = 0;
                // Directories always report size 0 and no modification date.
                modDate = null;
            }

            // if we didn't catch an error then make the item.
            nFI = new GFileItem(null, fName, fSize, modDate);
            nFI.setCompletePath(fPath);

            // The file type is 0 for directories and 1 for files.
            if(isDir)
                nFI.setFileType(GFileItem.G_FOLDER);
            else
                nFI.setFileType(GFileItem.G_FILE);
        } catch(IOException ex) {
            throw new GConnectionException(ex.toString(), 5);
        }

        return nFI;
    }

    /** Parse out an MLST fact value, up to the next ';'. */
    private String getMLSTValue(String key, String input) {
        StringBuilder sb = new StringBuilder();

        int idx = input.indexOf(key);
        if(idx == -1)
            return null;

        idx += key.length();
        while(idx < input.length()) {
            char c = input.charAt(idx++);

            if(c == ';')
                break;

            sb.append(c);
        }

        return sb.toString();
    }

    /**
        This method should return an instance of the list parser for the current protocol plugin.

        @see GListParser
        @see GListParserFTP
    */
    @Override
    public GListParser gpp_parser_instance() {
        return new GListParserFTP();
    }

    /**
        List the directory at the given path.

        @param      path        The path to list.
        @returns    An FTPFile[] object.
        @throws     GConnectionException
                    If the list command fails.
    */
    @Override
    public Object gpp_list(String path) throws GConnectionException {
        FTPFile[] list = null;

        if(ftpClient == null)
            System.out.println("FTP Client is null");

        try {
            list = ftpClient.listFiles(path);
        } catch(IOException ex) {
            throw new GConnectionException(ex.toString(), 5);
        }

        return list;
    }

    /** Return the current working directory */
    @Override
    public String gpp_get_pwd() throws GConnectionException {
        try {
            String pwd = ftpClient.printWorkingDirectory();
            if(pwd == null)
                throw new GConnectionException(ftpClient.getReplyString(), 2);

            return pwd;
        } catch(IOException ex) {
            throw new GConnectionException(ex.toString(), 5);
        }
    }

    /** Change the current working directory to the one given */
    @Override
    public void gpp_cwd(String path) throws GConnectionException {
        try {
            boolean ok = ftpClient.changeWorkingDirectory(path);
            if(!ok)
                throw new GConnectionException(ftpClient.getReplyCode() + " " + ftpClient.getReplyString(), 7);
        } catch(IOException ex) {
            throw new GConnectionException(ex.toString(), 5);
        }
    }

    private String generateErrorString() {
        // Shared by the methods below so their error text starts with the numeric reply code.
        return ftpClient.getReplyCode() + " " + ftpClient.getReplyString();
    }

    /** True if the plugin needs a complete path for renaming */
    @Override
    public boolean gpp_needsCompletePathForRename() {
        return true;
    }

    /** Rename the file at a given path to the new one. */
    @Override
    public void gpp_rename(String curPath, String newPath) throws GConnectionException {
        try {
            // Both paths are sent unchanged as RNFR and RNTO, which is why
            // gpp_needsCompletePathForRename returns true.
            boolean ok = ftpClient.rename(curPath, newPath);
            if(!ok)
                throw new GConnectionException(generateErrorString(), 2);
        } catch(IOException ex) {
            throw new GConnectionException(ex.toString(), 5);
        }
    }

    /** Move the file at the current path to the new path. Done as a rename. */
    @Override
    public void gpp_move(String curPath, String targetDirectoryPath) throws GConnectionException {
        // The second argument becomes the rename target as given, so it must name the full new
        // path that the server expects, not just a folder.
        gpp_rename(curPath, targetDirectoryPath);
    }

    /**
        Delete the file at a given path (directory or otherwise).

        @param      path        The path to the file to be deleted
        @param      isDir       True if path is a directory
    */
    @Override
    public void gpp_rm(String path, boolean isDir) throws GConnectionException {
        try {
            boolean ok;
            if(isDir == true)
                ok = ftpClient.removeDirectory(path);
            else
                ok = ftpClient.deleteFile(path);

            if(!ok)
                throw new GConnectionException(generateErrorString(), 2);
        } catch(IOException ex) {
            throw new GConnectionException(ex.toString(), 5);
        }
    }

    /** Set the remote permissions with SITE CHMOD. */
    @Override
    public void gpp_chmod(String path, GPermissions nPermission) throws GConnectionException {
        // Example: a numeric value of "755" on "/pub/a.txt" sends "SITE CHMOD 755 /pub/a.txt". The
        // reply must be a 2xx or gpp_send_command throws.
        String chmodStr = "SITE CHMOD "+nPermission.getNumericValueAsString()+" "+path;
        gpp_send_command(chmodStr);
    }

    /** Make a directory at the given path. */
    @Override
    public void gpp_mkdir(String newDirPath) throws GConnectionException {
        try {
            boolean ok = ftpClient.makeDirectory(newDirPath);
            if(!ok)
                throw new GConnectionException(generateErrorString(), 2);
        } catch(IOException ex) {
            throw new GConnectionException(ex.toString(), 5);
        }
    }

    /**
        Send the given command straight to the server.

        @param      nCMD        The command to send.
        @returns    The reply string of the server.
        @throws     GConnectionException
                    If the reply is not a positive completion.
    */
    @Override
    public String gpp_send_command(String nCMD) throws GConnectionException {
        try {
            int rc = ftpClient.sendCommand(nCMD);
            String reply = ftpClient.getReplyString();

            // Only 2xx counts as success, so 1xx and 3xx replies are reported as errors too.
            if(!FTPReply.isPositiveCompletion(rc))
                throw new GConnectionException(rc + " " + reply, 2);

            return reply;
        } catch(IOException ex) {
            throw new GConnectionException(ex.toString(), 5);
        }
    }

    /**
        Issue a NOOP command so that we can see whether the current connection is still valid.
    */
    @Override
    public void gpp_ping() throws GConnectionException {
        try {
            // Any NOOP failure, whether a negative reply or an I/O error, marks the session
            // disconnected before throwing.
            boolean ok = ftpClient.sendNoOp();
            if(!ok) {
                setIsConnected(false);
                throw new GConnectionException("NOOP failed", 2);
            }
        } catch(IOException ex) {
            setIsConnected(false);
            throw new GConnectionException("Connection test failed: " + ex.getMessage(), 2);
        }
    }

    /** The connection needs keep-alive pings */
    @Override
    public boolean gpp_needsKeepAlive() {
        return true;
    }

    /**
        Upload a file to a remote host.

        @param      toPath      The complete remote file path.
        @param      lFile       Stream of the local source file.
        @param      rFile       The local source file.
        @param      tListener   The transfer listener that receives progress updates.
        @throws     GConnectionException
                    Thrown if the put fails (+ reason) or there is a file access error (+ reason)
    */
    @Override
    public void gpp_upload(String toPath, FileInputStream lFile, File rFile, GTransferProgressListener tListener) throws GConnectionException {
        // The parameter shadows the field, so "this" is required. The field is set only for this
        // transfer so the copy stream listener reports to this caller, and the finally block
        // clears it so later transfers do not report to it.
        this.tListener = tListener;
        try {
            boolean ok = ftpClient.storeFile(toPath, lFile);
            if(!ok)
                throw new GConnectionException(generateErrorString(), 2);
        } catch(IOException ex) {
            throw new GConnectionException(ex.toString(), 5);
        } finally {
            this.tListener = null;
        }
    }

    /**
        Download a file from a remote host

        @param      fromPath    The complete remote file path.
        @param      rFile       Stream of the local destination file.
        @param      lFile       The local destination file.
        @param      tListener   The transfer listener that receives progress updates.
        @throws     GConnectionException
                    Thrown if the get fails (+ reason) or there is a file access error (+ reason)
    */
    @Override
    public void gpp_download(String fromPath, FileOutputStream rFile, File lFile, GTransferProgressListener tListener) throws GConnectionException {
        // Same listener handling as gpp_upload: the field is set for this transfer and cleared in
        // finally.
        this.tListener = tListener;
        try {
            boolean ok = ftpClient.retrieveFile(fromPath, rFile);
            if(!ok)
                throw new GConnectionException(generateErrorString(), 2);
        } catch(IOException ex) {
            throw new GConnectionException(ex.toString(), 5);
        } finally {
            this.tListener = null;
        }
    }

    /**
        This method is invoked just before the transfer of a file takes place and sets
        the transfer type on the server.

        @param      fInfo       The GFileItem which holds information about a remote file.
        @param      transferMode
                                0 picks ASCII or binary from the file, 1 forces ASCII,
                                anything else forces binary.
    */
    @Override
    public void gpp_prepareToTransferFile(GFileItem fInfo, int transferMode) throws GConnectionException {
        int tType = FTP.BINARY_FILE_TYPE;
        // In auto mode the GFileItem decides ASCII or binary.
        if(transferMode == FTP_AUTO_MODE) {
            if(fInfo.isASCIIFile())
                tType = FTP.ASCII_FILE_TYPE;
            else
                tType = FTP.BINARY_FILE_TYPE;
        } else if(transferMode == FTP_ASCII_MODE) {
            tType = FTP.ASCII_FILE_TYPE;
        }

        try {
            boolean ok = ftpClient.setFileType(tType);
            if(!ok)
                throw new GConnectionException(generateErrorString(), 2);
        } catch(IOException e) {
            throw new GConnectionException(e.toString(), 5);
        }
    }
    
    /** Cancels the transfer with the ABOR command */
    @Override
    public void gpp_cancelTransfer() {
        try {
            // An I/O error during ABOR is ignored, so a cancel never throws.
            ftpClient.abort();
        } catch(IOException ex) {}
    }

    @Override
    public boolean gpp_requiresLoginAfterCancellation() {
        return true;
    }
}
