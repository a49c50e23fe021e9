package com.calvato.gideon.mirroring;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GFileItem;
import com.calvato.gideon.mirroring.detectors.GMirrorChangeDetector;
import com.calvato.gideon.mirroring.detectors.SizeMtimeChangeDetector;

import java.time.Duration;

/**
 * Settings for a mirror run: the master and replica roots with their connections, the direction, delete and
 * safety options, clock offset, change detector and scope filters.
 */
public final class GMirrorSpec {

	/**
	 * UPLOAD runs local to remote and DOWNLOAD remote to local, as the report labels them.
	 */
	public enum Direction { UPLOAD, DOWNLOAD }

	/**
	 * Public, mutable fields with defaults. The report reads them directly and shows "?" for a
	 * null root or detector.
	 */
	public GConnection masterConn;              // where the "master" copy lives
	public GFileItem masterRoot;
	public GConnection replicaConn;             // where the "replica" copy lives
	public GFileItem replicaRoot;
	public Direction direction = Direction.UPLOAD;
	public boolean deleteExtras = false;		// off by default
	public double deleteBlastRadiusFraction = 0.5;
	public boolean confirmedLargeDelete = false;
	/**
	 * Example: an offset of 2000 turns a master mtime of 10000 into 8000 before comparison.
	 */
	public long clockOffsetMillis = 0L;            // subtracted from master mtime
	public boolean clockOffsetAuto = true;      // false for a manual offset
	public GMirrorChangeDetector detector = new SizeMtimeChangeDetector();
	/**
	 * The report prints "all files" when this is null.
	 */
	public Duration modifiedWithin = null;   // null means all files
	public boolean applyTransferFilters = false;	// off by default
	public boolean followSymlinks = false;
	}
