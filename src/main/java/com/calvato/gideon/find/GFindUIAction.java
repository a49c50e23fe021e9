/*
 * Runs find in the key window when this action's code is 43, and is enabled only while the key
 * window is a GEditorWindow. Both actionPerformed and validateItem read the key window from the
 * shared frame manager and test it with the same instanceof check.
 */
package com.calvato.gideon.find;

import com.calvato.editor.GEditorPanelCommandInterface;
import com.calvato.editor.GEditorWindow;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GValidationInterface;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class GFindUIAction extends GUIAction implements GValidationInterface
{

    public GFindUIAction(String name,
                         Icon icon,
                         int actionCode)
    {
        super(name, icon, actionCode);
    }

    public void actionPerformed(ActionEvent e)
    {
        // The key window is read again on each invocation, so the action follows whichever window
        // the manager reports at that moment.
        GFrameManager theManager = GFindUIAction.getSharedGFrameManager();
        GFrame editorWindow = theManager.getKeyWindow();
        GEditorPanelCommandInterface ed = null;
        int ac = this.getGideonActionCode();

        switch (ac)
        {

            // Only code 43 has an effect; any other action code reaches default and returns
            // without doing anything.
            case 43:
                // instanceof is also false for a null key window, so a missing window or a browser
                // window returns before the cast.
                if (editorWindow instanceof GEditorWindow != true)
                {
                    return;
                }
                ((GEditorWindow) editorWindow).find();
                break;
            default:
                break;
        }
        return;
    }

    public boolean validateItem(GFrameManager theManager,
                                GFrame keyWindow,
                                boolean keyWindowIsBrowser,
                                GBrowserPanelCommandInterface keyBrowser,
                                GBrowserPanelCommandInterface localBrowser,
                                GBrowserPanelCommandInterface remoteBrowser,
                                int actionCode)
    {

        // Every argument except keyWindow is ignored; the result is true only for GEditorWindow
        // instances and false for null.
        if (keyWindow instanceof GEditorWindow)
        {
            return true;
        }
        return false;
    }
}
