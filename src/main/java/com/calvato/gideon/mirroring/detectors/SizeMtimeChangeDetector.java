package com.calvato.gideon.mirroring.detectors;

import com.calvato.gideon.mirroring.GMirrorEntry;
import com.calvato.gideon.mirroring.GMirrorSpec;

/**
 * Changed if size differs, OR if mtime differs by more than {@link #TOLERANCE_MS} after applying the clock offset.
 */
public final class SizeMtimeChangeDetector implements GMirrorChangeDetector
{
	/**
	 * Two-second mtime tolerance.
	 */
	public static final long TOLERANCE_MS = 2000L;

	/**
	 * Sizes are compared before any mtime check, so a size difference always wins.
	 */
	@Override
	public boolean isChanged(GMirrorEntry master, GMirrorEntry replica, GMirrorSpec spec)
	{
		if (master.size != replica.size)
			return true;

		// A zero mtime on either side counts as unknown. Pairs of equal size are then reported
		// unchanged.
		if (master.mtimeMillis == 0 || replica.mtimeMillis == 0)
			return false;

		// The clock offset shifts the master time onto the replica clock. Example: master 10000,
		// offset 1500 gives 8500. Against a replica at 11000 the difference is 2500, which exceeds
		// 2000, so the pair counts as changed. A difference of exactly 2000 does not.
		long masterAdjusted = master.mtimeMillis - spec.clockOffsetMillis;
		return Math.abs(masterAdjusted - replica.mtimeMillis) > TOLERANCE_MS;
	}

	@Override
	public String name()
	{
		return "size+mtime";
	}
}
