package com.calvato.gideon.preferences;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Layout helpers shared by the preference panels.
 */
final class PrefUI {

	private PrefUI() { }

	/** A label in the muted colour of disabled text. */
	static JLabel mutedLabel(String text) {
		JLabel label = new JLabel(text);
		label.setForeground(UIManager.getColor("Label.disabledForeground"));
		return label;
	}

	/** A muted note that wraps at the given width in pixels. */
	static JLabel mutedWrappedNote(String text, int width) {
		JLabel label = mutedLabel("<html><body style='width:" + width + "px'>" + text + "</body></html>");
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		return label;
	}

	/** Sets the component's name and returns it. */
	static <T extends Component> T named(T component, String name) {
		component.setName(name);
		return component;
	}

	/** Label right-aligned in column 0, field left-aligned in column 1. */
	static void addRow(JPanel form, int row, String labelText, JComponent field) {
		JLabel label = new JLabel(labelText);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		GridBagConstraints gbc = constraints(0, row);
		gbc.anchor = GridBagConstraints.EAST;
		form.add(label, gbc);

		gbc = constraints(1, row);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		form.add(field, gbc);
	}

	/** A component spanning both columns. */
	static void addFullWidth(JPanel form, int row, JComponent component) {
		GridBagConstraints gbc = constraints(0, row);
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		form.add(component, gbc);
	}

	/** The field with its hint beside it. */
	static JComponent fieldWithHint(JComponent field, JLabel hint) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.add(field);
		p.add(javax.swing.Box.createHorizontalStrut(6));
		p.add(hint);
		return p;
	}

	/** The port typed, or 0 when it is blank, not a number or outside 1-65535. */
	static int parsePort(String text) {
		try {
			int port = Integer.parseInt(text == null ? "" : text.trim());
			return (port >= 1 && port <= 65535) ? port : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static GridBagConstraints constraints(int x, int y) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.insets = new Insets(3, 5, 3, 5);
		return gbc;
	}
}
