/*
 * Keeps the application's user settings in a single java.util.prefs node and exposes each one as a
 * static getter and setter pair. Each pair reads and writes under one key string, and each getter
 * passes a fallback that is returned when the key has never been written. Every member is static
 * and the node is shared, so a value written through one setter is seen by any later call to its
 * getter anywhere in the program. Proxy and SOCKS passwords are not stored here; only a flag
 * records whether one exists.
 */
package com.calvato.gideon.preferences;

import java.awt.Dimension;
import java.awt.Point;
import java.util.prefs.Preferences;

public class GSFTPPreferences {
	/**
	 * No instance state exists, so callers use the static members directly; the constructor is
	 * protected rather than public.
	 */
	protected GSFTPPreferences() {
		
	}
	
	/**
	 * These strings are the keys values are persisted under; renaming one leaves any value already
	 * saved under the old key unread, and its getter falls back to its default.
	 */
	public static String GPREF_FIRST_SETUP			= "com.greyhorsesoftware.GPREF_FIRST_SETUP_Rv13";
	public static String GPREF_ONLY_SHOW_REMOTE		= "com.greyhorsesoftware.GPREF_ONLY_SHOW_REMOTE";
	public static String GPREF_SHOW_HIDDEN			= "com.greyhorsesoftware.GPREF_SHOW_HIDDEN";
	public static String GPREF_DEFAULT_LHOME		= "com.greyhorsesoftware.GPREF_DEFAULT_LHOME";
	public static String GPREF_KEEP_ALIVE_ON		= "com.greyhorsesoftware.GPREF_KEEP_ALIVE_ON";
	public static String GPREF_SHOW_DOT_FILES		= "com.greyhorsesoftware.GPREF_SHOW_DOT_FILES";
	public static String GPREF_SFTP_IS_DEFAULT		= "com.greyhorsesoftware.GPREF_SFTP_IS_DEFAULT";
	public static String GPREF_DONT_USE_PASV		= "com.greyhorsesoftware.GPREF_DONT_USE_PASV";
	public static String GPREF_USE_EXEC			= "com.greyhorsesoftware.GPREF_USE_EXEC";
	public static String GPREF_MONITOR_REMOTE		= "com.greyhorsesoftware.GPREF_MONITOR_REMOTE";
	public static String GPREF_THEME			= "com.greyhorsesoftware.GPREF_THEME";

	// proxy
	public static String GPREF_PROXY_TYPE		= "com.greyhorsesoftware.GPREF_PROXY_TYPE";
	public static String GPREF_PROXY_HOST		= "com.greyhorsesoftware.GPREF_PROXY_HOST";
	public static String GPREF_PROXY_PORT		= "com.greyhorsesoftware.GPREF_PROXY_PORT";
	public static String GPREF_PROXY_USER		= "com.greyhorsesoftware.GPREF_PROXY_USER";
	public static String GPREF_PROXY_HAS_PW	    = "com.greyhorsesoftware.GPREF_PROXY_HAS_PW"; // :boolean

	// SOCKS 5 proxy
	public static String GPREF_SOCKS_ENABLED	= "com.greyhorsesoftware.GPREF_SOCKS_ENABLED"; // :boolean
	public static String GPREF_SOCKS_HOST		= "com.greyhorsesoftware.GPREF_SOCKS_HOST";
	public static String GPREF_SOCKS_PORT		= "com.greyhorsesoftware.GPREF_SOCKS_PORT";
	public static String GPREF_SOCKS_USER		= "com.greyhorsesoftware.GPREF_SOCKS_USER";
	public static String GPREF_SOCKS_HAS_PW	    = "com.greyhorsesoftware.GPREF_SOCKS_HAS_PW"; // :boolean

	
	/**
	 * The window geometry is written as four doubles by setWindowSizeDefaults and read back in
	 * pairs by getDefaultWindowSize and getDefaultWindowLocation.
	 */
	public static String GPREF_WINDOW_LOCATION_X	= "GPREF_WINDOW_LOCATION_X";
	public static String GPREF_WINDOW_LOCATION_Y	= "GPREF_WINDOW_LOCATION_Y";
	public static String GPREF_WINDOW_SIZE_WIDTH	= "GPREF_WINDOW_SIZE_WIDTH";
	public static String GPREF_WINDOW_SIZE_HEIGHT	= "GPREF_WINDOW_SIZE_HEIGHT";
	
	
	
	/**
	 * userNodeForPackage derives the node from this class's package, so every method below reads
	 * and writes the same per-user node.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage( GSFTPPreferences.class );
	
	/**
	 * Unset means true, so a new install treats SFTP as the default until the user changes it.
	 */
	public static boolean defaultToSFTP() {
		boolean value = prefs.getBoolean(GPREF_SFTP_IS_DEFAULT, true);
		return (value);
	}
	public static void setDefaultToSFTP( boolean defaultToSFTP ) {
		prefs.putBoolean(GPREF_SFTP_IS_DEFAULT, defaultToSFTP);
	}
	
	public static boolean useExec() {
		boolean value = prefs.getBoolean(GPREF_USE_EXEC, true);
		return (value);
	}
	public static void setUseExec( boolean useExec ) {
		prefs.putBoolean(GPREF_USE_EXEC, useExec);
	}
	
	public static boolean monitorRemoteChangesOn() {
		boolean value = prefs.getBoolean(GPREF_MONITOR_REMOTE, true);
		return (value);
	}
	public static void setMonitorRemoteChangesOn( boolean monitor ) {
		prefs.putBoolean(GPREF_MONITOR_REMOTE, monitor);
	}
	
	
	/**
	 * Both arguments must be non-null; width, height, x and y are stored as separate double
	 * entries.
	 */
	public static void setWindowSizeDefaults( Dimension size, Point point ) {
		prefs.putDouble(GPREF_WINDOW_SIZE_WIDTH, size.getWidth());
		prefs.putDouble(GPREF_WINDOW_SIZE_HEIGHT, size.getHeight());
		prefs.putDouble(GPREF_WINDOW_LOCATION_X, point.getX());
		prefs.putDouble(GPREF_WINDOW_LOCATION_Y, point.getY());
	}
	
	/**
	 * Null means no usable saved size: when width and height are both 0 (including when never
	 * saved) the caller gets null, but width 800 with height 0 still yields an 800 by 0 Dimension.
	 */
	public static Dimension getDefaultWindowSize() {
		double width = prefs.getDouble(GPREF_WINDOW_SIZE_WIDTH, 0.0);
		double height = prefs.getDouble(GPREF_WINDOW_SIZE_HEIGHT, 0.0);
		if ((width == 0.0f) && (height == 0.0f)) {
			return (null);
		}
		Dimension nD = new Dimension();
		nD.setSize(width, height);
		return(nD);
	}
	
	/**
	 * A window saved at exactly (0, 0) reads back as null, the same as a location that was never
	 * saved; (0, 120) returns a Point because only both being zero triggers null.
	 */
	public static Point getDefaultWindowLocation() {
		double x = prefs.getDouble(GPREF_WINDOW_LOCATION_X, 0f);
		double y = prefs.getDouble(GPREF_WINDOW_LOCATION_Y, 0f);
		if ((x == 0.0f) && (y == 0.0f)) {
			return (null);
		}
		Point nP = new Point();
		nP.setLocation(x, y);
		return(nP);
	}
	
	public static void setShowDotFiles(boolean showDotFiles ) {
		prefs.putBoolean( GPREF_SHOW_DOT_FILES, showDotFiles);
	}
	public static boolean showDotFiles(  ) {
		boolean value = prefs.getBoolean(GPREF_SHOW_DOT_FILES, false);
		return (value);
	}
	
	/**
	 * Negative sense: true means passive mode is turned off, and the unset default false leaves it
	 * on.
	 */
	public static boolean dontUsePASV() {
		boolean value = prefs.getBoolean(GPREF_DONT_USE_PASV, false);
		return (value);
	}

	public static void setDontUsePASV(boolean noUsePASV) {
		prefs.putBoolean(GPREF_DONT_USE_PASV, noUsePASV);
	}

	
	/**
	 * Unset defaults to true, so keep-alive is on until explicitly disabled.
	 */
	public static boolean serverKeepAliveOn() {
		boolean value = prefs.getBoolean(GPREF_KEEP_ALIVE_ON, true);
		return (value);
	}

	public static void setServerKeepAliveOn(boolean keepServerCAlive) {
		prefs.putBoolean(GPREF_KEEP_ALIVE_ON, keepServerCAlive);
	}
	
	/**
	 * Until a folder is saved, this returns the JVM's user.home property, read at call time.
	 */
	public static String defaultLocalHomeFolder() {
		String defaultHome = prefs.get(GPREF_DEFAULT_LHOME, System.getProperty("user.home"));
		return (defaultHome);
	}
	
	/**
	 * Preferences.put rejects a null value with NullPointerException, so callers must pass a real
	 * path.
	 */
	public static void setDefaultLocalHomeFolder(String defaultHome ) {
		prefs.put(GPREF_DEFAULT_LHOME, defaultHome);
	}

	/**
	 * Null means no theme has been chosen yet; callers must handle that case.
	 */
	public static String getTheme() {
		return prefs.get(GPREF_THEME, null);
	}

	/**
	 * A null id is ignored, so once a theme is stored this method cannot clear it.
	 */
	public static void setTheme(String id) {
		if (id != null) prefs.put(GPREF_THEME, id);
	}

	// ---- proxy ----
	public static String getProxyType() { return prefs.get(GPREF_PROXY_TYPE, "NONE"); }
	/**
	 * Null becomes "NONE", matching the getter's default, so a cleared type reads back the same as
	 * one never set.
	 */
	public static void setProxyType(String t) { prefs.put(GPREF_PROXY_TYPE, t != null ? t : "NONE"); }
	public static String getProxyHost() { return prefs.get(GPREF_PROXY_HOST, ""); }
	public static void setProxyHost(String h) { prefs.put(GPREF_PROXY_HOST, h != null ? h : ""); }
	/**
	 * 0 is returned when no port was saved; no range check is made on read or write.
	 */
	public static int getProxyPort() { return prefs.getInt(GPREF_PROXY_PORT, 0); }
	public static void setProxyPort(int p) { prefs.putInt(GPREF_PROXY_PORT, p); }
	public static String getProxyUser() { return prefs.get(GPREF_PROXY_USER, ""); }
	public static void setProxyUser(String u) { prefs.put(GPREF_PROXY_USER, u != null ? u : ""); }
	/** whether a proxy password has been stored (the password itself is not kept in prefs) */
	public static boolean proxyHasPassword() { return prefs.getBoolean(GPREF_PROXY_HAS_PW, false); }
	public static void setProxyHasPassword(boolean b) { prefs.putBoolean(GPREF_PROXY_HAS_PW, b); }

	// ---- SOCKS 5 proxy ----
	public static boolean socksEnabled() { return prefs.getBoolean(GPREF_SOCKS_ENABLED, false); }
	public static void setSocksEnabled(boolean b) { prefs.putBoolean(GPREF_SOCKS_ENABLED, b); }
	/**
	 * As with the proxy fields, a null host or user is stored as the empty string, and the port
	 * defaults to 0.
	 */
	public static String getSocksHost() { return prefs.get(GPREF_SOCKS_HOST, ""); }
	public static void setSocksHost(String h) { prefs.put(GPREF_SOCKS_HOST, h != null ? h : ""); }
	public static int getSocksPort() { return prefs.getInt(GPREF_SOCKS_PORT, 0); }
	public static void setSocksPort(int p) { prefs.putInt(GPREF_SOCKS_PORT, p); }
	public static String getSocksUser() { return prefs.get(GPREF_SOCKS_USER, ""); }
	public static void setSocksUser(String u) { prefs.put(GPREF_SOCKS_USER, u != null ? u : ""); }
	/** whether a SOCKS password has been stored (the password itself is not kept in prefs) */
	public static boolean socksHasPassword() { return prefs.getBoolean(GPREF_SOCKS_HAS_PW, false); }
	public static void setSocksHasPassword(boolean b) { prefs.putBoolean(GPREF_SOCKS_HAS_PW, b); }
}
