/*
 * An editor action whose behavior is chosen by its numeric code: clipboard, select all, undo, redo
 * and the save variants. It is enabled only when the key window is an editor window with a focused
 * editor panel. Undo and redo opt out of that validation, so actionPerformed repeats the check
 * itself before dispatching.
 */
package com.calvato.editor;

import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class GEditorUIAction extends GUIAction {

	public GEditorUIAction(String actionName, int gideonActionCode) {
		super(actionName, gideonActionCode);
	}
	
	public GEditorUIAction(String actionName, Icon iconToUse, int gideonActionCode)
	{
		super(actionName, iconToUse, gideonActionCode);
	}
	
	@Override
	public boolean shouldValidateItem(){
		
		// Codes 38 and 39 return false; every other code is validated.
		boolean has = true;
		int actCode = this.getGideonActionCode();
		// 38: undo, 39: redo
		if (actCode == 38 || actCode == 39)
			has = false;
		
		return has;
	}
	
	@Override
	public boolean validateItem()
	{
		//Objects used ..
		GFrameManager theManager = getSharedGFrameManager();
		GFrame keyWindow = null;
		GEditorPanelCommandInterface ed = null;
		
		
		// A missing manager, a missing key window or a key window that is not an editor window all
		// disable the action.
		if (theManager != null)
			keyWindow = theManager.getKeyWindow();
		
		if (keyWindow == null)
			return false;
		
		if (!(keyWindow instanceof GEditorWindow))
			return false;
		
		ed = ((GEditorWindow)keyWindow).getFocusedEditor();
		
		if (ed == null)
			return false;
		
		return true;
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Undo and redo skip validation, so every code checks here for a key editor window with a
		// focused editor panel.
		if (!validateItem())
			return;
		// validateItem has just confirmed that the key window is an editor window with a focused
		// editor, so ed is non-null here.
		GEditorWindow editorWindow = ((GEditorWindow)getSharedGFrameManager().getKeyWindow());
		GEditorPanelCommandInterface ed = editorWindow.getFocusedEditor();
		
		// Codes not listed do nothing. saveAs(true) is used only for "save a copy as".
		switch (this.getGideonActionCode())
		{
			case 38: // undo
				editorWindow.undo();
				break;
			case 39: // redo
				editorWindow.redo();
				break;
			case 21: // cut
				ed.cut();
				break;
			case 22: // copy
				ed.copy();
				break;
			case 23: // paste
				ed.paste();
				break;
			case 24: // select all
				ed.selectAll();
				break;			
			case 40: // save
				editorWindow.save();
				break;
			case 41: // save as
				editorWindow.saveAs(false);
				break;
			case 42: // save a copy as
				editorWindow.saveAs(true);
				break;
		}
		
	}
	
}
