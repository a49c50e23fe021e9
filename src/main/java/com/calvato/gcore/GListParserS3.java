package com.calvato.gcore;

import java.text.ParseException;
import java.util.Date;

import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Listing parser for S3, where each entry is a {@link CommonPrefix} (a folder) or an
 * {@link S3Object} (a file).
 */
public class GListParserS3 extends GListParser {

	@Override
	public String getName() {
		return "S3 Listing Parser";
	}

	@Override
	public GFileItem parseLine(Object raw) throws ParseException {
		if (raw instanceof CommonPrefix cp) {
			String name = lastSegment(cp.prefix());
			if (name.isEmpty()) return null;
			GFileItem nFileItem = new GFileItem(cp.prefix(), name, 0L, null);
			nFileItem.setFileType(GFileItem.G_FOLDER);
			nFileItem.setPermissions(new GPermissions("drwx------"));
			return nFileItem;
		}
		if (raw instanceof S3Object obj) {
			String key = obj.key();
			String name = key.substring(key.lastIndexOf('/') + 1);
			if (name.isEmpty()) return null;
			long size = (obj.size() == null) ? 0L : obj.size();
			Date mDate = (obj.lastModified() == null) ? null : Date.from(obj.lastModified());
			GFileItem nFileItem = new GFileItem(key, name, size, mDate);
			nFileItem.setFileType(GFileItem.G_FILE);
			if (obj.eTag() != null) nFileItem.setDigest(obj.eTag().replace("\"", ""));
			nFileItem.setPermissions(new GPermissions("-rw-------"));
			return nFileItem;
		}
		throw new ParseException("Unexpected S3 listing entry: " + raw, 0);
	}

	/** The last non-empty segment of a prefix: "docs/sub/" gives "sub". */
	private static String lastSegment(String prefix) {
		String p = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
		return p.substring(p.lastIndexOf('/') + 1);
	}
}
