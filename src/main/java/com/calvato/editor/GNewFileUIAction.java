/*
 * Opens an editor for a new, unnamed file in the current folder of the key pane of the frontmost
 * browser window. It does nothing when there is no such window, pane or folder. The save listener
 * refreshes that pane only if, at save time, its current folder is still the one the file was
 * created in.
 */
package com.calvato.editor;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class GNewFileUIAction extends GUIAction {
    public GNewFileUIAction(String name, Icon icon) {
        super(name, icon, 58);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        GFrameManager theManager = getSharedGFrameManager();
        GFrame keyWindow = theManager.getKeyWindow();
        if(!(keyWindow instanceof GBrowserWindow)) return;

        GBrowserPanelController brw = (GBrowserPanelController) ((GBrowserWindow) keyWindow).getKeyBrowser();
        if(brw == null) return;

        GFileItem destDir = brw.getVirtualCWD();
        if(destDir == null) return;

        GEditorWindow editor = new GEditorWindow(theManager);
        // The pane is kept for Get Info and for the local connection that Save As gives the file.
        editor.setBrowser(brw);
        editor.showNewFile(destDir, (savedFile) -> {
            // Refresh the directory listing if the saved file is in the current directory
            GFileItem cwd = brw.getVirtualCWD();
            // Compares complete paths at save time, because the user may have moved the pane to
            // another folder since the editor opened.
            if(cwd != null && cwd.getCompletePath() != null &&
               cwd.getCompletePath().equals(destDir.getCompletePath())) {
                brw.refresh(null);
            }
        });
    }
}
