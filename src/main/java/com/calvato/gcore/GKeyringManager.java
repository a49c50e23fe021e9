package com.calvato.gcore;

import com.github.javakeyring.Keyring;
import com.github.javakeyring.PasswordAccessException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Persists saved FTP/SFTP passwords in the operating system's secure store
 * (macOS Keychain / Windows Credential Store / Linux libsecret) via
 * java-keyring.
 *
 * All saved passwords are stored under a single keyring entry (service
 * {@value #SERVICE_NAME}, account {@value #ACCOUNT_NAME}) as a JSON map keyed
 * by {@link #passwordKey}. Keeping one entry (rather than one keyring item per
 * site) means each keychain read/write is a single keyring access.
 *
 * The password map is also cached in memory: {@link #loadAll} reads the keyring
 * entry and JSON-parses it exactly once on the first password access, every
 * {@link #getPassword} after that is a plain map lookup, and every
 * {@link #setPassword}/{@link #deletePassword} that changes the map writes that
 * one JSON blob back out in a single {@link #saveAll}.
 */
public class GKeyringManager {
	private static final String SERVICE_NAME = "RelaySFTP";
	private static final String ACCOUNT_NAME = "passwords";

	private static Keyring keyring = null;
	private static boolean keyringInitialized = false;

	/** JSON map: keyringKey -> password. Created in {@link #loadAll}; mutated in memory by set/delete and flushed by {@link #saveAll}. */
	private static Map<String, String> passwords = null;

	/**
	 * Acquires a Keyring instance, or returns false if one is unavailable
	 * (e.g. headless Linux without libsecret) or disabled by the
	 * {@code relaysftp.keyring.disabled} system property.
	 */
	private static boolean ensureKeyring() {
		// Keyring creation is attempted once per run. A failure is remembered as a null keyring
		// and never retried.
		if (keyringInitialized) return (keyring != null);
		keyringInitialized = true;

		// Boolean.getBoolean is true only when the property's value is "true", ignoring case.
		if (Boolean.getBoolean("relaysftp.keyring.disabled")) {
			keyring = null;
			return false;
		}

		try {
			keyring = Keyring.create();
		} catch (Exception e) {
			System.err.println("System keyring unavailable: " + e.getMessage());
			keyring = null;
		}
		return (keyring != null);
	}

	/**
	 * Reads and JSON-parses the password map from the keyring once per run (again
	 * after a failed read), caching it in {@link #passwords}. Every
	 * {@link #getPassword}/{@link #setPassword}/{@link #deletePassword} call
	 * after the first works purely on that in-memory map, so the keychain read
	 * does not repeat needlessly.
	 */
	public static void loadAll() {
		if (loaded) return;
		// This is set before the read; a failed or denied read clears it again so it is retried.
		loaded = true;

		if (!ensureKeyring()) {
			passwords = new HashMap<String, String>();
			return;
		}

		try {
			String json = keyring.getPassword(SERVICE_NAME, ACCOUNT_NAME);
			// An absent or empty blob leaves passwords null; it is replaced with an empty map
			// below.
			if (json != null && !json.isEmpty()) {
				passwords = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>(){}.getType());
			}
		} catch (PasswordAccessException ignored) {
			// No entry yet, or access denied — treat as empty for now, and read again on next access.
			loaded = false;
		}

		// Covers no keyring entry, a PasswordAccessException, and a JSON "null" blob.
		if (passwords == null) passwords = new HashMap<String, String>();
	}

	private static boolean loaded = false;

	/**
	 * Writes the password map out to the keyring in one JSON blob. When there
	 * are no remaining entries the blob is replaced with "{}", so removed
	 * passwords do not come back.
	 */
	public static void saveAll() {
		// With no keyring (disabled or unavailable), changes live only in memory for this run.
		if (keyring == null || passwords == null) return;
		try {
			String json = new GsonBuilder().create().toJson(passwords);
			keyring.setPassword(SERVICE_NAME, ACCOUNT_NAME, json);
		} catch (PasswordAccessException e) {
			// Record a "keyring-save" event and surface it as a modal error
			// rather than swallowing it.
			GAuditLog.error( "", "keyring-save", null, e );
			GAtomicFileWriter.showSaveError( "Failed to save your saved passwords to the system keyring: " + e.getMessage() );
		}
	}

	/** Looks up a password previously saved under this key, or null if none exists. */
	public static String getPassword( String key ) {
		// The map loads lazily on first use, so callers need not call loadAll first.
		if (!loaded) loadAll();
		return passwords.get(key);
	}

	public static void setPassword( String key, String password ) {
		if (!loaded) loadAll();
		// A null or empty password means remove. It is written back only if an entry was actually
		// removed.
		if (password == null || password.isEmpty()) {
			if (passwords.remove(key) != null) saveAll();
		} else {
			// Only touch the keyring if the value actually changed, so re-saving an
			// unchanged password doesn't trigger a needless keychain write.
			if (password.equals(passwords.get(key))) return;
			passwords.put(key, password);
			saveAll();
		}
	}

	public static void deletePassword( String key ) {
		if (!loaded) loadAll();
		if (passwords.remove(key) != null) saveAll();
	}

	/** The map key used to store a site's password in the shared keyring entry. */
	public static String passwordKey( String hostname, int port, String username ) {
		// For example, ("example.com", 22, null) gives "pw:example.com:22:". A null username keys
		// the same as an empty one.
		return "pw:" + hostname + ":" + port + ":" + (username != null ? username : "");
	}
}
