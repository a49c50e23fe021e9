package com.calvato.gideon.toolbar;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * The {@code GToolbarItem} class is a customized button for a toolbar component.
 *
 */
public class GToolbarItem extends JButton {

	/**
	 * Default constructor.
	 *
	 * @param Action Toolbar action
	 */
	public GToolbarItem (Action Action) {

		// The action's small icon becomes the button icon.
		super((Icon) Action.getValue(Action.SMALL_ICON));
		
		setToolTipText((String) Action.getValue("Name"));
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		putClientProperty("JButton.buttonType","toolBarButton");
		setMinimumSize(new Dimension(36,36));
		setAction(Action);
		// setAction copies the action's name into the button text. Clearing it afterwards keeps
		// the button icon-only, so this must stay after setAction.
		setText(null);		
	}
}
