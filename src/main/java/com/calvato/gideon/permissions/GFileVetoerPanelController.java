package com.calvato.gideon.permissions;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.core.GGideonPanelController;
import com.calvato.gideon.core.GLocalized;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.lang.reflect.Array;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This class displays and maintains the table of files which
 * will have the selected permissions applied to them.
 */
public class GFileVetoerPanelController extends GGideonPanelController implements TableModel
{
	/**
	 * The table itself.
	 */
	private JTable fileTable = null;
	/**
	 * The list of files we're modifying.
	 */
	private GFileItem[] gfvItems = null;

	/**
	 * Our constructor: set up the UI for the table.
	 *
	 */
	public GFileVetoerPanelController()
	{
		var panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 4, 3));

		panel.setPreferredSize(new Dimension(255, 207));
		panel.setMinimumSize(new Dimension(255, 207));

		// Set up the table
		fileTable = new JTable();
		// The controller is its own model. Because listeners are not stored, the table is only
		// refreshed through the direct tableChanged call in setVetoableFiles.
		fileTable.setModel(this);
		fileTable.setIntercellSpacing(new Dimension(0, 0));

		// Stick the table in the panel
		var scrollPane = new JScrollPane(fileTable,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		panel.add(scrollPane, BorderLayout.CENTER);

		setPanel(panel);
	}

	/**
	 * The parent controller has just passed us a list of
	 * files which will have permissions applied to them.
	 *
	 * @param fileItems The file list
	 */
	public void setVetoableFiles(GFileItem[] fileItems)
	{
		// The array is kept as given. getNonVetoedFiles returns this same array, or null before
		// the first call.
		gfvItems = fileItems;

		// Update the table to reflect the file list
		fileTable.tableChanged(new TableModelEvent(this));
	}

	/**
	 * We're being asked for the files that the permissions apply to.
	 *
	 * @return The file list
	 */
	public GFileItem[] getNonVetoedFiles()
	{
		return gfvItems;
	}

	/**
	 * Returns the table column count.
	 *
	 * @return 2
	 */
	@Override
	public int getColumnCount()
	{
		return 2;
	}

	/**
	 * Returns the row count; the number of files.
	 *
	 * @return The file count
	 */
	@Override
	public int getRowCount()
	{
		// Null means no files have been set yet and gives an empty table. getValueAt is therefore
		// not reached while gfvItems is null.
		if (gfvItems == null)
			return 0;
		else
			return Array.getLength(gfvItems);
	}

	/**
	 * Returns column name; name or permissions.
	 *
	 * @param column The column number
	 * @return The name or permissions
	 */
	@Override
	public String getColumnName(int column)
	{
		String value;

		if (column == 0)
			value = GLocalized.NAME_COLUMN_TITLE;
		else if (column == 1)
			value = GLocalized.PERMISSIONS_COLUMN_TITLE;
		else
			value = "!UNDEFINED!";

		return value;
	}

	/**
	 * Returns column type.
	 *
	 * @param column The column number
	 * @return The column type
	 */
	@Override
	public Class getColumnClass(int column)
	{
		Class value;

		if (column == 0)
			value = String.class;
		else
			value = String.class;

		return value;
	}

	/**
	 * Returns an element of the table.
	 *
	 * @param row    The row number
	 * @param column The column number
	 * @return The value at the table element
	 */
	@Override
	public Object getValueAt(int row, int column)
	{
		var cItem = (GFileItem) Array.get(gfvItems, row);

		// Column 0 is the name. Every other column index shows the symbolic permissions.
		if (column == 0)
			return cItem.getName();
		else
			return cItem.getPermissions().getSymbolicValue();
	}

	/**
	 * Not editable.
	 *
	 * @return <code>false</code>
	 */
	@Override
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}

	/**
	 * Sets an element of the table; we don't allow this.
	 *
	 * @param aValue The new value
	 * @param row    The row number
	 * @param column The column number
	 */
	@Override
	public void setValueAt(Object aValue, int row, int column)
	{
	}

	/**
	 * Listeners are not tracked; the table is refreshed directly.
	 *
	 * @param l The listener to add
	 */
	@Override
	public void addTableModelListener(TableModelListener l)
	{
	}

	/**
	 * Listeners are not tracked.
	 *
	 * @param l The listener to remove
	 */
	@Override
	public void removeTableModelListener(TableModelListener l)
	{
	}
}
