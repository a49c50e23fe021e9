/*
 * Adapts a GDataArray to Swing's TableModel so that a JTable shows one item per row. A column
 * number is turned into the text key "0", "1", ..., looked up in the array's index mapping to get
 * a key name, and that key's value in the row's item becomes the cell. The constructor installs
 * this object as the table's model, then registers it with the array as both view controller and
 * change listener. As a result, every add or remove fires a whole-table TableModelEvent. Headers
 * and column count come from the names passed in, separately from the key mapping. getSelected
 * maps selected rows back to items.
 */
package com.calvato.gdo;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Table controller - performs the conversion to and from the raw data and the representation matrix
 */
public class GDataTableController  implements TableModel, GDataArrayChangeInterface {
	private JTable tableWeControl;
	private String[] myColumnNames;
	private GDataArray modelCollection;
    private ArrayList<TableModelListener> tableModelListeners = new ArrayList<>();

	
	public GDataTableController(JTable table, String[] columnNames, GDataArray mCollection) {
		if (table == null) throw new NullPointerException("GDataTableController::constructor - table was null");
		tableWeControl = table;
        // Kept as given. Its length sets the column count, so a column past the mapping's size
        // gets a null key, and getValueAt then throws.
        myColumnNames = columnNames;
		// JTable.setModel registers the table as a TableModelListener through
		// addTableModelListener before any data is attached.
		tableWeControl.setModel(this);
		setDataArray(mCollection);
	}

	public void setDataArray(GDataArray mCollection) {
		modelCollection = mCollection;
		if (modelCollection != null) {
            modelCollection.setViewController(this);
            modelCollection.addStatusListener(this);
            // Fires an event at once so the table shows the items already in the array.
            dataItemsChanged();
        }
	}

    public void dataItemsChanged () {
        // update ignores both arguments and always signals a full refresh.
        update(null, 0);
    }

	@SuppressWarnings("rawtypes")
	public GDataItemInterface[] getSelected() {
		GDataItemInterface[] dataItemArray = null;
		int startIndex = 0;
		int endIndex = 0;

		GDataItemInterface currentFI = null;
		int j = 0;
		int i = 0;
		int length = 0;
		
		if (tableWeControl.getSelectedRowCount() == 0)  return null;
		
		if (tableWeControl == null) return null;
		
		ListSelectionModel selModel = tableWeControl.getSelectionModel();
		
		if (selModel.isSelectionEmpty()) return null;
		
		startIndex = selModel.getMinSelectionIndex();
		endIndex = selModel.getMaxSelectionIndex();
		
		if (modelCollection == null) return null;

		// With a single selected row the array is built directly, skipping the two counting
		// passes.
		if (startIndex == endIndex) {
			dataItemArray = (GDataItemInterface[]) Array.newInstance(GDataItemInterface.class,1);
			GDataItemInterface cDataItem =  modelCollection.getItemAtIndex(startIndex);
			Array.set(dataItemArray, 0, cDataItem);
			return dataItemArray;
		} 

		// first count selections
		j = 0;
		length = 0;
		// The selection may have gaps. For example, with rows 1 and 3 selected, min is 1 and max
		// is 3, and this pass counts 2, which sizes the array. View row numbers are used as item
		// indexes without conversion.
		for (i= startIndex; i <= endIndex; i++) {
			if (selModel.isSelectedIndex(i))  length++;
		}
		// create data items
		dataItemArray = (GDataItemInterface[]) Array.newInstance(GDataItemInterface.class,length);

		j = 0;
		for (i= startIndex; i <= endIndex; i++) {
			if (selModel.isSelectedIndex(i)) {
				GDataItemInterface cDataItem = null;
				cDataItem = modelCollection.getItemAtIndex(i);
				Array.set(dataItemArray,j++,cDataItem);
			}
		}

		return dataItemArray;
	}
	
	public void update(GDataItemInterface nItem,int stateFlag) {
    	// A TableModelEvent built from the source alone means all rows may have changed.
    	TableModelEvent evt = new TableModelEvent(this);
    	for (int i = 0; i < tableModelListeners.size(); i++) {
    		tableModelListeners.get(i).tableChanged(evt);
		}
        // The table is also told directly, on top of whatever it receives as a registered
        // listener.
        tableWeControl.tableChanged(evt);
    }

    private String getKeyForColumn(int column) {
    	// get the current HashMap from the data model
        HashMap keyMappings = modelCollection.getIndexMapping();

        if (keyMappings == null) throw new NullPointerException("modelCollection returned null index mapping");	

        // The same text key that GAbstractDataItem.getIndexMapping stores, for example column 1
        // becomes "1".
        return (String) keyMappings.get(Integer.valueOf(column).toString());
    }
    
    @SuppressWarnings("unused")
	private void printDebugData(JTable table) {
	    int numRows = table.getRowCount();
	    int numCols = table.getColumnCount();
	    TableModel model = table.getModel();

	    System.out.println("Value of data: ");
	    for (int i=0; i < numRows; i++) {
	      System.out.print("    row " + i + ":");
	      for (int j=0; j < numCols; j++) {
	        System.out.print("  " + model.getValueAt(i, j));
	      }
	      System.out.println();
	    }
	  }


    public int getColumnCount() {
		// The count comes from the header names, not from the index mapping.
		int kCount =  (int) Array.getLength(myColumnNames);
		return kCount;
    }
    
	public int getRowCount() {
		if (modelCollection == null) return 0;

		int rCount =  modelCollection.getItemCount();
		return rCount;
	}

	public String getColumnName(int column) {
		return (String)Array.get(myColumnNames, column);
	}

	public Class getColumnClass(int column) {
        // Every column reports String, so the table uses its default text rendering and editing.
        return String.class;  // all columns are strings
	}

	public Object getValueAt(int row, int column) {
	    String key;

        GDataItemInterface item = modelCollection.getItemAtIndex(row);
		if (item == null) return null;

        key = getKeyForColumn(column);
        if (key == null) throw new NullPointerException("getKeyForColumn return a null KEY");

        return item.getObjectForKey(key);

	}

	public boolean isCellEditable(int row, int column) {
		String key = null;

		GDataItemInterface item = modelCollection.getItemAtIndex(row);
		if (item == null) return false;

		key = getKeyForColumn(column);

        // The key is null for a column past the mapping's size. GAbstractDataItem and
        // GBookmarkFavoritePath ignore the key and answer false or true for every column.
        return item.allowChangeValueForKey(key);
	}
	
	public void setValueAt(Object aValue, int row, int column) {
		String key;
		
		GDataItemInterface item = modelCollection.getItemAtIndex(row);
		if (item == null) return;
		
		key = getKeyForColumn(column);
		
		// No table event is fired after a change. For GAbstractDataItem, a null key or value
		// throws NullPointerException.
		item.setObjectForKey(key, aValue);
    }

	public void addTableModelListener(TableModelListener l) {
		// Null listeners are skipped, so update never calls a null listener.
		if (l != null) tableModelListeners.add(l);
	}
	
	public void removeTableModelListener(TableModelListener l) {
		tableModelListeners.remove(l);
	}

}
