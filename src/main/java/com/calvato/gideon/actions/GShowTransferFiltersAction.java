/*
 * Menu action without an icon that passes straight to GCommonEvents to show the transfer filters;
 * it is enabled in every window state.
 */
package com.calvato.gideon.actions;

import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.core.GCommonEvents;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;

import java.awt.event.ActionEvent;

/**
 * Controller for Show Transfer Filters.
 * 
 */

public class GShowTransferFiltersAction extends GUIAction {

	public GShowTransferFiltersAction(String theActionName) {
		super(theActionName, null, 45);
	}

	public void actionPerformed(ActionEvent e) {
		GCommonEvents.doTransferFilter();
	}

	/**
	 * Reports that no browser is required, which matches validateItem returning true whatever
	 * window is in front.
	 */
	public boolean needsBrowser() {
		return false;
	}

	public boolean validateItem(GFrameManager theManager, GFrame keyWindow, boolean keyWindowIsBrowser,
			GBrowserPanelCommandInterface keyBrowser, GBrowserPanelCommandInterface localBrowser,
			GBrowserPanelCommandInterface remoteBrowser, int gideonActionCode) {

		return true;
	}

}
