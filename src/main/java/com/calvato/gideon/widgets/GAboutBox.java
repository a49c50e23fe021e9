package com.calvato.gideon.widgets;

import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GAboutBox extends GFrame implements ActionListener {

	public GAboutBox(GFrameManager fm) {

		super(fm);

		JPanel masterPanel = new JPanel();
		// Y_AXIS stacks the children top to bottom, and each label sets CENTER_ALIGNMENT so that
		// they all line up on the same horizontal centre.
		masterPanel.setLayout(new BoxLayout(masterPanel, BoxLayout.Y_AXIS));
		masterPanel.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));

		/* Logo */
		if (GLocalized.RELAYICON != null) {
			// The image is scaled to 128x128 whatever its aspect ratio; when RELAYICON is null,
			// both the logo and its 12-pixel gap are skipped.
			Image scaled = GLocalized.RELAYICON.getImage()
					.getScaledInstance(128, 128, Image.SCALE_SMOOTH);
			JLabel logoLabel = new JLabel(new ImageIcon(scaled));
			logoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			masterPanel.add(logoLabel);
			masterPanel.add(Box.createVerticalStrut(12));
		}

		/* Title */
		JLabel titleLabel = new JLabel("RelaySFTP");
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN, 18f));
		titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		masterPanel.add(titleLabel);
		masterPanel.add(Box.createVerticalStrut(4));

		/* Version */
		JLabel versionLabel = new JLabel(GLocalized.VERSION);
		versionLabel.setFont(versionLabel.getFont().deriveFont(Font.PLAIN, 11f));
		versionLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		masterPanel.add(versionLabel);
		masterPanel.add(Box.createVerticalStrut(12));

		/* Copyright */
		JLabel copyrightLabel = new JLabel(GLocalized.COPYRIGHT);
		copyrightLabel.setFont(copyrightLabel.getFont().deriveFont(Font.PLAIN, 10f));
		copyrightLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		masterPanel.add(copyrightLabel);

		this.setContentPane(masterPanel);
		// pack has to run after every label is added so that the frame fits them;
		// setLocationRelativeTo(null) then centres that packed size.
		this.pack();
		this.setLocationRelativeTo(null);
		this.setResizable(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

}
