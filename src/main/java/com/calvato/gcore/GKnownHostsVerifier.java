package com.calvato.gcore;

import com.calvato.gideon.core.GLocalized;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Iterator;

import net.schmizz.sshj.common.Buffer;
import net.schmizz.sshj.common.KeyType;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;

/**
 * A known_hosts-backed host key verifier that keeps the parent class's definition
 * of *matching* but routes the two "could not verify" outcomes — unknown host and
 * changed key — through a pluggable {@link GHostKeyPrompt}.
 *
 * The prompt decides; this class does the bookkeeping the decision implies
 * (appending a new entry for accept-and-save, replacing an entry for a changed key).
 */
class GKnownHostsVerifier extends OpenSSHKnownHosts {

	/** System property: fixed policy for headless/test contexts: accept | accept-once | reject. */
	static final String POLICY_PROPERTY = "relaysftp.sftp.hostkey.policy";
	/** System property: override the known_hosts file path (default {@code known_hosts} in the data folder). */
	static final String KNOWN_HOSTS_PROPERTY = "relaysftp.sftp.knownHosts";

	/** Test seam: a dialog-override prompt installed before the verifier is built. */
	private static volatile GHostKeyPrompt promptOverride;
	/** Test seam: overrides {@link #KNOWN_HOSTS_PROPERTY} without mutating global system properties. */
	private static volatile File knownHostsFileOverride;

	private final GHostKeyPrompt prompt;

	/**
	 * super(khFile) loads the existing entries. The constructor is private so that create() always
	 * resolves the file and the prompt first.
	 */
	private GKnownHostsVerifier( File khFile, GHostKeyPrompt prompt ) throws IOException {
		super( khFile );
		this.prompt = prompt;
	}

	/**
	 * Build a verifier bound to the resolved known_hosts file. Resolution order:
	 * {@link #setKnownHostsFileForTesting seam}, then the
	 * {@link #KNOWN_HOSTS_PROPERTY} system property, then {@code known_hosts} in the
	 * data folder.
	 *
	 * The prompt is resolved in tiers: the test seam ({@link #setPromptForTesting})
	 * wins, then a fixed policy from the {@link #POLICY_PROPERTY} system property, then
	 * the interactive {@link GHostKeyDialog}.
	 *
	 * @throws IOException if the known_hosts file cannot be read
	 */
	static GKnownHostsVerifier create() throws IOException {
		File khFile = knownHostsFile();
		File parent = khFile.getParentFile();
		// Creates the folder so a later write() from accept-and-save has somewhere to go. The
		// mkdirs result is not checked.
		if ( parent != null && !parent.exists() ) {
			parent.mkdirs();
		}
		return new GKnownHostsVerifier( khFile, resolvePrompt() );
	}

	// --- Overrides: decide, then bookkeep, for the two unverifiable cases ---

	@Override
	protected boolean hostKeyUnverifiableAction( String hostname, PublicKey key ) {
		GHostKeyPrompt.Decision d = prompt.promptUnknownKey( hostname, KeyType.fromKey( key ).toString(), fingerprint( key ) );
		switch ( d ) {
			case ACCEPT_AND_SAVE:
				// A write failure inside appendEntry is swallowed, so the connection still
				// proceeds as accepted.
				appendEntry( hostname, key );
				return true;
			case ACCEPT_ONCE:
				return true; // don't persist
			case REJECT:
			default:
				return false;
		}
	}

	@Override
	protected boolean hostKeyChangedAction( String hostname, PublicKey key ) {
		GHostKeyPrompt.Decision d = prompt.promptChangedKey( hostname, KeyType.fromKey( key ).toString(), fingerprint( key ) );
		switch ( d ) {
			case ACCEPT_AND_SAVE:
				replaceEntry( hostname, key );
				return true;
			case ACCEPT_ONCE:
				return true;
			case REJECT:
			default:
				return false;
		}
	}

	// --- Bookkeeping ---

	/** Append a freshly-accepted host key and rewrite the known_hosts file. */
	private void appendEntry( String hostname, PublicKey key ) {
		try {
			// A null marker makes this a plain entry. The hostname is stored as given, not hashed.
			entries.add( new HostEntry( null, hostname, KeyType.fromKey( key ), key ) );
			write();
		} catch ( IOException ignored ) {
			// Best-effort persistence; the handshake result is already decided.
		}
	}

	/**
	 * Replace the pinned entry for {@code hostname} with {@code key} (user confirmed the
	 * key change).
	 */
	private void replaceEntry( String hostname, PublicKey key ) {
		try {
			KeyType type = KeyType.fromKey( key );
			// Removes every entry that applies to this host and key type, not just the first.
			// Entries of other key types for the same host remain.
			for ( Iterator<KnownHostEntry> it = entries.iterator(); it.hasNext(); ) {
				KnownHostEntry e = it.next();
				try {
					// appliesTo can throw for an entry it cannot evaluate; such entries are kept.
					if ( e.appliesTo( type, hostname ) ) {
						it.remove();
					}
				} catch ( IOException ignored ) {
					// Entry could not be checked -- leave it.
				}
			}
			// This is added only after the removals, so the new key is the only one left for this
			// host and type.
			entries.add( new HostEntry( null, hostname, type, key ) );
			write();
		} catch ( IOException ignored ) {
			// Best-effort persistence.
		}
	}

	/**
	 * OpenSSH-style {@code SHA256:&lt;base64-no-padding&gt;} fingerprint of the raw key
	 * (the digest is over the key's wire/compact encoding, per the OpenSSH convention).
	 */
	static String fingerprint( PublicKey key ) {
		try {
			// The digest covers the key's SSH wire encoding, not its Java getEncoded() form.
			// SHA-256 gives 32 bytes, which is 43 base64 characters without padding.
			byte[] wire = new Buffer.PlainBuffer().putPublicKey( key ).getCompactData();
			byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( wire );
			return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString( digest );
		} catch ( NoSuchAlgorithmException e ) {
			// Every Java platform must provide SHA-256, so this branch should not be reached in
			// practice.
			return "(fingerprint unavailable)";
		}
	}

	// --- Resolution helpers ---

	private static File knownHostsFile() {
		File override = knownHostsFileOverride;
		if ( override != null ) {
			return override;
		}
		String prop = System.getProperty( KNOWN_HOSTS_PROPERTY );
		// An empty property value is ignored and falls through to the data-folder default.
		if ( prop != null && !prop.isEmpty() ) {
			return new File( prop );
		}
		// The path is concatenated with no separator, so DATA_FOLDER_PATH must already end with
		// one.
		return new File( GLocalized.DATA_FOLDER_PATH + "known_hosts" );
	}

	private static GHostKeyPrompt resolvePrompt() {
		// The volatile field is read once so that the check and the return see the same value.
		GHostKeyPrompt override = promptOverride;
		if ( override != null ) {
			return override; // 1. test seam (most specific)
		}
		String policy = System.getProperty( POLICY_PROPERTY );
		if ( policy != null && !policy.isEmpty() ) {
			return fixedPolicy( policy ); // 2. explicit fixed policy
		}
		return new GHostKeyDialog(); // 3. interactive Swing dialog (default)
	}

	private static GHostKeyPrompt fixedPolicy( String policy ) {
		final GHostKeyPrompt.Decision d;
		// Trimmed and lowercased, so " Accept " selects ACCEPT_AND_SAVE. Any unrecognized value,
		// including a misspelling, becomes REJECT.
		switch ( policy.trim().toLowerCase() ) {
			case "accept":
				d = GHostKeyPrompt.Decision.ACCEPT_AND_SAVE;
				break;
			case "accept-once":
				d = GHostKeyPrompt.Decision.ACCEPT_ONCE;
				break;
			case "reject":
			default:
				d = GHostKeyPrompt.Decision.REJECT; // safe default for an unrecognized value
				break;
		}
		// The same decision serves both cases. "accept" therefore also replaces a changed key
		// without asking.
		return new GHostKeyPrompt() {
			@Override
			public Decision promptUnknownKey( String host, String type, String fp ) {
				return d;
			}

			@Override
			public Decision promptChangedKey( String host, String type, String fp ) {
				return d;
			}
		};
	}

	/** Test seam: install a dialog-override prompt (e.g. a decline-all or canned prompt). */
	static void setPromptForTesting( GHostKeyPrompt p ) {
		// Must be set before create(); a verifier already built keeps the prompt it resolved.
		promptOverride = p;
	}

	/** Test seam: point the verifier at a specific known_hosts file. */
	static void setKnownHostsFileForTesting( File f ) {
		// Must be set before create(); a verifier already bound to a file keeps it.
		knownHostsFileOverride = f;
	}
}
