package com.calvato.gideon.mirroring;

/**
 * One item a mirror run could not apply, recorded with the path, the planned action and the reason.
 *
 * @param relPath the item's relative path
 * @param type    the action that was planned for the item
 * @param reason  a short human-readable explanation
 */
public record GMirrorSkip(String relPath, GMirrorAction.Type type, String reason) {

	@Override
	public String toString() {

		// Prints the type, then the path, then the reason. A null reason prints as "null".
		return this.type + " " + this.relPath + " — " + this.reason;
		}
	}
