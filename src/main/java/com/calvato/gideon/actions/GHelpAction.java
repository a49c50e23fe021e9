/*
 * One class serves two help items, told apart by the action code given at construction. One code
 * opens HOME_URL through GLinkOpener, and the other saves a diagnostics archive to a file the user
 * picks. The action is always enabled.
 */
package com.calvato.gideon.actions;

import com.calvato.gcore.GDiagnostics;
import com.calvato.gideon.core.GLinkOpener;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.core.GValidationInterface;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Controller for Help.
 * 
 */

public class GHelpAction extends GUIAction implements GValidationInterface {

	public static final String HOME_URL = "https://www.vendor.example/relaysftp.html";

	public GHelpAction(String name, int actionCode) {
		super(name, actionCode);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Any other action code does nothing.
		switch (getGideonActionCode()) {
		case 26:
			GLinkOpener.shared().openUrl(HOME_URL);
			break;
		case 56:
			exportDiagnostics();
			break;
		}
	}

	private void exportDiagnostics() {
		JFileChooser fc = new JFileChooser();
		// The suggested name only pre-fills the dialog; the user may choose any path.
		fc.setSelectedFile(new File("RelaySFTP-diagnostics.zip"));
		// Cancelling or closing the save dialog ends the export without writing anything.
		if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		try {
			GDiagnostics.exportTo(fc.getSelectedFile());
			JOptionPane.showMessageDialog(null,
					GLocalized.DIAGNOSTICS_SAVED + "\n" + fc.getSelectedFile().getAbsolutePath());
		} catch (IOException ex) {
			// A write failure is shown to the user with the exception message instead of being
			// thrown on.
			JOptionPane.showMessageDialog(null, GLocalized.DIAGNOSTICS_FAILED + " " + ex.getMessage());
		}
	}

	@Override
	public boolean validateItem() {
		return true;
	}

}
