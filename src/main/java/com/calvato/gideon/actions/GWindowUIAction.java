/*
 * Window-menu action that either iconifies the key window or brings the frame stored as its
 * represented object to the front, and is enabled whenever the frame manager reports open windows.
 */
package com.calvato.gideon.actions;

import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GValidationInterface;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class GWindowUIAction extends GUIAction implements GValidationInterface {

    public GWindowUIAction(String name, Icon icon, int gaCode) {
        super(name, icon, gaCode);
    }

    public void actionPerformed(ActionEvent e) {

        GFrameManager theManager = getSharedGFrameManager();

        switch (this.getGideonActionCode()) {
            case GA_MINIMIZE:
                // Needs the shared frame manager set and a key window present.
                theManager.getKeyWindow().setExtendedState(Frame.ICONIFIED);
                break;
            case GA_SELECTWINDOW:
                // The represented object must be a GFrame, set through setRepresentedObject.
                GFrame w = (GFrame) this.getRepresentedObject();
                w.toFront();
                break;
            default:
        }
    }

    public boolean validateItem(GFrameManager theManager, GFrame keyWindow, boolean keyWindowIsBrowser, GBrowserPanelCommandInterface keyBrowser, GBrowserPanelCommandInterface localBrowser, GBrowserPanelCommandInterface remoteBrowser, int gideonActionCode) {

        // Enablement ignores the key window, the browsers and the code, and depends only on
        // whether any window is open.
        if (theManager.getWindowsOpen()) {
            return true;
        }
        return false;
    }
}
