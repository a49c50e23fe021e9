/*
 * Supplies the popup menu for the currently selected file items.
 */
package com.calvato.gideon.core;

import com.calvato.gcore.GFileItem;

import javax.swing.JPopupMenu;

public interface GPopupMenuProviderInterface  {

   JPopupMenu popupMenu(GFileItem[] selected);

}
