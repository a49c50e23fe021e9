/*
 * Edits one text file in a window. A local file is loaded directly. A remote file is first
 * downloaded by a transfer job into a temporary local copy; it is edited there, and each save
 * writes that copy and uploads it back. A job manager listener handles both transfers: it loads
 * the copy when the download completes, and it clears the modified state when the upload
 * completes. Undoable edits from the editor panel feed an UndoManager and mark the window
 * modified, while loads and saves clear that mark. Closing asks whether to save unsaved changes
 * and deletes the temporary copy.
 */
package com.calvato.editor;

import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GPermissions;
import com.calvato.gcore.GTemporaryFileItem;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.browser.GBrowserWindowCommandInterface;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GGideonPanelController;
import com.calvato.gideon.core.GMenuBar;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.find.GInlineFindBar;
import com.calvato.gideon.getinfo.GGetInfoWindow;
import com.calvato.gja.GAbstractJobManagerListener;
import com.calvato.gja.GJobDescription;
import com.calvato.gja.GJobManagerEvent;
import com.calvato.tabkit.GTabBarItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

public class GEditorWindow extends GFrame implements UndoableEditListener {
    private GEditorPanelController editorPanelController;
    private GInlineFindBar inlineFindBar;
    private JPanel editorContentPanel;
    private UndoManager undoManager = new UndoManager();
    private GFileItem fileItem;              // local file being edited
    private GFileItem remoteFileItem;        // remote original (null if local-only)
    private GFileItem newFileDestDir;        // directory for unnamed new files
    private GEditorSaveListener saveListener;
    private GTemporaryFileItem tempFile;     // temp local copy for remote files
    /**
     * Set by every undoable edit and cleared by loads and saves; windowWillClose reads it to
     * decide whether to ask about saving.
     */
    private boolean fileEdited = false;
    private JLabel statusLabel;
    /**
     * One-shot timer that replaces a status message with the file path; it is created in
     * getContentView, so it is null until then.
     */
    private Timer statusResetTimer;
    private JPanel overlayPanel;
    private GBrowserPanelCommandInterface browser;   // the pane the file came from, for Get Info

    public GEditorWindow(GFrameManager manager) {
        super(manager);

        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());

        // Fills the usable screen height less a 60-pixel margin: on a 1080-pixel screen with a
        // 25-pixel top inset and no bottom inset, the height is 1080 - 25 - 0 - 60 = 995.
        int height = (int) dim.getHeight() - insets.top - insets.bottom - 60;
        setSize(880, height);
        setLocation(10, 10);
        setShowsMenu(true);
        // Swing leaves the window open when the close box is clicked, so that unsaved changes can
        // be asked about first.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Watch for download/upload completion
        getJobManager().addStatusListener(new GAbstractJobManagerListener() {
            @Override
            public void jm_jobCompleted(GJobManagerEvent e) {
                GJobDescription jd = e.getJobDescription();
                // Both show and save set this window as the job's originator, so this check limits
                // handling to this window's own transfers.
                if(jd.getOriginator() != GEditorWindow.this) return;

                if(jd.isDownloadJob()) {
                    // Download finished - load the temp file
                    loadFileItem(tempFile);
                }
                else if(jd.isUploadJob()) {
                    // Editing was turned off in save for the upload; it comes back on here, and
                    // the listener receives the remote item rather than the temporary copy.
                    hideOverlay();
                    clearDirtyFlags();
                    editorPanelController.setEditable(true);
                    setStatus("Saved");
                    notifySaved(remoteFileItem);
                }
            }

            @Override
            public void jm_jobFailed(GJobManagerEvent e) {
                GJobDescription jd = e.getJobDescription();
                if(jd.getOriginator() != GEditorWindow.this) return;

                // Fallback text when the job has no status or no exception to report.
                String error = "An error occurred.";
                if(jd.getJobStatus() != null && jd.getJobStatus().getException() != null) {
                    error = jd.getJobStatus().getException().getMessage();
                }

                if(jd.isDownloadJob()) {
                    hideOverlay();
                    setStatus("Download failed");
                    JOptionPane.showMessageDialog(GEditorWindow.this, error,
                        "Download Failed", JOptionPane.ERROR_MESSAGE);
                    // With no downloaded copy there is nothing to edit, so the window goes away
                    // after the message.
                    dispose();
                }
                else if(jd.isUploadJob()) {
                    hideOverlay();
                    // The text and the modified mark are kept, so the user can try saving again.
                    editorPanelController.setEditable(true);
                    setStatus("Save failed");
                    JOptionPane.showMessageDialog(GEditorWindow.this, error,
                        "Save Failed", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }

    @Override
    public boolean hasToolbar() {
        return false;
    }

    @Override
    public boolean needsJobManager() {
        return true;
    }

    @Override
    public JComponent getContentView(GTabBarItem tbi) {
        // The editor starts read-only, so nothing can be typed while a remote file is still
        // downloading; loadFileItem or showNewFile turns editing on.
        editorPanelController = new GEditorPanelController();
        editorPanelController.setEditable(false);
        editorPanelController.setUndoRedoListener(this);
        editorPanelController.setDelegate(this);

        // Inline find bar
        inlineFindBar = new GInlineFindBar();
        inlineFindBar.setFindTarget(new GInlineFindBar.FindTarget() {
            // Current match, shared by find, findPrevious and replace; null means the next find
            // starts at the beginning.
            private GFindResult lastResult = null;

            @Override
            public GFindResult find(String text) {
                // Searches forward from the end of the last match and wraps to the start once.
                // Example: for "bc" in "abcabc", finds give 1..3, then 4..6, then nothing from 6,
                // so the search wraps to 1..3 again.
                lastResult = doFind(text, lastResult != null ? lastResult.getEndIndex() : 0);
                if (lastResult == null) {
                    lastResult = doFind(text, 0);
                }
                return lastResult;
            }

            @Override
            public GFindResult findPrevious(String text) {
                // Walks every match from the start and keeps the last one that begins before the
                // current match. With matches at 1 and 4 and the current match at 4, it returns 1.
                // From the first match it returns null, does not wrap, and leaves lastResult
                // unchanged.
                int curPos = lastResult != null ? lastResult.getStartIndex() : 0;
                GFindResult prev = null;
                GFindResult r = doFind(text, 0);
                while (r != null && r.getStartIndex() < curPos) {
                    prev = r;
                    // The scan resumes at the end of each match, so overlapping matches are not
                    // visited.
                    r = doFind(text, r.getEndIndex());
                }
                if (prev != null) lastResult = prev;
                return prev;
            }

            @Override
            public void highlightFindResult(GFindResult result) {
                editorPanelController.select(result.getStartIndex(), result.getEndIndex());
            }

            @Override
            public void replace(String findText, String replaceText) {
                editorPanelController.replaceSelection(replaceText);
                // Replaces whatever is selected, whether or not it matches findText. The next
                // find continues after the replacement.
                if (lastResult != null) {
                    // Resizes the current match to cover the inserted text, so the next find
                    // starts right after it: a match at 4..6 replaced by "xyz" becomes 4..7.
                    int start = lastResult.getStartIndex();
                    lastResult = new GFindResult(start, start + replaceText.length(), findText);
                }
            }
        });

        // Status bar (auto-resets after 3 seconds)
        statusLabel = new JLabel(" ");
        statusLabel.setFont(statusLabel.getFont().deriveFont(11f));
        statusLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
        statusLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")),
            BorderFactory.createEmptyBorder(2, 8, 2, 8)));
        // Fires once, 3000 ms after the last restart. It shows the edited file's complete path, or
        // a blank for an untitled file that has not been named yet.
        statusResetTimer = new Timer(3000, e -> {
            if(fileItem != null) {
                statusLabel.setText(fileItem.getCompletePath());
            }
            else {
                statusLabel.setText(" ");
            }
        });
        statusResetTimer.setRepeats(false);

        // Layout: find bar + editor + status bar
        editorContentPanel = new JPanel(new BorderLayout());
        editorContentPanel.add(inlineFindBar, BorderLayout.NORTH);
        editorContentPanel.add(editorPanelController.getPanel(), BorderLayout.CENTER);
        editorContentPanel.add(statusLabel, BorderLayout.SOUTH);

        return editorContentPanel;
    }

    public void show(GFileItem fItem) {
        // A null item is rejected before the window is shown.
        if(fItem == null) throw new NullPointerException("show() - file item was null");

        super.show();
        toFront();
        requestFocus();

        if(fItem.getIsFileLocal()) {
            loadFileItem(fItem);
        }
        else {
            // Remote file: download to temp first
            remoteFileItem = fItem;
            String ext = fItem.getFileNameExtension();
            // The temporary copy keeps the remote file's extension.
            tempFile = new GTemporaryFileItem(ext);
            setTitle(fItem.getName());

            showOverlay("Downloading " + fItem.getName() + "...");

            GJobDescription downloadJob = new GJobDescription(
                GJobDescription.DOWNLOAD_JOB_TYPE,
                fItem.getConnection(),
                GLocalized.DOWNLOAD_JOB_TYPE + " \"" + fItem.getName() + "\"");
            downloadJob.setTargetFile(fItem);
            downloadJob.setSourceFile(tempFile);
            // Ties the completion or failure event back to this window's job listener.
            downloadJob.setOriginator(this);
            downloadJob.addProperty("TRANSFERMODE_JOB_PROP", 2);
            getJobManager().getTransferQueue().addJobToQueue(downloadJob);
            // The job is queued and the queue is started at once; the listener picks up the
            // result.
            getJobManager().startNextJobForQueue(getJobManager().getTransferQueue());
        }
    }

    public void showNewFile(GFileItem destDir, GEditorSaveListener listener) {
        if(destDir == null) throw new NullPointerException("showNewFile() - destination was null");

        // fileItem stays null, which makes the first save ask for a name through nameNewFile.
        this.newFileDestDir = destDir;
        this.saveListener = listener;

        super.show();
        toFront();
        requestFocus();

        setTitle("Untitled");
        // Nothing has to be loaded, so editing is allowed at once.
        editorPanelController.setEditable(true);
        editorPanelController.grabFocus();
        clearDirtyFlags();
    }

    private void loadFileItem(GFileItem fItem) {
        this.fileItem = fItem;

        // Enabled before the load, which makes the editor read-only again if the file cannot be read.
        editorPanelController.setEditable(true);
        editorPanelController.loadFile(fItem);
        // The platform line separator is stored on the item; saveTextToFile uses it to turn the
        // editor's "\n" back into line ends.
        fItem.setEOLCharacters(System.getProperty("line.separator"));

        if(remoteFileItem != null) {
            // Remote file: show the original remote item's details
            setTitle(remoteFileItem.getName());
        }
        else {
            // Local file: update from loaded file item
            setTitle(fItem.getName());
        }
        if(GLocalized.onMacOSX) {
            // Points the macOS window document file at the local path, which is the temporary copy
            // for a remote file.
            getRootPane().putClientProperty("Window.documentFile", new File(fItem.getCompletePath()));
        }

        hideOverlay();
        editorPanelController.grabFocus();
        // Clearing after loadFile means nothing reported during the load leaves the window marked
        // modified, and the load itself cannot be undone.
        clearDirtyFlags();
        undoManager.discardAllEdits();
        // The undo history was just emptied, so the Undo and Redo menu items are turned off.
        updateUndoRedo();
        setStatus("Loaded");
    }

    public void save() {
        // If this is a new untitled file, prompt for a name
        if(fileItem == null && newFileDestDir != null) {
            // Stops here if the name prompt was cancelled, left blank, or replacing an existing
            // file was refused.
            if(!nameNewFile()) return;
        }

        // fileItem is still null while a remote file downloads, so saving during the download does
        // nothing.
        if(fileItem == null) return;

        // Read-only while writing and uploading; editing comes back on after a write error, after
        // a local save, or in the upload callbacks.
        editorPanelController.setEditable(false);

        // Write the file locally
        try {
            // The local file is written first even for a remote file, because the upload sends
            // this copy.
            saveTextToFile(fileItem);
        }
        catch(IOException e) {
            editorPanelController.setEditable(true);
            JOptionPane.showMessageDialog(this, e.getMessage(), "Save Failed",
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Only remote files, whether opened remotely or named in a remote folder, are uploaded;
        // the rest of the save then finishes in the job listener.
        if(remoteFileItem != null) {
            // Upload back to the remote server
            showOverlay("Uploading...");

            GJobDescription uploadJob = new GJobDescription(
                GJobDescription.UPLOAD_JOB_TYPE,
                remoteFileItem.getConnection(),
                GLocalized.UPLOAD_JOB_TYPE + " \"" + remoteFileItem.getName() + "\"");
            uploadJob.setTargetFile(fileItem);
            uploadJob.setSourceFile(remoteFileItem);
            uploadJob.setOriginator(this);
            uploadJob.addProperty("TRANSFERMODE_JOB_PROP", 2);
            uploadJob.addProperty("IGNORE_COLLISIONS_PROP", true);
            getJobManager().getTransferQueue().addJobToQueue(uploadJob);
            getJobManager().startNextJobForQueue(getJobManager().getTransferQueue());
        }
        else {
            // Local-only file: done saving
            editorPanelController.setEditable(true);
            clearDirtyFlags();
            setStatus("Saved");
            notifySaved(fileItem);
        }
    }

    /**
     * Save As writes the text to a local file the user chooses, which the window then edits. Save
     * a Copy As writes the same text there and keeps editing the window's own file.
     */
    public void saveAs(boolean asCopy) {
        // Suggests the remote name for a remote file and "Untitled" when there is no file yet.
        GFileItem current = (remoteFileItem != null) ? remoteFileItem : fileItem;
        String name = (current != null) ? current.getName() : "Untitled";
        File dest = getSavePath(asCopy ? GLocalized.SAVEACOPYAS : GLocalized.SAVEAS, name);
        // A null path ends Save As with nothing written.
        if(dest == null) return;
        // Off macOS the chooser returns a folder: the file keeps its name there.
        if(dest.isDirectory()) dest = new File(dest, name);

        try {
            // A new item with no line ending set falls back to the platform separator in
            // saveTextToFile.
            saveTextToFile(new GFileItem(dest));
        }
        catch(IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Save Failed",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A copy leaves the window's file, its remote link and its modified mark unchanged.
        if(asCopy) return;

        // From here the window edits the chosen local file.
        fileItem = new GFileItem(dest);
        // The saved file is local: it takes the local connection of the window the editor came from.
        GBrowserPanelCommandInterface local = (browser == null) ? null
            : ((GBrowserWindowCommandInterface) ((GGideonPanelController) browser).getParentFrame()).getLocalBrowser();
        if(local != null) fileItem.setConnection(local.getConnection());
        // Clearing the remote item means later saves stay local and do not upload. Clearing the
        // folder means save no longer asks for a name. Any temporary copy is still deleted on
        // close.
        remoteFileItem = null;
        newFileDestDir = null;
        setTitle(dest.getName());
        clearDirtyFlags();
        setStatus("Saved");
    }

    private void notifySaved(GFileItem savedFile) {
        // Only windows opened through showNewFile have a listener.
        if(saveListener != null && savedFile != null) {
            saveListener.fileSaved(savedFile);
        }
    }

    private boolean nameNewFile() {
        String name = JOptionPane.showInputDialog(this, GLocalized.NAME_FILE_STRING,
            GLocalized.NEW_FILE_TITLE, JOptionPane.QUESTION_MESSAGE);
        // A null name means the dialog was cancelled, and a name that trims to empty is also
        // refused.
        if(name == null) return false;

        name = name.trim();
        if(name.length() == 0) return false;

        if(newFileDestDir.getIsFileLocal()) {
            // Local file
            File newFile = new File(newFileDestDir.getCompletePath(), name);
            if(newFile.exists()) {
                int rep = JOptionPane.showConfirmDialog(this,
                    "\"" + name + "\" already exists. Replace it?",
                    GLocalized.NEW_FILE_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if(rep != JOptionPane.YES_OPTION) return false;
            }
            fileItem = new GFileItem(newFile);
            fileItem.setConnection(newFileDestDir.getConnection());
        }
        else {
            // Remote file: create a temp file for editing, track remote target
            int dot = name.lastIndexOf('.');
            // Takes the text after the last dot as the extension, but only when the dot is neither
            // first nor last: "notes.txt" gives "txt", while ".bashrc" and "file." give no
            // extension.
            String ext = (dot > 0 && dot < name.length() - 1) ? name.substring(dot + 1) : null;
            tempFile = new GTemporaryFileItem(ext);
            // The temporary copy becomes the edited file, so save writes it and then uploads it to
            // remoteFileItem.
            fileItem = tempFile;

            // Build a remote file item for upload
            remoteFileItem = new GFileItem(name,
                GFileItem.completePathToChild(newFileDestDir, name),
                newFileDestDir.getConnection());
            remoteFileItem.setFileType(GFileItem.G_FILE);
            // Until the folder is listed again, a new file shows the mode servers usually give it.
            remoteFileItem.setPermissions(new GPermissions("-rw-r--r--"));
        }

        setTitle(name);
        return true;
    }

    private void saveTextToFile(GFileItem fItem) throws IOException {
        // Editor text uses "\n" for every line end; each one is written back as the item's own
        // line ending.
        String text = editorPanelController.getText();
        String eol = fItem.getEOLCharacters();
        if(eol == null) eol = System.getProperty("line.separator");

        // FileWriter replaces any existing content and encodes with the platform default charset.
        try(FileWriter fw = new FileWriter(fItem.getCompletePath())) {
            // The -1 limit keeps trailing empty pieces, so "a\nb\n" splits into "a", "b" and ""
            // and is written as a, eol, b, eol, keeping the final line end.
            String[] lines = text.split("\n", -1);
            for(int i = 0; i < lines.length; i++) {
                fw.write(lines[i]);
                if(i < lines.length - 1) {
                    fw.write(eol);
                }
            }
        }
    }

    public void find() {
        // The find bar exists only after getContentView, so before that this does nothing.
        if(inlineFindBar != null) {
            if(inlineFindBar.isOpen()) {
                inlineFindBar.close();
            }
            else {
                inlineFindBar.open();
            }
        }
    }

    private GFindResult doFind(String findString, int fromIndex) {
        String text = editorPanelController.getText();
        if(text == null) return null;

        // Upper-casing both the text and the search string makes the search ignore case.
        String searchText = text.toUpperCase();
        String searchFor = findString.toUpperCase();
        int index = searchText.indexOf(searchFor, fromIndex);
        // Returns null when there is no editor text or no match at or after fromIndex.
        if(index == -1) return null;

        return new GFindResult(index, index + searchFor.length(), findString);
    }

    public void clearDirtyFlags() {
        if(GLocalized.onMacOSX) {
            // These root pane properties drive the macOS modified-document indicator; other
            // platforms only track the field.
            getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
            getRootPane().putClientProperty("windowModified", Boolean.FALSE);
        }
        fileEdited = false;
    }

    private void activateDirtyFlags() {
        if(GLocalized.onMacOSX) {
            getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            getRootPane().putClientProperty("windowModified", Boolean.TRUE);
        }
        fileEdited = true;
    }

    @Override
    public void undoableEditHappened(UndoableEditEvent e) {
        undoManager.addEdit(e.getEdit());
        // Every edit marks the window modified, and undoing back to the loaded text does not clear
        // the mark.
        activateDirtyFlags();
        updateUndoRedo();
    }

    public void undo() {
        if(undoManager.canUndo()) {
            // Undo and redo do nothing when the history has no step in that direction; the menu is
            // refreshed in either case.
            undoManager.undo();
        }
        updateUndoRedo();
    }

    public void redo() {
        if(undoManager.canRedo()) {
            undoManager.redo();
        }
        updateUndoRedo();
    }

    /** Edit > Undo and Redo follow the undo manager, since they skip menu validation. */
    private void updateUndoRedo() {
        // Runs only when the menu bar is a GMenuBar; otherwise the menu items are left as they
        // are.
        if(getJMenuBar() instanceof GMenuBar mb) {
            ((Action) mb.getToolbarActions().get(GLocalized.UNDO)).setEnabled(undoManager.canUndo());
            ((Action) mb.getToolbarActions().get(GLocalized.REDO)).setEnabled(undoManager.canRedo());
        }
    }

    /**
     * Shows a status message in the status bar. After 3 seconds it is
     * replaced by the file's path.
     */
    private void setStatus(String message) {
        // Status calls made before getContentView, when there is no label yet, are ignored.
        if(statusLabel != null) {
            statusLabel.setText(message);
            // Restarting the timer gives each new message a full 3 seconds before the path
            // replaces it.
            statusResetTimer.restart();
        }
    }

    /**
     * Shows a progress overlay over the editor area with the given message.
     */
    private void showOverlay(String message) {
        // The overlay panel is built once and reused; each call replaces its contents with a new
        // message box.
        if(overlayPanel == null) {
            overlayPanel = new JPanel(new GridBagLayout()) {
                @Override
                protected void paintComponent(Graphics g) {
                    Color bg = UIManager.getColor("Panel.background");
                    // Paints the panel background colour at alpha 140 of 255, so the editor shows
                    // through dimmed.
                    g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 140));
                    g.fillRect(0, 0, getWidth(), getHeight());
                    super.paintComponent(g);
                }
            };
            // Not opaque, so the base panel paints no background of its own over the translucent
            // fill.
            overlayPanel.setOpaque(false);
        }

        overlayPanel.removeAll();

        JPanel inner = new JPanel();
        inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
        inner.setBackground(UIManager.getColor("Panel.background"));
        inner.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(UIManager.getColor("Component.borderColor")),
            BorderFactory.createEmptyBorder(16, 24, 16, 24)));

        JProgressBar spinner = new JProgressBar();
        spinner.setIndeterminate(true);
        spinner.setPreferredSize(new Dimension(200, 5));
        spinner.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel label = new JLabel(message);
        label.setFont(label.getFont().deriveFont(13f));
        label.setAlignmentX(Component.CENTER_ALIGNMENT);

        inner.add(label);
        inner.add(Box.createVerticalStrut(8));
        inner.add(spinner);
        overlayPanel.add(inner);

        // The overlay is installed as the glass pane, so it covers the whole window content.
        setGlassPane(overlayPanel);
        overlayPanel.setVisible(true);
    }

    /**
     * Hides the progress overlay.
     */
    private void hideOverlay() {
        // Does nothing if no overlay was ever shown.
        if(overlayPanel != null) {
            overlayPanel.setVisible(false);
        }
    }

    public GFileItem getFileItem() {
        return fileItem;
    }

    public void setBrowser(GBrowserPanelCommandInterface b) {
        browser = b;
    }

    /** Opens the Get Info window of the edited file (the remote original for a remote file). */
    public void showInfo() {
        // The stored pane is passed on to the Get Info window; for a remote file the remote
        // original is shown rather than the temporary copy.
        new GGetInfoWindow(getFrameManager(), browser).show(remoteFileItem != null ? remoteFileItem : fileItem);
    }

    /**
     * Returns the editor's panel controller.
     */
    public GEditorPanelController getFocusedEditor() {
        return editorPanelController;
    }

    @Override
    public boolean windowWillClose() {
        // Returns true when the window may close. Answering Yes starts a save and keeps the window
        // open, so the user closes it again afterwards. Cancel keeps the window open, and any
        // other answer closes it without saving.
        if(fileEdited) {
            int result = JOptionPane.showConfirmDialog(this,
                "Save changes before closing?", "Unsaved Changes",
                JOptionPane.YES_NO_CANCEL_OPTION);

            if(result == JOptionPane.YES_OPTION) {
                save();
                return false;
            }
            else if(result == JOptionPane.CANCEL_OPTION) {
                return false;
            }
        }

        cleanup();
        return true;
    }

    private void cleanup() {
        if(statusResetTimer != null) statusResetTimer.stop();
        // The temporary copy of a remote file is deleted and the field is cleared, so it is not
        // deleted twice.
        if(tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
    }
}
