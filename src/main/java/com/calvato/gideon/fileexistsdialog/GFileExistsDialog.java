package com.calvato.gideon.fileexistsdialog;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gja.GJobUserMessage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.DateFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Asks what to do when a transferred file already exists: Replace, Skip or Cancel, optionally for
 * every later collision of the job. Closing the dialog counts as Cancel.
 */
public class GFileExistsDialog
{
	private final JFrame gfeOwner;

	public GFileExistsDialog(JFrame owner)
	{
		gfeOwner = owner;
	}

	/** Shows the dialog modally and stores the answer in the message. */
	public void show(GJobUserMessage m)
	{
		JDialog dialog = new JDialog(gfeOwner, m.getActionTitleString() + " - " + GLocalized.FILEEXISTSTITLE, true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		int[] action = { GJobUserMessage.CANCEL_ACTION };

		JPanel text = new JPanel();
		text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
		text.add(new JLabel(GLocalized.FILEEXISTSBLURB1 + " \"" + m.getRemoteItem().getName() + "\" " + GLocalized.FILEEXISTSBLURB2));
		text.add(Box.createVerticalStrut(10));
		text.add(describe("Existing file:", m.getRemoteItem()));
		text.add(describe(GLocalized.FILEACTIONBLURB + " " + m.getActionFileString() + ":", m.getLocalItem()));

		JCheckBox applyToAll = new JCheckBox("Apply to all");
		applyToAll.setName("applyToAll");

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(applyToAll);
		buttons.add(button(dialog, "Replace", GJobUserMessage.REPLACE_ACTION, action));
		buttons.add(button(dialog, "Skip", GJobUserMessage.SKIP_ACTION, action));
		buttons.add(button(dialog, GLocalized.CANCELBUTTON, GJobUserMessage.CANCEL_ACTION, action));

		JPanel root = new JPanel(new BorderLayout(0, 10));
		root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		root.add(text, BorderLayout.CENTER);
		root.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(root);
		dialog.pack();
		dialog.setLocationRelativeTo(gfeOwner);
		dialog.setVisible(true);

		m.setAction(action[0]);
		m.setApplysToAll(applyToAll.isSelected());
		m.setUserThinking(false);
	}

	/** A button that records its action and closes the dialog; the unreadable-files dialog uses it too. */
	static JButton button(JDialog dialog, String label, int theAction, int[] action)
	{
		JButton b = new JButton(label);
		b.addActionListener(e -> {
			action[0] = theAction;
			dialog.dispose();
		});
		return b;
	}

	private static JPanel describe(String heading, GFileItem item)
	{
		JPanel p = new JPanel(new GridLayout(0, 1));
		p.setBorder(BorderFactory.createTitledBorder(heading));
		p.add(new JLabel(item.getName()));
		p.add(new JLabel(item.getHumanReadableSize()));
		p.add(new JLabel(item.getDateModified() == null ? "" : DateFormat.getDateTimeInstance().format(item.getDateModified())));
		return p;
	}
}
