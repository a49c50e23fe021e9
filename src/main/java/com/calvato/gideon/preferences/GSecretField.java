package com.calvato.gideon.preferences;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * GSecretField -- a password field that never shows a stored secret.
 * On load it shows a placeholder dot mask if a secret exists, or stays
 * empty; any edit by the user marks the field dirty.
 */
public class GSecretField extends JPasswordField {

	private static final String PLACEHOLDER = "••••••••";
	/**
	 * Set by any document change outside showPlaceholder, and cleared only by the next
	 * showPlaceholder.
	 */
	private boolean dirty = false;
	private boolean loading = false;

	public GSecretField() {
		super();
		setColumns(16);
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { mark(); }
			public void removeUpdate(DocumentEvent e) { mark(); }
			public void changedUpdate(DocumentEvent e) { mark(); }
			private void mark() { if (!loading) dirty = true; }
		});
	}

	/** Populate the field WITHOUT revealing the secret: a mask is shown
	 *  if one is stored, otherwise the field is empty. */
	public void showPlaceholder(boolean hasSecret) {
		// setText fires remove and insert events. The loading flag keeps them from marking the
		// field dirty, so an untouched placeholder is never taken as a new password.
		loading = true;
		setText(hasSecret ? PLACEHOLDER : "");
		loading = false;
		dirty = false;
	}

	/** True if the user edited the field since showPlaceholder(). */
	public boolean isDirty() { return dirty; }

	/** The text currently typed (only meaningful when isDirty()). */
	public String typed() { return new String(getPassword()); }
}
