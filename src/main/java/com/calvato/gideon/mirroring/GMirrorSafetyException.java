package com.calvato.gideon.mirroring;

/**
 * Thrown when a mirror run must not proceed for safety reasons.
 */
public final class GMirrorSafetyException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public GMirrorSafetyException(final String message) { super(message); }
	}
