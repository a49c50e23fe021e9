package com.calvato.gideon.bookmarks;

import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkChangeListenerInterface;
import com.calvato.gideon.core.GLocalized;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Menu entry for one bookmark. It keeps its label and icon in step with that bookmark.
 */
public class GBookmarkMenuItem extends JMenuItem implements GBookmarkChangeListenerInterface
{
   public GBookmarkMenuItem(Action a)
   {
      super(a);
   }

   /**
    Called when the bookmark has changed.

    @param bm The GBookmark that changed.*/
   public void bm_bookmarkChanged(GBookmark bm)
   {
      Action myAction;

      myAction = getAction();

      // The item is bound to this action, so updating the action's name and icon updates the
      // visible menu entry.
      myAction.putValue(Action.NAME, bm.getName());

      if (bm.isSecure())
         myAction.putValue(Action.SMALL_ICON, GLocalized.SECURE_ICON);
      else
         myAction.putValue(Action.SMALL_ICON, GLocalized.INSECURE_ICON);
   }

   /**
    This callback is used by the menu only. This version does nothing.*/
   public void bm_bookmarksChanged()
   {
   }
}
