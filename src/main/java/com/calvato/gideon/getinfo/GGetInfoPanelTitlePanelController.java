/*
 * Builds the header of the info view: an icon area on the left and, on the right, the file name
 * above its wrapping full path. Both are filled from a GFileItem in populateForFile.
 */
package com.calvato.gideon.getinfo;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.core.GGideonPanelController;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class GGetInfoPanelTitlePanelController extends GGideonPanelController
{
    private JLabel fileNameField;
    private JPanel imageView;
    private JTextArea filePathField;

    public GGetInfoPanelTitlePanelController()
    {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(1, 10, 0, 0));
        panel.setPreferredSize(new Dimension(320, 77));
        panel.setMinimumSize(new Dimension(320, 77));

        // Image view (left)
        imageView = new JPanel();
        imageView.setOpaque(false);
        imageView.setFocusable(false);
        // A fixed 75 by 67 area holds the icon's space even before an icon is added.
        imageView.setPreferredSize(new Dimension(75, 67));

        // Filename + path (right)
        JPanel rightPanel = new JPanel(new BorderLayout(0, 2));

        fileNameField = new JLabel("Filename");
        rightPanel.add(fileNameField, BorderLayout.NORTH);

        filePathField = new JTextArea();
        filePathField.setFont(new Font("Lucida Grande", Font.PLAIN, 11));
        filePathField.setEditable(false);
        filePathField.setLineWrap(true);
        filePathField.setOpaque(false);
        rightPanel.add(filePathField, BorderLayout.CENTER);

        panel.add(imageView, BorderLayout.WEST);
        panel.add(rightPanel, BorderLayout.CENTER);
        this.setPanel(panel);
    }

    public void populateForFile(GFileItem fi)
    {
        // fi must not be null. The name goes in a plain label and the full path in a read-only,
        // wrapping area so long paths can break across lines.
        this.fileNameField.setText(fi.getName());
        this.filePathField.setText(fi.getCompletePath());

        ImageIcon iImage = fi.getInfoIcon();
        // imageView keeps JPanel's default FlowLayout, which centers the label in it; each call
        // adds one more label.
        imageView.add(new JLabel(iImage, SwingConstants.CENTER));
    }

}
