/*
 * Opens the batch permissions window for the files selected in the key browser of the front
 * browser window, and shows a message when nothing is selected. Enablement uses the remote
 * browser's selection, not the key browser's. The item is on only when the key window is a
 * browser, a key browser exists, and the remote browser has a selection.
 */
package com.calvato.gideon.actions;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.permissions.GBatchPermissionsWindow;

import java.awt.event.ActionEvent;
import java.lang.reflect.Array;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Controller for Set Permissions.
 * 
 */

public class GSetPermissionsUIAction extends GUIAction

{
	public GSetPermissionsUIAction(String theActionName, Icon icon) {
		super(theActionName, icon, 4);
	}

	public void actionPerformed(ActionEvent e) {
		GFrameManager theManager = getSharedGFrameManager();
		GBrowserWindow keyWindow = (GBrowserWindow) theManager.getKeyWindow();
		GBrowserPanelController brw = null;
		String result = null;
		GFileItem[] selectedFiles = null;

		brw = (GBrowserPanelController) keyWindow.getKeyBrowser();
		selectedFiles = brw.getSelection();
		// An empty selection shows the no-selection message and opens no window.
		if (Array.getLength(selectedFiles) == 0) {
			JOptionPane.showMessageDialog(null, GLocalized.NO_SELECTION);
			return;
		}

		if (brw == null) {
			System.out.println("Browser is null");
		}

		// Each call builds a new permissions window and passes it the whole selection array
		// together with the browser controller it came from.
		final GBatchPermissionsWindow newSetPermissionsWindow = new GBatchPermissionsWindow(theManager);
		newSetPermissionsWindow.show(selectedFiles, brw);
	}
	
	public boolean validateItem(GFrameManager theManager, GFrame keyWindow, boolean keyWindowIsBrowser,
			GBrowserPanelCommandInterface keyBrowser, GBrowserPanelCommandInterface localBrowser,
			GBrowserPanelCommandInterface remoteBrowser, int gideonActionCode) {

		if (!keyWindowIsBrowser) {
			return false;
		} else {
			if (keyBrowser == null) {
				return false;
			} else {
				if (remoteBrowser == null) {
					return false;
				} else {
					// Even when the key browser is another panel, the remote browser's selection
					// decides whether the item is enabled.
					return remoteBrowser.hasSelection();
				}
			}
		}
	}

}
