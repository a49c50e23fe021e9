/*
 * Closes the focused tab of the front browser window, and is enabled only while the key window is
 * a browser.
 */
package com.calvato.gideon.actions;

import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Controller for Close Tab.
 * 
 */

public class GCloseTabAction extends GUIAction {

	public GCloseTabAction(String name, Icon icon) {
		super(name, icon, 54);
	}
	
	public void actionPerformed(ActionEvent e) {
		GFrameManager theManager = getSharedGFrameManager();
		GFrame  keyWindow = null;
		
		if(theManager != null) {
			keyWindow = theManager.getKeyWindow();
		}
		// The manager or the key window may be null; either case, or a key window that is not a
		// browser, makes the action do nothing.
		if(keyWindow != null && keyWindow instanceof GBrowserWindow) {
		   ((GBrowserWindow)keyWindow).closeKeyTab();
		}
	}
	
	public boolean validateItem(GFrameManager theManager, GFrame keyWindow,     boolean keyWindowIsBrowser,
			GBrowserPanelCommandInterface keyBrowser, GBrowserPanelCommandInterface localBrowser,
			GBrowserPanelCommandInterface remoteBrowser, int gideonActionCode) {

		if (!keyWindowIsBrowser) {
			return false;
		}

		// Enablement depends only on the kind of window, not on its tabs or connections.
		return true;
	}
}
