/*
 * Converts one sshj RemoteResourceInfo from an SFTP directory read into a GFileItem, taking path,
 * name, size and modification time from its attributes, setting a numeric type code, using the
 * numeric uid and gid as owner and group, and building a permission string from the mode bits; the
 * base parseList calls it once per entry.
 */
package com.calvato.gcore;

import java.text.ParseException;
import java.util.Date;

import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.FileMode;
import net.schmizz.sshj.sftp.RemoteResourceInfo;

/**
 * Listing parser that parsed SFTP information -- where the data passed in is in
 * a {@link RemoteResourceInfo} object.
 */
public class GListParserSFTP extends GListParser {

	@Override
	public String getName() {
		return "SFTP Listing Parser";
	}

	@Override
	public GFileItem parseLine (Object raw) throws ParseException {
		RemoteResourceInfo info = (RemoteResourceInfo)raw;
		
		FileAttributes attrs = info.getAttributes();
		String abp = ((RemoteResourceInfo)raw).getPath();
		String fn = info.getName();
		long rawSize = attrs.getSize();
		// SFTP mtime is in seconds while Date wants milliseconds; the 1000L keeps the product in
		// long arithmetic, so 1 becomes 1000.
		Date mDate = new Date(attrs.getMtime() * 1000L);
		GFileItem nFileItem = new GFileItem(abp, fn, rawSize, mDate);
		
		int fileType;
		// Directories get 0, symbolic links 2, everything else 1.
		if (info.isDirectory()) {
			fileType = 0;
		} else if (attrs.getMode().getType() == FileMode.Type.SYMLINK) {
			fileType = 2;
		} else {
			fileType = 1;
		}
		nFileItem.setFileType(fileType);
		
		// Owner and group are the numeric ids as text, not resolved names.
		nFileItem.setGroup(String.valueOf(attrs.getGID()));
		nFileItem.setOwner(String.valueOf(attrs.getUID()));
		nFileItem.setPermissions(new GPermissions(buildPermissionsString(attrs)));
		return nFileItem;
	}

	private static String buildPermissionsString(FileAttributes attrs) {
		FileMode mode = attrs.getMode();
		// Masking with 0777 keeps only the nine rwx bits, dropping type and setuid, setgid and
		// sticky bits; a directory with mask 0755 gives "drwxr-xr-x".
		int mask = mode.getMask() & 0777;
		char typeChar;
		switch (mode.getType()) {
			case DIRECTORY: typeChar = 'd'; break;
			case SYMLINK:   typeChar = 'l'; break;
			default:        typeChar = '-'; break;
		}
		char[] p = new char[10];
		p[0] = typeChar;
		p[1] = (mask & 0400) != 0 ? 'r' : '-';
		p[2] = (mask & 0200) != 0 ? 'w' : '-';
		p[3] = (mask & 0100) != 0 ? 'x' : '-';
		p[4] = (mask & 0040) != 0 ? 'r' : '-';
		p[5] = (mask & 0020) != 0 ? 'w' : '-';
		p[6] = (mask & 0010) != 0 ? 'x' : '-';
		p[7] = (mask & 0004) != 0 ? 'r' : '-';
		p[8] = (mask & 0002) != 0 ? 'w' : '-';
		p[9] = (mask & 0001) != 0 ? 'x' : '-';
		return new String(p);
	}
}
