package com.calvato.gideon.fileexistsdialog;

import com.calvato.gideon.core.GLocalized;
import com.calvato.gja.GJobUserMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * Lists the items a download cannot read and asks whether to skip them or cancel the job.
 * Closing the dialog counts as Cancel.
 */
public final class GUnreadableFilesDialog
{
	private GUnreadableFilesDialog() { }

	/** Shows the dialog modally and stores the answer in the message. */
	public static void showDialog(JFrame owner, GJobUserMessage m)
	{
		JDialog dialog = new JDialog(owner, "Unreadable Files", true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		int[] action = { GJobUserMessage.CANCEL_ACTION };

		JScrollPane list = new JScrollPane(new JList<>(m.getProblemPaths().toArray(new String[0])));
		list.setPreferredSize(new Dimension(460, 160));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(GFileExistsDialog.button(dialog, "Skip", GJobUserMessage.SKIP_ACTION, action));
		buttons.add(GFileExistsDialog.button(dialog, GLocalized.CANCELBUTTON, GJobUserMessage.CANCEL_ACTION, action));

		JPanel root = new JPanel(new BorderLayout(0, 10));
		root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		root.add(new JLabel("You do not have permission to read these items:"), BorderLayout.NORTH);
		root.add(list, BorderLayout.CENTER);
		root.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(root);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);

		m.setAction(action[0]);
		m.setUserThinking(false);
	}
}
