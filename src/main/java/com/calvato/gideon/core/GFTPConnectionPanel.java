/*
 * Builds a Swing form with five labelled rows (hostname, username, password, remote path, port)
 * and copies values between those fields and a bookmark. populateFromBookmark fills the fields,
 * showing null text and a zero port as blanks. applyToBookmark does the reverse: it splits a
 * "user@host" hostname, stores blanks as null and stamps the panel's protocol constant. The
 * protocol given at construction never changes, and it also chooses the card name.
 */
package com.calvato.gideon.core;

import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Shared FTP-family protocol panel for FTP, SFTP, and FTPS.
 * <p>
 * <p>Fields: Hostname, Username, Password, Remote Path, Port.</p>
 * <p>The protocol constant distinguishes FTP, SFTP, and FTPS.</p>
 */
public class GFTPConnectionPanel implements GConnectionPanelInterface {
	/**
	 * Fixed at construction; getCardName maps it to a name and applyToBookmark writes it into
	 * every bookmark it fills.
	 */
	private final int protocol;
	private final JPanel panel;
	private final JTextField hostnameField;
	private final JTextField usernameField;
	private final JPasswordField passwordField;
	private final JTextField folderField;
	private final JTextField portField;


	/**
	 * Constructor
	 *
	 * @param protocol <code>int</code> protocol constant
	 */
	public GFTPConnectionPanel(int protocol) {
		this.protocol = protocol;
		this.panel = new JPanel(new BorderLayout());

		final JPanel form = new JPanel(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		// One GridBagConstraints object is reused for every cell, so each add sets gridx, gridy,
		// fill and weightx again rather than relying on the previous cell's values.
		gbc.insets = new Insets(5, 5, 5, 5);

		// Row 0: Hostname
		final JLabel hostnameLabel = new JLabel(GLocalized.LP_HOSTNAME);
		hostnameLabel.setHorizontalAlignment(JLabel.RIGHT);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		// Labels take no extra width, so column 1 (weightx 1, horizontal fill) absorbs all
		// resizing.
		gbc.weightx = 0;
		form.add(hostnameLabel, gbc);

		this.hostnameField = new JTextField();
		this.hostnameField.setName("hostnameField");
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		form.add(this.hostnameField, gbc);

		// Row 1: Username
		final JLabel usernameLabel = new JLabel(GLocalized.LP_USERNAME);
		usernameLabel.setHorizontalAlignment(JLabel.RIGHT);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		form.add(usernameLabel, gbc);

		this.usernameField = new JTextField();
		this.usernameField.setName("usernameField");
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		form.add(this.usernameField, gbc);

		// Row 2: Password
		final JLabel passwordLabel = new JLabel(GLocalized.LP_PASSWORD);
		passwordLabel.setHorizontalAlignment(JLabel.RIGHT);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		form.add(passwordLabel, gbc);

		this.passwordField = new JPasswordField();
		this.passwordField.setName("passwordField");
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		form.add(this.passwordField, gbc);

		// Row 3: Remote Path
		final JLabel folderLabel = new JLabel(GLocalized.LP_REMOTEPATH);
		folderLabel.setHorizontalAlignment(JLabel.RIGHT);
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		form.add(folderLabel, gbc);

		this.folderField = new JTextField();
		this.folderField.setName("folderField");
		this.folderField.setToolTipText("The folder this bookmark opens. "
			+ "Use different remote paths to keep multiple bookmarks for the same host distinct.");
		gbc.gridx = 1;
		gbc.gridy = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		form.add(this.folderField, gbc);

		// Row 4: Port
		final JLabel portLabel = new JLabel(GLocalized.LP_PORT);
		portLabel.setHorizontalAlignment(JLabel.RIGHT);
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		form.add(portLabel, gbc);

		this.portField = new JTextField();
		this.portField.setName("portField");
		// Fixes the width at 66 pixels and keeps the default height. With fill NONE and the WEST
		// anchor below, the port box stays narrow and left-aligned instead of stretching like the
		// other fields.
		this.portField.setPreferredSize(new Dimension(66, this.portField.getPreferredSize().height));
		gbc.gridx = 1;
		gbc.gridy = 4;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		form.add(this.portField, gbc);

		// Placing the form at NORTH keeps it at its preferred height at the top, rather than
		// spreading the rows over the panel's full height.
		this.panel.add(form, BorderLayout.NORTH);
	}

	@Override
	public JPanel getPanel() {
		return this.panel;
	}

	@Override
	public int getProtocolConstant() {
		return this.protocol;
	}

	@Override
	public String getCardName() {
		// Protocol constants: 1 = SFTP, 3 = FTPS, anything else = FTP
		switch (this.protocol) {
			// For example, protocol 1 gives the card "SFTP", 3 gives "FTPS", and 0, 2 or any other
			// value falls through to "FTP".
			case 1:
				return "SFTP";
			case 3:
				return "FTPS";
			default:
				return "FTP";
		}
	}

	@Override
	public void populateFromBookmark(GBookmark bm) {
		// A null bookmark leaves every field holding whatever text it already had.
		if (bm == null) {
			return;
		}

		this.hostnameField.setText(bm.getHostname() != null ? bm.getHostname() : "");
		this.usernameField.setText(bm.getUsername() != null ? bm.getUsername() : "");

		// Password as stored for this bookmark
		final String password = GBookmarkManager.getPassword(bm);
		this.passwordField.setText(password != null ? password : "");

		// The bookmark's stored remote folder (homePath); may be blank.
		this.folderField.setText(bm.getHomePath() != null ? bm.getHomePath() : "");

		// A port of 0 is shown as an empty field, which applyToBookmark reads back as 0.
		this.portField.setText(bm.getPort() != 0 ? Integer.toString(bm.getPort()) : "");
	}

	@Override
	public void applyToBookmark(GBookmark bm) {
		String hostname = this.hostnameField.getText();
		String username = this.usernameField.getText();
		// getPassword returns a char array, which is turned into a String here so it can be tested
		// for emptiness and stored.
		final String password = new String(this.passwordField.getPassword());
		final String folder = this.folderField.getText();
		final String portString = this.portField.getText();

		// Parse username from hostname if present (format: "user@host")
		if (hostname.contains("@")) {
			// The limit of 2 splits only at the first "@". For example, "user@a@b" gives username
			// "user" and hostname "a@b", replacing whatever the username field held.
			final String[] parts = hostname.split("@", 2);
			if (parts.length == 2) {
				username = parts[0];
				hostname = parts[1];
			}
		}

		// The port is parsed before any setter runs, so text that Integer.parseInt rejects, such
		// as "21a" or " 21", throws NumberFormatException and leaves the bookmark unchanged.
		final int port = portString.isEmpty() ? 0 : Integer.parseInt(portString);

		// Empty strings are stored as null, matching the null-to-blank mapping in
		// populateFromBookmark. So "@host" ends with a null username.
		bm.setHostname(hostname.isEmpty() ? null : hostname);
		bm.setUsername(username.isEmpty() ? null : username);
		GBookmarkManager.setPassword(bm, password.isEmpty() ? null : password);
		bm.setHomePath(folder.isEmpty() ? null : folder);
		bm.setPort(port);
		// The protocol is stamped last, so the bookmark always takes this panel's protocol,
		// whatever it held before.
		bm.setProtocol(this.protocol);
	}
}
