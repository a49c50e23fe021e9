/*
 * Builds a Swing panel with a grid of owner, group and world read/write/execute checkboxes, octal
 * and symbolic readouts, an "apply to contained items" option and an Apply button. populateForFile
 * records a file item's starting numeric permission value and loads a working copy of its
 * permissions through setPermissions. Each checkbox click flips one flag in that copy, redraws
 * every widget from it, and enables Apply only while the copy's numeric value differs from the
 * starting one. Apply passes the copy and the contained-items flag to the delegate. A checkbox
 * click reaches tempPerms directly, so permissions must be loaded before the boxes are used.
 */
package com.calvato.gideon.permissions;

import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GPermissions;
import com.calvato.gideon.core.GGideonPanelController;
import com.calvato.gideon.core.GLocalized;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Acts as its own listener for all nine permission checkboxes and the Apply button, telling them
 * apart by event source.
 */
public class GPermissionSetterPanelController extends GGideonPanelController implements ActionListener
{
	private JButton							apply;
	private JLabel								octalValueField, symbolicField;
	private JCheckBox							or, ow, ox, gr, gw, gx, wr, ww, wx;
	private JCheckBox							applyToContained;
	/**
	 * Working copy edited by the checkbox clicks; it is what the delegate receives on Apply.
	 */
	private GPermissions					tempPerms;
	/**
	 * Baseline numeric value from the last populateForFile, compared against after each click to
	 * decide whether Apply is enabled.
	 */
	private int									originalValue				= 0;
	/**
	 * May be null; Apply then only disables its button.
	 */
	private GPermissionSetterDelegateInterface	gpsDelegate					= null;


	private JLabel								octalValueTitle, symbolicTitle;

	private JLabel								readTitle, writeTitle, executeTitle, ownerTitle, groupTitle, worldTitle;

	public GPermissionSetterPanelController (GPermissionSetterDelegateInterface delegate)
	{
		gpsDelegate = delegate;

		// The grid sits inside an outer panel with default constraints, so it stays centered at
		// its preferred size within the outer panel's fixed 284x255 size.
		JPanel inner = new JPanel(new GridBagLayout());
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints wgbc = new GridBagConstraints();
		wgbc.anchor = GridBagConstraints.CENTER;

		panel.add(inner, wgbc);

		panel.setPreferredSize(new Dimension(284, 255));
		panel.setMinimumSize(new Dimension(284, 255));

		//----------------------------------------------------------

		Font titleFont = new Font("Lucida Grande", Font.BOLD, 11);
		Font valueFont = new Font("Lucida Grande", Font.PLAIN, 11);

		// One constraints object is reused for every add; GridBagLayout keeps its own copy at each
		// add, so later edits to gbc do not move components already placed.
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.insets = new Insets(4, 4, 4, 4);

		//----------------------------------------------------------

		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;

		//----------------------------------------------------------

		gbc.gridx = 0;
		// Empty label fills column 0 of the header row above the row titles; the weights split
		// spare width 0.4 to the title column and 0.2 to each checkbox column.
		gbc.weightx = .4;
		inner.add(new JLabel(""), gbc);

		readTitle = new JLabel("Read");
		readTitle.setFont(valueFont);

		gbc.gridx = 1;
		gbc.weightx = .2;
		inner.add(readTitle, gbc);

		writeTitle = new JLabel("Write");
		writeTitle.setFont(valueFont);

		gbc.gridx = 2;
		gbc.weightx = .2;
		inner.add(writeTitle, gbc);

		//----------------------------------------------------------

		executeTitle = new JLabel("Execute");
		executeTitle.setFont(valueFont);

		gbc.gridx = 3;
		gbc.weightx = .2;
		inner.add(executeTitle, gbc);

		//----------------------------------------------------------

		gbc.gridy = 1;
		ownerTitle = new JLabel("Owner :");
		ownerTitle.setFont(valueFont);
		ownerTitle.setHorizontalAlignment(SwingConstants.RIGHT);

		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		inner.add(ownerTitle, gbc);

		or = new JCheckBox();
		or.setFocusable(false);
		or.setName("ownerRead");
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		inner.add(or, gbc);

		ow = new JCheckBox();
		ow.setFocusable(false);
		ow.setName("ownerWrite");
		gbc.gridx = 2;
		inner.add(ow, gbc);

		ox = new JCheckBox();
		ox.setFocusable(false);
		ox.setName("ownerExecute");
		gbc.gridx = 3;
		inner.add(ox, gbc);

		//----------------------------------------------------------

		gbc.gridy = 2;
		groupTitle = new JLabel("Group :");
		groupTitle.setFont(valueFont);
		groupTitle.setHorizontalAlignment(SwingConstants.RIGHT);

		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		inner.add(groupTitle, gbc);

		gr = new JCheckBox();
		gr.setFocusable(false);
		gr.setName("groupRead");
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		inner.add(gr, gbc);

		gw = new JCheckBox();
		gw.setFocusable(false);
		gw.setName("groupWrite");
		gbc.gridx = 2;
		inner.add(gw, gbc);

		gx = new JCheckBox();
		gx.setFocusable(false);
		gx.setName("groupExecute");
		gbc.gridx = 3;
		inner.add(gx, gbc);

		//----------------------------------------------------------

		gbc.gridy = 3;
		worldTitle = new JLabel("World :");
		worldTitle.setFont(valueFont);
		worldTitle.setHorizontalAlignment(SwingConstants.RIGHT);

		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		inner.add(worldTitle, gbc);

		wr = new JCheckBox();
		wr.setFocusable(false);
		wr.setName("worldRead");
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		inner.add(wr, gbc);

		ww = new JCheckBox();
		ww.setFocusable(false);
		ww.setName("worldWrite");
		gbc.gridx = 2;
		inner.add(ww, gbc);

		wx = new JCheckBox();
		wx.setFocusable(false);
		wx.setName("worldExecute");
		gbc.gridx = 3;
		inner.add(wx, gbc);

		//----------------------------------------------------------
		//----------------------------------------------------------

		gbc.gridy = 4;
		octalValueTitle = new JLabel("Octal Value :");
		octalValueTitle.setFont(titleFont);
		octalValueTitle.setHorizontalAlignment(SwingConstants.RIGHT);

		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		inner.add(octalValueTitle, gbc);

		octalValueField = new JLabel(" ");
		octalValueField.setFont(valueFont);

		gbc.gridx = 1;
		// Value spans columns 1 to 3 and stretches horizontally; width, fill and weight are reset
		// right after so later cells again take one column.
		gbc.gridwidth = 3;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		inner.add(octalValueField, gbc);

		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;

		//----------------------------------------------------------

		gbc.gridy = 5;
		symbolicTitle = new JLabel("Symbolic :");
		symbolicTitle.setFont(titleFont);
		symbolicTitle.setHorizontalAlignment(SwingConstants.RIGHT);

		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		inner.add(symbolicTitle, gbc);

		symbolicField = new JLabel(" ");
		symbolicField.setFont(valueFont);

		gbc.gridx = 1;
		gbc.gridwidth = 3;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		inner.add(symbolicField, gbc);

		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.0;

		//----------------------------------------------------------

		gbc.gridy = 6;
		// Not given a listener: toggling it never enables Apply, and its state is only read when
		// Apply is pressed.
		applyToContained = new JCheckBox("Apply to contained items");
		applyToContained.setName("applyToContained");

		gbc.gridx = 0;
		gbc.gridwidth = 4;
		gbc.anchor = GridBagConstraints.CENTER;
		inner.add(applyToContained, gbc);

		gbc.gridwidth = 1;

		//----------------------------------------------------------

		gbc.gridy = 7;

		apply = new JButton("Apply");
		apply.setName("applyPermissions");

		gbc.gridx = 0;
		gbc.gridwidth = 4;
		gbc.anchor = GridBagConstraints.CENTER;
		inner.add(apply, gbc);

		gbc.gridwidth = 1;

		//----------------------------------------------------------
		//      Finish Construction
		//----------------------------------------------------------

		apply.setText(GLocalized.PP_APPLY);
		applyToContained.setText(GLocalized.PP_APPLYTOCONTAINED);
		octalValueTitle.setText(GLocalized.PP_OCTALVALUE);
		symbolicTitle.setText(GLocalized.PP_SYMBOLICVALUE);
		readTitle.setText(GLocalized.PP_READ);
		writeTitle.setText(GLocalized.PP_WRITE);
		executeTitle.setText(GLocalized.PP_EXECUTE);
		ownerTitle.setText(GLocalized.PP_OWNER);
		groupTitle.setText(GLocalized.PP_GROUP);
		worldTitle.setText(GLocalized.PP_WORLD);

		or.addActionListener(this);
		ow.addActionListener(this);
		ox.addActionListener(this);
		gr.addActionListener(this);
		gw.addActionListener(this);
		gx.addActionListener(this);
		wr.addActionListener(this);
		ww.addActionListener(this);
		wx.addActionListener(this);

		// Apply stays disabled until an edit makes the working copy differ from the baseline.
		apply.setEnabled(false);
		apply.addActionListener(this);

		setPanel(panel);
	}

	/**
	 * Switches the nine permission boxes and the contained-items box together; the Apply button is
	 * left as it is.
	 */
	public void setAllowsPermissionChanges (boolean allow)
	{
		if (allow)
		{
			or.setEnabled(true);
			ow.setEnabled(true);
			ox.setEnabled(true);
			gr.setEnabled(true);
			gw.setEnabled(true);
			gx.setEnabled(true);
			wr.setEnabled(true);
			ww.setEnabled(true);
			wx.setEnabled(true);
			applyToContained.setEnabled(true);
		}
		else
		{
			or.setEnabled(false);
			ow.setEnabled(false);
			ox.setEnabled(false);
			gr.setEnabled(false);
			gw.setEnabled(false);
			gx.setEnabled(false);
			wr.setEnabled(false);
			ww.setEnabled(false);
			wx.setEnabled(false);
			applyToContained.setEnabled(false);
		}
	}

	@Override
	public void actionPerformed (ActionEvent e)
	{
		// Apply disables its button before calling the delegate, then returns early so no redraw
		// or baseline comparison runs for this event.
		if (e.getSource().equals(apply))
		{
			apply.setEnabled(false);

			if (gpsDelegate != null)
			{
				gpsDelegate.bp_setPermissions(tempPerms, applyToContained.isSelected());
			}

			return;
		}

		else if (e.getSource().equals(or))
			tempPerms.twiddleOwnerRead();

		else if (e.getSource().equals(ow))
			tempPerms.twiddleOwnerWrite();

		else if (e.getSource().equals(ox))
			tempPerms.twiddleOwnerExecute();

		else if (e.getSource().equals(gr))
			tempPerms.twiddleGroupRead();

		else if (e.getSource().equals(gw))
			tempPerms.twiddleGroupWrite();

		else if (e.getSource().equals(gx))
			tempPerms.twiddleGroupExecute();

		else if (e.getSource().equals(wr))
			tempPerms.twiddleWorldRead();

		else if (e.getSource().equals(ww))
			tempPerms.twiddleWorldWrite();

		else if (e.getSource().equals(wx))
			tempPerms.twiddleWorldExecute();

		// Redraws every widget from the working copy after the flip. For example, toggling one box
		// enables Apply, and toggling it back restores the baseline value and disables Apply
		// again.
		updateForPermissions();

		if (originalValue != tempPerms.getNumericValue())
			apply.setEnabled(true);
		else
			apply.setEnabled(false);
	}

	/**
	 * Loads a file item into the panel: local items get a read-only view; otherwise the contained
	 * option follows whether the item is a directory, and the baseline and working copy are reset.
	 */
	public void populateForFile (GFileItem fi)
	{
		// Local items show "--" in both readouts and return before the baseline or working copy is
		// set, so tempPerms still holds whatever was loaded last, or null if nothing was.
		if (fi.getIsFileLocal())
		{
			setAllowsPermissionChanges(false);
			apply.setEnabled(false);

			octalValueField.setText("--");
			symbolicField.setText("--");

			return;
		}
		else
			setAllowsPermissionChanges(true);

		// The contained-items option is offered only for directories.
		if (fi.getIsDir() == true)
			setEnableApplyToContents(true);
		else
			setEnableApplyToContents(false);

		// The baseline is taken before setPermissions redraws, so the first comparison after a
		// click is made against this file's own value.
		originalValue = fi.getPermissions().getNumericValue();

		setPermissions(fi.getPermissions());
	}

	/**
	 * Replaces the working copy without touching originalValue, so a direct call keeps the
	 * baseline from the last populateForFile.
	 */
	public void setPermissions (GPermissions p)
	{
		// Edits act on this new object built from p, not on p itself.
		tempPerms = new GPermissions(p);

		updateForPermissions();
	}

	/**
	 * Pushes the working copy into both readouts and all nine boxes. setSelected does not fire an
	 * ActionEvent, so this redraw does not call back into actionPerformed.
	 */
	private void updateForPermissions ()
	{
		octalValueField.setText(tempPerms.getNumericValueAsString());
		symbolicField.setText(tempPerms.getSymbolicValue());

		if (tempPerms.getOwnerHasRead())
			or.setSelected(true);
		else
			or.setSelected(false);

		if (tempPerms.getOwnerHasWrite())
			ow.setSelected(true);
		else
			ow.setSelected(false);

		if (tempPerms.getOwnerHasExecute())
			ox.setSelected(true);
		else
			ox.setSelected(false);

		if (tempPerms.getGroupHasRead())
			gr.setSelected(true);
		else
			gr.setSelected(false);

		if (tempPerms.getGroupHasWrite())
			gw.setSelected(true);
		else
			gw.setSelected(false);

		if (tempPerms.getGroupHasExecute())
			gx.setSelected(true);
		else
			gx.setSelected(false);

		if (tempPerms.getWorldHasRead())
			wr.setSelected(true);
		else
			wr.setSelected(false);

		if (tempPerms.getWorldHasWrite())
			ww.setSelected(true);
		else
			ww.setSelected(false);

		if (tempPerms.getWorldHasExecute())
			wx.setSelected(true);
		else
			wx.setSelected(false);
	}

	/**
	 * Enables or disables only the contained-items checkbox; its selected state is left unchanged.
	 */
	public void setEnableApplyToContents (boolean applyOn)
	{
		applyToContained.setEnabled(applyOn);
	}
}
