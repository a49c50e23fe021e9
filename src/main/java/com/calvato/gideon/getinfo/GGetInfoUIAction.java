/*
 * Opens file info for the key window. An editor window shows the info of its own file; otherwise
 * one GGetInfoWindow is opened for each item selected in the key browser. validateItem enables the
 * action for an editor that has a file item and no key browser, or for any key browser with a
 * selection.
 */
package com.calvato.gideon.getinfo;

import com.calvato.editor.GEditorWindow;
import com.calvato.gcore.GFileItem;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.browser.GBrowserWindowCommandInterface;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GValidationInterface;

import java.awt.event.ActionEvent;
import java.lang.reflect.Array;

import javax.swing.Icon;

public class GGetInfoUIAction extends GUIAction implements GValidationInterface
{

    public GGetInfoUIAction(String name,
                          Icon icon)
    {
        // Passes -1 as the action code; neither method here reads it.
        super(name, icon, -1);
    }

    public void actionPerformed(ActionEvent e)
    {
        GFrameManager theManager = GGetInfoUIAction.getSharedGFrameManager();
        GFrame keyWindow = null;
        GBrowserPanelCommandInterface keyBrowser = null;
        GFileItem[] fileItems = null;
        GFileItem fileItem = null;

        keyWindow = theManager.getKeyWindow();

        if (keyWindow == null)
        {
            return;
        }
        // An editor window shows the info of the file it edits.
        if (keyWindow instanceof GEditorWindow editor)
        {
            editor.showInfo();
            return;
        }
        // Any other key window is cast to GBrowserWindowCommandInterface; a window type that does
        // not implement it would throw ClassCastException.
        keyBrowser = ((GBrowserWindowCommandInterface)keyWindow).getKeyBrowser();
        if (keyBrowser == null)
        {
            return;
        }
        // A null selection does nothing, and an empty array runs the loop zero times.
        if ((fileItems = keyBrowser.getSelection()) != null)
        {
            // Array.getLength and Array.get are reflective forms of fileItems.length and
            // fileItems[i].
            for (int i = 0; i < Array.getLength(fileItems); i++)
            {
                fileItem = (GFileItem) Array.get(fileItems, i);
                // Each selected item gets its own window, and all of them share the same manager
                // and key browser.
                GGetInfoWindow giWindow = new GGetInfoWindow(theManager, keyBrowser);

                if (giWindow != null)
                {
                    giWindow.show(fileItem);
                }
                else
                {
                    throw new NullPointerException("GGetInfoUIAction->actionPerformed - error createing get info window");
                }
            }
        }
    }

    public boolean validateItem(GFrameManager theManager,
                                GFrame keyWindow,
                                boolean keyWindowIsBrowser,
                                GBrowserPanelCommandInterface keyBrowser,
                                GBrowserPanelCommandInterface localBrowser,
                                GBrowserPanelCommandInterface remoteBrowser,
                                int actionCode)
    {
        // Special case for editor windows
        if (keyWindow instanceof GEditorWindow)
        {
            // only if the editor has a file item and there is no key browser
            if (((GEditorWindow)keyWindow).getFileItem() != null && keyBrowser == null)
            {
                return true;
            }
        }
        // Outside the editor case, the action needs a key browser that has a selection.
        if (keyBrowser == null)
        {
            return false;
        }
        if (keyBrowser.hasSelection())
        {
            return true;
        }
        return false;
    }


}
