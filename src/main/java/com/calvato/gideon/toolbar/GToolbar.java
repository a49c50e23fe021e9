package com.calvato.gideon.toolbar;

import javax.swing.JToolBar;

/**
 * The {@code GToolbar} class is a non-floatable toolbar.
 *
 */
public class GToolbar extends JToolBar {

	/**
	 * Default constructor.
	 *
	 * @param name Identifier for the toolbar
	 */
	public GToolbar (String name) {

		super(name);
		
		// Users cannot drag this toolbar out into a separate floating window.
		setFloatable(false);
	}
}
