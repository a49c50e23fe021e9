/*
 * Modal dialog for renaming a remote file. show fills the name, host, parent path and icon from a
 * GFileItem and then blocks until the dialog is hidden. OK rejects an empty or unchanged name, and
 * for any other name calls the browser interface's setName before hiding. Cancel only hides. The
 * same dialog can be shown again, because show overwrites every field and clears the icon panel
 * each time.
 */
package com.calvato.gideon.widgets;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;
import com.calvato.gideon.core.GLocalized;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Gideon rename panel
 *
 */
public class GRenamePanel extends JDialog implements ActionListener {

    private JButton ok, cancel;
    private JTextArea parentPathField;
    private JLabel hostnameField;
    private JPanel fileImageView;
    private JTextField filenameField;

    private GBrowserPanelCommandInterface cmdBrw;
    private GFileItem cmdFile;

    public GRenamePanel(Frame owner) {
    	
        // The final true makes the dialog modal, so setVisible(true) in show does not return until
        // onOK or onCancel hides it.
        super(owner, GLocalized.RENAMING, true);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        // Fixes the panel's preferred size at 383x150, and pack sizes the dialog from it.
        panel.setPreferredSize(new Dimension(383, 150));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 4, 2, 4);

        /* File icon preview area (left side, 3 rows tall) */
        fileImageView = new JPanel();
        fileImageView.setOpaque(false);
        fileImageView.setPreferredSize(new Dimension(70, 69));
        gbc.gridx = 0; gbc.gridy = 0;
        // A gridheight of 3 lets the icon span rows 0 to 2 beside the right-hand column; gbc is
        // reused for every add, so gridheight is set back to 1 before the next row.
        gbc.gridheight = 3;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(fileImageView, gbc);

        /* Row 0: filename field */
        gbc.gridheight = 1;
        filenameField = new JTextField("filename");
        gbc.gridx = 1; gbc.gridy = 0;
        // The filename field spans columns 1 and 2, and gridwidth goes back to 1 so that each
        // later label and value get their own column.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        panel.add(filenameField, gbc);

        /* Row 1: Host */
        gbc.gridwidth = 1;
        JLabel hostLabel = new JLabel("Host :");
        hostLabel.setFont(new Font("Lucida Grande", Font.BOLD, 12));
        hostLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 1; gbc.gridy = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        panel.add(hostLabel, gbc);

        hostnameField = new JLabel("hostname");
        hostnameField.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
        hostnameField.setHorizontalAlignment(SwingConstants.LEFT);
        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        panel.add(hostnameField, gbc);

        /* Row 2: Parent */
        JLabel parentLabel = new JLabel("Parent :");
        parentLabel.setFont(new Font("Lucida Grande", Font.BOLD, 12));
        parentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 1; gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        panel.add(parentLabel, gbc);

        parentPathField = new JTextArea();
        parentPathField.setEditable(false);
        parentPathField.setLineWrap(true);
        parentPathField.setWrapStyleWord(true);
        parentPathField.setOpaque(false);
        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        // Only the parent path gets vertical weight, so a long wrapped path takes the extra
        // height; weighty is reset so the button row does not grow too.
        gbc.weighty = 1.0;
        panel.add(parentPathField, gbc);
        gbc.weighty = 0.0;

        /* Button row */
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        cancel = new JButton("Cancel");
        ok = new JButton("OK");
        buttonPanel.add(cancel);
        buttonPanel.add(ok);
        gbc.gridx = 0; gbc.gridy = 3;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        panel.add(buttonPanel, gbc);

        this.setContentPane(panel);

        ok.addActionListener(_ -> onOK());
        cancel.addActionListener(_ -> onCancel());

        setResizable(false);
        pack();
        setLocationRelativeTo(owner);
        // Makes Enter in the filename field trigger onOK.
        super.getRootPane().setDefaultButton(ok);
        // Closing the window disposes it without calling onCancel or the browser.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }


	@Override
	public void actionPerformed(ActionEvent e) {}

	/**
	 * Presents rename panel
	 *
	 * @param fi GFileItem file to rename
	 * @param brw GBrowserPanel Browser command interface
	 */
	public void show(GFileItem fi, GBrowserPanelCommandInterface brw) {

		cmdBrw = brw;
		cmdFile = fi;

		// Fields are refilled on every call, and removeAll below ensures that only the current
		// file's icon is shown.
		filenameField.setText(fi.getName());
		hostnameField.setText(fi.getServerName());
		parentPathField.setText(fi.getParentFileItem().getCompletePath());

		ImageIcon iImage = fi.getInfoIcon();

		fileImageView.removeAll();
		fileImageView.add(new JLabel(iImage,SwingConstants.RIGHT));

		// Blocks here because the dialog is modal.
		this.setVisible(true);
	}

	public void onOK() {

		String result = filenameField.getText();

		/* Validate input */
		if (result.compareTo("") == 0 || result.length() == 0) {
			System.out.println("fix name");
			return;
		} else if (result.compareTo(cmdFile.getName()) == 0) {
			System.out.println("fix name");
			return;
		}

		/* Send to Browser */
		if (cmdBrw == null) {
			// show must have set cmdBrw before OK is pressed.
			throw(new NullPointerException("GRenamePanel : - onOK() - Browser was null"));
		}

		// The new name and the original file item go to the browser, which carries out the rename.
		cmdBrw.setName(result, cmdFile,null);

		// Hiding the dialog releases the blocked setVisible call in show.
		this.setVisible(false);

	}

	public void onCancel() {

		// Cancel sends nothing to the browser; the entered text stays in the field until the next
		// show replaces it.
		this.setVisible(false);

	}
}
