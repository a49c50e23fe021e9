/*
 * Text editing commands that the editor actions call on the focused editor panel.
 */
package com.calvato.editor;

public interface GEditorPanelCommandInterface {

	public void copy();
	
	public void paste();
	
	public void cut();
	
	public void selectAll();
	
	public void replaceSelection(String newString);

	public void select(int selectStart, int selectEnd);
	
}
