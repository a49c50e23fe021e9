/*
 * Builds a Swing form for SOCKS 5 proxy settings and moves values between it and GProxyConfig. The
 * constructor lays out a checkbox, four labelled fields and a note, then hands the panel to the
 * base controller. open loads current values into the fields, and save writes them back. save
 * relies on open having run first, because the password field's dirty flag only means "edited
 * since load" after showPlaceholder resets it.
 */
package com.calvato.gideon.preferences;

import com.calvato.gcore.GProxyConfig;
import com.calvato.gideon.core.GGideonPanelController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * SOCKS 5 proxy preferences panel.
 */
public class GSocksPreferencePanelController extends GGideonPanelController {

	/**
	 * The checkbox state alone decides whether the four fields below are editable.
	 */
	private final JCheckBox enabled = new JCheckBox("Use a SOCKS 5 proxy server");
	private final JTextField host;
	private final JTextField port;
	private final JTextField user;
	private final GSecretField password;

	public GSocksPreferencePanelController() {
		enabled.setName("socksEnabled");
		host = PrefUI.named(new JTextField(16), "socksHost");
		port = PrefUI.named(new JTextField(5), "socksPort");
		user = PrefUI.named(new JTextField(16), "socksUser");
		password = PrefUI.named(new GSecretField(), "socksPassword");

		// Rows are placed in the order added, with row++ giving each label and field pair the next
		// grid row.
		JPanel form = new JPanel(new GridBagLayout());
		int row = 0;
		PrefUI.addRow(form, row++, "Proxy Server:", host);
		PrefUI.addRow(form, row++, "Proxy Port:", port);
		PrefUI.addRow(form, row++, "Proxy User Name:", user);
		PrefUI.addRow(form, row++, "Proxy Password:", password);

		// Each click re-applies enablement so the fields follow the checkbox immediately, not only
		// on the next open.
		enabled.addActionListener(e -> updateEnablement());

		JPanel north = new JPanel();
		north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
		enabled.setAlignmentX(Component.LEFT_ALIGNMENT);
		form.setAlignmentX(Component.LEFT_ALIGNMENT);
		north.add(enabled);
		north.add(Box.createVerticalStrut(6));
		north.add(form);
		north.add(Box.createVerticalStrut(8));
		north.add(PrefUI.mutedWrappedNote(
				"\u24d8 HTTP proxies (including S3) use your system's HTTP proxy settings, not the proxy above.", 380));

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(8, 15, 10, 15));
		panel.setPreferredSize(new Dimension(420, 210));
		panel.add(north, BorderLayout.NORTH);
		setPanel(panel);
	}

	/**
	 * All four inputs follow the checkbox together; disabling them leaves their text untouched, so
	 * values are still saved by save.
	 */
	void updateEnablement() {
		boolean on = enabled.isSelected();
		host.setEnabled(on);
		port.setEnabled(on);
		user.setEnabled(on);
		password.setEnabled(on);
	}

	/**
	 * updateEnablement runs last, since setSelected does not fire the action listener and the
	 * fields would otherwise keep stale enablement.
	 */
	public void open() {
		enabled.setSelected(GProxyConfig.isSocksEnabled());
		host.setText(GProxyConfig.getSocksHost());
		// A port of 0 or less shows as an empty field rather than "0".
		port.setText(GProxyConfig.getSocksPort() > 0 ? String.valueOf(GProxyConfig.getSocksPort()) : "");
		user.setText(GProxyConfig.getSocksUser());
		password.showPlaceholder(GProxyConfig.hasSocksPassword());
		updateEnablement();
	}

	/**
	 * Host and user are trimmed before storing; the port text goes through PrefUI.parsePort
	 * instead of being stored as typed.
	 */
	public void save() {
		GProxyConfig.setSocksEnabled(enabled.isSelected());
		GProxyConfig.setSocksHost(host.getText().trim());
		GProxyConfig.setSocksPort(PrefUI.parsePort(port.getText()));
		GProxyConfig.setSocksUser(user.getText().trim());
		// only store the password when the user actually edited it
		if (password.isDirty()) {
			GProxyConfig.setSocksPassword(password.typed());
		}
	}
}
