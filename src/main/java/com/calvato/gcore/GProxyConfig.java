package com.calvato.gcore;

import com.calvato.gideon.preferences.GSFTPPreferences;

import java.util.function.Consumer;

/**
 * Static facade over the FTP-proxy and SOCKS preferences.
 *
 * <p>Proxy passwords are stored in the keyring via {@link GKeyringManager};
 * the preferences only record whether a password is set.
 *
 * @see GFtpFirewallTypes
 */
public final class GProxyConfig {

	/** Keyring key under which the single FTP-firewall proxy password is stored. */
	private static final String FTP_PW_KEY   = "proxy:password";

	/** Keyring key under which the SOCKS password is stored. */
	private static final String SOCKS_PW_KEY = "socks:password";

	/**
	 * Only static access is allowed; this class has no instances.
	 */
	private GProxyConfig() { }

	// --- FTP-firewall proxy --------------------------------------------

	public static GFtpFirewallType getType()   { return GFtpFirewallTypes.byId(GSFTPPreferences.getProxyType()); }

	/**
	 * A null type is stored as NONE, so the stored id is always a valid type.
	 */
	public static void             setType(GFtpFirewallType t) { GSFTPPreferences.setProxyType((t != null ? t : GFtpFirewallType.NONE).id()); }

	public static String           getHost()   { return GSFTPPreferences.getProxyHost(); }

	public static void             setHost(String host) { GSFTPPreferences.setProxyHost(host); }

	public static int              getPort()   { return GSFTPPreferences.getProxyPort(); }

	public static void             setPort(int p) { GSFTPPreferences.setProxyPort(p); }

	public static String           getUser()   { return GSFTPPreferences.getProxyUser(); }

	public static void             setUser(String u) { GSFTPPreferences.setProxyUser(u); }

	public static boolean          hasPassword() { return GSFTPPreferences.proxyHasPassword(); }

	/**
	 * The secret comes from the keyring. hasPassword reads only the preference flag and never
	 * touches the keyring.
	 */
	public static String           getPassword() { return GKeyringManager.getPassword(FTP_PW_KEY); }

	public static void             setPassword(String pw) {
		writeSecret(FTP_PW_KEY, pw, GSFTPPreferences::setProxyHasPassword);
	}

	/**
	 * True when an FTP-firewall proxy is configured (any type other than NONE).
	 */
	public static boolean isEnabled() { return !getType().isNone(); }

	// --- SOCKS ---------------------------------------------------------

	public static boolean isSocksEnabled() { return GSFTPPreferences.socksEnabled(); }

	public static void    setSocksEnabled(boolean b) { GSFTPPreferences.setSocksEnabled(b); }

	public static String  getSocksHost() { return GSFTPPreferences.getSocksHost(); }

	public static void    setSocksHost(String h) { GSFTPPreferences.setSocksHost(h); }

	public static int     getSocksPort() { return GSFTPPreferences.getSocksPort(); }

	public static void    setSocksPort(int p) { GSFTPPreferences.setSocksPort(p); }

	public static String  getSocksUser() { return GSFTPPreferences.getSocksUser(); }

	public static void    setSocksUser(String u) { GSFTPPreferences.setSocksUser(u); }

	public static boolean hasSocksPassword() { return GSFTPPreferences.socksHasPassword(); }

	public static String  getSocksPassword() { return GKeyringManager.getPassword(SOCKS_PW_KEY); }

	public static void    setSocksPassword(String pw) {
		writeSecret(SOCKS_PW_KEY, pw, GSFTPPreferences::setSocksHasPassword);
	}

	/**
	 * The keyring is written before the flag. If the keyring write throws, the flag keeps its
	 * previous value. A null or empty password records the flag as false.
	 */
	private static void writeSecret(String key, String password, Consumer<Boolean> setter) {
		GKeyringManager.setPassword(key, password);
		setter.accept(password != null && !password.isEmpty());
	}
}
