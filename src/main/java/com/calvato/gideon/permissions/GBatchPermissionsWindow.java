package com.calvato.gideon.permissions;

import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GPermissions;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserPanelListenerInterface;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;
import com.calvato.tabkit.GTabBarItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.lang.reflect.Array;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The <code>GBatchPermissionsWindow</code> class provides
 * the user interface for changing the permissions on multiple
 * files.
 * <p>Instances of this class have 2 controllers:
 * <ol><li><code>GFileVetoerPanelController</code>, and</li>
 * <li><code>GPermissionSetterPanelController</code>.</li></ol>
 * Their <code>JPanel</code>s are simply added to the content view
 * in the <code>getContentView</code> method.</p>
 */
public class GBatchPermissionsWindow extends GFrame implements GPermissionSetterDelegateInterface, GBrowserPanelListenerInterface
{
	/**
	 * The permissions setter.
	 */
	private GPermissionSetterPanelController gbpPermSetter;
	/**
	 * The file selector.
	 */
	private GFileVetoerPanelController gbpFileSelector;
	/**
	 * The browser panel.
	 */
	private GBrowserPanelCommandInterface gbpBrowser;

	/**
	 * Default constructor, sets itself up.
	 *
	 */
	public GBatchPermissionsWindow(GFrameManager fm)
	{
		// The controllers are created in getContentView. They stay null until the frame builds its
		// content, and show(items, brw) relies on them by then.
		super(fm);

		gbpPermSetter = null;
		gbpFileSelector = null;
		gbpBrowser = null;

		// This window centers itself in the middle of the screen
		final var dim = Toolkit.getDefaultToolkit().getScreenSize();
		// This uses the frame size at construction time.
		final var x = (int) (dim.getWidth() - getWidth()) / 2;
		final var y = (int) (dim.getHeight() - getHeight()) / 2;

		setLocation(x, y);
		setResizable(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	@Override
	public JComponent getContentView(GTabBarItem tbi)
	{
		gbpPermSetter = new GPermissionSetterPanelController(this);
		gbpFileSelector = new GFileVetoerPanelController();

		var master = new JPanel(new BorderLayout());
		master.setBorder(BorderFactory.createEmptyBorder(5, 20, 20, 20));
		master.add(gbpFileSelector.getPanel(), BorderLayout.BEFORE_LINE_BEGINS);
		// Starts the setter with "-rwxrwxrwx" and with the option to apply to enclosed items
		// enabled.
		gbpPermSetter.setEnableApplyToContents(true);
		gbpPermSetter.setPermissions(new GPermissions("-rwxrwxrwx"));
		master.add(gbpPermSetter.getPanel(), BorderLayout.AFTER_LINE_ENDS);

		return master;
	}

	@Override
	public boolean hasToolbar()
	{
		return false;
	}

	/**
	 * This method is called any time the user wishes to change the
	 * permissions on multiple files at one time. We are passed a list
	 * of files and the browser panel which will actually do the work.
	 *
	 * @param items      The files to change permissions for
	 * @param brw        The browser panel controller
	 */
	public void show(GFileItem[] items, GBrowserPanelCommandInterface brw)
	{
		gbpBrowser = brw;
		// Registered here and removed in removeNotify. This keeps bpl_disconnecting able to hide
		// the window while it is shown.
		gbpBrowser.addBrowserPanelListener(this);

		setTitle(GLocalized.SET_PERMISSIONS);
		show();

		// Here's the list of files to set permissions on
		gbpFileSelector.setVetoableFiles(items);
	}

	@Override
	public HashMap getFrameSettings()
	{
		HashMap<String, Integer> settings;

		settings = new HashMap<>();

		// Minimum window size in pixels, returned under the "MINIMUM_WIDTH" and "MINIMUM_HEIGHT"
		// keys.
		settings.put("MINIMUM_WIDTH", 589);
		settings.put("MINIMUM_HEIGHT", 308);

		return settings;
	}

	/**
	 * We're being removed from our parent, unhook ourselves from the browser panel
	 */
	@Override
	public void removeNotify()
	{
		// Guarded because the window can be removed without show(items, brw) ever having set a
		// browser.
		if (gbpBrowser != null)
			gbpBrowser.removeBrowserPanelListener(this);

		super.removeNotify();
	}

	/**
	 * This method is called when the user is being disconnected.
	 * We respond by hiding the window.
	 *
	 * @param panel The panel that was disconnected.
	 */
	@Override
	public void bpl_disconnecting(GBrowserPanelController panel)
	{
		hide();
	}

	/**
	 * We come here once the user has decided to set permissions on
	 * the files. We get them and pass everything off to the
	 * browser panel for actual processing.
	 *
	 * @param nPerms          The new permissions
	 * @param applyToEnclosed Whether to apply to enclosed items as well
	 */
	@Override
	public void bp_setPermissions(GPermissions nPerms, boolean applyToEnclosed)
	{
		// Let's see what files we need to notify the browser panel about
		var items = gbpFileSelector.getNonVetoedFiles();

		// A null list means show(items, brw) was never called or was passed null. This fails
		// loudly rather than silently applying nothing.
		if (items == null)
			throw new NullPointerException("gbpFileSelector.getNonVetoedFiles - returned null file array");

		// An empty list skips the browser call, but the window is still hidden.
		if (Array.getLength(items) > 0)
			gbpBrowser.setPermissions(items, nPerms, applyToEnclosed, this);

		hide();
	}
}
