package com.calvato.gcore;

import com.calvato.gideon.core.GLocalized;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * A file or folder entry, either built from the local file system or from a server listing line,
 * that also holds its own child entries. The type and state codes below are plain ints, so any
 * value can be stored and unknown ones fall to the defaults in the switches.
 */
public class GFileItem implements Transferable, Comparable
{
	// Types of files
	public static final int 				G_UNKNOWN			=(-1);
	public static final int 				G_FOLDER			=0;
	public static final int 				G_FILE				=1;
	public static final int 				G_LINK				=2;
	public static final int 				G_CDUP				=3;
	public static final int 				G_APPLICATION		=4;
	public static final int 				G_HARD_DRIVE		=5;
	public static final int 				G_FLOPPY			=6;
	public static final int 				G_REMOVABLE_MEDIA	=7;
	
	// State of files
	public static final int 				STATE_NONE			=(-1);
	public static final int 				STATE_IDLE			=0;
	public static final int 				STATE_IN_USE		=1;
	public static final int 				STATE_DELETED		=2;
	public static final int 				STATE_HIDDEN		=3;
	public static final int 				STATE_LISTED		=4;
	public static final int 				STATE_NOT_LISTED	=5;
	
	private GConnection						fConnection			=null;
	private GPermissions					fPermissions		=null;
	/**
	 * Starts as G_UNKNOWN and STATE_NONE until a constructor or setter assigns a real code.
	 */
	private int								fType				=(-1);
	private int								fState				=(-1);
	private String							fName				=null;
	private String							fSize				=null;
	private long							fRawSize			=0;
	private Date							fModified			=null;
	private String							fOwner				=null;
	private String							fGroup				=null;
	private String							fCompletePath		=null;
	private String							fLinkPath			=null;
	private String							fServerFileListing	=null;
	private String							fDigest				=null;
	private GFileItem 						fPlaceholder		=null;
	private GFileItem						fParentFileItem		=null;
	/**
	 * Guarded by this object's monitor in the synchronized child methods; setChildren swaps the
	 * list itself rather than copying into it.
	 */
	private ArrayList<GFileItem>			children			=new ArrayList<GFileItem>();
	private File 							fOriginalFile		=null;

	private String							fEOL				=null;
	private boolean							fIsLocal			=false;
	private boolean							fIsRoot				=false;
	private boolean 						fIsMyComputer		=false;
	private boolean 						fIsDesktop			=false;
    
	private static final GPermissions 		LOCAL_DEFAULT_PERMISSIONS = new GPermissions("--");
	
    /**
     * Extensions match only as written here or fully in upper case, so "htm" also matches "HTM"
     * but not "Htm".
     */
    private static final String				DEFAULT_ASCII_TYPES = 
	    									"txt,c,cgi,cp,cpp,h,hqx,htm,html,java,l,m,p,py,pas,php,php3,pl,pm,rb,sh,shtml,uu,uue,y";
	    
    private static final String				DEFAULT_BINARY_TYPES =
	    									"jpg,jpeg,gif,tif,tiff,psd,png,bmp,pdf";
	    
    private static final String				DEFAULT_PACKAGE_TYPES =
	    									"nib,rtfd,prefPane,loginPlugin,bundle";


    private static HashMap<String, Object>	asciiTypes			=null;
    private static HashMap<String, Object>	binaryTypes			=null;
    private static HashMap<String, Object>	packageTypes		=null;
	    

	// Loading the type configurations from the data folder //
	
	// Each type file may spread its comma separated extensions
	// over several lines; the lines are joined before parsing.
	// If a file is missing or unreadable, the built-in default
	// set is used instead.
	
	static
	{
		// Filled once at class load; a failure here makes the class unusable, since the _is*
		// lookups need these maps.
		asciiTypes = generateHashMap( loadTypesOrDefault( GLocalized.ASCII_TYPES_FILE,   DEFAULT_ASCII_TYPES ) );
		binaryTypes = generateHashMap( loadTypesOrDefault( GLocalized.BINARY_TYPES_FILE, DEFAULT_BINARY_TYPES ) );
		packageTypes = generateHashMap( loadTypesOrDefault( GLocalized.PACKAGE_TYPES_FILE, DEFAULT_PACKAGE_TYPES ) );
	}
		
	/**
	 * Loads types from file or returns default if not found
	 * @param fileName Name of the file in data folder
	 * @param defaultTypes Default type string
	 * @return Types string
	 */
	private static String loadTypesOrDefault( String fileName, String defaultTypes ) 
	{
		try {
			File file = new File( GLocalized.DATA_FOLDER_PATH + fileName );
			if ( !file.exists() ) {
				return defaultTypes;
			}
			
			// Lines are joined with no separator, so a line that ends without a comma runs into
			// the first extension of the next line. A file with no text falls back to the
			// default set.
			String joined = String.join( "", Files.readAllLines( file.toPath(), Charset.defaultCharset() ) );
			return joined.isEmpty() ? defaultTypes : joined;
		}
		catch ( IOException ignored ) {
			// Should just fallthrough
		}

		return defaultTypes;
	}
	
	/**
	 * Converts the comma separated string into a hashmap of file extensions,
	 * stored both as given and in upper case, so that a type can be looked
	 * up quickly by extension.
	 */
	private static HashMap<String, Object> generateHashMap( String csv )
	{
		String[] 					extArray	=null;
		HashMap<String, Object>		hash		=null;
	    String						ext			=null;
	    int							count;

	    // Thrown during static initialization, so an empty csv would stop the class from loading.
	    if ( csv == null || csv.isEmpty() ) {
	    	throw new NullPointerException( "GFileItem::generateHashMap -> csv string was null or empty" );
	    }
	    
		// split drops trailing empty entries and keeps spaces, so "txt,c," gives "txt" and "c",
		// while "txt, c" stores " c".
		extArray = csv.split(",");
		if ( extArray == null ) {
			throw new NullPointerException( "GFileItem::generateHashMap -> Extension array was null" );
		}
		
	    count = Array.getLength( extArray );
	    hash = new HashMap<String, Object>();
	    
	    for ( int i = 0; i < count; i++ )
	    {
	    	ext = (String) Array.get( extArray, i );
	    	// Only the keys matter; lookups use containsKey, so the null values are never read.
	    	hash.put( ext, null );
	    	hash.put( ext.toUpperCase(), null );
	    }
	    
	    return hash;
	}
		
	
	// isASCIIFile
	//
	// Returns true if the file type is transferred
	// as ASCII text.  False otherwise.
	
	private static boolean _isASCII( String ext )
	{
		if ( ext == null ) {
			return false;
		} else if ( asciiTypes == null ) {
			throw new NullPointerException( "GFileItem->_isASCII : Ascii Type Array is null" );
		}
		
		return asciiTypes.containsKey( ext );
    }

	public boolean isASCIIFile()
	{
		// Needs the name to be set; a name with no dot gives a null extension and so false.
		return _isASCII( getFileNameExtension() ); 
	}
	
	
	// isGraphicsFile
	//
	// Returns true if the extension matches an image.
	// False otherwise.
	
	private static boolean _isImage( String ext )
	{
		if (ext==null)
		{
			return false;
		}
		else if ( binaryTypes == null )
		{
			throw new NullPointerException( "GFileItem->_isImage : Binary Type Array is null" );
		}
		
		return binaryTypes.containsKey( ext );
    }

	public boolean isGraphicsFile()
	{
		return _isImage( getFileNameExtension() ); 
	}
	
	
	// isPackagedFile
	//
	// Returns true if the extension matches a bundled
	// directory (such as an rtfd or nib package...)
	
	private static boolean _isPackage( String ext )
	{
		if (ext==null)
			return false;
		else if ( packageTypes == null )
		{
			throw new NullPointerException( "GFileItem->_isPackage : Package Type Array is null" );
		}
		
		return packageTypes.containsKey( ext );
    }

	public boolean isPackagedFile()
	{
		return _isPackage( getFileNameExtension() ); 
	}

	
	// compareTo  
	
	public int compareTo( Object o )
	{
		// Not implemented; always reports this item as greater.
		
		return( 1 );
	}

	
	// completePathToChild
	//
	// Builds the full path of a child of the given
	// parent.  No separator is inserted after a root
	// parent, so children of root read as a user
	// would expect.

	public static String completePathToChild( GFileItem parent, String childName )
	{
		// For a parent "/home" with separator "/" and child "a", this gives "/home/a". A root
		// parent "/" gives "/a" without a doubled separator. A non-root parent must have a
		// connection.
		StringBuilder	pathToChild	=new StringBuilder( parent.getCompletePath() );

		if ( !parent.getIsRoot() )
			pathToChild.append( parent.getConnection().getSeparator() );

		pathToChild.append( childName );
		return pathToChild.toString();
	}
	
	
	// Constructor
	//
	// Builds the file item from the local file system
	// rather than from a server listing.
	
	public GFileItem( File file )
	{
		long	rawSize			=0;
		String	absolutePath	=null;
		String	fileName		=null;
		String	permissions		=null;
		Date	modified		=null;
		int		fileType		=G_FOLDER;
		
		// Keep the original file around.
		
		fOriginalFile = file;

		// Set the filename
		
		absolutePath = file.getAbsolutePath();

		if (absolutePath!=null)
			setCompletePath( absolutePath );
		
		// Set the unique filename

		fileName = file.getName();
		// A file system root such as "/" has an empty name, so the absolute path is used as its
		// name.
		if (fileName==null || fileName.length()==0)
			setName( absolutePath );
		else
		{
			// Exact, case-sensitive match on the last path element only.
			if ( fileName.compareTo( "Desktop" ) == 0 )
				setIsDesktop( true );
			
			setName( fileName );
		}
		
		// Set file modification date

		modified=new Date( file.lastModified() );
		// lastModified returns 0 for a missing file, which gives the epoch date.
		if (modified!=null)
			setDateModified( modified );

		// Set the human readable file size

		rawSize = file.length();
		setRawSize( rawSize );
		
		StringBuilder	sizeString = new StringBuilder();
		
		// Integer division truncates: 1,572,864 bytes shows as "1 MB" and 1,536 bytes as "1 KB".
		if (rawSize>=1073741824)
			sizeString.append( formatNumber( Long.toString( rawSize/1073741824 ) ) ).append( " GB" );
		else if (rawSize>=1048576)
			sizeString.append( formatNumber( Long.toString( rawSize/1048576 ) ) ).append( " MB" );
		else if (rawSize>=1024)
			sizeString.append( formatNumber( Long.toString( rawSize/1024 ) ) ).append( " KB" );
		else
			sizeString.append( formatNumber( Long.toString(rawSize) ) ).append( " B" );
		
		if ( sizeString != null )
			setHumanReadableSize( sizeString.toString() );
		
		// Set the file type; directories start
		// out as not yet listed.
		
		if ( file.isDirectory() )
		{
			// The size computed above is still stored, but getRawSize reports 0 for folders.
			fileType = G_FOLDER;
			setFileState( STATE_NOT_LISTED );
		}
		else
		{
			// Plain files keep STATE_NONE; only directories are marked as not yet listed.
			fileType = G_FILE;
		}

		setFileType( fileType );

		// Now, fill in the local permissions...
		
		setGroup( "unknown" );
		setOwner( "unknown" );
		// One shared instance for every local item, so changes to it would reach all of them.
		setPermissions( LOCAL_DEFAULT_PERMISSIONS );
		setFileIsLocal( true );
	}	
	
	
	// Constructor
	//
	// This function is convenient for creation of
	// a pseudo item for use in other purposes,
	// like creating a file directory object.
	
	public GFileItem( String fileName, GConnection connection )
	{
		// The file type stays G_UNKNOWN and no date is set, so getDateModified returns null. A
		// null connection throws.
		this( null, fileName, 0, null );
		setConnection( connection );
	}
	
	
	// Constructor
	//
	// This function is convenient for creation of
	// a pseudo item for use in other purposes,
	// like creating a file.
	
	public GFileItem( String fileName, String filePath, GConnection connection )
	{
		// The date is the creation time of this item. An empty or null path throws from
		// setCompletePath.
		this( null, fileName, 0, new Date() );
		setCompletePath( filePath );
		setConnection( connection );		
	}
	
	
	// Constructor

	public GFileItem( String rawlisting, String name, long size, Date date )
	{
		// Same size formatting as the File constructor; a negative size falls to the byte branch.
		setRawSize( size );
		
		StringBuilder	sizeString = new StringBuilder();
		
		if (size>=1073741824)
			sizeString.append( formatNumber( Long.toString( size/1073741824 ) ) ).append( " GB" );
		else if (size>=1048576)
			sizeString.append( formatNumber( Long.toString( size/1048576 ) ) ).append( " MB" );
		else if (size>=1024)
			sizeString.append( formatNumber( Long.toString( size/1024 ) ) ).append( " KB" );
		else
			sizeString.append( formatNumber( Long.toString( size ) ) ).append( " B" );
		
		setHumanReadableSize( sizeString.toString() );
		
		if (name!=null)
			setName( name );
		
		if (date!=null)
			setDateModified( date );

		if (rawlisting!=null)
			setRaw( rawlisting );
		
		// Every listing-based item starts as not listed, whatever its type.
		setFileState( STATE_NOT_LISTED );
	}
	
	public File getOriginalFile()
	{
		// Server items return null even if a File was somehow stored.
		if ( !getIsFileLocal() )
			return null;

		return fOriginalFile;
	}
	
	public boolean getFileIsSecured()
	{
		GConnection		theConnection	=getConnection();
		if (theConnection==null)
			return false;
		
		return theConnection.getIsSecure();
	}
	
	public void setFileIsLocal( boolean isLocal )
	{
		fIsLocal = isLocal;
	}
	
	public boolean getIsFileLocal()
	{
		return fIsLocal;
	}
	
	public void setIsRoot( boolean isRoot )
	{
		fIsRoot = isRoot;
	}
	
	public boolean getIsRoot()
	{
		return fIsRoot;
	}
	
	public boolean getIsDesktop()
	{
		return fIsDesktop;
	}
	
	public void setIsDesktop( boolean isDesktop )
	{
		fIsDesktop = isDesktop;
	}
	
	public void setIsMyComputer( boolean isMyComputer )
	{
		fIsMyComputer = isMyComputer;
	}
	
	public boolean getIsMyComputer()
	{
		return fIsMyComputer;
	}
	
    //
	// formatNumber
	//
	// Inserts a comma every three digits so that
	// a number is shown in a little more legible
	// format.
	
	private static String formatNumber( String number )
    {
        StringBuilder	formatted = new StringBuilder( number );
        
        // Walks back from the end in steps of three, putting a comma after each group. For
        // "1234567": "1234567," then "1234,567," then "1,234,567,".
        for ( int i = number.length(); i > 0; i -=3 )
        {
            formatted.insert( i, ',' );
        }
        
        // Drops the trailing comma the first insert always adds. The input must not be empty,
        // which holds for Long.toString.
        formatted.delete( formatted.length()-1, formatted.length() );
        return formatted.toString();
    }

	
	// getChildNamed (String)
	//
	// Fetches the child object if a child with the
	// name parameter exists.  Null is returned if
	// no child item could be found in the child list
	// with the appropriate name.
	
	public synchronized GFileItem getChildNamed( String name )
	{
		int			childCount	=children.size();
		GFileItem	cItem		=null;
		String		cName		=null;
				
		// Names are compared case-insensitively and the first match wins. A null name throws, and
		// every child must have a name.
		String		uCName = name.toUpperCase();
		
		for ( int i = 0; i < childCount; i++ )
		{
			cItem = (GFileItem) children.get(i);
			cName = cItem.getName().toUpperCase();
			
			if ( uCName.compareTo( cName ) == 0 )
				return cItem;
		}
		
		return null;
	}
	
	
	// fileNameExists (String)
	//
	// Tells whether the file item list has
	// a child with the given name.
	
	public synchronized boolean fileNameExists( String name )
	{
		int			childCount	=children.size();
		GFileItem	cItem		=null;
		String		cName		=null;
				
		String		uCName = name.toUpperCase();
		
		for ( int i = 0; i < childCount; i++ )
		{
			cItem = (GFileItem) children.get(i);
			cName = cItem.getName().toUpperCase();
			
			if ( uCName.compareTo( cName ) == 0 )
				return true;
		}

		return false;
	}
	
	
	// isParentOf
	
	public boolean isParentOf( GFileItem child )
	{
		if ( this.equals( child.getParentFileItem() ) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	// addChild
	//
	// adds a child item to the local lists
	
	public synchronized void addChild( GFileItem child )
	{
		if ( child == null )
			throw new NullPointerException( "GFileItem : Attempted to add a null child" );
		
		// Duplicates are not checked, so the same child can be listed twice.
		if ( children.add( child ) )
		{
			child.setParentFileItem( this );
		}
	}
	
	
	// removeChild
	//
	// remove the child from the children list
	// and detach it from this parent.

	public synchronized void removeChild( GFileItem child )
	{
		if ( child == null )
			throw new NullPointerException();
		
		// Removes only the first occurrence. Since equals is not overridden, this matches by
		// identity.
		if ( children.remove( child ) )
			child.setParentFileItem( null );
	}
	
	
	// getChildren
	//
	// fetches the child list itself.

	public synchronized ArrayList<GFileItem> getChildren()
	{
		if (children==null)
			return null;

		// Returns the live list; callers that iterate it must hold this object's lock or use
		// getChildrenSnapshot.
		return children;
	}

	public synchronized ArrayList<GFileItem> getChildrenSnapshot()
	{
		// A copy taken under the lock, safe to iterate while other threads add or remove children.
		return new ArrayList<>( children );
	}
	
	
	// setChildren
	//
	// overwrites the old list with a new set
	// of child objects.
	
	public synchronized void setChildren( ArrayList<GFileItem> childs )
	{
		if (childs==null)
			throw new NullPointerException( "GFileItem : Assigned null children to " + getName() + " using setChildren()" );
        
        // The new children do not get their parent set here.
        children = childs;
	}

	
	// removeAllChildren
	//
	// Clears the children from the list.
	
	public synchronized void removeAllChildren()
	{
		if (children==null)
			return;
		
		children.clear();
	}

    // getRootFileItemForPath
    //
    // Returns the first child (other than the ..
    // entry) with the same initial as the String
    // path.  If none matches, the last child
    // checked is returned.
    
    public GFileItem getRootFileItemForPath( String path )
    {
        GFileItem		childItem		=null;
        
        // An empty path throws here, and each compared child name must have at least one
        // character.
        String			pathInitial		=path.substring( 0, 1 );
        String			childInitial;
        
        for ( int i = 0; i < getChildCount(); i++ )
        {
            childItem = getChild(i);
            if ( !childItem.getIsCDUP() )
            {
                childInitial = childItem.getName().substring( 0, 1 );
                if ( ( childInitial.compareToIgnoreCase( pathInitial ) ) == 0 )
                    return childItem;
            }
        }
        
        // With no children this is null. Otherwise it is the last child looked at, which may be
        // the ".." entry.
        return childItem;
    }
    
	
	// getChild
	//
	// fetches the item at the specified index
	
	public synchronized GFileItem getChild(int i)
	{
		if ( children == null )
			return null;
		
		// An index out of range gives null rather than an exception.
		if ( i<0 || i >= getChildCount() )
			return null;
		
		return children.get(i);
	}

	
	// getChildCount
	//
	// returns the number of child file objects.
	
	public synchronized int getChildCount()
	{
		if ( children == null )
			return 0;
		
		return children.size();
	}
	

	// setConnection
	
	public void setConnection( GConnection connection )
	{
		if (connection == null)
			throw new NullPointerException();
		
		fConnection = connection;
	}
	
	
	// getConnection
	
	public GConnection getConnection()
	{
		return fConnection;
	}
	
	
	// getURLString
	//
	// Returns the URL style string representing
	// this file item
	
	public String getURLString()
	{
		String			urlString	=null;
		GConnection		c			=getConnection();
		
		if ( c == null )
			return null;
		
		GBookmark		bm			=c.getBookmark();
		if ( bm == null )
			return null;
		
		String		protocol	=bm.getProtocolString();
		if ( protocol == null )
			return null;
		
		// Codes 0 and 1 put the host name between the protocol string and the path. Code 2 uses
		// the path alone, and any other code yields null.
		switch ( bm.getProtocol() )
		{
		case	0:
		case	1:
					urlString = protocol + bm.getHostname() + getCompletePath();
					break;
					
		case	2:
					urlString = protocol + getCompletePath();
					break;
		}
		
		return urlString;
	}

	
	// setPlaceHolder
	//
	// Keeps a reference to a temporary file
	// item that stands in for this one while
	// its contents are not yet available.
	
	public void setPlaceHolder( GFileItem placeHolder )
	{
		fPlaceholder = placeHolder;
	}
	
	
	// getPlaceHolder
	
	public GFileItem getPlaceHolder()
	{
		return fPlaceholder;
	}
	
	
	// setDateModified
	//
	// Used to set the date that the file was
	// last modified.
	
	public void setDateModified( Date dateModified )
	{
		if (dateModified == null)
			throw new NullPointerException();
		
		fModified = dateModified;
	}
	
	
	// getDateModified
	//
	// Fetches the date that the file was
	// last modified.
	
	public Date getDateModified()
	{
		return fModified;
	}
	
	
	// setRawSize
	//
	// Sets the raw size of the file in bytes.
	//
	// RAW SIZE DOES NOT REFER TO THE HUMAN
	// READABLE SIZE.
	//
	// This function only sets the value, it does not
	// generate it.  That's the client's job.
	
	public void setRawSize( long size )
	{
		fRawSize = size;
	}

	
	// setDigest
	//
	// Sets the digest
	
	public void setDigest( String digest )
	{
		fDigest = digest;
	}

	
	// getDigest
	//
	// gives it back
	
	public String getDigest()
	{
		return fDigest;
	}

	
	// getRawSize
	//
	// Returns the actual byte form size
	// of the file, or 0 for directories.
	
	public long getRawSize()
	{
		// Folders report 0 whatever size was stored.
		if ( getIsDir() )
			return 0;
		
		return fRawSize;
	}

	
	// setHumanReadableSize
	//
	// Sets the size in a human-readable format.
	// Setting this function is not the same
	// as generating this information.  This
	// function only saves the value.  It's
	// the caller's job to generate it.
	
	public void setHumanReadableSize( String hrSize )
	{
		fSize = hrSize;
	}
	
	
	// getHumanReadableSize
	//
	// Used for displaying the size of the file.
	
	public String getHumanReadableSize()
	{
		if ( fSize == null )
			return "";
		
		return fSize;
	}
	
	
	// setPermissions
	//
	// Sets the permissions attached to this file.
	// Local files get a default "--" set, since
	// we can't be sure the host has the same
	// file permissions structure as us.
	
	public void setPermissions( GPermissions pPerms )
	{
		fPermissions = pPerms;
	}

	
	// getPermissions
	
	public GPermissions getPermissions()
	{
		return fPermissions;
	}

	
	
	// setParentFileItem
	//
	// Sets the item that contains this one.
	
	public void setParentFileItem( GFileItem pFileItem )
	{
		fParentFileItem = pFileItem;
	}
	
	
	// getParentFileItem
	
	public GFileItem getParentFileItem()
	{
		return fParentFileItem;
	}
	
	public void setName( String name )
	{
		if ( name == null )
			throw new NullPointerException();
		
		if ( name.length()==0 )
			throw new IllegalArgumentException();
		
		fName = name;
	}
	
	public String toString()
	{
		return getName();
	}
	
	public String getName()
	{
		return fName;
	}

	public String getServerName()
	{
		GConnection		myConnection	=getConnection();
		// Needs both a connection and a bookmark, or this throws.
		GBookmark		myBookmark		=myConnection.getBookmark();
		
		return myBookmark.getHostname();
	}
	
	
	// getEOLCharacters
	//
	// Returns the End Of Line Characters specific
	// to the file's host.
	
	public String getEOLCharacters()
	{
		return fEOL;
	}

	
	// setEOLCharacters
	//
	// Keeps the End of Line Characters around so
	// they need not be calculated again.
	
	public void setEOLCharacters( String eolChars )
	{
		fEOL = eolChars;
	}
	
	
	// getFileNameExtension
	//
	// Used by a number of decision making processes,
	// such as picking the icon shown for the file.
	// Returns the text after the last '.', or null
	// if the name is empty or has no dot.
	
	public String getFileNameExtension()
	{
		String	ext = null;
		String	theName = getName();
		
		// Needs a name; an item created with a null name throws here.
		if (theName.length()==0)
			return null;
		
		int		lastIndexOfDot = theName.lastIndexOf(".");

		if ( lastIndexOfDot == -1 )
			return null;
		
		// "archive.tar.gz" gives "gz", a trailing dot gives "", and ".profile" gives "profile".
		// The case is kept as written.
		ext = theName.substring( lastIndexOfDot + 1);
		
		return ext;
	}
	
	
	// setRaw
	//
	// Sets the raw server listing line for this file.
	
	public void setRaw( String serverlisting )
	{
		if ( serverlisting== null )
			throw new NullPointerException();
		
		if ( serverlisting.length()==0 )
			throw new IllegalArgumentException();
		
		fServerFileListing = serverlisting;
	}
	
	public String getRaw()
	{
		return fServerFileListing;
	}
	
	public void setOwner( String owner )
	{
		if ( owner == null )
			throw new NullPointerException();
		
		if ( owner.length()==0 )
			throw new IllegalArgumentException();
		
		fOwner = owner;
	}
	
	public String getOwner()
	{
		return fOwner;
	}
	
	public void setGroup( String group )
	{
		if ( group == null )
			throw new NullPointerException();
		
		if ( group.length()==0 )
			throw new IllegalArgumentException();
		
		fGroup = group;
	}

	public String getGroup()
	{
		return fGroup;
	}
	
	public void setLinkedName( String linkedName )
	{
		if ( linkedName == null )
			throw new NullPointerException();
		
		if ( linkedName.length()==0 )
			throw new IllegalArgumentException();
		
		fLinkPath = linkedName;
	}
	
	public String getLinkedName()
	{
		return fLinkPath;
	}
	
	protected void setCompletePath( String newPath )
	{
		if ( newPath == null )
			throw new NullPointerException();
		
		if ( newPath.length()==0 )
			throw new IllegalArgumentException();
		
		fCompletePath = newPath;
	}
	
	public String getCompletePath()
	{
		return fCompletePath;
	}
	
	public boolean hasBeenListed()
	{
		if ( fState == STATE_LISTED )
			return true;
		
		return false;
	}

	
	// getFileType
	//
	// returns the type of file we've got here
	
	public int getFileType()
	{
		return fType;
	}

	
	// getHumanReadableDescription
	//
	// builds up a string by context of
	// what type of file we have.
	
	public String getHumanReadableDescription()
	{
		String	type;
		
		// G_CDUP and G_UNKNOWN both fall to the default text. "notes.txt" becomes "TXT" followed
		// by the localized file word.
		switch ( getFileType() )
		{
		case	G_FOLDER:
			type = GLocalized.FOLDER;
			break;

		case	G_FILE:
			String	ext = getFileNameExtension();
			if (ext!=null)
			{
				ext = ext.toUpperCase();
				type = new String( ext + " " + GLocalized.FILE ); 
			}
			else
				type = GLocalized.FILE;
			break;

		case	G_LINK:
			type = GLocalized.LINK;
			break;
			
		case	G_APPLICATION:
			type = GLocalized.APP;
			break;

		case	G_HARD_DRIVE:
			type = GLocalized.HARD_DRIVE;
			break;

		case	G_FLOPPY:
		case	G_REMOVABLE_MEDIA:
			type = GLocalized.REM_MEDIA;
			break;

		default:
			type = "!UNKNOWN TYPE!";
			break;
		}
		
		return type;
	}
	
	
	// getInfoIcon
	//
	// Returns the big icon for
	// use with the Info Window.
	
	public ImageIcon getInfoIcon( )
	{
		ImageIcon		type;
		
		// Desktop is checked before root, so a desktop root shows the desktop icon.
		if ( fIsDesktop )
		{
			return GLocalized.DESKTOP_BIG_ICON;
		}
		else
		{
			if ( getIsRoot() )
			{
				return( GLocalized.FOLDER_BIG );
			}
			else
			{
				switch ( getFileType() )
				{
				case	G_FOLDER:
					type = GLocalized.FOLDER_BIG;
					break;
					
				case	G_FILE:
					// Images are checked first; an extension in both lists shows as an image.
					if ( isGraphicsFile() )
					{
						type = GLocalized.FILE_IMG_BIG;
					}
					else if ( isASCIIFile() )
					{
						type = GLocalized.FILE_TXT_BIG;
					}
					else
					{
						type = GLocalized.FILE_BIG;
					}
					break;
					
				case	G_LINK:
					type = GLocalized.LINK_BIG;
					break;
					
				case	G_APPLICATION:
					type = GLocalized.APP_BIG;
					break;
					
				case	G_HARD_DRIVE:
					type = GLocalized.HD_BIG;
					break;
					
				case	G_FLOPPY:
					type = GLocalized.FLOPPY_BIG;
					break;
					
				case	G_REMOVABLE_MEDIA:
					type = GLocalized.REM_MED_BIG;
					break;
					
				default:
					type = GLocalized.UNKNOWN_BIG;
					break;
				}
			}
		}
		
		return( type );
	}
	
	
	// getIsApplication / getIsDir / getIsFile / getIsLink / getIsHardDrive / getIsFloppy / getIsRemovableMedia
	//
	// These functions are self explanatory.  They tell
	// you immediately what type of file we're dealing with.
	
	public boolean getIsApplication()
	{
		if ( getFileType()==G_APPLICATION )
			return true;

		return false;
	}
	
	public boolean getIsDir()
	{
		if ( getFileType()==G_FOLDER )
			return true;

		return false;
	}
	
	public boolean getIsCDUP()
	{
		if ( getFileType()==G_CDUP )
			return true;

		return false;
	}
	
	public boolean getIsFile()
	{
		int		type = getFileType(); 
		if ( type==G_FILE )
			return true;

		return false;
	}

	public boolean getIsLink()
	{
		if ( getFileType()==G_LINK )
			return true;

		return false;
	}
	
	public boolean getIsHardDrive()
	{
		if ( getFileType()==G_HARD_DRIVE )
			return true;

		return false;
	}
	
	public boolean getIsFloppy()
	{
		if ( getFileType()==G_FLOPPY )
			return true;

		return false;
	}
	
	public boolean getIsRemovableMedia()
	{
		if ( getFileType()==G_REMOVABLE_MEDIA )
				return true;	

		return false;
	}
	
	
	// getIsListable
	//
	// Returns true if the item can have its contents listed:
	// folders, links, hard drives, floppies and removable media.

    public boolean getIsListable()
    {
        int     type = getFileType();
        // Files, applications, ".." entries and unknown types cannot be listed.
        if ( type == G_FOLDER || type == G_LINK
                || type == G_HARD_DRIVE || type == G_FLOPPY
                || type == G_REMOVABLE_MEDIA )
        {
            return true;
        }
    
        return false;
    }
    
    
    // setFileType
	//
	// sets the type of file we're currently
	// dealing with.  This flag should be updated
	// if our initial assumptions are wrong.
	
	public void setFileType( int type )
	{
		fType = type;
	}
	
	
	// getFileState
	//
	// Returns the state of the file object.
	// (Whether it has been listed, whether or not
	// it is currently in use, stuff like that)
	
	public int getFileState()
	{
		return fState;
	}


	// setFileState
	//
	// Allows setting the state of file objects.
	
	public void setFileState( int state )
	{
		fState = state;
	}
	

	// getTransferData
	//
	// Implements the getTransferData() method from
	// the Transferable interface.
	
	public Object getTransferData( DataFlavor flavor )
	{
		return null;
	}


	// getTransferDataFlavors
	//
	// Implements the getTransferDataFlavors() method from
	// the Transferable interface.
	
	public DataFlavor [] getTransferDataFlavors()
	{
		DataFlavor	df = null;
		
		try
		{
			// If construction fails, the returned array holds a single null entry.
			df = new DataFlavor( DataFlavor.javaJVMLocalObjectMimeType + ";class=" + GFileItem.class.getName() );
		}
	    catch ( ClassNotFoundException e )
	    {}
	    	    
	    // A one-element array holding the single flavor this item offers.
	    DataFlavor[] n = (DataFlavor[]) Array.newInstance( DataFlavor.class, 1 ); 
	    Array.set( n, 0, df );
	    return n;
	}


	// isDataFlavorSupported
	//
	// Implements the isDataFlavorSupported() method from
	// the Transferable interface.
	
	public boolean isDataFlavorSupported( DataFlavor flavor )
	{
		if ( flavor.equals( getTransferDataFlavors()[0] ) )
			return true;
		else
			return false;
	}
}
