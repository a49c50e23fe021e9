package com.calvato.gideon.mirroring.detectors;

import com.calvato.gideon.mirroring.GMirrorEntry;
import com.calvato.gideon.mirroring.GMirrorSpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * S3 change detector that prefers strong content verification.
 * <p>
 * Strategy:
 * <ol>
 *   <li>If size differs, content has changed - return true.</li>
 *   <li>If the listing provided S3 ETag MD5s on both sides (i.e. non-multipart uploads),
 *       compare them directly.</li>
 *   <li>If only one side has an MD5, compute MD5 locally for the local entry and compare
 *       against the S3 ETag.</li>
 *   <li>If neither side has a usable MD5 (multipart-uploaded objects, S3-compatible services
 *       that omit ETag content hash, etc.), fall back to size+modtime.</li>
 * </ol>
 */
public final class S3EtagChangeDetector implements GMirrorChangeDetector
{
	/**
	 * Used whenever neither side yields an MD5 that can be compared.
	 */
	private final GMirrorChangeDetector fallback = new SizeMtimeChangeDetector();

	@Override
	public boolean isChanged(GMirrorEntry master, GMirrorEntry replica, GMirrorSpec spec)
	{
		// Checking size first means a local file is never hashed when the sizes already differ.
		if (master.size != replica.size)
			return true;

		// Multipart objects use ETag = MD5(COMBINATION)-N which never matches MD5 of the file.

		var me = usableMd5Etag(master.digest);
		var re = usableMd5Etag(replica.digest);

		// When both MD5s match, mtime is never looked at, so touching a file without changing it
		// does not trigger a transfer.
		if (me != null && re != null)
			return !me.equalsIgnoreCase(re);

		if (me != null || re != null)
		{
			// One side has MD5, the other doesn't -- compute MD5 locally and compare to the listed ETag
			var s3Etag = me != null ? me : re;
			// The entry without a usable MD5 is treated as the local one and hashed from disk.
			var local = me != null ? replica : master;
			var localMd5 = md5Hex(local);

			// A null hash (directory, no item, not a regular file, or a read failure) falls
			// through to size+mtime. It does not count as a change.
			if (localMd5 != null)
				return !localMd5.equalsIgnoreCase(s3Etag);
		}

		// Multipart object or no MD5 data -- fall back to size+mtime
		return fallback.isChanged(master, replica, spec);
	}

	/**
	 * Quoted ETags and multipart ETags with a "-N" suffix fail this pattern, so they are treated
	 * as having no MD5.
	 */
	private static String usableMd5Etag(String digest)
	{
		// A usable "MD5" is exactly 32 hex chars (no quotes, no '-N' multipart suffix)
		return digest != null && digest.matches("[0-9a-fA-F]{32}") ? digest : null;
	}

	/**
	 * Reads the whole file. Cost grows with file size and is paid on every comparison that reaches
	 * this method.
	 */
	private static String md5Hex(GMirrorEntry e)
	{
		if (e.item == null || e.isDir)
			return null;

		try
		{
			var f = new File(e.item.getCompletePath());

			if (!f.isFile())
				return null;

			var md5 = MessageDigest.getInstance("MD5");
			var buf = new byte[8192];
			int n;

			try (InputStream in = Files.newInputStream(f.toPath()))
			{
				while ((n = in.read(buf)) != -1)
					md5.update(buf, 0, n);
			}

			return HexFormat.of().formatHex(md5.digest());
		}
		catch (IOException | NoSuchAlgorithmException ex)
		{
			// silently degrade to fallback on any I/O / crypto issue
			return null;
		}
	}

	@Override
	public String name()
	{
		return "S3 ETag";
	}
}
