package com.calvato.gideon.browser;

import com.calvato.gcore.GFileItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Transferable carrying one or more {@link GFileItem} selections for drag and
 * drop. Items from the local file system are also offered as a Java file list.
 */
public class GFileItemSelection implements Transferable
{
    /**
     * In-app drops receive this selection object itself for this flavor, so they keep the original
     * items and the local/remote flag.
     */
    public static final DataFlavor FLAVOR = new DataFlavor( GFileItemSelection.class, "RelaySFTP File Items" );
    /**
     * Local selections also offer the Java file list flavor, so drops into other applications get
     * real File objects.
     */
    private static final DataFlavor[] LOCAL_FLAVORS  = { FLAVOR, DataFlavor.javaFileListFlavor };
    private static final DataFlavor[] REMOTE_FLAVORS = { FLAVOR };

    private final GFileItem[] items;
    private final boolean     fromLocal;


    /**
     * Creates a new file item selection.
     *
     * @param items     the file items being transferred.
     * @param fromLocal true if the items come from the local file system.
     */
    public GFileItemSelection( GFileItem[] items, boolean fromLocal )
    {
        // The array is stored as given, and getItems returns that same reference.
        this.items    = items;
        this.fromLocal = fromLocal;
    }


    /**
     * Returns the file items being transferred.
     *
     * @return the file items array.
     */
    public GFileItem[] getItems()
    {
        return items;
    }


    /**
     * Returns true if the items came from the local file system.
     *
     * @return true if from local, false if from remote.
     */
    public boolean isFromLocal()
    {
        return fromLocal;
    }


    @Override public DataFlavor[] getTransferDataFlavors()
    {
        return fromLocal ? LOCAL_FLAVORS : REMOTE_FLAVORS;
    }


    @Override public boolean isDataFlavorSupported( DataFlavor flavor )
    {
        // Support follows the advertised list, so a remote selection never reports the file list
        // flavor.
        for ( DataFlavor f : getTransferDataFlavors() )
        {
            if ( f.equals( flavor ) )
                return true;
        }
        return false;
    }


    @Override public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException
    {
        if ( flavor.equals( FLAVOR ) )
            return this;
        // Remote paths do not exist on the local disk, so the file list is built only for local
        // items.
        if ( flavor.equals( DataFlavor.javaFileListFlavor ) && fromLocal )
            return Arrays.stream( items ).map( fi -> new File( fi.getCompletePath() ) ).collect( Collectors.toList() );
        throw new UnsupportedFlavorException( flavor );
    }
}
