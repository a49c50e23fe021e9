/*
 * Converts one Commons Net FTPFile from an FTP listing into a GFileItem, carrying over its raw
 * listing line, name, size, timestamp, type, owner and group, plus a ten-character Unix-style
 * permission string rebuilt from its permission flags; the base parseList calls this once per
 * listing entry and then places the item under its parent.
 */
package com.calvato.gcore;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Listing parser for the apache commons FTPFile class That is used to parse the
 * listings from FTP sites. The data passed in is an FTPFile object
 */
public class GListParserFTP extends GListParser {

	@Override
	public String getName() {
		return "Commons Net FTP Listing Parser";
	}

	@Override
	public GFileItem parseLine(Object theData) throws ParseException {
		GFileItem nFile = null;
		
		FTPFile f = (FTPFile) theData;

		// A null entry or one without a name yields null, which parseList skips instead of adding
		// a child.
		if (f != null && f.getName() != null) {
			String name = f.getName();
			long size = f.getSize();
			Date lastModified = null;
			Calendar cal = (Calendar) f.getTimestamp();
			// With no timestamp in the entry, the item's modification date stays null.
			if (cal != null) {
				lastModified = cal.getTime();
			}
	
			nFile = new GFileItem(f.getRawListing(), name, size, lastModified);
			// The directory test runs before the link test, so an entry flagged as both becomes a
			// folder.
			if (f.isDirectory()) {
				nFile.setFileType(GFileItem.G_FOLDER);
			} else if (f.isSymbolicLink()) {
				nFile.setFileType(GFileItem.G_LINK);
				nFile.setLinkedName(f.getLink());
			} else {
				nFile.setFileType(GFileItem.G_FILE);
			}
			nFile.setOwner(f.getUser());
			nFile.setGroup(f.getGroup());
	
			// ----- Recompose the permissions into a string -----
			StringBuilder perm = new StringBuilder(10);
	
			// Type character first, then owner, group and world triplets; hasPermission index 0, 1
			// and 2 are read, write and execute, so owner read/write plus read for the rest gives
			// "-rw-r--r--".
			perm.append(f.isDirectory() ? 'd' : f.isSymbolicLink() ? 'l' : '-');
	
			perm.append(f.hasPermission(FTPFile.USER_ACCESS, 0) ? 'r' : '-');
			perm.append(f.hasPermission(FTPFile.USER_ACCESS, 1) ? 'w' : '-');
			perm.append(f.hasPermission(FTPFile.USER_ACCESS, 2) ? 'x' : '-');
			perm.append(f.hasPermission(FTPFile.GROUP_ACCESS, 0) ? 'r' : '-');
			perm.append(f.hasPermission(FTPFile.GROUP_ACCESS, 1) ? 'w' : '-');
			perm.append(f.hasPermission(FTPFile.GROUP_ACCESS, 2) ? 'x' : '-');
			perm.append(f.hasPermission(FTPFile.WORLD_ACCESS, 0) ? 'r' : '-');
			perm.append(f.hasPermission(FTPFile.WORLD_ACCESS, 1) ? 'w' : '-');
			perm.append(f.hasPermission(FTPFile.WORLD_ACCESS, 2) ? 'x' : '-');
	
			nFile.setPermissions(new GPermissions(perm.toString()));
		}
		return nFile;
	}
}
