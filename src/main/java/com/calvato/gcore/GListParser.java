package com.calvato.gcore;

import com.calvato.gideon.preferences.GSFTPPreferences;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.Vector;

/**
 * Base listing parser. Subclasses override parseLine for their entry type, and parseList drives it
 * over a whole listing.
 */
abstract class GListParser {

	public GListParser() {
	}

	public String getName() {
		return "Listing Parser";
	}

	/* Return the EOL (end of line) character(s) to use after each line in this listing */
	public String eolString() { return "\r\n"; }

	// --- This method receives a particular "line" of data, and is expected to parse the contents of it (however
	//			it is formatted, then turn that into a GFileItem).
	//		Once parsed, it is the caller's responsibility to take the resulting GFileItem
	//			(if there is one), then and set it as a child of whatever folder it found itself in.
	public GFileItem parseLine( Object fLine ) throws ParseException { return null; }

	/**
	 * fileItems must be an array or null. Array.getLength throws IllegalArgumentException for any
	 * other object.
	 */
	public void parseList( Object fileItems, GConnection nConnection, GFileItem p ) throws GConnectionException {
		GFileItem nGFileItem;
		Object individualFileListing;

		int aLength;
		String completesMe;
		String cPath = p.getCompletePath();

		if ( fileItems == null ) return;
		if ( Array.getLength( fileItems ) == 0 ) return;

		Vector fileListingAsFileItems = new Vector();

		// --- Set up the format to use for the listing. ---
		//		It can change, but only state-wise, based on content/option/etc.
		configureForItemFormat( Array.get( fileItems, 0 ) );

		aLength = Array.getLength( fileItems );

		long fTime1 = System.currentTimeMillis();
		for (int i = 0; i < aLength; i++) {
			nGFileItem = null;
			individualFileListing = Array.get( fileItems, i );

			// Only String entries are logged. File, FTPFile and RemoteResourceInfo entries are
			// not.
			if ( individualFileListing instanceof String )
				nConnection.getLog().logMessage(new GLogMessage(0, (String)individualFileListing));

			try {
				// A null result means the entry yields no item and is skipped.
				nGFileItem = parseLine( individualFileListing );
				if ( nGFileItem != null ) {
					// ----- Dedupe this item against the connection's listing pool. -----
					nConnection.getListingPool().canonicalize( nGFileItem );

					// TODO: If the fileItem is already in the list, update it, rather than adding it again.
					cPath = p.getCompletePath();
					// if this is a leaf, the "real" fileItem should be the place holder
					GFileItem pHolder = p.getPlaceHolder();

					// With showDotFiles on, only "." and ".." are dropped. With it off, every name
					// starting with a dot is dropped, including both of those.
					String fName = nGFileItem.getName();

					// If show dot files not enabled - don't show files starting with dot
					if ( GSFTPPreferences.showDotFiles() ? (fName.compareTo( "." ) == 0 || fName.compareTo( ".." ) == 0) : fName.startsWith( "." ) )
						continue;

					// TODO: This stuff should go into a "configure" routine --- BUT --- taking into account that we can't tell, right off, whether it's a directory or not (depending on the parser), unless something is set.
					if ( fName.endsWith( ".exe" ) || fName.endsWith( ".app" ) )
						nGFileItem.setFileType( GFileItem.G_APPLICATION );

					// ----- Make sure that packaged files are identified as plain files -----
					if ( nGFileItem.isPackagedFile() )
						nGFileItem.setFileType( GFileItem.G_FILE );

					// Build the item's complete path from the parent's path
					if ( p.getIsRoot() )
						completesMe = cPath + fName;
					else
						completesMe = cPath + nConnection.getSeparator() + fName;
					// The root's path is assumed to end with the separator. For example, "/" gives
					// "/docs", while "/home" gives "/home" + separator + "docs".
					nGFileItem.setCompletePath( completesMe );

					// If there is a place holder for THIS fileItem -- equate it, then replace it.
					if ( pHolder != null && pHolder.getName().compareToIgnoreCase( nGFileItem.getName() ) == 0 ) {
						// Names match ignoring case. Children carry over only when the
						// placeholder's state is 4, but the placeholder is cleared on any match.
						if ( pHolder.getFileState() == GFileItem.STATE_LISTED ) {
							// Set the children of the new "real" fileItem to be the
							// children of the place holder
							nGFileItem.setChildren( pHolder.getChildren() );
							nGFileItem.setFileState( GFileItem.STATE_LISTED );
						}
						p.setPlaceHolder( null );
					}
				}
			} catch (ParseException e) {
				// One unparsable entry aborts the whole listing. Items already added to p stay.
				throw new GConnectionException(e);
			}

			// If a GFileItem was created, add it as a child of the SPECIFIED folder
			if ( nGFileItem != null ) {
				p.addChild( nGFileItem );
				nGFileItem.setConnection( nConnection );
				fileListingAsFileItems.add( nGFileItem );
			}
		}
		long fTime2 = System.currentTimeMillis();
	}

	// ---- Called when the listing parser is about to parse an item listing list ----
	//		- This gives the parser the opportunity to set up, based on the
	//			first item of the listing.
	// ------
	public void configureForItemFormat( Object nLine ) { }

}
