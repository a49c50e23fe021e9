package com.calvato.gideon.bookmarks;

import com.calvato.gcore.GBookmark;

/**
 This is the interface to which any class handling bookmark elements must
 adhere. Essentially, a bookmark pane can create a panel, populate it with
 information from a specific bookmark, and then save that information back
 to the bookmark when exiting that bookmark.*/
public interface GBookmarkPanelInterface
{
   /**
    Save the information shown in the panel back to the current bookmark.*/
   void saveCurrentBookmark();

   /**
    Load the information contained within a bookmark object into the bookmark panel.

    @param bm The bookmark to load. If 'bm' is null, then the bookmark window will be
    reset to an unused state.*/
   void populateForBookmark(GBookmark bm);
}
