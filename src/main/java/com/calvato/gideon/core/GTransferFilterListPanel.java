package com.calvato.gideon.core;

import com.calvato.gja.GTransferFilter;
import com.calvato.gja.GTransferFilterManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The transfer filter list: each filter's enabled flag, name, match type and value, edited in
 * place, with Add and Delete. Edits change the manager's list, which is saved at quit.
 */
public class GTransferFilterListPanel extends GFrame
{
	/** Match type labels, indexed by the GTransferFilter.TF_ constants. */
	private static final String[] TYPE_NAMES = { "None", "Contains", "Matches", "Starts With", "Ends With" };

	private final FilterTableModel gtfModel = new FilterTableModel();
	private final JTable gtfTable = new JTable(gtfModel);

	public GTransferFilterListPanel(GFrameManager fm)
	{
		super(fm);

		gtfTable.setName("transferFilterTable");
		gtfTable.getColumnModel().getColumn(0).setMaxWidth(70);
		gtfTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<>(TYPE_NAMES)));

		JButton addButton = new JButton(GLocalized.ADD_TF, GLocalized.ADD_SVG_ICON);
		addButton.setName("addTransferFilter");
		addButton.setToolTipText(GLocalized.ADD_TF_TOOLTIP);
		addButton.addActionListener(e -> {
			GTransferFilterManager.addTransferFilter(new GTransferFilter(true, "New Filter", GTransferFilter.TF_CONTAINS, ""));
			gtfModel.fireTableDataChanged();
		});

		JButton deleteButton = new JButton(GLocalized.DEL_TF, GLocalized.DELETE_SVG_ICON);
		deleteButton.setName("deleteTransferFilter");
		deleteButton.setToolTipText(GLocalized.DEL_TF_TOOLTIP);
		deleteButton.addActionListener(e -> {
			int row = gtfTable.getSelectedRow();
			if (row < 0) return;
			if (gtfTable.isEditing()) gtfTable.getCellEditor().cancelCellEditing();
			GTransferFilterManager.removeTransferFilter(row);
			gtfModel.fireTableDataChanged();
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		buttons.add(addButton);
		buttons.add(deleteButton);

		JScrollPane scroll = new JScrollPane(gtfTable);
		scroll.setPreferredSize(new Dimension(520, 220));

		JPanel rootPanel = new JPanel(new BorderLayout(0, 8));
		rootPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		rootPanel.add(scroll, BorderLayout.CENTER);
		rootPanel.add(buttons, BorderLayout.SOUTH);

		Container content = getContentPane();
		content.add(rootPanel);

		setTitle(GLocalized.TRANSFERFILTERTITLE);
		pack();
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	@Override public void show()
	{
		gtfModel.fireTableDataChanged();
		super.show();
	}

	@Override public boolean windowWillClose()
	{
		if (gtfTable.isEditing()) gtfTable.getCellEditor().stopCellEditing();
		return true;
	}

	private static String typeName(Integer type)
	{
		return (type != null && type >= 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : TYPE_NAMES[GTransferFilter.TF_NONE];
	}

	private static final class FilterTableModel extends AbstractTableModel
	{
		private static final String[] COLUMNS = { "Enabled", "Name", "Match", "Value" };

		@Override public int getRowCount()
		{
			return GTransferFilterManager.getTransferFilterCount();
		}

		@Override public int getColumnCount()
		{
			return COLUMNS.length;
		}

		@Override public String getColumnName(int column)
		{
			return COLUMNS[column];
		}

		@Override public Class<?> getColumnClass(int column)
		{
			return (column == 0) ? Boolean.class : Object.class;
		}

		@Override public boolean isCellEditable(int row, int column)
		{
			return true;
		}

		@Override public Object getValueAt(int row, int column)
		{
			GTransferFilter tf = GTransferFilterManager.getTransferFilter(row);
			return switch (column)
			{
				case 0 -> tf.getEnabled();
				case 1 -> tf.getName();
				case 2 -> typeName(tf.getType());
				default -> tf.getMask();
			};
		}

		@Override public void setValueAt(Object value, int row, int column)
		{
			synchronized (GTransferFilterManager.class)
			{
				GTransferFilter tf = GTransferFilterManager.getTransferFilter(row);
				switch (column)
				{
					case 0 -> tf.setEnabled((Boolean)value);
					case 1 -> tf.setName(String.valueOf(value));
					case 2 -> tf.setType(java.util.Arrays.asList(TYPE_NAMES).indexOf(String.valueOf(value)));
					default -> tf.setMask(String.valueOf(value));
				}
			}
			fireTableRowsUpdated(row, row);
		}
	}
}
