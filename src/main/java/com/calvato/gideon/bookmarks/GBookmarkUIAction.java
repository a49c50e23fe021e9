package com.calvato.gideon.bookmarks;

import com.calvato.editor.GEditorWindow;
import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkManager;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.browser.GBrowserWindowCommandInterface;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.core.GValidationInterface;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * One action class serves three commands, picked by the gideon action code: 0 opens the bookmark
 * carried by a menu item, 1 adds a bookmark for the key browser's remote connection, and 2 shows
 * the bookmark manager.
 */
public class GBookmarkUIAction extends GUIAction implements GValidationInterface
{
    public GBookmarkUIAction(String name, Icon icon, int gaCode)
    {
        super(name, icon, gaCode);
    }


    public static void openBookmark(GBookmark bm)
    {
        if (bm == null)
            throw new NullPointerException("GBookmarkUIAction : openBookmark - Bookmark was null");

        GFrameManager sharedFrameManager = GUIAction.getSharedGFrameManager();
        JFrame bw = sharedFrameManager.getKeyWindow(); //get current window

        if (bw instanceof GBrowserWindow)
        {
            // An active connection is never replaced. The bookmark gets a new tab instead, while
            // an idle tab is reused.
            if (((GBrowserWindow) bw).isCurrentConnectionActive())
                ((GBrowserWindow) bw).newTab(); //open in new tab

            ((GBrowserWindow) bw).openBookmark(bm);
        }
        else
        {
            //need to open a new window with a tab to use the bookmark
            bw = new GBrowserWindow(sharedFrameManager, null);

            ((GBrowserWindow) bw).show();

            ((GBrowserWindow) bw).openBookmark(bm);
        }
    }


    public void actionPerformed(ActionEvent e)
    {
        // 2 = manage bookmarks, 0 = bookmark menu entry, 1 = add bookmark
        if (getGideonActionCode() == 2)
        {
            GFrame qmWindow = GUIAction.getSharedGBookmarkManager();
            qmWindow.show();
        }
        else if (getGideonActionCode() == 0)
        {
            // The event source must be a GBookmarkMenuItem whose action is a GBookmarkUIAction
            // holding a GBookmark. Any other source fails the casts.
            Action bmmi = ((GBookmarkMenuItem) e.getSource()).getAction();

            GBookmark bm = (GBookmark) ((GBookmarkUIAction) bmmi).getRepresentedObject();

            openBookmark(bm);
        }
        else if (getGideonActionCode() == 1)
        {
            GFrameManager sharedFrameManager = GUIAction.getSharedGFrameManager();

            // This cast relies on validateItem enabling code 1 only when the key window is a
            // browser command interface.
            GBrowserWindowCommandInterface bw = (GBrowserWindowCommandInterface) sharedFrameManager.getKeyWindow();

            if (bw instanceof GBrowserWindow)
            {
                GBrowserPanelCommandInterface bR = bw.getRemoteBrowser();

                GBrowserPanelCommandInterface bL = bw.getLocalBrowser();

                //this shouldnt ever happen
                if (bR == null)
                    throw new NullPointerException("GBookmarkUIAction->actionPerformed - Error retreiving remote or local browser");

                //get bookmark from remote connection
                GBookmark rB = bR.getBookmark();

                //this shouldnt ever happen
                if (rB == null)
                    throw new NullPointerException("GBookmarkUIAction->actionPerformed - Bookmark from remote browser was null");

                //the hostname is offered as the default name
                String name = JOptionPane.showInputDialog(
                        null,
                        GLocalized.PLEASEENTERBOOKMARKNAME,
                        rB.getHostname()
                );

                // A cancelled dialog returns null. The hostname then becomes the name, so
                // cancelling still adds the bookmark.
                if (name != null)
                    rB.setName(name);
                else
                    rB.setName(rB.getHostname());

                // The local home path is copied only when a local browser exists and has a
                // bookmark. Otherwise rB keeps its own value.
                if (bL != null)
                {
                    GBookmark lB = bL.getBookmark();

                    if (lB != null)
                        rB.setLocalHomePath(lB.getHomePath()); //if there is a match add this location
                }

                //if we get here we should be ok
                GBookmarkManager.addBookmark(rB);
            }
        }
    }


    /**
     * Code 1 is enabled only for a non-editor browser key window whose remote panel has a
     * bookmark. Editor windows are refused even though they pass the interface check. Codes 0 and
     * 2 are always enabled.
     */
    public boolean validateItem(
            GFrameManager sharedFrameManager

            , GFrame keyWindow           //the current key window
            , boolean keyWindowIsBrowser //different than GFrame there are other GFrames
            , GBrowserPanelCommandInterface keyBrowser //could be null, but if not we make the assumption that we will use this
            , GBrowserPanelCommandInterface localBrowser
            , GBrowserPanelCommandInterface remoteBrowser

            , int gideonActionCode   //the operation to perform on qualified targets
    ) {

        if (gideonActionCode == 1)
        {
            if (!(keyWindow instanceof GBrowserWindowCommandInterface))
                return false;

            if (keyWindow instanceof GEditorWindow)
                return false;

            GBrowserWindowCommandInterface bw = (GBrowserWindowCommandInterface) keyWindow;

            //if we get here, we know the keyWindow is a browser of some sort

            if (keyWindowIsBrowser)
            {
                GBrowserPanelCommandInterface bR = bw.getRemoteBrowser();

                if (bR == null)
                    return false;

                //get bookmark from remote connection
                GBookmark rB = bR.getBookmark();

                return rB != null; //we can do this if we have a bookmark

            }
        }
        else if (gideonActionCode == 2 || gideonActionCode == 0)
        {
            return true;
        }

        // Reached for code 1 when keyWindowIsBrowser is false, and for any unknown code.
        return false;
    }

    @Override
    public boolean needsBrowser()
    {
        // openBookmark creates a browser window itself when the key window is not one.
        return false;
    }

}
