/*
 * Opens one editor window for each selected non-directory file in the key browser window's key
 * browser panel. It does nothing unless the key window is a browser window that has a key browser.
 * An empty or null selection shows a message instead.
 */
package com.calvato.editor;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;

import java.awt.event.ActionEvent;
import java.lang.reflect.Array;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class GEditUIAction extends GUIAction {

	public GEditUIAction(String actionName, Icon iIcon) {
		// 37: edit file action code
		super(actionName, iIcon, 37);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		GFrameManager theManager = getSharedGFrameManager();
		GFrame keyWindow = theManager.getKeyWindow();
		
		if (!(keyWindow instanceof GBrowserWindow))
			return;
		
		// Requires the key browser to be a GBrowserPanelController; any other type fails the cast.
		GBrowserPanelController brw = (GBrowserPanelController)(((GBrowserWindow)keyWindow).getKeyBrowser());
		
		if (brw == null)
			return;
		
		GFileItem[] selectedFiles = (brw.getSelection());
		
		if (selectedFiles == null || Array.getLength(selectedFiles) == 0) {
			JOptionPane.showMessageDialog(null, GLocalized.NO_SELECTION);
			return;
		}

		// Process files ...
		for (int i = 0; i < Array.getLength(selectedFiles); i++) {
			GFileItem cFI = (GFileItem) Array.get(selectedFiles, i);
		
			// Directories are skipped without a message. Three files and one folder selected give
			// three windows.
			if (!cFI.getIsDir()) {
				
				// Each window uses the shared frame manager and is linked to the same browser
				// panel.
				GEditorWindow editor = new GEditorWindow(theManager);
				editor.setBrowser(brw);
				editor.show(cFI);
				
			}
			
		}
	}
	
}
