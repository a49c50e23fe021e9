/*
 * Quit-time listener that writes a stop line to the audit log, then saves bookmarks and transfer
 * filters.
 */
package com.calvato.gideon.core;

import com.calvato.gcore.GAuditLog;
import com.calvato.gcore.GBookmarkManager;
import com.calvato.gja.GTransferFilterManager;

public class GAppLifecycleHandler
        implements GAppLifecycleListenerInterface
{
    @Override public void al_appWillQuit()
    {
        GAuditLog.lifecycle( "stop" );
        GBookmarkManager.saveBookmarks();
        GTransferFilterManager.saveTransferFilters();
    }
}
