package com.calvato.gcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 *
 * @category - Defines the interface for a GCore Protocol Plugin
 */
abstract class GProtocolPlugin {

	/**
	 * Never null once constructed, because setConnection rejects null; logMessage and
	 * getConnection rely on this.
	 */
	private GConnection gppParentConnection ;
	private boolean gppIsConnected = false ;
	private boolean gppIsSecure = false ;

	public GProtocolPlugin ( GConnection c )
		{
		// Throws NullPointerException when no connection is given.
		setConnection ( c ) ;
		}

	public void logMessage ( int msgType , String string )
		{
		// Logs through the parent connection's log rather than a log of its own.
		getConnection().getLog().logMessage ( new GLogMessage ( msgType , string ) ) ;
		}

	public void setIsConnected ( boolean isConnected )
		{
		gppIsConnected = isConnected ;
		}

	public boolean getIsConnected ()
		{
		return gppIsConnected ;
		}

	public boolean getIsSecure ()
		{
		return gppIsSecure ;
		}

	public void setIsSecure ( boolean isSecure )
		{
		gppIsSecure = isSecure ;
		}

	public void setConnection ( GConnection c )
		{
		// Rejecting null here keeps getConnection() and logMessage() from ever seeing a missing
		// connection.
		if( c == null ) throw new NullPointerException() ;
		gppParentConnection = c ;
		}

	public GConnection getConnection ()
		{
		return gppParentConnection ;
		}

	/**
	 * Checks if a file (with the passed file path &amp; fileName) exists or not. If it
	 * does, the GFileItem for the file is returned. If the file doesn't exist, then null is returned.<br>
	 *
	 * @param      fPath The path to the file
	 * @param      fName The name of the file
	 * @param      isDir Identifies if the object is a file or directory
	 *
	 * @return GFileItem or null.
	 */
	public abstract GFileItem gpp_exists ( String fPath , String fName , boolean isDir ) throws GConnectionException ;

	/**
	 * Connect to the defined server / protocol and log in with the passed bookmark settings.
	 *
	 * @param b The Bookmark to use
	 *
	 * @throws GConnectionException
	 */
	public abstract void gpp_connect ( GBookmark b ) throws GConnectionException ;

	/**
	 * Receives a connection argument, separate from the parent connection held by this plugin.
	 */
	public abstract void gpp_disconnect ( GConnection c ) throws GConnectionException ;

	/**
	 * Returns an instance of a GListparser suitable for the current protocol.
	 *
	 * @return GListParser object
	 *
	 * @throws GConnectionException
	 */
	public abstract GListParser gpp_parser_instance () throws GConnectionException ;

	/**
	 * The return type is protocol-specific; callers must know which plugin produced it.
	 */
	public abstract Object gpp_list ( String path ) throws GConnectionException ;

	public abstract void gpp_rename ( String oldPath , String newPath ) throws GConnectionException ;

	public abstract void gpp_mkdir ( String path ) throws GConnectionException ;

	public abstract void gpp_move ( String srcPath , String dstPath ) throws GConnectionException ;

	public abstract void gpp_rm ( String path , boolean isDir ) throws GConnectionException ;

	public abstract void gpp_chmod ( String path , GPermissions permissions ) throws GConnectionException ;

	/**
	 * Set the modified time of a remote file. Default implementation is a no-op.
	 */
	public void gpp_setModifiedTime ( String path , long epochMillis ) throws GConnectionException
		{
		// No-op by default
		}

	public abstract void gpp_cwd ( String path ) throws GConnectionException ;

	/**
	 * Send an arbitrary command to the remote server
	 *
	 * @param command
	 *
	 * @throws GConnectionException
	 */
	public abstract String gpp_send_command ( String command ) throws GConnectionException ;

	/**
	 * Set the connection mode. Default is no-op.
	 *
	 * @param mode
	 *
	 * @throws GConnectionException
	 */
	public void gpp_setConnectMode ( int mode ) throws GConnectionException { }

	/**
	 * Returns a "pre-signed" (temporary, shareable) URL for the given file path.
	 * Only supported by protocols that have a concept of shareable links.
	 * Default implementation throws an unsupported exception.
	 *
	 * @param fPath Remote file path
	 * @param expiry How long the URL should be valid
	 * @return Fully-qualified URL string
	 * @throws GConnectionException if unsupported or an error occurs
	 */
	public String gpp_presignGet( String fPath , Duration expiry ) throws GConnectionException
		{
		// Protocols with shareable links override this. Every other protocol reports the failure
		// through a GConnectionException.
		throw new GConnectionException( "This protocol does not support temporary links" , 1 ) ;
		}

	public String gpp_getSeparator ()
		{
		// The default separator is "/"; the local file plugin overrides it with the platform
		// separator.
		return "/" ;
		}

	/**
	 * Whether the rename() path parameters should be complete paths ( FILE ) or not.
	 *
	 * @return
	 */
	public boolean gpp_needsCompletePathForRename ()
		{
		// When false, rename receives the protocol's own path form. The local file plugin returns
		// true.
		return false ;
		}

	/**
	 * Returns a GFileItem for the local system, should represent the root point of the file system or help the user
	 * navigate the
	 * disks ( eg. "My Computer" )
	 *
	 * @return
	 */
	public GFileItem gpp_getMyComputerFileItem ()
		{
		// Builds a single "Computer" node with one child, "/", which is marked as the root.
		GFileItem fItem = new GFileItem ( "Computer" , "Computer" , getConnection() ) ;
		fItem.setIsMyComputer ( true ) ;
		GFileItem nFI = new GFileItem ( "/" , "/" , getConnection() ) ;
		nFI.setFileType ( 0 ) ;
		nFI.setIsRoot ( true ) ;
		fItem.addChild ( nFI );
		return fItem ;
		}

	public abstract String gpp_get_pwd () throws GConnectionException ;

	public void gpp_ping () throws GConnectionException { }

	/**
	 * Returns true if this protocol needs keep-alive NOOP/PING dispatched periodically.
	 * Default is false (no keep-alive needed).
	 */
	public boolean gpp_needsKeepAlive () { return false ; }

	/**
	 * Delete remotely. Returns true if the protocol handled the delete; default is false.
	 *
	 * @param path
	 * @return
	 */
	public boolean gpp_fastDelete ( String path ) throws GConnectionException { return false ; }

	/**
	 * Lets the protocol probe its capabilities.
	 * Default is no-op.
	 */
	public void gpp_probeCapabilities () { }

	/**
	 * Cheap remote mtime query, in epoch milliseconds. Default returns -1 (not supported).
	 */
	public long gpp_getRemoteMtime ( String path ) { return -1 ; }

	/**
	 * Start folder watcher on this protocol instance. Default is no-op.
	 *
	 * @param folderItem the folder to watch
	 */
	public void gpp_watchFolder ( GFileItem folderItem ) { }

	/**
	 * Stop folder watcher on this protocol instance.
	 */
	public void gpp_stopWatching () { }

	/**
	 * If/True : Protocol supports a fast recursive LIST
	 * @return
	 */
	public boolean gpp_supportsFastList () { return false ; }

	/**
	 * List files for the given path <b>recursively</b>. Default returns null.
	 *
	 * @param path The path to list recursively, may be a subfolder
	 * @return any protocol-specific structure
	 * @throws GConnectionException
	 */
	public Object gpp_fastListRecursive ( String path ) throws GConnectionException { return null ; }

	//- Transfer Related Protocol Functions
	public abstract void gpp_cancelTransfer () ;

	/**
	 * The plugin receives both an open stream and the File itself; an implementation may use
	 * either.
	 */
	public abstract void gpp_upload (
										String rFile_with_fullPath ,
										FileInputStream lFile_fis ,
										File lFile ,
										GTransferProgressListener fileTaskListener
	) throws GConnectionException ;

	public abstract void gpp_download (
										String rFile_with_fullPath ,
										FileOutputStream fos_local_file,
										File lFile ,
										GTransferProgressListener fileTaskListener
	) throws GConnectionException ;

	/**
	 * Called before gpp_upload or gpp_download for the given item.
	 */
	public abstract void gpp_prepareToTransferFile ( GFileItem fileItem , int downOrUp ) throws GConnectionException ;

	/**
	 * If/True : After a transfer ( download ), if the transfer was cancelled the protocol will need to logon again
	 *
	 * @return
	 */
	public boolean gpp_requiresLoginAfterCancellation ()
		{
		// When true, callers must run gpp_connect again after a cancelled download before using
		// this plugin.
		return false ;
		}
	}
