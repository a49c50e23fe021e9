package com.calvato.gideon.mirroring.detectors;

import com.calvato.gideon.mirroring.GMirrorEntry;
import com.calvato.gideon.mirroring.GMirrorSpec;

/**
 * Decides whether two paired mirror entries (one on master, one on replica) need to be re-transferred.
 */
public interface GMirrorChangeDetector
{
	/**
	 * Returns true when the pair should be re-transferred. Implementations in this package check
	 * size first, so entries of different sizes always count as changed.
	 */
	boolean isChanged(GMirrorEntry master, GMirrorEntry replica, GMirrorSpec spec);

	/**
	 * Short label for the detection strategy, such as "size+mtime".
	 */
	String name();
}
