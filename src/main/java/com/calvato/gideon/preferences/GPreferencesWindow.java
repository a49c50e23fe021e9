/*
 * Builds the preferences frame as five tabs, one for each panel controller. Every time the frame
 * is shown it reloads the controls from storage, and when it closes it saves them. show() calls
 * open() on every controller before displaying the frame, so reopening it always reflects the
 * stored settings. windowWillClose() calls save() on every controller in tab order and returns
 * true.
 */
package com.calvato.gideon.preferences;

import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class GPreferencesWindow extends GFrame
{
	private GGeneralPreferencePanelController gpwGeneralPanelController = null;
	private GSFTPPreferencePanelController gpwSFTPPanelController = null;
	private GFTPPreferencePanelController gpwFTPPanelController = null;
	private GSocksPreferencePanelController gpwSocksPanelController = null;
	private GFavoritesPreferencePanelController gpwFavoritesPanelController = null;
	/**
	 * The tab order here must match the order in which the panels are added in the constructor.
	 */
	private JTabbedPane gpwTabPane = null;
	private Preferences gpwPreferences = null;

	public GPreferencesWindow(GFrameManager fm)
	{
		super(fm);
		Container content = getContentPane();

		gpwGeneralPanelController = new GGeneralPreferencePanelController();
		gpwSFTPPanelController = new GSFTPPreferencePanelController();
		gpwFTPPanelController = new GFTPPreferencePanelController();
		gpwSocksPanelController = new GSocksPreferencePanelController();
		gpwFavoritesPanelController = new GFavoritesPreferencePanelController();

		JPanel rootPanel = new JPanel(new BorderLayout());

		gpwTabPane = new JTabbedPane();
		gpwTabPane.add(GLocalized.GENERALTABTITLE, gpwGeneralPanelController.getPanel());
		gpwTabPane.add("SFTP", gpwSFTPPanelController.getPanel());
		gpwTabPane.add("FTP", gpwFTPPanelController.getPanel());
		gpwTabPane.add("SOCKS5", gpwSocksPanelController.getPanel());
		gpwTabPane.add(GLocalized.FAVORITESTABTITLE, gpwFavoritesPanelController.getPanel());
		
		rootPanel.add(gpwTabPane, BorderLayout.CENTER);
		rootPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
		content.add(rootPanel);
		
		setTitle(GLocalized.PREFERENCESTITLE);
		// The window is made non-resizable before pack(), so it keeps the size packed from the
		// panels' preferred sizes.
		setResizable(false);
		pack();

		// Center the window on the screen.
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// For example, on a 1920×1080 screen a 500×400 window gives x = (1920 − 500) / 2 = 710 and
		// y = (1080 − 400) / 2 = 340.
		int x = (int)(dim.getWidth() - getWidth()) / 2;
		int y = (int)(dim.getHeight() - getHeight()) / 2;
		setLocation(x, y);
		
		// Closing disposes of the frame rather than hiding it.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	public boolean hasToolbar()
	{
		return false;
	}

	public void show()
	{
		// Make sure that the values in the controls reflect the current
		// preferences.
		gpwGeneralPanelController.open();
		// Each controller copies the stored values into its own controls. The FTP controller also
		// sets its field states here to suit the stored proxy type.
		gpwSFTPPanelController.open();
		gpwFTPPanelController.open();
		gpwSocksPanelController.open();
		gpwFavoritesPanelController.open();

		// Display the preferences dialog like any other window.
		super.show();
	}

	public boolean windowWillClose()
	{
		// Every tab is saved, including tabs the user never opened, so their values are written
		// back as they were loaded.
		gpwGeneralPanelController.save();
		gpwSFTPPanelController.save();
		gpwFTPPanelController.save();
		gpwSocksPanelController.save();
		gpwFavoritesPanelController.save();
		// Returning true lets the window go ahead and close after saving.
		return true;
	}

}
