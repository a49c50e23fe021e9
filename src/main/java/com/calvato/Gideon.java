/*
 * Starts the SFTP client. It sets platform-specific system properties and the toolkit's
 * application name, registers macOS handlers, and makes sure the data and temp folders exist. It
 * then logs the start, installs a handler for uncaught exceptions, and writes default preferences
 * on the first run. It gives every GUIAction one shared frame manager and one bookmark manager
 * window, then opens the first browser window. On platforms other than macOS it also opens each
 * command-line path. The shared managers are set before any window or menu bar is built, because
 * actions look them up through static getters.
 */
package com.calvato;

import com.calvato.gcore.GAppDataDefaults;
import com.calvato.gcore.GAuditLog;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.bookmarks.GBookmarkManagerWindow;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GAppLifecycle;
import com.calvato.gideon.core.GAppLifecycleHandler;
import com.calvato.gideon.core.GCommonEvents;
import com.calvato.gideon.core.GCommonPartsFactory;
import com.calvato.gideon.core.GDockMenu;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.core.GOSXAdapter;
import com.calvato.gideon.core.GTheme;
import com.calvato.gideon.core.GideonConfiguration;
import com.calvato.gideon.preferences.GSFTPPreferences;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class Gideon {

	private GFrameManager fm = new GFrameManager();
	private GBookmarkManagerWindow bm = null;

	public Gideon(String args[]) {
		String platform = System.getProperty("os.name", "");
		// The check is a case-insensitive substring test on os.name. These properties are set
		// first, before any window or toolkit exists.
		if (platform.toLowerCase().contains("mac")) {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.application.name", "RelaySFTP");
		}

		// This branch runs when os.name contains neither "mac" nor "win". The application class
		// name is set by reflection. The field name depends on the toolkit implementation, so a
		// second field is tried. If both fail, the error is ignored and the default name stays.
		if (!platform.toLowerCase().contains("mac") &&
			!platform.toLowerCase().contains("win")) {
			try {
				// Set the toolkit's internal application class name.
				Toolkit tk = Toolkit.getDefaultToolkit();
				Field f = tk.getClass().getDeclaredField("awtAppClassName");
				f.setAccessible(true);
				f.set(tk, "RelaySFTP");
			} catch (Exception e) {
				// Fall back to the programName field.
				try {
					Toolkit tk = Toolkit.getDefaultToolkit();
					Field f = tk.getClass().getDeclaredField("programName");
					f.setAccessible(true);
					f.set(tk, "RelaySFTP");
				} catch (Exception ignored) {}
			}
		}

		// Makes Java networking use the operating system's proxy settings.
		System.setProperty("java.net.useSystemProxies", "true");

		// createDataFolder exits the process if the folders cannot be prepared, so nothing below
		// runs in that case.
		macOSXRegistration();
		createDataFolder();

		// The version is read from the jar manifest. Without a manifest it is null and "dev" is
		// logged instead.
		String cliVersion = getClass().getPackage().getImplementationVersion();
		GAuditLog.lifecycle("start version=" + (cliVersion != null ? cliVersion : "dev") +
				" os=" + System.getProperty("os.name", "?") +
				" java=" + System.getProperty("java.version", "?"));
		Thread.setDefaultUncaughtExceptionHandler(GAuditLog.uncaughtHandler());
		Preferences p = Preferences.userNodeForPackage(GSFTPPreferences.class);
		// Reset to 0 on every launch, whatever the previous session stored, in the node the
		// transfer-mode menu and the transfers read.
		Preferences.userNodeForPackage(GideonConfiguration.class).putInt("TRANSFERMODE_JOB_PROP", 0);

		// A missing flag reads as false, so the defaults are written only once. Setting the flag
		// last keeps later launches from overwriting the user's changes.
		if (!p.getBoolean(GSFTPPreferences.GPREF_FIRST_SETUP, false)) {
			p.putBoolean(GSFTPPreferences.GPREF_ONLY_SHOW_REMOTE, false);
			p.putBoolean(GSFTPPreferences.GPREF_SFTP_IS_DEFAULT, true);
			p.put(GSFTPPreferences.GPREF_DEFAULT_LHOME, GLocalized.HOME_FOLDER);
			p.putBoolean(GSFTPPreferences.GPREF_FIRST_SETUP, true);
		}


		GTheme.applyStartup();

		// Set before the bookmark window and the browser window are created, so actions built by
		// them can already find the frame manager.
		GUIAction.setSharedGFrameManager(fm);
		bm = new GBookmarkManagerWindow(fm);
		GUIAction.setSharedGBookmarkManager(bm);

		GAppLifecycle.addListener(new GAppLifecycleHandler());

		// On macOS this menu bar is shown when no window is active.
		if (GLocalized.onMacOSX) {
			Desktop.getDesktop().setDefaultMenuBar(GCommonPartsFactory.generateMenuBar(fm));
		}

		// Set up a browser window
		GBrowserWindow oBW = new GBrowserWindow(fm, null);
		oBW.show();

		// On macOS, install the Dock menu.
		if (GLocalized.onMacOSX) {
			boolean macDock = GDockMenu.install();
			GAuditLog.lifecycle("dock-menu installed=" + macDock);
		}

		// Open files passed as arguments (not on macOS).
		if (!GLocalized.onMacOSX) {
			// With no arguments the loop never runs. On macOS the arguments are not opened here.
			int i = 0, l = Array.getLength(args);

			if (l > 0) {
				for (; i < l; i++) {
					String cPathString = (String) Array.get(args, i);
					GCommonEvents.doOpenFile(new File(cPathString));
				}
			}
		}
	}

	/**
	 * A failure here is printed to stderr and startup continues without the macOS handlers.
	 */
	public void macOSXRegistration() {
		if (GLocalized.onMacOSX) {
			try {
				GOSXAdapter.registerMacOSXApplication(this, fm);
				GOSXAdapter.enablePrefs(true);
			} catch(Exception e) {
				System.err.println("Exception while registering macOS application handlers:");
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		new Gideon(args);
	}

	/**
	 * On IOException the message is shown and the process exits with status 0.
	 */
	public void createDataFolder() {
		try {
			File tempFolder = new File(GLocalized.TEMP_FILE_PATH);
			GAppDataDefaults.ensureDefaults(new File(GLocalized.DATA_FOLDER_PATH), tempFolder,
					System.getProperty("user.home"));
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(null, GLocalized.DATA_STORE_INACCESSIBLE + ioe.getMessage());
			System.exit(0);
		}
	}
	
}
