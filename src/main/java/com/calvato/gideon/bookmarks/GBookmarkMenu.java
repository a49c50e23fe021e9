package com.calvato.gideon.bookmarks;

import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkChangeListenerInterface;
import com.calvato.gcore.GBookmarkManager;
import com.calvato.gideon.core.GLocalized;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Starts empty. The whole menu is rebuilt from the bookmark manager on each bm_bookmarksChanged
 * call.
 */
public class GBookmarkMenu extends JMenu implements GBookmarkChangeListenerInterface
{
   private final List<GBookmark> listenedBookmarks = new ArrayList<>();
   private final List<JMenuItem> listenedItems = new ArrayList<>();
   /**
    Constructor.

    @param name The menu's name, which is also shown in the menu.*/
   public GBookmarkMenu(String name)
   {
      super(name);
   }

   /**
    Called when the bookmarks have changed. This method redraws the entire menu.*/
   @Override
   public void bm_bookmarksChanged()
   {
      JMenuItem mi;
      int shortcutKeyMask;

      // We need a shortcut mask.

      shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

      // First, empty the menu.

      for (int i = 0; i < listenedBookmarks.size(); i++)
         listenedBookmarks.get(i).removeStatusListener(listenedItems.get(i));
      listenedBookmarks.clear();
      listenedItems.clear();
      removeAll();

      // Add entry 1 - Add Bookmark

      add(mi = new JMenuItem(new GBookmarkUIAction(GLocalized.ADDBOOKMARK, null, 1)));
      // Uses the platform's menu shortcut modifier together with D.
      mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, shortcutKeyMask));

      // Add entry 2 - Manage Bookmark List

      add(new JMenuItem(new GBookmarkUIAction(GLocalized.MANAGEBOOKMARK, null, 2)));

      // Add a separator.

      insertSeparator(2);

      // Handle empty bookmark lists.

      int cmCount;
      cmCount = GBookmarkManager.getBookmarkCount();

      // An empty list gets one disabled placeholder entry, so the section under the separator is
      // never blank.
      if (cmCount == 0)
      {
         add(mi = new JMenuItem(GLocalized.NOBOOKMARKS));
         mi.setEnabled(false);
      }
      else
      {
         for (int i = 0; i < cmCount; i++)
         {
            GBookmarkUIAction act = null;

            GBookmark bm = GBookmarkManager.getBookmark(i);

            // The third argument is 0 for bookmark entries and 1 and 2 for the two fixed entries
            // above.
            add(mi = new GBookmarkMenuItem(act = new GBookmarkUIAction(bm.getName(), null, 0)));
            // Registering each item on its bookmark lets renames and security changes update the
            // item without rebuilding the menu.
            bm.addStatusListener(mi);
            listenedBookmarks.add(bm);
            listenedItems.add(mi);

            if (bm.isSecure())
               mi.setIcon(GLocalized.SECURE_ICON);
            else
               mi.setIcon(GLocalized.INSECURE_ICON);

            // Ties the action to its bookmark so that choosing the item can find it.
            act.setRepresentedObject(bm);
         }
      }
   }

   @Override
   public void bm_bookmarkChanged(GBookmark bm)
   {
   }
}
