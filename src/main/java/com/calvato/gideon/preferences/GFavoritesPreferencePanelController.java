/*
 * Shows the favourite paths of one bookmark in a name/path table and lets the user add or remove
 * entries with two buttons. populateForBookmark points the table's data array at the bookmark's
 * favourite paths and remembers the bookmark. actionPerformed then adds a path to that bookmark or
 * removes the selected rows from it. open() feeds in a placeholder local bookmark that carries the
 * shared local favourite paths, so the tab edits that shared list through the same path as other
 * bookmarks.
 */
package com.calvato.gideon.preferences;

import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkManager;
import com.calvato.gcore.GStringUtilities;
import com.calvato.gdo.GBookmarkFavoritePath;
import com.calvato.gdo.GDataArray;
import com.calvato.gdo.GDataItemInterface;
import com.calvato.gdo.GDataTableController;
import com.calvato.gideon.bookmarks.GBookmarkPanelInterface;
import com.calvato.gideon.core.GGideonPanelController;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.widgets.GTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class GFavoritesPreferencePanelController extends GGideonPanelController implements ActionListener, GBookmarkPanelInterface
{
	private GTable favoritesTable;
	private JButton chooseButton;
	private JButton removeButton;

	private GDataTableController tableController;
	/**
	 * Set by populateForBookmark. actionPerformed requires it to be non-null, so
	 * populateForBookmark (or open) must run before either button is pressed.
	 */
	private GBookmark currentBookmark;

	public GFavoritesPreferencePanelController()
	{
		String[] columnNames = { GLocalized.NAME_COLUMN_TITLE, GLocalized.PATH };
		JPanel panel = new JPanel(new BorderLayout(0, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));
		panel.setPreferredSize(new Dimension(390, 224));
		panel.setMinimumSize(new Dimension(390, 224));
		favoritesTable = new GTable();
		// Both scrollbars are always shown, so the layout does not shift as rows are added or
		// removed.
		JScrollPane scrollPane = new JScrollPane(favoritesTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		panel.add(scrollPane, BorderLayout.CENTER);
		
		chooseButton = new JButton("Choose...");
		removeButton = new JButton("Remove");
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(chooseButton, BorderLayout.WEST);
		buttonPanel.add(removeButton, BorderLayout.EAST);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		
		chooseButton.setText(GLocalized.CHOOSE);
		removeButton.setText(GLocalized.TB_REMOVE);
		chooseButton.addActionListener(this);
		removeButton.addActionListener(this);
		
		tableController = new GDataTableController(favoritesTable, columnNames, null);
		
		// Every row in the name column shows the small folder icon next to the name text.
		favoritesTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() { 
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {      
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);      
				setIcon(GLocalized.SMALL_FOLDER_ICON);
				return this;  
			}
		}); 
		
		setPanel(panel);
	}

	public void open()
	{
		// A file-protocol placeholder bookmark. Its only use is to carry the shared local
		// favourite paths into populateForBookmark.
		GBookmark dummyBookmark = new GBookmark("local", "something", null, null, 0, GBookmark.G_FILE_PROTOCOL);
		GDataArray nDA = GBookmarkManager.getSharedLocalFavoritePaths();
		dummyBookmark.setFavoritePaths(nDA);
		populateForBookmark(dummyBookmark);
	}

	public void save()
	{
	}
	
	public void populateForBookmark(GBookmark bm)
	{
		if (bm == null) {
			return;
		}
		
		// Local bookmarks get "Choose", which opens a folder picker. Remote ones get "Add",
		// because actionPerformed adds a placeholder entry instead of browsing.
		if (bm.isLocal() == false) {
			chooseButton.setText(GLocalized.ADD);
		} else {
			chooseButton.setText(GLocalized.CHOOSE);
		}
		// The table is bound to the bookmark's own favourite-path array. Later add and remove
		// calls act on that bookmark.
		tableController.setDataArray(bm.getFavoritePaths());
		System.out.println("Favorite Path ID : " + bm.getFavoritePaths());
		this.currentBookmark = bm;
	}
	
	public void saveCurrentBookmark()
	{
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Only the two buttons are registered, so any source other than chooseButton is treated as
		// Remove.
		if (e.getSource().equals(chooseButton)) {
			GBookmarkFavoritePath favItem;
			if (currentBookmark.isLocal()) {
				String dirPath = getFolderPath();
				// A null path means the folder chooser returned no folder, so nothing is added.
				if (dirPath == null) {
					return;
				}
				favItem = new GBookmarkFavoritePath(GStringUtilities.getLastPathComponent(dirPath), dirPath);
			} else {
				// Remote paths cannot be browsed here, so the new entry holds the localized
				// NAME_COLUMN_TITLE and ENTERCOMPLETEPATH texts in place of a real name and path.
				favItem = new GBookmarkFavoritePath(GLocalized.NAME_COLUMN_TITLE, GLocalized.ENTERCOMPLETEPATH);
			}
			this.currentBookmark.addFavoritePath(favItem);					
		} else {
			// getSelected supplies the table's currently selected items, and those are removed
			// from the bookmark's favourite paths.
			GDataItemInterface[] nDataItems = this.tableController.getSelected();
			this.currentBookmark.removeFavoritePaths(nDataItems);
		}
	}

}
