/*
 * Decides enablement only: true when the key window is a browser window whose remote browser is a
 * panel controller with a live connection.
 */
package com.calvato.gideon.actions;

import com.calvato.gcore.GConnection;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;

import javax.swing.Icon;
import javax.swing.JFrame;

/**
 * Controller for Close Tab Disconnect.
 * 
 */

public class GCloseTabDisconnectUIAction extends GUIAction {

	public GCloseTabDisconnectUIAction(String name, Icon icon, int actionCode) {
		super(name, icon, actionCode);
		// Starts disabled until the first validation pass sets the state.
		setEnabled(false);
	}
	
	@Override
	public boolean shouldValidateItem() {
		return true;
	}
	
	@Override
	public boolean validateItem() {
		JFrame keyWindow = getSharedGFrameManager().getKeyWindow();
		if(keyWindow instanceof GBrowserWindow) {
			GBrowserWindow bw = (GBrowserWindow)keyWindow;
			Object remote = bw.getRemoteBrowser();
			if(remote instanceof GBrowserPanelController) {
				GConnection c = ((GBrowserPanelController) remote).getConnection();
				// An exception from the connection query counts as not connected, so a failing
				// query disables the action instead of propagating.
				try {
					return c != null && c.getIsConnected();
				} catch (Exception e) {
					return false;
				}
			}
		}
		
		return false;
	}	
	
}
