/*
 * Callback for code that needs to know when an editor has saved a file.
 */
package com.calvato.editor;

import com.calvato.gcore.GFileItem;

public interface GEditorSaveListener {

	public void fileSaved(GFileItem e);
	
}
