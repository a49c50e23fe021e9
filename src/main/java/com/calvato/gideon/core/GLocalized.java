/*
 * Loads, once at class initialization, every user-visible label, tooltip, menu title and message
 * from a resource bundle into public static fields, along with icons and the folders used for
 * data, temporary files and downloads. Java runs the field initializers and static blocks in
 * textual order: OS detection comes first and sets the two platform flags and the image folder,
 * which later blocks read to pick platform-specific keys, icon variants and paths. Strings pass
 * through getString, which turns an absent key into a visible placeholder instead of an exception.
 * Icons pass through getIcon's fallback chain, and some are combined by compositeIcon and
 * createProhibitionBadge. SVG icons share a colour filter drawn from the UIManager, and
 * darkenedIcon and fadedIcon derive altered copies at run time and cache them per source icon
 * instance.
 */
package com.calvato.gideon.core;

import java.awt.Color;
import java.awt.Image;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * All of the strings that are shown as GUI elements.
 * Grouped en toto by usage.
 *
 */

public final class GLocalized {
	
	/**
	 * Folder getIcon searches first. The OS-detection block below sets it to the osx, win or unix
	 * image folder, and the icon fields further down are loaded during static initialization,
	 * after that block has run.
	 */
	public static String PLATFORM_IMAGE_PATH;
	
	/**
	 * At most one of these two flags is true. When both are false the code treats the platform as
	 * Unix-like. Later static blocks branch on them to choose icon folders, string keys and
	 * default paths, so they must be set before any of those blocks run.
	 */
	public static boolean onMacOSX;
	public static boolean onWindows;
	
	private final static String BUNDLE_NAME = "I8LN/GideonStrings";
	
	/**
	 * The bundle is loaded once, for the JVM default locale at class-load time. Every string field
	 * below is read from it in its own initializer, so a later change of default locale leaves
	 * those values as they were. If no bundle with this base name is found, getBundle throws and
	 * the class fails to initialize.
	 */
	private static final ResourceBundle STRING_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	/**
	 * Second place getIcon looks, after the platform folder. It is also where getIcon looks for
	 * missingicon.png as a last resort.
	 */
	public static final String GENERIC_PLATFORM_IMAGE_PATH = "/I8LN/images/generic/";
	
	static {
		// os.name can be absent, which is why both tests check for null. A null or unrecognised
		// name falls through to the Unix-like branch.
		String os = System.getProperty("os.name");
		
		// The Mac test lowercases the name and matches "mac" anywhere, as in "Mac OS X". The
		// Windows test is a case-sensitive prefix match, as in "Windows 10". The Mac test runs
		// first.
		if (os != null && os.toLowerCase().contains("mac")) {
			onMacOSX = true;
			onWindows = false;
		}
		else if (os != null && os.startsWith("Windows")) {
			onMacOSX = false;
			onWindows = true;
		}
		else {
			onMacOSX = false;
			onWindows = false;
		}
		
		// Static initializers run in textual order, so this block must stay above the first
		// getIcon call. If it ran later, PLATFORM_IMAGE_PATH would still be null and the first
		// lookup would use a name such as "nullsidebar.png", which is resolved relative to this
		// class's package rather than an image folder.
		if (onMacOSX)
			PLATFORM_IMAGE_PATH = "/I8LN/images/osx/";
		else if (onWindows)
			PLATFORM_IMAGE_PATH = "/I8LN/images/win/";
		else
			PLATFORM_IMAGE_PATH = "/I8LN/images/unix/";
	}
	
	/**
	 * Tab bar stuff
	 */
	public static final String         CLOSE_TAB                         = getString(STRING_BUNDLE, "CLOSE_TAB");
	
	/**
	 * Each string field is looked up once, in its initializer, through getString. A key absent
	 * from the bundle therefore shows up in the UI as the key wrapped in exclamation marks rather
	 * than as an exception. Keys are case-sensitive and must match the bundle exactly.
	 */
	public static final String         ADD                               = getString(STRING_BUNDLE, "ADD");
	public static final String         ENTERCOMPLETEPATH                 = getString(STRING_BUNDLE, "ENTERCOMPLETEPATH");
	public static final String         PATH                              = getString(STRING_BUNDLE, "PATH");
	
	public static final String         OMP                               = getString(STRING_BUNDLE, "OMP");
	
	public static final String         NOBOOKMARKS                       = getString(STRING_BUNDLE, "NOBOOKMARKS");
	public static final String         NOWINDOWSOPEN                     = getString(STRING_BUNDLE, "NOWINDOWSOPEN");
	
	public static final String         ADDFAVORITE_LOCAL                 = getString(STRING_BUNDLE, "ADDFAVORITE_LOCAL");
	public static final String         SET_HOME_FOLDER                   = getString(STRING_BUNDLE, "SET_HOME_FOLDER");
	public static final String         ADDFAVORITE_BOOKMARK              = getString(STRING_BUNDLE, "ADDFAVORITE_BOOKMARK");
	public static final String         CHOOSE                            = getString(STRING_BUNDLE, "CHOOSE");
	public static final String         FAVORITESTABTITLE                 = getString(STRING_BUNDLE, "FAVORITESTABTITLE");
	
	public static final String         LP_HOSTNAME                       = getString(STRING_BUNDLE, "LP_HOSTNAME");
	public static final String         LP_USERNAME                       = getString(STRING_BUNDLE, "LP_USERNAME");
	public static final String         LP_PASSWORD                       = getString(STRING_BUNDLE, "LP_PASSWORD");
	public static final String         LP_REMOTEPATH                     = getString(STRING_BUNDLE, "LP_REMOTEPATH");
	public static final String         LP_PORT                           = getString(STRING_BUNDLE, "LP_PORT");
	public static final String         LP_CONNECT                        = getString(STRING_BUNDLE, "LP_CONNECT");
	
	// S3-specific login panel labels
	public static final String         LP_BUCKET                         = getString(STRING_BUNDLE, "LP_BUCKET");
	public static final String         LP_ACCESSKEY                      = getString(STRING_BUNDLE, "LP_ACCESSKEY");
	public static final String         LP_SECRETKEY                      = getString(STRING_BUNDLE, "LP_SECRETKEY");
	public static final String         LP_REGION                         = getString(STRING_BUNDLE, "LP_REGION");
	public static final String         LP_ENDPOINT                       = getString(STRING_BUNDLE, "LP_ENDPOINT");
	public static final String         LP_PROVIDER                       = getString(STRING_BUNDLE, "LP_PROVIDER");
	public static final String         LP_AUTHMETHOD                     = getString(STRING_BUNDLE, "LP_AUTHMETHOD");
	public static final String         LP_SESSIONTOKEN                   = getString(STRING_BUNDLE, "LP_SESSIONTOKEN");
	
	public static final String         AP_CLEAR                          = getString(STRING_BUNDLE, "AP_CLEAR");
	
	public static final String         PP_APPLY                          = getString(STRING_BUNDLE, "PP_APPLY");
	public static final String         PP_APPLYTOCONTAINED               = getString(STRING_BUNDLE, "PP_APPLYTOCONTAINED");
	public static final String         PP_OCTALVALUE                     = getString(STRING_BUNDLE, "PP_OCTALVALUE");
	public static final String         PP_SYMBOLICVALUE                  = getString(STRING_BUNDLE, "PP_SYMBOLICVALUE");
	public static final String         PP_READ                           = getString(STRING_BUNDLE, "PP_READ");
	public static final String         PP_WRITE                          = getString(STRING_BUNDLE, "PP_WRITE");
	public static final String         PP_EXECUTE                        = getString(STRING_BUNDLE, "PP_EXECUTE");
	public static final String         PP_OWNER                          = getString(STRING_BUNDLE, "PP_OWNER");
	public static final String         PP_GROUP                          = getString(STRING_BUNDLE, "PP_GROUP");
	public static final String         PP_WORLD                          = getString(STRING_BUNDLE, "PP_WORLD");
	
	public static final String         OK                                = getString(STRING_BUNDLE, "OK");
	
	public static final String         BM_SETLOCALHOME                   = getString(STRING_BUNDLE, "BM_SETLOCALHOME");
	public static final String         BM_NOPASSIVE                      = getString(STRING_BUNDLE, "BM_NOPASSIVE");
	public static final String         BM_LOCALFOLDER                    = getString(STRING_BUNDLE, "BM_LOCALFOLDER");
	
	public static final String         MIRROR                            = getString(STRING_BUNDLE, "MIRROR");
	
	public static final String         GI_TYPE                           = getString(STRING_BUNDLE, "GI_TYPE");
	public static final String         GI_HOST                           = getString(STRING_BUNDLE, "GI_HOST");
	public static final String         GI_LOCATION                       = getString(STRING_BUNDLE, "GI_LOCATION");
	public static final String         GI_SIZE                           = getString(STRING_BUNDLE, "GI_SIZE");
	public static final String         GI_MODIFIED                       = getString(STRING_BUNDLE, "GI_MODIFIED");
	public static final String         GI_OWNER                          = getString(STRING_BUNDLE, "GI_OWNER");
	public static final String         GI_GROUP                          = getString(STRING_BUNDLE, "GI_GROUP");
	public static final String         GI_ORIGINAL                       = getString(STRING_BUNDLE, "GI_ORIGINAL");
	
	public static final String         COPYRIGHT                         = getString(STRING_BUNDLE, "copyright");
	
	public static final String         MYCOMPUTER                        = getString(STRING_BUNDLE, "MYCOMPUTER");
	
	public static final String         GCE_CONNECTION_LOST               = getString(STRING_BUNDLE, "GCE_CONNECTION_LOST");
	public static final String         GCE_OPERATION_NOT_SUPPORTED       = getString(STRING_BUNDLE, "GCE_OPERATION_NOT_SUPPORTED");
	public static final String         GCE_SERVER_NEEDS_ATTENTION        = getString(STRING_BUNDLE, "GCE_SERVER_NEEDS_ATTENTION");
	public static final String         GCE_LISTING_PARSER_ERROR          = getString(STRING_BUNDLE, "GCE_LISTING_PARSER_ERROR");
	public static final String         GCE_BAD_LOGIN                     = getString(STRING_BUNDLE, "GCE_BAD_LOGIN");
	public static final String         GCE_BAD_FOLDER                    = getString(STRING_BUNDLE, "GCE_BAD_FOLDER");
	public static final String         GCE_PROTOCOL_ERROR                = getString(STRING_BUNDLE, "GCE_PROTOCOL_ERROR");
	public static final String         GCE_NETWORK_ERROR                 = getString(STRING_BUNDLE, "GCE_NETWORK_ERROR");
	
	/*
	 * Generic buttons and labels
	 * Grouped by function
	 */
	public static final String         PERMISSIONS_COLUMN_TITLE          = getString(STRING_BUNDLE, "PERMISSIONS_COLUMN_TITLE");
	public static final String         SAVEACOPY_TOOLTIP                 = getString(STRING_BUNDLE, "SAVEACOPY_TOOLTIP");
	
	/*
	 * Follow Me
	 */
	public static final String         ENABLEFOLLOWME                    = getString(STRING_BUNDLE, "ENABLEFOLLOWME");
	public static final String         DISABLEFOLLOWME                   = getString(STRING_BUNDLE, "DISABLEFOLLOWME");
	
	static {
		if (onMacOSX) {
		
		}
		
	}
	
	// Bookmarks
	public static final String         NEWBM_TOOLTIP                     = getString(STRING_BUNDLE, "newbmTooltip");
	public static final String         DELBM_TOOLTIP                     = getString(STRING_BUNDLE, "deletebmTooltip");
	
	/*
	 * File tree manipulation
	 */
	public static final String         NEW_FOLDER_TITLE                  = getString(STRING_BUNDLE, "NEW_FOLDER_TITLE");
	public static final String         NEW_FILE_TITLE                    = getString(STRING_BUNDLE, "NEW_FILE_TITLE");
	
	public static final String         RENAMING                          = getString(STRING_BUNDLE, "RENAMING");
	
	public static final String         FILEEXISTSTITLE                   = getString(STRING_BUNDLE, "FILEEXISTSTITLE");
	
	public static final String         TRANSFERFILTERTITLE               = getString(STRING_BUNDLE, "TRANSFERFILTERTITLE");
	
	/**
	 * Declared without an initializer; the static block after the next four fields assigns it.
	 * Windows takes the "SAVE_win" entry and every other platform, Unix included, takes the plain
	 * "SAVE" entry. Any initializer between here and that block that read SAVE would see null.
	 */
	public static String               SAVE;
	public static final String         SAVEAS                            = getString(STRING_BUNDLE, "SAVEAS");
	public static final String         SAVEACOPYAS                       = getString(STRING_BUNDLE, "SAVEACOPYAS");
	public static final String         SAVELOCALCOPY                     = getString(STRING_BUNDLE, "SAVELOCALCOPY");
	public static final String         PACKAGETYPE                       = getString(STRING_BUNDLE, "PACKAGETYPE");
	static {
		if (onWindows)
			SAVE = getString(STRING_BUNDLE, "SAVE_win");
		else
			SAVE = getString(STRING_BUNDLE, "SAVE");
	}
	public static final String         UNTITLED                          = getString(STRING_BUNDLE, "UNTITLED");
	/**
	 * Reads the "CANCEL" key. The field named CANCEL further down reads "smCancel" instead, so the
	 * two can hold different text.
	 */
	public static final String         CANCELBUTTON                      = getString(STRING_BUNDLE, "CANCEL");
	/*
	 * Native menu support
	 */
	// File menu
	public static final String         FILE_MENU                         = getString(STRING_BUNDLE, "fileMenu");
	public static final String         NEWBROWSERMENU                    = getString(STRING_BUNDLE, "fmNewBrowserMenu");
	public static final String         NEWBROWSER                        = getString(STRING_BUNDLE, "fmNewBrowser");
	public static final String         NEWREMOTEONLY                     = getString(STRING_BUNDLE, "fmNewRemoteOnly");
	public static final String         NEWCONNECTION                     = getString(STRING_BUNDLE, "fmNewConnection");
	public static final String         NEWFOLDER                         = getString(STRING_BUNDLE, "fmNewFolder");
	public static final String         NEWFILE                           = getString(STRING_BUNDLE, "fmNewFile");
	public static final String         CLOSE                             = getString(STRING_BUNDLE, "fmClose");
	public static final String         EDIT                              = getString(STRING_BUNDLE, "fmEdit");
	public static final String         PREVIEW                           = getString(STRING_BUNDLE, "fmPreview");
	/**
	 * Assigned in the block below. A Mac reads "fmGetInfo"; Windows and Unix-like systems both
	 * read "fmGetInfo_win", because the else branch covers every non-Mac platform.
	 */
	public static String               GETINFO;
	static {
		if (onMacOSX)
			GETINFO = getString(STRING_BUNDLE, "fmGetInfo");
		else
			GETINFO = getString(STRING_BUNDLE, "fmGetInfo_win");
	}
	public static final String         SAVEMENU                          = getString(STRING_BUNDLE, "fmSave");
	public static final String         SETPERMISSIONS                    = getString(STRING_BUNDLE, "fmSetPermissions");
	public static final String         COPYURL                           = getString(STRING_BUNDLE, "fmCopyURLToClipboard");
	public static final String         COPY_TEMP_LINK                    = getString(STRING_BUNDLE, "fmCopyTempLink");
	public static final String         DELETE                            = getString(STRING_BUNDLE, "fmDelete");
	public static final String         RENAME                            = getString(STRING_BUNDLE, "fmRename");
	public static final String         DOWNLOAD                          = getString(STRING_BUNDLE, "fmDownload");
	public static final String         UPLOAD                            = getString(STRING_BUNDLE, "fmUpload");
	public static final String         TRANSFERMODE                      = getString(STRING_BUNDLE, "fmTransferMode");
	public static final String         ASCII_TRANSFERMODE                = getString(STRING_BUNDLE, "fmTMASCII");
	public static final String         BINARY_TRANSFERMODE               = getString(STRING_BUNDLE, "fmTMBinary");
	public static final String         AUTO_TRANSFERMODE                 = getString(STRING_BUNDLE, "fmTMAutomatic");
	public static final String         EXIT                              = getString(STRING_BUNDLE, "fmExit");
	// Edit menu
	public static final String         EDIT_MENU                         = getString(STRING_BUNDLE, "editMenu");
	public static final String         CUT                               = getString(STRING_BUNDLE, "emCut");
	public static final String         COPY                              = getString(STRING_BUNDLE, "emCopy");
	public static final String         PASTE                             = getString(STRING_BUNDLE, "emPaste");
	public static final String         SELECTALL                         = getString(STRING_BUNDLE, "emSelectAll");
	public static final String         UNDO                              = getString(STRING_BUNDLE, "UNDO");
	public static final String         REDO                              = getString(STRING_BUNDLE, "REDO");
	public static final String         FIND                              = getString(STRING_BUNDLE, "emFind");
	
	// Bookmark menu
	public static final String         BOOKMARK_MENU                     = getString(STRING_BUNDLE, "bookmarkMenu");
	public static final String         ADDBOOKMARK                       = getString(STRING_BUNDLE, "bmAddBookmark");
	public static final String         MANAGEBOOKMARK                    = getString(STRING_BUNDLE, "bmManageBookmarks");
	public static final String         PLEASEENTERBOOKMARKNAME           = getString(STRING_BUNDLE, "PLEASEENTERBOOKMARKNAME");
	
	// Special menu
	public static String               SPECIAL_MENU;
	static {
		// Same split as GETINFO: a Mac gets "specialMenu", and every other platform, Linux
		// included, gets "specialMenu_win".
		if (onMacOSX)
			SPECIAL_MENU = getString(STRING_BUNDLE, "specialMenu");
		else
			SPECIAL_MENU = getString(STRING_BUNDLE, "specialMenu_win");
	}
	/**
	 * Menu label read from "smCancel". It is distinct from CANCELBUTTON, which reads "CANCEL".
	 */
	public static final String         CANCEL                            = getString(STRING_BUNDLE, "smCancel");
	public static final String         REFRESH                           = getString(STRING_BUNDLE, "smRefresh");
	public static final String         DISCONNECT                        = getString(STRING_BUNDLE, "smDisconnect");
	public static final String         SHOW_HIDDEN_FILES                 = getString(STRING_BUNDLE, "smShowHiddenFiles");
	public static final String         OPTIONS                           = getString(STRING_BUNDLE, "smOptions");
	
	// Window menu
	public static final String         WINDOW_MENU                       = getString(STRING_BUNDLE, "windowMenu");
	public static final String         MINIMIZE                          = getString(STRING_BUNDLE, "wmMinimize");
	
	// Help menu
	public static final String         HELP_MENU                         = getString(STRING_BUNDLE, "helpMenu");
	public static final String         MENU_EXPORT_DIAGNOSTICS           = getString(STRING_BUNDLE, "hmExportDiagnostics");
	public static final String         DIAGNOSTICS_SAVED                 = getString(STRING_BUNDLE, "diagnosticsSaved");
	public static final String         DIAGNOSTICS_FAILED                = getString(STRING_BUNDLE, "diagnosticsFailed");
	/**
	 * These two field names do not match their keys ("hmGideonHome", "hmAbout"). When renaming
	 * either one, search the bundle by key, not by field name.
	 */
	public static final String         RELAYHOME                          = getString(STRING_BUNDLE, "hmGideonHome");
	public static final String         ABOUTRELAY                        = getString(STRING_BUNDLE, "hmAbout");
	
	// Other special-menu items
	public static final String         DEFAULTBROWSERNAME                = getString(STRING_BUNDLE, "defaultBrowserName");
	public static final String         CLEARHOMEPATH                     = getString(STRING_BUNDLE, "clearHomePath");
	public static final String         SETHOMEPATH                       = getString(STRING_BUNDLE, "setHomePath");
	
	// Progress bar stuff
	public static final String         IDLE                              = getString(STRING_BUNDLE, "idle");
	public static final String         CANCELLING                        = getString(STRING_BUNDLE, "CANCELLING");
	
	public static final String         TASKS                             = getString(STRING_BUNDLE, "TASKS");
	
	public static final String         TRANSFERS                         = getString(STRING_BUNDLE, "TRANSFERS");
	
	public static final String         TBFIND                            = getString(STRING_BUNDLE, "TBFIND");
	
	public static final String         FORUM                             = getString(STRING_BUNDLE, "FORUM");
	
	/*
	 * Non-Native menu support
	 */
	// Set bookmark default name
	public static String               BOOKMARKMANAGERNAME;
	/**
	 * The BOOKMARKMANAGERNAME field declared just above is filled by the static block after these
	 * four fields, not by its declaration.
	 */
	public static final String         ADD_TF                            = getString(STRING_BUNDLE, "ADD_TF");
	public static final String         ADD_TF_TOOLTIP                    = getString(STRING_BUNDLE, "ADD_TF_TOOLTIP");
	public static final String         DEL_TF                            = getString(STRING_BUNDLE, "DEL_TF");
	public static final String         DEL_TF_TOOLTIP                    = getString(STRING_BUNDLE, "DEL_TF_TOOLTIP");
	
	static {
		// Builds a personalised default bookmark name: the login name with its first character
		// upper-cased using the default locale, followed by the bundle's "defaultBMEnding" text.
		// For user.name "alice" this gives "A" + "lice" + that ending.
		String username = System.getProperty("user.name");
		if (username != null) {
			String uname = username.substring(0, 1);
			uname = uname.toUpperCase(Locale.getDefault());
			BOOKMARKMANAGERNAME = new String(uname + username.substring(1, username.length()) + getString(STRING_BUNDLE, "defaultBMEnding"));
		}
		else {
			// Without a user.name property, the whole name comes from "defaultBMName" instead.
			BOOKMARKMANAGERNAME = getString(STRING_BUNDLE, "defaultBMName");
		}
	}
	
	public static final String         SET_PERMISSIONS                   = getString(STRING_BUNDLE, "SET_PERMISSIONS");
	
	// Set default getinfo name
	public static String               GETINFONAME;
	static {
		
		// A Mac reads "defaultGIName", and every other platform reads the "_win" variant.
		// GETINFOTITLE, TB_GETINFO, APP and LOCALFILESLABEL below use the same Mac-versus-rest
		// split.
		if (onMacOSX)
			GETINFONAME = getString(STRING_BUNDLE, "defaultGIName");
		else
			GETINFONAME = getString(STRING_BUNDLE, "defaultGIName_win");
		
	}
	
	// GetInfo window title
	public static String               GETINFOTITLE;
	static {
		if (onMacOSX)
			GETINFOTITLE = getString(STRING_BUNDLE, "GETINFOTITLE");
		else
			GETINFOTITLE = getString(STRING_BUNDLE, "GETINFOTITLE_win");
		
	}
	
	// Preferences
	public static final String         PREFERENCESTITLE                  = getString(STRING_BUNDLE, "PREFERENCESTITLE");
	
	public static final String         SURE_YOU_WANT_TO_CLOSE_TITLE      = getString(STRING_BUNDLE, "SURE_YOU_WANT_TO_CLOSE_TITLE");
	public static final String         SURE_YOU_WANT_TO_CLOSE_MSG        = getString(STRING_BUNDLE, "SURE_YOU_WANT_TO_CLOSE_MSG");
	
	/**
	 * The field name and the key differ: the key carries a TB_ prefix that the field lacks.
	 */
	public static final String         TRANSFERFILTERS                   = getString(STRING_BUNDLE, "TB_TRANSFERFILTERS");
	
	public static final String         FILEEXISTSBLURB1                  = getString(STRING_BUNDLE, "FILEEXISTSBLURB1");
	public static final String         FILEEXISTSBLURB2                  = getString(STRING_BUNDLE, "FILEEXISTSBLURB2");
	public static final String         FILEACTIONBLURB                   = getString(STRING_BUNDLE, "FILEACTIONBLURB");
	public static final String         DOWNLOADED                        = getString(STRING_BUNDLE, "DOWNLOADED");
	public static final String         UPLOADED                          = getString(STRING_BUNDLE, "UPLOADED");
	public static final String         MOVED                             = getString(STRING_BUNDLE, "MOVED");
	
	public static final String         DOWNLOAD_FE                       = getString(STRING_BUNDLE, "DOWNLOAD_FE");
	public static final String         UPLOAD_FE                         = getString(STRING_BUNDLE, "UPLOAD_FE");
	public static final String         MOVE                              = getString(STRING_BUNDLE, "MOVE");
	
	// Icons for buttons, etc.
	public static final ImageIcon      SIDEBAR_ICON                      = getIcon("sidebar.png");
	
	/**
	 * Each icon below goes through getIcon's fallback chain: a missing file yields the generic
	 * copy, then the missing-icon image, and only then null. Code using these fields has to allow
	 * for null.
	 */
	public static final ImageIcon      GETINFO_ICON                      = getIcon("info.png");
	public static final ImageIcon      CANCEL_ICON                       = getIcon("cancel.png");
	public static final ImageIcon      DELETE_ICON                       = getIcon("delete.png");
	public static final ImageIcon      DISCONNECT_ICON                   = getIcon("disconnect.png");
	public static final ImageIcon      REFRESH_ICON                      = getIcon("refresh.png");
	public static final ImageIcon      DOWNLOAD_ICON                     = getIcon("download.png");
	public static final ImageIcon      UPLOAD_ICON                       = getIcon("upload.png");
	
	public static final ImageIcon      RELAYICON                         = getIcon("relay.png");
	public static final ImageIcon      RELAY_SMALL_ICON                  = getIcon("gsftp_small.png");
	
	/**
	 * Loaded directly from a fixed root path instead of through getIcon, so neither the platform
	 * folder nor the generic fallbacks apply. The file must be present at exactly this path.
	 */
	public static final ImageIcon      APP_ICON                          = new ImageIcon(GLocalized.class.getResource("/I8LN/relaysftp.png"));
	
	public static final ImageIcon      FOLDER_BIG                        = getIcon("folder_64.png");
	public static final ImageIcon      FILE_BIG                          = getIcon("file-big.png");
	public static final ImageIcon      FILE_TXT_BIG                      = getIcon("file-txt-big.png");
	public static final ImageIcon      FILE_IMG_BIG                      = getIcon("file-image-big.png");
	/**
	 * A folder icon with the file icon drawn at half size in its bottom-right quarter. For a
	 * 64-pixel-square base, the overlay is scaled to 32x32 and placed at (32, 32). It must follow
	 * both source fields, because the compiler rejects a forward reference by simple name in a
	 * static initializer.
	 */
	public static final ImageIcon      LINK_BIG                          = compositeIcon(FOLDER_BIG, FILE_BIG);
	public static final ImageIcon      APP_BIG                           = getIcon("application-big.png");
	public static final ImageIcon      REM_MED_BIG                       = getIcon("removablemedia-big.png");
	public static final ImageIcon      HD_BIG                            = getIcon("hardrive-big.png");
	public static final ImageIcon      FLOPPY_BIG                        = getIcon("floppy-big.png");
	public static final ImageIcon      UNKNOWN_BIG                       = getIcon("unknown-big.png");
	
	public static final ImageIcon      SMALL_MYCOMPUTER_ICON             = getIcon("mycomputer_small.png");
	public static final ImageIcon      SMALL_FILE_ICON                   = getIcon("file_small.png");
	public static final ImageIcon      SMALL_FOLDER_ICON                 = getIcon("folder_small.png");
	/**
	 * Same composition for the small icons. If either source failed to load, compositeIcon returns
	 * the other one unchanged, and it returns null if both failed.
	 */
	public static final ImageIcon      SMALL_LINK_ICON                   = compositeIcon(SMALL_FOLDER_ICON, SMALL_FILE_ICON);
	public static final ImageIcon      SMALL_APP_ICON                    = getIcon("app_small.png");
	public static final ImageIcon      SMALL_HD_ICON                     = getIcon("hardrive-small.png");
	public static final ImageIcon      SMALL_RM_ICON                     = getIcon("removablemedia-small.png");
	public static final ImageIcon      SMALL_FLOPPY_ICON                 = getIcon("floppy-small.png");
	
	public static final ImageIcon      DESKTOP_BIG_ICON                  = getIcon("desktop-big.png");
	public static final ImageIcon      DESKTOP_SMALL_ICON                = getIcon("desktop-small.png");
	
	/**
	 * The badge is half the base width, with a floor of 8 pixels. For a 16-pixel base it is 8x8,
	 * and compositeIcon then draws it into the 8x8 bottom-right quarter at (8, 8) without
	 * rescaling.
	 */
	public static final ImageIcon      SMALL_FOLDER_NOACCESS_ICON        = compositeIcon(SMALL_FOLDER_ICON, createProhibitionBadge(SMALL_FOLDER_ICON));
	public static final ImageIcon      SMALL_FILE_NOACCESS_ICON          = compositeIcon(SMALL_FILE_ICON, createProhibitionBadge(SMALL_FILE_ICON));
	
	public static final ImageIcon      CDUP_ICON                         = getIcon("uptoparent.png");
	public static final ImageIcon      TASK_QUEUED_ICON                  = getIcon("task_queued_icon.png");
	/**
	 * Preparing and running load the same file, but through separate getIcon calls, so they are
	 * distinct ImageIcon instances. The darkened and faded caches therefore keep separate entries
	 * for each.
	 */
	public static final ImageIcon      TASK_PREPARING_ICON               = getIcon("task_running_icon.png");
	public static final ImageIcon      TASK_RUNNING_ICON                 = getIcon("task_running_icon.png");
	public static final ImageIcon      TASK_ERROR_ICON                   = getIcon("task_error_icon.png");
	public static final ImageIcon      SECURE_ICON                       = getIcon("secure.png");
	public static final ImageIcon      INSECURE_ICON                     = getIcon("insecure.png");
	
	public static final ImageIcon      PREVIEW_ICON                      = getIcon("preview.png");
	public static final ImageIcon      EDIT_ICON                         = getIcon("edit.png");
	public static final ImageIcon      SAVE_ICON                         = getIcon("save.png");
	
	public static final ImageIcon      FIND_ICON                         = getIcon("find.png");
	
	/**
	 * FlatLaf SVG icons rendered at the given width and height: 32 here, 24 and 16 below. Their
	 * paths are written without the leading slash that the getResource paths above use.
	 */
	public static final com.formdev.flatlaf.extras.FlatSVGIcon ACTIVITY_SVG_ICON = new com.formdev.flatlaf.extras.FlatSVGIcon("I8LN/images/svg/activity.svg", 32, 32);
	public static final com.formdev.flatlaf.extras.FlatSVGIcon CANCEL_SVG_ICON = new com.formdev.flatlaf.extras.FlatSVGIcon("I8LN/images/svg/cancel.svg", 32, 32);
	public static final com.formdev.flatlaf.extras.FlatSVGIcon MIRROR_SVG_ICON = new com.formdev.flatlaf.extras.FlatSVGIcon("I8LN/images/svg/mirror.svg", 32, 32);
	public static final com.formdev.flatlaf.extras.FlatSVGIcon ADD_SVG_ICON = new com.formdev.flatlaf.extras.FlatSVGIcon("I8LN/images/svg/add.svg", 24, 24);
	public static final com.formdev.flatlaf.extras.FlatSVGIcon DELETE_SVG_ICON = new com.formdev.flatlaf.extras.FlatSVGIcon("I8LN/images/svg/delete.svg", 24, 24);
	public static final com.formdev.flatlaf.extras.FlatSVGIcon ACTIVITY_CANCEL_ICON = new com.formdev.flatlaf.extras.FlatSVGIcon("I8LN/images/svg/activity_cancel.svg", 16, 16);
	public static final com.formdev.flatlaf.extras.FlatSVGIcon ACTIVITY_LOG_ICON = new com.formdev.flatlaf.extras.FlatSVGIcon("I8LN/images/svg/activity_log.svg", 16, 16);
	public static final com.formdev.flatlaf.extras.FlatSVGIcon ACTIVITY_FIND_ICON = new com.formdev.flatlaf.extras.FlatSVGIcon("I8LN/images/svg/activity_find.svg", 16, 16);
	static {
		// Tint SVG icons with the current button foreground colour, falling back to the original colour
		com.formdev.flatlaf.extras.FlatSVGIcon.ColorFilter svgTint = new com.formdev.flatlaf.extras.FlatSVGIcon.ColorFilter(c -> {
			// This lookup runs inside the filter whenever FlatLaf applies it, not once here, so it
			// uses whatever Button.foreground the UIManager holds at that moment. Every colour in
			// the SVG maps to that single colour, so multi-coloured artwork paints in one colour.
			// With no such key, each colour is kept as drawn.
			Color fg = UIManager.getColor("Button.foreground");
			return fg != null ? fg : c;
		});
		// A single filter instance is shared by all eight SVG icons, so they all follow the same
		// foreground colour.
		ACTIVITY_SVG_ICON.setColorFilter(svgTint);
		CANCEL_SVG_ICON.setColorFilter(svgTint);
		MIRROR_SVG_ICON.setColorFilter(svgTint);
		ADD_SVG_ICON.setColorFilter(svgTint);
		DELETE_SVG_ICON.setColorFilter(svgTint);
		ACTIVITY_CANCEL_ICON.setColorFilter(svgTint);
		ACTIVITY_LOG_ICON.setColorFilter(svgTint);
		ACTIVITY_FIND_ICON.setColorFilter(svgTint);
	}
	
	/**
	 * These stay null unless the block below runs on a Mac, where it loads the selected and
	 * disabled bookmark button variants. On other platforms, readers receive null and must handle
	 * it.
	 */
	public static ImageIcon            NEWBM_ICON_SELECTED               = null;
	public static ImageIcon            DELBM_ICON_SELECTED               = null;
	public static ImageIcon            NEWBM_ICON_DISABLED               = null;
	public static ImageIcon            DELBM_ICON_DISABLED               = null;
	static {
		
		if (onMacOSX) {
			// On a Mac, each of these four goes through getIcon's normal fallback chain.
			NEWBM_ICON_SELECTED = getIcon("bookmark-add_selected.png");
			DELBM_ICON_SELECTED = getIcon("bookmark-delete_selected.png");
			NEWBM_ICON_DISABLED = getIcon("bookmark-add_disabled.png");
			DELBM_ICON_DISABLED = getIcon("bookmark-delete_disabled.png");
		}
		else {
			NEWBM_ICON_SELECTED = null;
			DELBM_ICON_SELECTED = null;
			NEWBM_ICON_DISABLED = null;
			DELBM_ICON_DISABLED = null;
		}
		
	}
	
	public static final ImageIcon      MENUCHECK_ICON                    = getIcon("menuitemcheck.png");
	
	/**
	 * Unlike the _SELECTED and _DISABLED variants above, these two are loaded on every platform.
	 */
	public static final ImageIcon      NEWBM_ICON                        = getIcon("bookmark-add.png");
	public static final ImageIcon      DELBM_ICON                        = getIcon("bookmark-delete.png");
	
	// Tool bar tool tips
	public static final String         TB_SIDEBAR                        = getString(STRING_BUNDLE, "tbSidebar");
	public static final String         TB_NEWFOLDER                      = getString(STRING_BUNDLE, "tbNewFolder");
	public static String               TB_GETINFO;
	static {
		if (onMacOSX)
			TB_GETINFO = getString(STRING_BUNDLE, "tbGetinfo");
		else
			TB_GETINFO = getString(STRING_BUNDLE, "tbGetinfo_win");
		
	}
	public static final String         TB_DELETE                         = getString(STRING_BUNDLE, "tbDelete");
	public static final String         TB_REFRESH                        = getString(STRING_BUNDLE, "tbRefresh");
	public static final String         TB_CANCEL                         = getString(STRING_BUNDLE, "tbCancel");
	public static final String         TB_DISCONNECT                     = getString(STRING_BUNDLE, "tbDisconnect");
	public static final String         TB_ACTIVITY                       = getString(STRING_BUNDLE, "tbActivity");
	
	public static final String         TB_PREVIEW                        = getString(STRING_BUNDLE, "tbPreview");
	public static final String         TB_EDIT                           = getString(STRING_BUNDLE, "tbEdit");
	
	public static final String         TB_UPLOAD                         = getString(STRING_BUNDLE, "tbUpload");
	public static final String         TB_DOWNLOAD                       = getString(STRING_BUNDLE, "tbDownload");
	public static final String         TB_REMOVE                         = getString(STRING_BUNDLE, "tmtbRemove");
	
	// Bookmarks toolbar
	public static final String         TB_NEWBOOKMARK                    = getString(STRING_BUNDLE, "bmtbNewBookmark");
	public static final String         TB_DELETEBOOKMARK                 = getString(STRING_BUNDLE, "bmtbDeleteBookmark");
	
	// Editor toolbar
	public static final String         TB_SAVE                           = getString(STRING_BUNDLE, "edtbSave");
	
	// Tab titles
	public static final String         GENERALTABTITLE                   = getString(STRING_BUNDLE, "giGeneralTabTitle");
	public static final String         PERMISSIONTABTITLE                = getString(STRING_BUNDLE, "giPermissionTabTitle");
	
	public static final String         PG_DEFAULTLOCALHOME               = getString(STRING_BUNDLE, "PG_DEFAULTLOCALHOME");
	public static final String         PG_KEEPALIVE                      = getString(STRING_BUNDLE, "PG_KEEPALIVE");
	public static final String         PG_SFTPDEFAULT                    = getString(STRING_BUNDLE, "PG_SFTPDEFAULT");
	
	public static final String         FAVORITEFOLDERTABTITLE            = getString(STRING_BUNDLE, "FAVORITEFOLDERTABTITLE");
	
	// Connection types
	public static final String         DEFAULTCONNECTIONNAME             = getString(STRING_BUNDLE, "DEFAULTCONNECTIONNAME");
	
	/**
	 * FTP and SFTP labels come from the bundle, while FTPS and S3 below are fixed literals and
	 * show the same text in every locale.
	 */
	public static final String         FTP                               = getString(STRING_BUNDLE, "FTP");
	public static final String         SFTP                              = getString(STRING_BUNDLE, "SFTP");
	/**
	 * Blank finals, assigned exactly once in the static block that follows. The compiler requires
	 * that single assignment before class initialization completes.
	 */
	public static final String         FTPS;
	public static final String         S3;
	static {
		FTPS = "FTPS";
		S3 = "S3";
	}
	
	// Application version
	public static final String         VERSION                           = getString(STRING_BUNDLE, "appVersion");
	
	// SHOWSIDEBAR and HIDESIDEBAR help with the sidebar show/hide in the GUI interface
	public static final String         SHOWSIDEBAR                       = getString(STRING_BUNDLE, "SHOWSIDEBAR");
	public static final String         HIDESIDEBAR                       = getString(STRING_BUNDLE, "HIDESIDEBAR");
	
	// Job types
	public static final String         UNKNOWN_JOB_TYPE                  = getString(STRING_BUNDLE, "UNKNOWN_JOB_TYPE");
	public static final String         DOWNLOAD_JOB_TYPE                 = getString(STRING_BUNDLE, "DOWNLOAD_JOB_TYPE");
	public static final String         UPLOAD_JOB_TYPE                   = getString(STRING_BUNDLE, "UPLOAD_JOB_TYPE");
	public static final String         DELETE_JOB_TYPE                   = getString(STRING_BUNDLE, "DELETE_JOB_TYPE");
	public static final String         CHMOD_JOB_TYPE                    = getString(STRING_BUNDLE, "CHMOD_JOB_TYPE");
	public static final String         MOVE_JOB_TYPE                     = getString(STRING_BUNDLE, "MOVE_JOB_TYPE");
	public static final String         LIST_JOB_TYPE                     = getString(STRING_BUNDLE, "LIST_JOB_TYPE");
	public static final String         RENAME_JOB_TYPE                   = getString(STRING_BUNDLE, "RENAME_JOB_TYPE");
	public static final String         LOGIN_JOB_TYPE                    = getString(STRING_BUNDLE, "LOGIN_JOB_TYPE");
	public static final String         NEWFOLDER_JOB_TYPE                = getString(STRING_BUNDLE, "NEWFOLDER_JOB_TYPE");
	public static final String         REFRESH_JOB_TYPE                  = getString(STRING_BUNDLE, "REFRESH_JOB_TYPE");
	public static final String         DISCONNECT_JOB_TYPE               = getString(STRING_BUNDLE, "DISCONNECT_JOB_TYPE");
	public static final String         PING_JOB_TYPE                     = getString(STRING_BUNDLE, "PING_JOB_TYPE");
	public static final String         MTIME_JOB_TYPE                    = getString(STRING_BUNDLE, "MTIME_JOB_TYPE");
	
	// Column titles
	public static final String         DATE_COLUMN_TITLE                 = getString(STRING_BUNDLE, "DATE_COLUMN_TITLE");
	public static final String         SIZE_COLUMN_TITLE                 = getString(STRING_BUNDLE, "SIZE_COLUMN_TITLE");
	public static final String         NAME_COLUMN_TITLE                 = getString(STRING_BUNDLE, "NAME_COLUMN_TITLE");
	
	// Misc.
	public static final String         ITEMS_STRING                      = getString(STRING_BUNDLE, "ITEMS_STRING");
	public static final String         PREVIEWING                        = getString(STRING_BUNDLE, "PREVIEWING");
	
	// File Types
	public static final String         FOLDER                            = getString(STRING_BUNDLE, "FOLDER");
	public static final String         FILE                              = getString(STRING_BUNDLE, "FILE");
	public static final String         LINK                              = getString(STRING_BUNDLE, "LINK");
	public static final String         HARD_DRIVE                        = getString(STRING_BUNDLE, "HARD_DRIVE");
	public static final String         REM_MEDIA                         = getString(STRING_BUNDLE, "REM_MEDIA");
	public static String               APP;
	static {
		if (onMacOSX)
			APP = getString(STRING_BUNDLE, "APP");
		else
			APP = getString(STRING_BUNDLE, "APP_win");
		
	}
	// Name stuff
	public static final String         NAME_FOLDER_STRING                = getString(STRING_BUNDLE, "NAME_FOLDER_STRING");
	public static final String         NAME_FILE_STRING                  = getString(STRING_BUNDLE, "NAME_FILE_STRING");
	public static final String         NO_SELECTION                      = getString(STRING_BUNDLE, "NO_SELECTION");
	
	// Messages for Dialogs
	public static final String         DATA_STORE_INACCESSIBLE           = getString(STRING_BUNDLE, "DATA_STORE_INACCESSIBLE");
	public static final String         SURE_YOU_WANT_TO_DELETE_TITLE     = getString(STRING_BUNDLE, "SURE_YOU_WANT_TO_DELETE_TITLE");
	
	public static final String         ERROR_GETTINGCONNECTIONSTATUS     = getString(STRING_BUNDLE, "ERROR_GETTINGCONNECTIONSTATUS");
	public static final String         FTP_ENTERPASSANDUN                = getString(STRING_BUNDLE, "FTP_ENTERPASSANDUN");
	public static final String         SFTP_ENTERPASSANDUN               = getString(STRING_BUNDLE, "SFTP_ENTERPASSANDUN");
	public static final String         ENTERHOSTNAME                     = getString(STRING_BUNDLE, "ENTERHOSTNAME");
	
	// Misc.
	public static String               DATA_FOLDER_PATH;
	/**
	 * Final, so the data-folder block below must assign it exactly once. Unlike DATA_FOLDER_PATH
	 * it has no override and is always placed under java.io.tmpdir.
	 */
	public static final String         TEMP_FILE_PATH;
	/**
	 * Default local folder, set by the last static block according to the detected platform.
	 */
	public static String               HOME_FOLDER;
	public static final String         TRYING_PW_AUTH                    = getString(STRING_BUNDLE, "TRYING_PW_AUTH");
	public static final String         PK_AUTH                           = getString(STRING_BUNDLE, "PK_AUTH");
	public static final String         USING_SSH_KEY                     = getString(STRING_BUNDLE, "USING_SSH_KEY");
	public static final String         USING_PORT                        = getString(STRING_BUNDLE, "USING_PORT");
	
	public static final String         UPLOADING                         = getString(STRING_BUNDLE, "UPLOADING");
	public static final String         DOWNLOADING                       = getString(STRING_BUNDLE, "DOWNLOADING");
	public static final String         PREPARING                         = getString(STRING_BUNDLE, "PREPARING");
	
	public static String               LOCALFILESLABEL;
	static {
		if (onMacOSX)
			LOCALFILESLABEL = getString(STRING_BUNDLE, "LOCALFILESLABEL");
		else
			LOCALFILESLABEL = getString(STRING_BUNDLE, "LOCALFILESLABEL_win");
		
	}
	
	/**
	 * No platform split here, unlike LOCALFILESLABEL just above.
	 */
	public static final String         REMOTEFILESLABEL                  = getString(STRING_BUNDLE, "REMOTEFILESLABEL");
	
	/*
	 * Constants
	 */
	public static final String         ASCII_TYPES_FILE                  = "AsciiTypes.txt";
	/**
	 * Bare file names with no folder and no bundle lookup, so they stay the same in every locale.
	 */
	public static final String         BINARY_TYPES_FILE                 = "ImageTypes.txt";
	public static final String         PACKAGE_TYPES_FILE                = "PackageTypes.txt";
	
	// Build the path to the data store on the user's system.
	// $HOME/.relaysftp for Unix
	// $HOME/Library/Application Support/RelaySFTP for OS X
	// $HOME\RelaySFTP for Windows
	//
	// A data folder path provided as a system property or environment variable
	// overrides the platform-default path.
	static {
		// The system property wins. An empty property counts as unset and falls through to the
		// environment variable, and an empty environment value likewise counts as unset.
		String dataDirOverride = System.getProperty("relaysftp.dataDir");
		if (dataDirOverride == null || dataDirOverride.isEmpty())
			dataDirOverride = System.getenv("RELAYSFTP_DATA_DIR");
		if (dataDirOverride != null && !dataDirOverride.isEmpty()) {
			String sep = System.getProperty("file.separator");
			// Guarantees a trailing separator so callers can append file names directly:
			// "/srv/relay" becomes "/srv/relay/", while "/srv/relay/" is kept as given. No other
			// normalisation is done, so a relative path stays relative.
			DATA_FOLDER_PATH = dataDirOverride.endsWith(sep) ? dataDirOverride : dataDirOverride + sep;
		}
		else {
		StringBuilder dataFolderPath = new StringBuilder(System.getProperty("user.home"));
		if (onMacOSX) {
			// The Mac branch writes its separators as literal slashes and skips the separator
			// append used by the other branch.
			dataFolderPath.append("/Library/Application Support/RelaySFTP");
		}
		else {
			dataFolderPath.append(System.getProperty("file.separator"));
			if (onWindows)
				dataFolderPath.append("RelaySFTP");
			else
				dataFolderPath.append(".relaysftp");
		}
		// Every default case ends in file.separator, matching the override branch, so
		// DATA_FOLDER_PATH always ends in a separator.
		dataFolderPath.append(System.getProperty("file.separator"));
		
		DATA_FOLDER_PATH = dataFolderPath.toString();
		}
		
		// Path for temporary files: a folder of the program's own under the system temp folder,
		// so cleaning it at quit touches no other program's files.
		String tmpDir = System.getProperty("java.io.tmpdir");
		// java.io.tmpdir may or may not end in a separator. Appending one only when it is absent
		// avoids a doubled separator, so "/tmp" yields "/tmp/relaysftp/".
		if (!tmpDir.endsWith(System.getProperty("file.separator")))
			tmpDir = tmpDir + System.getProperty("file.separator");
		TEMP_FILE_PATH = tmpDir + "relaysftp" + System.getProperty("file.separator");
	}
	
	// Depends on the platform detected above
	static {
		if (onMacOSX || onWindows)
			HOME_FOLDER = new String(System.getProperty("user.home") + System.getProperty("file.separator") + "Downloads" + System.getProperty("file.separator"));
		else
			HOME_FOLDER = new String(System.getProperty("user.home") + System.getProperty("file.separator"));
	}
	
	/**
	 * The class holds only static members; the private constructor prevents instances.
	 */
	private GLocalized() {
	}
	
	/**
	 * Returns the bundle value for the key, or the key wrapped in exclamation marks when the key
	 * is absent. A missing translation therefore shows on screen as "!OK!" instead of an exception
	 * stopping class initialization, which would make every field in this class unavailable.
	 */
	private static String getString(ResourceBundle bundle, String key) {
		try {
			return bundle.getString(key);
		}
		catch (MissingResourceException ex) {
			return "!" + key + "!";
		}
	}
	
	/**
	 * Resolves a file name to an icon in up to three lookups: the platform folder, then the
	 * generic folder, then the generic missingicon.png. It returns null only when all three fail.
	 * The icon's description is always the requested name, even when the missing-icon image is
	 * used.
	 */
	private static ImageIcon getIcon(String iconName) {
		URL imgURL = null;
		String imagePath = null;
		
		try {
			imagePath = PLATFORM_IMAGE_PATH + iconName;
			// A leading slash makes getResource resolve from the classpath root, not from this
			// class's package.
			imgURL = GLocalized.class.getResource(imagePath);
			
			// If clause for having generic icons to fall back on
			if (imgURL == null) {
				// Because of this fallback, a platform folder only needs the images that differ
				// from the generic ones.
				imagePath = GENERIC_PLATFORM_IMAGE_PATH + iconName;
				imgURL = GLocalized.class.getResource(imagePath);
				
				if (imgURL == null) {
					imgURL = GLocalized.class.getResource(GENERIC_PLATFORM_IMAGE_PATH + "missingicon.png");
				}
				
			}
			
			// This is reached with a null URL only when even missingicon.png was not found.
			if (imgURL == null) {
				return null;
			}
			else {
				return new ImageIcon(imgURL, iconName);
			}
		}
		
		catch (MissingResourceException ex) {
			return null;
		}
		
	}
	
	/**
	 * Loads an icon from the platform image path and scales it to the requested
	 * width/height. Returns null if the icon cannot be loaded.
	 */
	private static ImageIcon getScaledIcon(String iconName, int width, int height) {
		ImageIcon raw = getIcon(iconName);
		if (raw == null) return null;
		Image scaled = raw.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH);
		return new ImageIcon(scaled, iconName);
	}
	
	/**
	 * Draws a simple "no access" badge (red circle with a diagonal slash) sized
	 * relative to the supplied base icon dimensions.
	 */
	private static ImageIcon createProhibitionBadge(ImageIcon base) {
		// Badge size is half the base width, with a minimum of 8. For a 16-pixel base: size 8, pad
		// 1, circle diameter d 6, stroke max(2, 1.2) = 2, inset (int)(2 * 0.8) = 1. The slash then
		// runs from (2, 6) to (6, 2), bottom-left to top-right. A 32-pixel base gives size 16, d
		// 14, stroke 2.8 and inset 2.
		int size = base.getIconWidth() / 2;
		// A width of 0, or the -1 an unloaded ImageIcon reports, would give a size of 0 or less.
		// The floor turns that into 8, leaving a 6-pixel circle.
		if (size < 8) size = 8;
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
		int pad = 1;
		int d = size - pad * 2;
		// The stroke is a fifth of the diameter, but never thinner than 2 pixels.
		float strokeWidth = Math.max(2f, d / 5f);
		g.setColor(new java.awt.Color(220, 40, 40));
		g.setStroke(new java.awt.BasicStroke(strokeWidth, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
		g.drawOval(pad, pad, d, d);
		// The inset pulls the slash ends in from the circle's bounding box so the round caps stay
		// inside the ring.
		int inset = (int) (strokeWidth * 0.8);
		g.drawLine(pad + inset, pad + d - inset, pad + d - inset, pad + inset);
		g.dispose();
		return new ImageIcon(bi);
	}
	
	/**
	 * Composite an overlay icon onto a base icon (overlay drawn in bottom-right at 50%).
	 * If either icon is null, the other is returned unchanged.
	 */
	public static ImageIcon compositeIcon(ImageIcon base, ImageIcon overlay) {
		// This null handling lets callers compose icons that failed to load: compositeIcon(null,
		// x) is x, compositeIcon(x, null) is x, and two nulls give null.
		if (base == null) return overlay;
		if (overlay == null) return base;
		// The output has the base's size, so the overlay never enlarges the icon.
		int w = base.getIconWidth();
		int h = base.getIconHeight();
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(base.getImage(), 0, 0, null);
		// The overlay is scaled to half the base in each dimension and anchored bottom-right,
		// smoothed by the bilinear hint set above. For an odd 17-pixel width, ow is 8 and the
		// overlay starts at x 9, so its right edge still lines up with the base.
		int ow = w / 2;
		int oh = h / 2;
		g.drawImage(overlay.getImage(), w - ow, h - oh, ow, oh, null);
		g.dispose();
		return new ImageIcon(bi);
	}
	
	// Cache for darkened icons, keyed by the original ImageIcon instance.
	private static final HashMap<ImageIcon, ImageIcon> darkenedCache = new HashMap<>();

	// Cache for faded icons, keyed by the original ImageIcon instance.
	private static final HashMap<ImageIcon, ImageIcon> fadedCache = new HashMap<>();

	/**
	 * Returns a darkened copy of the given icon (a translucent black overlay drawn
	 * over the icon's opaque pixels). Results are cached by source icon instance.
	 * Returns null if input is null.
	 */
	public static ImageIcon darkenedIcon(ImageIcon icon) {
		// Cache keys are ImageIcon instances compared by identity, since ImageIcon keeps Object's
		// equals and hashCode. Two icons loaded from the same file get separate entries, and a
		// given instance is darkened only once. Entries are never removed from this private map.
		if (icon == null) return null;
		return darkenedCache.computeIfAbsent(icon, k -> {
			java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(
				k.getIconWidth(), k.getIconHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
			java.awt.Graphics2D g = bi.createGraphics();
			// The original is copied first so that the fill below has an alpha shape to composite
			// against.
			g.drawImage(k.getImage(), 0, 0, null);
			// Dark overlay composited over icon alpha shape (SRC_ATOP preserves icon opacity)
			g.setComposite(java.awt.AlphaComposite.SrcAtop);
			// Alpha 80 of 255 is about 31 percent. With SrcAtop, the black lands only where the
			// icon has alpha, and the icon's own alpha is kept. An opaque white channel of 255
			// becomes 255 * (1 - 80/255) = 175, and transparent pixels stay transparent.
			g.setColor(new java.awt.Color(0, 0, 0, 80)); // ~31% darken
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g.dispose();
			return new ImageIcon(bi);
		});
	}

	/**
	 * Returns a semi-transparent (35% opacity) copy of the given icon. Results are
	 * cached by source icon instance. Returns null if input is null.
	 */
	public static ImageIcon fadedIcon(ImageIcon icon) {
		// Uses the same identity-keyed, never-cleared cache scheme as darkenedIcon, in a separate
		// map so one icon can have both a darkened and a faded copy.
		if (icon == null) return null;
		return fadedCache.computeIfAbsent(icon, k -> {
			java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(
				k.getIconWidth(), k.getIconHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
			java.awt.Graphics2D g = bi.createGraphics();
			// SRC_OVER with an extra alpha of 0.35, drawn onto a fully transparent canvas, scales
			// every pixel's alpha by 0.35 and leaves colours as they were. An opaque pixel ends
			// with alpha of about 89 out of 255, and a pixel at alpha 100 ends near 35.
			g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.35f));
			g.drawImage(k.getImage(), 0, 0, null);
			g.dispose();
			return new ImageIcon(bi);
		});
	}
	
}
