package com.calvato.gideon.core;

import com.calvato.gideon.browser.GBrowserPanelCommandInterface;

/**
 * Decides whether a menu item or toolbar button is enabled for the current key window.
 */
public interface GValidationInterface {

    boolean shouldValidateItem();

    boolean validateItem();

    boolean validateItem(GFrameManager theManager, GFrame keyWindow, boolean keyWindowIsBrowser,
                         GBrowserPanelCommandInterface keyBrowser, GBrowserPanelCommandInterface localBrowser,
                         GBrowserPanelCommandInterface remoteBrowser, int gideonActionCode);
}
