/*
 * Flags a master and replica pair as changed only when their sizes differ; mtime, digest and the
 * spec are ignored.
 */
package com.calvato.gideon.mirroring.detectors;

import com.calvato.gideon.mirroring.GMirrorEntry;
import com.calvato.gideon.mirroring.GMirrorSpec;

/**
 * Changed iff file sizes differ.
 */
public final class SizeOnlyChangeDetector implements GMirrorChangeDetector
{
	@Override
	public boolean isChanged(GMirrorEntry master, GMirrorEntry replica, GMirrorSpec spec)
	{
		// A same-length edit, such as 100 bytes on both sides, counts as unchanged.
		return master.size != replica.size;
	}

	@Override
	public String name()
	{
		return "size only";
	}
}
