package com.calvato.gideon.toolbar;

import javax.swing.Action;

/**
 * The {@code GCancelToolbarItem} is a toolbar item for a cancel action.
 *
 */
public class GCancelToolbarItem extends GToolbarItem {

	/**
	 * Constructor, initializing a toolbar button item.
	 *
	 * @param Action source action
	 */
	
	public GCancelToolbarItem (final Action Action) {

		// All appearance and behaviour come from GToolbarItem.
		super(Action);
	}
}
