/*
 * Builds the FTP tab of the preferences window, where a proxy type is picked from a combo and the
 * host, port, user and password fields are switched on or off to suit that type. Changing the
 * combo runs updateForType, which reads the usesServer, usesUser and usesPassword flags of the
 * selected type and sets the fields to match. open() loads GProxyConfig and two GSFTPPreferences
 * flags into the controls, then calls updateForType. save() writes them back, storing the password
 * only when a new one was typed.
 */
package com.calvato.gideon.preferences;

import com.calvato.gcore.GFtpFirewallType;
import com.calvato.gcore.GFtpFirewallTypes;
import com.calvato.gcore.GProxyConfig;
import com.calvato.gideon.core.GGideonPanelController;
import com.calvato.gideon.core.GLocalized;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * FTP proxy preferences: a proxy-type combo plus value fields that enable only
 * as the selected type needs them, and the BM_NOPASSIVE and PG_KEEPALIVE
 * options.
 */
public class GFTPPreferencePanelController extends GGideonPanelController
{
	/**
	 * The choices are fixed when the panel is built, as an array copied from
	 * GFtpFirewallTypes.list(). The renderer below shows each type's label() in place of its
	 * toString().
	 */
	private final JComboBox<GFtpFirewallType> typeCombo = new JComboBox<>(
	    GFtpFirewallTypes.list().toArray(new GFtpFirewallType[0]));
	/**
	 * Shows the selected type's description. updateForType wraps it in HTML so the label wraps its
	 * text instead of growing wider.
	 */
	private final JLabel description;
	private final JTextField host, port, user;
	/**
	 * Can show a placeholder for a stored password. The isDirty and typed methods tell save()
	 * whether the user entered a new one.
	 */
	private final GSecretField password;
	/**
	 * A muted "(unused)" hint next to the password field. It is shown only when a real proxy type
	 * is chosen whose protocol takes no password.
	 */
	private final JLabel passwordUnused;
	private final JCheckBox dontUsePASV;
	private final JCheckBox keepAlive;

	public GFTPPreferencePanelController()
	{
		typeCombo.setName("ftpProxyTypeCombo");
		typeCombo.setRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value,
			    int index, boolean sel, boolean focus)
			{
				// The super call sets up colours, selection and a default text. For
				// GFtpFirewallType values the text is then replaced with label(); any other value
				// keeps the default text.
				super.getListCellRendererComponent(list, value, index, sel, focus);

				if (value instanceof GFtpFirewallType t) {
					setText(t.label());
				}

				return this;
			}
		});
		description = PrefUI.mutedLabel("");
		description.setName("ftpProxyDescription");
		description.setAlignmentX(Component.LEFT_ALIGNMENT);
		host = PrefUI.named(new JTextField(16), "ftpProxyHost");
		port = PrefUI.named(new JTextField(5), "ftpProxyPort");
		user = PrefUI.named(new JTextField(16), "ftpProxyUser");
		password = PrefUI.named(new GSecretField(), "ftpProxyPassword");
		passwordUnused = PrefUI.mutedLabel("(unused)");
		passwordUnused.setName("ftpProxyPasswordUnused");
		dontUsePASV = new JCheckBox(GLocalized.BM_NOPASSIVE);
		dontUsePASV.setName("ftpDontUsePASV");
		keepAlive = new JCheckBox(GLocalized.PG_KEEPALIVE);
		keepAlive.setName("ftpKeepAlive");

		JPanel proxyForm = new JPanel(new GridBagLayout());
		proxyForm.setBorder(javax.swing.BorderFactory.createTitledBorder("FTP Firewall Proxy"));
		int row = 0;
		PrefUI.addRow(proxyForm, row++, "Proxy Server Type:", typeCombo);
		PrefUI.addFullWidth(proxyForm, row++, description);
		PrefUI.addRow(proxyForm, row++, "Proxy Server:", host);
		PrefUI.addRow(proxyForm, row++, "Proxy Port:", port);
		PrefUI.addRow(proxyForm, row++, "Proxy User Name:", user);
		PrefUI.addRow(proxyForm, row++, "Proxy Password:", PrefUI.fieldWithHint(password, passwordUnused));

		JPanel options = new JPanel();
		options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
		options.add(dontUsePASV);
		options.add(Box.createVerticalStrut(2));
		options.add(keepAlive);

		JPanel north = new JPanel();
		north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
		proxyForm.setAlignmentX(Component.LEFT_ALIGNMENT);
		options.setAlignmentX(Component.LEFT_ALIGNMENT);
		north.add(proxyForm);
		north.add(Box.createVerticalStrut(8));
		north.add(options);

		// The listener is added after every field is built, because updateForType touches all of
		// them.
		typeCombo.addActionListener(e -> updateForType());

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(8, 15, 10, 15));
		panel.setPreferredSize(new Dimension(420, 280));
		panel.add(north, BorderLayout.NORTH);
		setPanel(panel);
	}

	/** Enable exactly the fields the selected proxy type needs. */
	void updateForType()
	{
		GFtpFirewallType t = selectedType();
		// The width of 380px keeps the text inside the 420-pixel preferred panel width minus its
		// 15-pixel side borders.
		description.setText("<html><body style='width:380px'>" + t.description() + "</body></html>");
		host.setEnabled(t.usesServer());
		port.setEnabled(t.usesServer());
		user.setEnabled(t.usesUser());
		password.setEnabled(t.usesPassword());
		// For example, a type that uses a server and a user but no password shows the hint beside
		// the disabled password field. The none type hides the hint, because there is nothing to
		// explain.
		passwordUnused.setVisible(!t.isNone() && !t.usesPassword());
	}

	GFtpFirewallType selectedType()
	{
		// The cast is safe because the combo is built only from GFtpFirewallType values.
		return (GFtpFirewallType)typeCombo.getSelectedItem();
	}

	public void open()
	{
		typeCombo.setSelectedItem(GProxyConfig.getType());
		host.setText(GProxyConfig.getHost());
		// A stored port of 0 or below is shown as an empty field, not as "0".
		port.setText(GProxyConfig.getPort() > 0 ? String.valueOf(GProxyConfig.getPort()) : "");
		user.setText(GProxyConfig.getUser());
		password.showPlaceholder(GProxyConfig.hasPassword());

		dontUsePASV.setSelected(GSFTPPreferences.dontUsePASV());
		keepAlive.setSelected(GSFTPPreferences.serverKeepAliveOn());
		// The explicit call makes sure the enabled states and the description match the loaded
		// type, whether or not the combo fired an event.
		updateForType();
	}

	public void save()
	{
		GProxyConfig.setType(selectedType());
		// Host and user are trimmed, so stray spaces typed around them are not stored.
		GProxyConfig.setHost(host.getText().trim());
		GProxyConfig.setPort(PrefUI.parsePort(port.getText()));
		GProxyConfig.setUser(user.getText().trim());
		// Only store the password if the user typed a new one; an untouched
		// placeholder must not overwrite a stored password.
		if (password.isDirty()) {
			GProxyConfig.setPassword(password.typed());
		}

		// These two options are kept in GSFTPPreferences, the same store the SFTP and General tabs
		// use, not in GProxyConfig.
		GSFTPPreferences.setDontUsePASV(dontUsePASV.isSelected());
		GSFTPPreferences.setServerKeepAliveOn(keepAlive.isSelected());
	}
}
