/*
 * Callbacks for changes to the bookmark list or to a single bookmark.
 */
package com.calvato.gcore;

public interface GBookmarkChangeListenerInterface
{

    public void bm_bookmarksChanged();

    public void bm_bookmarkChanged(GBookmark bookmark);

}
