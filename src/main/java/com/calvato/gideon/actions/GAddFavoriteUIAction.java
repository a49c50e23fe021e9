/*
 * Adds each selected directory in the key browser of the front browser window as a favorite path
 * on that browser's bookmark, and decides when the menu item is enabled and how it is titled.
 * actionPerformed reads the key browser's selection, shows a message when it is empty, and skips
 * plain files. validateItem sets the title to the bookmark or the local wording, depending on
 * whether the key browser's connection is remote. It then enables the item only for a connected
 * browser whose selection holds at least one directory.
 */
package com.calvato.gideon.actions;

import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GConnection;
import com.calvato.gcore.GFileItem;
import com.calvato.gdo.GBookmarkFavoritePath;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;

import java.awt.event.ActionEvent;
import java.lang.reflect.Array;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Controller for Add Favorite.
 * 
 */

public class GAddFavoriteUIAction extends GUIAction {

	public GAddFavoriteUIAction(String theActionName, Icon icon) {
		super(theActionName, icon, 51);
	}

	public void actionPerformed(ActionEvent e) {
		GFrameManager theManager = getSharedGFrameManager();
		// The cast has no type check; validateItem returns false whenever keyWindowIsBrowser is
		// false.
		GBrowserWindow keyWindow = (GBrowserWindow) theManager.getKeyWindow();
		GBrowserPanelController brw = null;
		String result = null;
		GFileItem[] selectedFiles = null;

		brw = (GBrowserPanelController) keyWindow.getKeyBrowser();
		selectedFiles = brw.getSelection();

		int tCount = Array.getLength(selectedFiles);

		if (tCount == 0) {
			JOptionPane.showMessageDialog(null, GLocalized.NO_SELECTION);
			return;
		}

		if (brw == null) {
			System.out.println("Browser is null");
		}

		GBookmark keBM = brw.getBookmark();

		// Plain files are skipped without notice: selecting two folders and one file adds two
		// favorite paths.
		for (int i = 0; i < tCount; i++) {
			GFileItem cItem = (GFileItem) Array.get(selectedFiles, i);
			if (cItem.getIsDir()) {
				keBM.addFavoritePath(new GBookmarkFavoritePath(cItem.getCompletePath()));
			}
		}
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

				GConnection c = keyBrowser.getConnection();
				if (c != null && c.getIsRemote()) {
					// The title is set before the connection and selection checks, so a disabled
					// item still carries the wording for the current connection type.
					putValue(Action.NAME, GLocalized.ADDFAVORITE_BOOKMARK);
				} else {
					putValue(Action.NAME, GLocalized.ADDFAVORITE_LOCAL);
				}

				if (!keyBrowser.isConnected()) {
					return false;
				}

				GFileItem[] selection = keyBrowser.getSelection();
				if (selection == null) {
					return false;
				} else {
					// Returns true at the first directory found; an empty selection or one holding
					// only files leaves the item disabled.
					for (int i = 0; i < Array.getLength(selection); i++) {
						GFileItem cF = (GFileItem) Array.get(selection, i);
						if (cF.getIsDir()) {
							return true;
						}
					}

					return false;
				}
			}
		}
	}
}
