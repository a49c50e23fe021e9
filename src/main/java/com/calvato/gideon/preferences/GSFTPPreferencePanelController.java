/*
 * Maps three SFTP checkboxes one-to-one onto GSFTPPreferences flags: default to SFTP, use exec,
 * and monitor remote changes. open() copies the stored flags into the boxes, and save() copies the
 * box states back. The same store also holds settings written by the FTP and General tabs, so each
 * tab touches only its own keys.
 */
package com.calvato.gideon.preferences;

import com.calvato.gideon.core.GGideonPanelController;
import com.calvato.gideon.core.GLocalized;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class GSFTPPreferencePanelController extends GGideonPanelController
{
	private JCheckBox sftpDefault;
	private JCheckBox useExec;
	private JCheckBox monitorRemote;

	public GSFTPPreferencePanelController()
	{
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(8, 15, 10, 15));
		panel.setPreferredSize(new Dimension(420, 150));

		JPanel checkboxPanel = new JPanel();
		checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.Y_AXIS));
		sftpDefault = new JCheckBox(GLocalized.PG_SFTPDEFAULT);
		// The tooltip says this turns on fast delete and fast listing over the SSH exec channel.
		// The box is stored as the useExec flag.
		useExec = new JCheckBox("Use faster methods where available");
		useExec.setToolTipText("Enables fast delete and fast listing via SSH exec channel");
		monitorRemote = new JCheckBox("Monitor remote directory for changes");
		monitorRemote.setToolTipText("Automatically refresh the remote pane when the current folder changes on the server");
		checkboxPanel.add(sftpDefault);
		checkboxPanel.add(Box.createVerticalStrut(2));
		checkboxPanel.add(useExec);
		checkboxPanel.add(Box.createVerticalStrut(2));
		checkboxPanel.add(monitorRemote);
		panel.add(checkboxPanel, BorderLayout.NORTH);

		setPanel(panel);
	}

	public void open()
	{
		sftpDefault.setSelected(GSFTPPreferences.defaultToSFTP());
		useExec.setSelected(GSFTPPreferences.useExec());
		monitorRemote.setSelected(GSFTPPreferences.monitorRemoteChangesOn());
	}

	public void save()
	{
		// Each flag is written from its box's current state, so clearing a box turns the feature
		// off in storage.
		GSFTPPreferences.setDefaultToSFTP(sftpDefault.isSelected());
		GSFTPPreferences.setUseExec(useExec.isSelected());
		GSFTPPreferences.setMonitorRemoteChangesOn(monitorRemote.isSelected());
	}

}
