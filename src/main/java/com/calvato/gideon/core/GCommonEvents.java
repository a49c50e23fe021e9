package com.calvato.gideon.core;

import com.calvato.editor.GEditorWindow;
import com.calvato.gcore.GAppShutdown;
import com.calvato.gcore.GAuditLog;
import com.calvato.gcore.GBookmarkStore;
import com.calvato.gcore.GConnectionReaper;
import com.calvato.gcore.GFileItem;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.bookmarks.GBookmarkUIAction;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.preferences.GPreferencesWindow;
import com.calvato.gideon.widgets.GAboutBox;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Static handlers for app-wide commands. The About, Preferences and Transfer Filter windows are
 * created on first use and reused after that.
 */
public class GCommonEvents
{
    private static GAboutBox               gcwAboutWindow       = null;
    private static GPreferencesWindow      gcwPreferenceWindow  = null;
    private static GTransferFilterListPanel gcwTransferFilterWindow = null;


    public static void doAbout()
    {
        if ( gcwAboutWindow == null )
            gcwAboutWindow = new GAboutBox( GUIAction.getSharedGFrameManager() );
        gcwAboutWindow.show();
    }


    /**
     * Prints the message and stack trace to stderr, then shows a modal error dialog. A null
     * exception throws NullPointerException, and a null message falls back to a generic text.
     */
    public static void handleError( Exception ex )
    {
        if ( ex == null )
            throw new NullPointerException( "exception passed to handleError was null" );

        final String errorMsg = ( ( ex != null ) && ( ex.getMessage() != null ) ) ? ex.getMessage() : "An error occurred.";

        System.err.println( "ERROR DIALOG: " + errorMsg );
        ex.printStackTrace( System.err );

        JOptionPane.showMessageDialog( null, errorMsg, "Error", JOptionPane.ERROR_MESSAGE );
    }


    /**
     * Opens a bookmark file as the Bookmarks menu does, and any other file in the text editor as
     * File > Edit opens a local file.
     */
    public static void doOpenFile( File f )
    {
        if ( f.getName().toLowerCase().endsWith( GBookmarkStore.EXT ) )
        {
            try
            {
                String raw = Files.readString( f.toPath(), StandardCharsets.UTF_8 );
                GBookmarkUIAction.openBookmark( GBookmarkStore.fromJson( JsonParser.parseString( raw ).getAsJsonObject() ) );
            }
            catch ( Exception e )
            {
                handleError( e );
            }
            return;
        }

        final GFrameManager fm = GUIAction.getSharedGFrameManager();
        GEditorWindow editor = new GEditorWindow( fm );
        GFileItem item = new GFileItem( f );
        if ( !fm.getBrowserWindows().isEmpty() )
        {
            editor.setBrowser( fm.getBrowserWindows().get( 0 ).getLocalBrowser() );
            item.setConnection( fm.getBrowserWindows().get( 0 ).getLocalBrowser().getConnection() );
        }
        editor.show( item );
    }


    public static void doTransferFilter()
    {
        if ( gcwTransferFilterWindow == null )
            gcwTransferFilterWindow = new GTransferFilterListPanel( GUIAction.getSharedGFrameManager() );
        gcwTransferFilterWindow.show();
    }


    public static void doPreferences()
    {
        if ( gcwPreferenceWindow == null )
            gcwPreferenceWindow = new GPreferencesWindow( GUIAction.getSharedGFrameManager() );
        gcwPreferenceWindow.show();
    }


    /**
     * Quit handler; delegates to {@link #performShutdown(Runnable)} with an
     * exit action that calls {@code System.exit(0)}.
     *
     * @return always {@code false}.
     */
    public static boolean doQuit()
    {
        performShutdown( () -> System.exit( 0 ) );
        return false;
    }


    /**
     * Runs the shutdown sequence: notify {@link GAppLifecycle app lifecycle}
     * listeners, stop file pollers, stop every
     * {@link com.calvato.gja.GJobManager}, disconnect every open
     * connection, clean the temp folder, then run the exit action.
     *
     * @param exit the action to perform once cleanup is done.
     */
    public static void performShutdown( Runnable exit )
    {
        // 1. Mark the application as shutting down.
        GAppShutdown.begin();

        // 2. Start a watchdog that halts the JVM if shutdown takes longer
        //    than 10s.
        GAppShutdown.startWatchdog( 10_000L, () ->
        {
            // halt skips shutdown hooks, so a stuck shutdown step cannot keep the JVM alive past
            // the deadline.
            GAuditLog.lifecycle( "shutdown deadline exceeded - halting" );
            Runtime.getRuntime().halt( 0 );
        });

        // 3. Notify lifecycle listeners.
        GAppLifecycle.fireAppWillQuit();

        // 4. Stop file pollers and collect the job managers of every
        //    browser window.
        final GFrameManager fm = GUIAction.getSharedGFrameManager();
        final java.util.List< com.calvato.gja.GJobManager > managers = new ArrayList<>();

        // With no frame manager, the reaper's job manager is the only one stopped.
        if ( fm != null )
        {
            for ( com.calvato.gideon.browser.GBrowserWindow bw : fm.getBrowserWindows() )
            {
                for ( Object pane : new Object[] { bw.getRemoteBrowser(), bw.getLocalBrowser() } )
                {
                    // Only GBrowserPanelController panes have pollers to stop; other pane types
                    // are skipped.
                    if ( pane instanceof GBrowserPanelController p )
                        p.stopPollers();
                }
                if ( bw.getJobManager() != null )
                    managers.add( bw.getJobManager() );
            }
        }
        // The shared reaper has its own job manager.
        managers.add( GConnectionReaper.getSharedReaper().getJobManager() );

        // 5. Stop every manager with a 4s budget.
        GAppShutdown.stopManagers( managers, 4_000L );

        // 6. Disconnect every open connection, waiting up to 4s.
        final int left = GAppShutdown.disconnectAll( 4_000L );
        // Connections still open after the wait are only logged, and shutdown carries on.
        if ( left > 0 )
            GAuditLog.lifecycle( "shutdown: " + left + " connection(s) did not log out in time" );

        // 7. Temp folder cleanup.
        cleanTempFolder();

        // This runs only after every cleanup step returns, unless the watchdog has already halted
        // the JVM.
        exit.run();
    }


    /**
     * Deletes the temp folder's top-level entries except names starting with a dot. File.delete
     * does not remove non-empty directories, so those stay, and failed deletes are ignored.
     */
    private static void cleanTempFolder()
    {
        final File tempFolder = new File( GLocalized.TEMP_FILE_PATH );

        // If the folder doesn't exist, we're good to go; no need to nuke anything
        if ( tempFolder.exists() )
        {
            // To prevent accidentally nuking anything on the local filesystem, we'll
            // filter out any folder file that starts with . (period)
            final FileFilter fileFilter = new FileFilter()
            {
                @Override public boolean accept( File file )
                {
                    return !file.getName().startsWith( "." );
                }

                public String getDescription()
                {
                    return "filter . files";
                }
            };

            // Now get a list of all the files in the temp folder, and go through them
            // one by one deleting them where they don't start with . (period)
            File[] children = tempFolder.listFiles( fileFilter );
            // listFiles returns null when the path is not a directory or cannot be read; that case
            // is treated as an empty folder.
            if ( children == null )
                children = new File[ 0 ];

            for ( int i = 0; i < Array.getLength( children ); i++ )
            {
                // Grab the files from the array and do a null check, to ensure something isn't
                // wrong and broken... then delete it
                File cItem = ( (File)Array.get( children, i ) );
                if ( cItem != null )
                    cItem.delete();
            }
        }
    }

}
