package com.calvato.gideon.mirroring.detectors;

import com.calvato.gcore.GConnection;
import com.calvato.gideon.mirroring.GMirrorSpec;

/**
 * Picks a {@link GMirrorChangeDetector} for a mirror spec based on the remote side's protocol.
 * Remote = the replica end in upload, or the master end otherwise.
 */
public final class GMirrorDetectorSelector
{
	private GMirrorDetectorSelector()
	{
		// static holder
	}

	/**
	 * The protocol is read from the remote end: the replica for UPLOAD, the master for any other
	 * direction.
	 */
	public static GMirrorChangeDetector selectFor(GMirrorSpec spec)
	{
		GConnection remote = spec.direction == GMirrorSpec.Direction.UPLOAD ? spec.replicaConn : spec.masterConn;
		// With no remote connection or no bookmark, the protocol defaults to 2. Since 2 has no
		// case below, it falls to the default size+mtime detector.
		int proto = remote != null && remote.getBookmark() != null ? remote.getBookmark().getProtocol() : 2;

		return selectFor(proto, spec.direction);
	}

	/**
	 * An unknown protocol never fails; it gets size+mtime.
	 */
	public static GMirrorChangeDetector selectFor(int remoteProtocol, GMirrorSpec.Direction direction)
	{
		switch (remoteProtocol)
		{
			case 0:
			case 3:
				// upload: size only; otherwise size+mtime
				return direction == GMirrorSpec.Direction.UPLOAD ? new SizeOnlyChangeDetector() : new SizeMtimeChangeDetector();
			case 1:
				return new SizeMtimeChangeDetector();
			case 4:
				// ETag verification when the listing exposes MD5 hashes
				return new S3EtagChangeDetector();
			default:
				return new SizeMtimeChangeDetector();
		}
	}
}
