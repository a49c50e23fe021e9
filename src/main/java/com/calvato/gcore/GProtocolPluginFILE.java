/*
 * Implements the protocol plugin over the local file system. Connecting only sets the connected
 * flag. Listing, existence checks and the directory check wrap java.io.File. Rename, mkdir, move
 * and delete each map to one File call, and a false result from any of them becomes a
 * GConnectionException with code 2. Uploads and downloads both go through one NIO copy helper that
 * works from File paths. One GLocalFolderWatcher is held in a field; starting a watch or
 * disconnecting stops the current one first, so each plugin instance has at most one watcher.
 */
package com.calvato.gcore;

import com.calvato.gideon.core.GLocalized;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class GProtocolPluginFILE extends GProtocolPlugin {

    /**
     * Non-null only while a watch is active; gpp_stopWatching resets it to null.
     */
    private GLocalFolderWatcher folderWatcher = null;

    public GProtocolPluginFILE(GConnection c) {
        super(c);
    }

    public void gpp_connect(GBookmark b) throws GConnectionException {
        setIsConnected(true);
    }

    public void gpp_disconnect(GConnection c) throws GConnectionException {
        // Stops any active folder watcher before clearing the connected flag, so a disconnected
        // plugin holds no watcher.
        gpp_stopWatching();
        setIsConnected(false);
    }

    @Override
    public GListParser gpp_parser_instance() throws GConnectionException {
        return new GListParserFILE();
    }

    /**
     * List files for the given path.
     * This would be a simple File() LS.
     *
     * @param path
     * @return
     * @throws GConnectionException
     */
    public Object gpp_list(String path) throws GConnectionException {
        // listFiles returns the directory's entries as a File[], or null when the path is not a
        // directory or an I/O error occurs.
        File fItem = new File(path);
        return fItem.listFiles();

    }

    @Override
    public GFileItem gpp_exists(String fPath, String fName, boolean isDir) throws GConnectionException {
        // Only fPath is checked; fName and isDir are not consulted, so fPath must already be the
        // complete path to the item.
        File f = new File(fPath);
        if (!f.exists()) {
            return null;
        }
        return new GFileItem(f);
    }

    public void gpp_cwd(String path) throws GConnectionException {
        File fItem = new File(path);
        // No working directory is stored; this only checks that the path is an existing directory
        // and otherwise raises error code 7.
        if (!fItem.exists() || !fItem.isDirectory()) {
            throw new GConnectionException("Folder does not exist :" + path, 7);
        }
    }

    public String gpp_get_pwd() throws GConnectionException {
        // Always reports the user's home directory, because gpp_cwd does not track a current
        // folder.
        return System.getProperty("user.home");
    }

    public String gpp_getSeparator() {
        // Uses the platform separator, for example "\" on Windows, instead of the base class's
        // "/".
        return System.getProperty("file.separator");
    }

    public GFileItem gpp_getMyComputerFileItem() {
        GFileItem fItem = null;
        GFileItem nFI;
        File[] roots;
        // On Windows, each filesystem root becomes a child of a "My Computer" node; on other
        // systems a single "/" root is added.
        if (GLocalized.onWindows) {
            fItem = new GFileItem(GLocalized.MYCOMPUTER, GLocalized.MYCOMPUTER, getConnection());
            fItem.setIsMyComputer(true);
            fItem.setFileIsLocal(true);
            roots = File.listRoots();
            for (int i = 0; i < Array.getLength(roots); i++) {
                File f = (File) Array.get(roots, i);
                nFI = null;
                // Roots are classified by exact path: "A:\" is a floppy, "D:\" is removable media,
                // and every other root is a hard drive. The floppy item is built from strings
                // rather than from the File.
                if (f.getAbsolutePath().compareTo("A:\\") == 0) {
                    nFI = new GFileItem("A:\\", "A:\\", getConnection());
                    nFI.setFileType(GFileItem.G_FLOPPY);
                    nFI.setCompletePath(f.getAbsolutePath());
                }
                else {
                    nFI = new GFileItem(f);
                    if (f.getAbsolutePath().compareTo("D:\\") == 0) {
                        nFI.setFileType(GFileItem.G_REMOVABLE_MEDIA);
                        nFI.setCompletePath(f.getAbsolutePath());
                    }
                    else {
                        nFI.setFileType(GFileItem.G_HARD_DRIVE);
                    }
                }
                // The name is overwritten with the absolute root path, for example "C:\", and each
                // child is marked local and as a root.
                nFI.setName(f.getAbsolutePath());
                nFI.setConnection(getConnection());
                nFI.setFileIsLocal(true);
                nFI.setIsRoot(true);
                fItem.addChild(nFI);
            }
        }
        else {
            fItem = new GFileItem("Computer", "Computer", getConnection());
            fItem.setIsMyComputer(true);
            fItem.setFileIsLocal(true);
            GFileItem nFItem = new GFileItem(new File("/"));
            nFItem.setIsRoot(true);
            fItem.addChild(nFItem);
        }
        // Marked as listed because its children were already added above.
        fItem.setFileState(GFileItem.STATE_LISTED);
        fItem.setIsRoot(true);
        return fItem;
    }

    public boolean gpp_needsCompletePathForRename() {
        // True because rename hands both arguments straight to File, so newName must be a complete
        // target path, not a bare name.
        return true;
    }

    public void gpp_rename(String path, String newName) throws GConnectionException {
        File f = new File(path);
        if (!f.exists()) {
            throw new GConnectionException("Could not rename ( original doesn't exist ) : " + path, 2);
        }
        else {
            File dest = new File(newName);
            // An existing target is refused up front rather than relying on renameTo, whose
            // handling of an existing destination differs between platforms.
            if (dest.exists()) {
                throw new GConnectionException("Rename target exists : " + newName, 2);
            }
            if (!f.renameTo(dest)) {
                throw new GConnectionException("Could not rename : " + path, 2);
            }
        }
    }

    public void gpp_mkdir(String dirPath) throws GConnectionException {
        File f = new File(dirPath);
        // mkdir creates only the last path element, so a missing parent or an already existing
        // directory makes it fail with code 2.
        if (!f.mkdir()) {
            throw new GConnectionException("Could not mkdir :" + dirPath, 2);
        }
    }

    public void gpp_move(String srcPath, String dstPath) throws GConnectionException {
        File f = new File(srcPath);
        File tF = new File(dstPath);
        // renameTo can fail when moving across file systems; any false result becomes error 2,
        // with no copy fallback.
        if (!f.renameTo(tF)) {
            throw new GConnectionException("Could not move :" + srcPath, 2);
        }
    }

    public void gpp_rm(String path, boolean isDir) throws GConnectionException {
        File f = new File(path);
        // File.delete removes a directory only when it is empty, so isDir does not change the
        // call, and a non-empty folder fails with code 2.
        if (!f.delete()) {
            throw new GConnectionException("Could not delete :" + path, 2);
        }
    }

    public void gpp_chmod(String path, GPermissions permissions) throws GConnectionException {

    }

    public String gpp_send_command(String command) throws GConnectionException {
        return null;
    }

    @Override
    public void gpp_upload(
                            String rFile_with_fullPath ,
                            FileInputStream lFile_fis ,
                            File lFile ,
                            GTransferProgressListener fileTaskListener
    ) throws GConnectionException {
        // An upload copies the local lFile to the target path; the download below copies in the
        // opposite direction.
        localCopy(lFile, new File(rFile_with_fullPath));
    }

    @Override
    public void gpp_download(
                              String rFile_with_fullPath ,
                              FileOutputStream fos_local_file ,
                              File lFile ,
                              GTransferProgressListener fileTaskListener
    ) throws GConnectionException {
        localCopy(new File(rFile_with_fullPath), lFile);
    }

    /**
     * Copy a file on the native file system, replacing the target and keeping
     * the file attributes.
     *
     * @param src
     * @param dst
     * @throws GConnectionException
     */
    private void localCopy(File src, File dst) throws GConnectionException {
        try {
            // REPLACE_EXISTING overwrites an existing target, and COPY_ATTRIBUTES keeps timestamps
            // where the platform supports it. On failure, the exception class and message are
            // folded into a code 5 error.
            Files.copy ( src.toPath () , dst.toPath () , StandardCopyOption.REPLACE_EXISTING , StandardCopyOption.COPY_ATTRIBUTES ) ;
            }
        catch ( IOException e )
            {
            throw new GConnectionException ( "Local copy failed: " + src + " -> " + dst + " : " + e.getClass ().getSimpleName () + ": " + e.getMessage () ,
                                             5 ) ;
            }
        }

    public void gpp_prepareToTransferFile(GFileItem fileItem, int downOrUp) {

    }

    public void gpp_cancelTransfer() {

    }

    /**
     * Start watching a local folder for changes. Changed child folders are
     * marked as modified and the connection's folder change listener is notified.
     *
     * @param folderItem The local folder GFileItem to watch
     */
    public void gpp_watchFolder(GFileItem folderItem) {
        // Stopping the previous watcher first keeps only one watcher active per instance.
        gpp_stopWatching();

        // With a null folder or path, the plugin is left with no watcher at all.
        if (folderItem == null || folderItem.getCompletePath() == null) {
            return;
        }

        folderWatcher = new GLocalFolderWatcher(changedNames -> {
            // Map affected filenames to child GFileItems
            for (String name : changedNames) {
                GFileItem child = folderItem.getChildNamed(name);
                // Only child directories already in the listed state are reset to not listed;
                // files and unlisted folders are left untouched.
                if (child != null && child.getIsDir() && child.getFileState() == GFileItem.STATE_LISTED) {
                    child.setFileState(GFileItem.STATE_NOT_LISTED);
                }
            }
            // Notify the connection's folder change listener
            GConnection conn = getConnection();
            // The listener gets one event per change batch, carrying the watched folder's path,
            // even when no child name matched.
            if (conn != null && conn.getFolderChangeListener() != null) {
                GLocalFileEvent localEv = new GLocalFileEvent(
                        "com.calvato.gcore.LOCAL_FOLDER_CHANGED",
                        folderItem.getCompletePath());
                conn.getFolderChangeListener().localFolderChanged(localEv);
            }
        });
        folderWatcher.watch(folderItem);
    }

    /**
     * Stop watching the current local folder.
     */
    public void gpp_stopWatching() {
        // When no watcher exists this does nothing, so repeated calls, as from disconnect after a
        // watch has ended, are harmless.
        if (folderWatcher != null) {
            folderWatcher.stop();
            folderWatcher = null;
        }
    }

}
