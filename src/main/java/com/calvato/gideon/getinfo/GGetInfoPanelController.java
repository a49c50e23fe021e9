/*
 * Builds a two-column grid of file properties once in the constructor and fills it from a
 * GFileItem in populateForFile. Each row puts a right-aligned bold title in column 0 and a value
 * component in column 1. The location and original rows use wrapping, read-only text areas so that
 * long paths can span several lines. Titles get their GLocalized text after layout, and
 * populateForFile writes "--" for most values that are missing or do not apply.
 */
package com.calvato.gideon.getinfo;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.core.GGideonPanelController;
import com.calvato.gideon.core.GLocalized;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class GGetInfoPanelController extends GGideonPanelController
{
    private JLabel typeField;
    private JLabel hostNameField;
    /**
     * A text area rather than a label so that line wrap can break a long path; it is made
     * non-opaque and read-only so it looks like the labels.
     */
    private JTextArea parentPathField;
    private JLabel sizeField;
    private JLabel dateModifiedField;
    private JLabel ownerField;
    private JLabel groupField;
    private JTextArea originalField;
    private JLabel typeTitle;
    private JLabel hostTitle;
    private JLabel locationTitle;
    private JLabel sizeTitle;
    private JLabel modifiedTitle;
    private JLabel ownerTitle;
    private JLabel groupTitle;
    private JLabel originalTitle;

    public GGetInfoPanelController()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 10));
        panel.setPreferredSize(new Dimension(288, 231));
        panel.setMinimumSize(new Dimension(288, 231));

        // Both fonts ask for Lucida Grande; where that family is missing, AWT falls back to a
        // default font.
        Font titleFont = new Font("Lucida Grande", Font.BOLD, 11);
        Font valueFont = new Font("Lucida Grande", Font.PLAIN, 11);

        // One GridBagConstraints is shared by every cell, so each row sets gridx, gridy, fill,
        // weightx and anchor again rather than rely on values left by the previous row.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 2, 4, 8);
        gbc.anchor = GridBagConstraints.NORTHEAST;

        int row = 0;

        // Type
        typeTitle = new JLabel("Type :");
        typeTitle.setFont(titleFont);
        typeTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0; gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(typeTitle, gbc);
        typeField = new JLabel();
        typeField.setFont(valueFont);
        gbc.gridx = 1; gbc.anchor = GridBagConstraints.NORTHWEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        panel.add(typeField, gbc);
        row++;

        // Host
        hostTitle = new JLabel("Host :");
        hostTitle.setFont(titleFont);
        hostTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0; gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(hostTitle, gbc);
        hostNameField = new JLabel();
        hostNameField.setFont(valueFont);
        gbc.gridx = 1; gbc.anchor = GridBagConstraints.NORTHWEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        panel.add(hostNameField, gbc);
        row++;

        // Location
        locationTitle = new JLabel("Location :");
        locationTitle.setFont(titleFont);
        locationTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0; gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(locationTitle, gbc);
        parentPathField = new JTextArea();
        parentPathField.setFont(valueFont);
        parentPathField.setLineWrap(true);
        parentPathField.setOpaque(false);
        parentPathField.setEditable(false);
        // weighty 0.3 lets the location area take part of any extra height; it is reset to 0 right
        // after so the single-line rows below do not grow.
        gbc.gridx = 1; gbc.anchor = GridBagConstraints.NORTHWEST; gbc.fill = GridBagConstraints.BOTH; gbc.weightx = 1; gbc.weighty = 0.3;
        panel.add(parentPathField, gbc);
        gbc.weighty = 0;
        row++;

        // Size
        sizeTitle = new JLabel("Size :");
        sizeTitle.setFont(titleFont);
        sizeTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0; gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(sizeTitle, gbc);
        sizeField = new JLabel();
        sizeField.setFont(valueFont);
        gbc.gridx = 1; gbc.anchor = GridBagConstraints.NORTHWEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        panel.add(sizeField, gbc);
        row++;

        // Modified
        modifiedTitle = new JLabel("Modified :");
        modifiedTitle.setFont(titleFont);
        modifiedTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0; gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(modifiedTitle, gbc);
        dateModifiedField = new JLabel();
        dateModifiedField.setFont(valueFont);
        gbc.gridx = 1; gbc.anchor = GridBagConstraints.NORTHWEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        panel.add(dateModifiedField, gbc);
        row++;

        // Owner
        ownerTitle = new JLabel("Owner :");
        ownerTitle.setFont(titleFont);
        ownerTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0; gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(ownerTitle, gbc);
        ownerField = new JLabel();
        ownerField.setFont(valueFont);
        gbc.gridx = 1; gbc.anchor = GridBagConstraints.NORTHWEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        panel.add(ownerField, gbc);
        row++;

        // Group
        groupTitle = new JLabel("Group :");
        groupTitle.setFont(titleFont);
        groupTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0; gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(groupTitle, gbc);
        groupField = new JLabel();
        groupField.setFont(valueFont);
        gbc.gridx = 1; gbc.anchor = GridBagConstraints.NORTHWEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1;
        panel.add(groupField, gbc);
        row++;

        // Original
        originalTitle = new JLabel("Original :");
        originalTitle.setFont(titleFont);
        originalTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0; gbc.anchor = GridBagConstraints.NORTHEAST;
        panel.add(originalTitle, gbc);
        originalField = new JTextArea();
        originalField.setFont(valueFont);
        originalField.setEditable(false);
        originalField.setLineWrap(true);
        originalField.setOpaque(false);
        // GridBagLayout splits spare height by row weight, 0.3 for location against 1 here.
        // Example: 26 spare pixels give about 6 to location and 20 to original.
        gbc.gridx = 1; gbc.anchor = GridBagConstraints.NORTHWEST; gbc.fill = GridBagConstraints.BOTH; gbc.weightx = 1; gbc.weighty = 1;
        panel.add(originalField, gbc);

        // The English titles set when the labels were built are overwritten here, so the displayed
        // text comes from GLocalized.
        typeTitle.setText(GLocalized.GI_TYPE);
        hostTitle.setText(GLocalized.GI_HOST);
        locationTitle.setText(GLocalized.GI_LOCATION);
        sizeTitle.setText(GLocalized.GI_SIZE);
        modifiedTitle.setText(GLocalized.GI_MODIFIED);
        ownerTitle.setText(GLocalized.GI_OWNER);
        groupTitle.setText(GLocalized.GI_GROUP);
        originalTitle.setText(GLocalized.GI_ORIGINAL);

        this.setPanel(panel);
    }

    public void populateForFile(GFileItem fi)
    {
        GFileItem pFI = null;
        // fi must not be null; it is dereferenced before any check.
        String desc = fi.getHumanReadableDescription();

        if (desc != null)
        {
            // Packaged files get the package-type word after their description.
            if (fi.isPackagedFile())
            {
                typeField.setText(desc + " " + GLocalized.PACKAGETYPE);
            }
            else
            {
                // With a null description this branch is skipped and the type label keeps its
                // earlier text, which is empty on a new controller; the host label below works the
                // same way.
                typeField.setText(desc);
            }
        }

        String sN = fi.getServerName();

        if (sN != null)
        {
            hostNameField.setText(sN);
        }

        // The parent is fetched and null-tested in one step; an item without a parent shows "--"
        // as its location.
        if ((pFI = fi.getParentFileItem()) != null)
        {
            parentPathField.setText(pFI.getCompletePath());
        }
        else
        {
            parentPathField.setText("--");
        }
        // This check comes first, so an application on Mac OS X shows "--" without
        // getHumanReadableSize being called.
        if (fi.getIsApplication() == true && GLocalized.onMacOSX)
        {
            sizeField.setText("--");
        }
        else
        {
            // Directories, floppies, removable media and hard drives show "--"; only other items
            // show a size.
            if (fi.getIsDir() == true || fi.getIsFloppy() == true || fi.getIsRemovableMedia() == true || fi.getIsHardDrive() == true)
            {
                sizeField.setText("--");
            }
            else
            {
                sizeField.setText(fi.getHumanReadableSize());
            }
        }
        Date dms = fi.getDateModified();

        if (dms != null)
        {
            // Date.toString uses Java's fixed English pattern in the default time zone, not a
            // localized format.
            dateModifiedField.setText(dms.toString());
        }
        else
        {
            dateModifiedField.setText("--");
        }

        String own = fi.getOwner();

        if (own != null)
        {
            ownerField.setText(own);
        }
        else
        {
            ownerField.setText("--");
        }

        String gro = fi.getGroup();

        if (gro != null)
        {
            groupField.setText(gro);
        }
        else
        {
            groupField.setText("--");
        }
        // Only links fill the original field, with the linked name; every other item gets "--".
        if (fi.getIsLink() == true)
        {
            originalField.setText(fi.getLinkedName());
        }
        else
        {
            originalField.setText("--");
        }

    }
}
