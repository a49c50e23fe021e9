package com.calvato.gcore;

/**
 * Pluggable decision source for SSH host keys the host-key verifier cannot match
 * against a pinned key in {@code known_hosts}. Separating the *decision* (ask the
 * user) from the *destination* (which file gets appended to) lets the same
 * verifier drive a Swing dialog in the GUI or a fixed policy in headless/test
 * contexts.
 */
interface GHostKeyPrompt {

	/** What to do with an offered host key that the verifier could not match. */
	enum Decision {
		/**
		 * For an UNKNOWN host: append this key to {@code known_hosts}. For a CHANGED
		 * key: replace the pinned key with this one (remove the old entry, then append).
		 */
		ACCEPT_AND_SAVE,
		/** Trust this key for this connection only; don't persist it. */
		ACCEPT_ONCE,
		/** Refuse the connection (abort the handshake). */
		REJECT
	}

	/** Host is not in {@code known_hosts}. */
	Decision promptUnknownKey( String hostname, String keyType, String fingerprint );

	/** Host IS in {@code known_hosts} but the offered key does not match (possible MITM). */
	Decision promptChangedKey( String hostname, String keyType, String fingerprint );
}
