/*
 * Edits the default local home folder, which is kept in GSFTPPreferences. The folder is shown in a
 * read-only text field that only the Set button can change, through the inherited getFolderPath
 * chooser. open() loads the stored folder into the field. save() writes the field back only when
 * it is not empty.
 */
package com.calvato.gideon.preferences;

import com.calvato.gideon.core.GGideonPanelController;
import com.calvato.gideon.core.GLocalized;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GGeneralPreferencePanelController extends GGideonPanelController implements ActionListener
{
	private JButton choose;
	private JTextField bean2;

	public GGeneralPreferencePanelController()
	{
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(8, 15, 10, 15));
		panel.setPreferredSize(new Dimension(420, 170));

		// Default local home folder section with a titled group box.
		JPanel defaultHomeBox = new JPanel(new BorderLayout(0, 4));
		defaultHomeBox.setBorder(BorderFactory.createTitledBorder(GLocalized.PG_DEFAULTLOCALHOME));
		bean2 = new JTextField();
		// The field is neither editable nor focusable, so a path can only arrive through the
		// chooser.
		bean2.setEditable(false);
		bean2.setFocusable(false);
		choose = new JButton(GLocalized.BM_SETLOCALHOME);
		JPanel browseRow = new JPanel(new BorderLayout(8, 0));
		browseRow.setBorder(BorderFactory.createEmptyBorder(4, 10, 8, 10));
		browseRow.add(bean2, BorderLayout.CENTER);
		browseRow.add(choose, BorderLayout.EAST);
		defaultHomeBox.add(browseRow, BorderLayout.NORTH);
		panel.add(defaultHomeBox, BorderLayout.NORTH);

		choose.addActionListener(this);
		setPanel(panel);
	}

	public void open()
	{
		bean2.setText(GSFTPPreferences.defaultLocalHomeFolder());
	}

	public void save()
	{
		String path = bean2.getText();
		// An empty field leaves the stored folder as it is rather than clearing it.
		if (path.length() != 0) {
			GSFTPPreferences.setDefaultLocalHomeFolder(path);
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		String dirPath = getFolderPath();
		// A null result means the chooser gave no folder, so the field keeps its current path.
		if (dirPath != null) {
			bean2.setText(dirPath);			
		}
	}

}
