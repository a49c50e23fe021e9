package com.calvato.gideon.bookmarks;

import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GBookmarkChangeListenerInterface;
import com.calvato.gcore.GBookmarkManager;
import com.calvato.gideon.actions.GUIAction;
import com.calvato.gideon.core.GFrame;
import com.calvato.gideon.core.GFrameManager;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.preferences.GFavoritesPreferencePanelController;
import com.calvato.gideon.toolbar.GToolbar;
import com.calvato.gideon.toolbar.GToolbarItem;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 This is the class for the Bookmark Manager
 window. It handles all of the user interface
 work.*/
public class GBookmarkManagerWindow extends GFrame implements ActionListener,
   TableModel,
   ListSelectionListener,
   GBookmarkChangeListenerInterface
{
   // Internal variables:
   // The bookmark info panel.
   private GBookmarkGeneralPanelController bmwBookmarkInfo;

   // The favorites panel.
   private GFavoritesPreferencePanelController gpwFavoritesPanelController;

   // The bookmark list.
   private JTable bmwBookmarkList;

   // Buttons.
   private JButton deleteBookmark;
   /**
    * Both toolbar buttons are created in bookmarkManagerToolBar, not in the constructor.
    */
   private JButton newBookmark;

   // This is the UI constructor method for the bookmark window.
   public GBookmarkManagerWindow(GFrameManager fm)
   {
      super(fm);
      Container content;

      // We need to set a few things up first, before constructing the
      // UI elements.

      // The bmwBookmarkInfo variable will contain the info panel.
      bmwBookmarkInfo = null;
      bmwBookmarkList = null;

      // Buttons.
      deleteBookmark = null;
      newBookmark = null;

      // Window setup.
      content = getContentPane();

      // Must exist before the tabbed view is built, which takes its panel.
      bmwBookmarkInfo = new GBookmarkGeneralPanelController();

      bmwBookmarkInfo.setBookmarkWindow(this);

      gpwFavoritesPanelController = new GFavoritesPreferencePanelController();

      // Master panel.
      JPanel masterPanel = new JPanel(new BorderLayout());
      masterPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      // Create the table and the scroller for the list.
      bmwBookmarkList = new JTable();

      JScrollPane scrollPane = new JScrollPane();
      // The table shows through the viewport. VERTICAL_SCROLLBAR_ALWAYS keeps the list width fixed
      // whether or not the rows overflow.
      scrollPane.getViewport().add(bmwBookmarkList, BorderLayout.CENTER);

      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      scrollPane.setPreferredSize(new Dimension(200, 200));

      // Create the tabbed view with the two tabs.
      JTabbedPane tabbedView = new JTabbedPane();
      tabbedView.add(bmwBookmarkInfo.getPanel(), GLocalized.GENERALTABTITLE);
      tabbedView.add(gpwFavoritesPanelController.getPanel(), GLocalized.FAVORITEFOLDERTABTITLE);

      // Place the bookmark list beside the tabs in a split pane.

      JSplitPane parentPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, tabbedView);

      parentPanel.setContinuousLayout(true);
      // A zero divider size hides the divider, so the split between list and tabs cannot be
      // dragged.
      parentPanel.setDividerSize(0);
      parentPanel.setBorder(BorderFactory.createEmptyBorder());

      masterPanel.add(parentPanel, BorderLayout.CENTER);

      JPanel toolbarArea = new JPanel(new BorderLayout());
      toolbarArea.setFocusable(false);

      // This builds deleteBookmark, which valueChanged uses. It has to run before the selection
      // listener is added below.
      toolbarArea.add(bookmarkManagerToolBar(), BorderLayout.PAGE_START);
      toolbarArea.add(new JSeparator(), BorderLayout.PAGE_END);

      content.add(toolbarArea, BorderLayout.PAGE_START);
      content.add(masterPanel, BorderLayout.CENTER);

      // Set the table model, selection callback, and enforce a single selection.
      bmwBookmarkList.setModel(this);
      // The window is its own table model, so rows are read live from GBookmarkManager by index.
      bmwBookmarkList.getSelectionModel().addListSelectionListener(this);
      bmwBookmarkList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      bmwBookmarkList.setShowGrid(false);
      bmwBookmarkList.setShowHorizontalLines(false);
      bmwBookmarkList.setShowVerticalLines(false);

      setResizable(false);

      // Set window title.
      setTitle(GLocalized.BOOKMARKMANAGERNAME);

      // Auto-size the window.
      pack();

      // Center within the screen.

      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

      // Centers the packed window. For example, a 1920 px wide screen and a 600 px window give x =
      // (1920 - 600) / 2 = 660.
      int x = (int) (dim.getWidth() - getWidth()) / 2;
      int y = (int) (dim.getHeight() - getHeight()) / 2;

      setLocation(x, y);

      // Listen for changes to the bookmark list.

      GBookmarkManager.addStatusListener(this);
   }

   @Override
   public void bm_bookmarksChanged()
   {
      refreshTable();
   }

   /**
    * Changes to a single bookmark need no table refresh here.
    */
   @Override
   public void bm_bookmarkChanged(GBookmark bm)
   {
   }

   // The bookmark window doesn't use the frame's standard toolbar.

   @Override
   public boolean hasToolbar()
   {
      return false;
   }

   // show() - override
   @Override
   public void show()
   {
      super.show();

      gpwFavoritesPanelController.open();

      // Check if the bookmark list is empty. If not, populate the first entry.
      if (GBookmarkManager.getBookmarkCount() != 0)
         selectBookmarkAtIndex(0);
      else
      {
         // List is empty, so nothing to show.
         bmwBookmarkInfo.populateForBookmark(null);
         gpwFavoritesPanelController.populateForBookmark(null);
      }
   }

   // This is where we process the switching of the table selection from
   // one row to another.
   public void valueChanged(ListSelectionEvent e)
   {
      // Only the final event of a selection gesture switches bookmarks.
      if (e.getValueIsAdjusting())
         return;

      // When switching entries, we have to first save the contents of the
      // visible fields to the bookmark they belong to before switching the
      // bookmark displayed in the fields.

      // Get the selection model
      ListSelectionModel selModel = bmwBookmarkList.getSelectionModel();

      // An empty selection leaves the info panel as it is and saves nothing.
      if (selModel.isSelectionEmpty())
      {
         // Nothing selected, so disable the delete bookmark button.
         deleteBookmark.setEnabled(false);
         return;
      }

      // A bookmark is selected, so it can be deleted.

      deleteBookmark.setEnabled(true);

      // First, save the last bookmark data.

      bmwBookmarkInfo.saveCurrentBookmark();

      // Now, we can populate the new bookmark data.

      int startIndex;
      // Single selection mode makes the minimum index the selected row.
      startIndex = selModel.getMinSelectionIndex();

      // Table rows and GBookmarkManager share indices, because getValueAt reads by the same row
      // number.
      GBookmark bm = GBookmarkManager.getBookmark(startIndex);

      bmwBookmarkInfo.populateForBookmark(bm);
      gpwFavoritesPanelController.populateForBookmark(bm);
   }

   // Handles the new and delete bookmark toolbar buttons.
   public void actionPerformed(ActionEvent e)
   {
      int startIndex;

      // Get the action (there will be only two).
      Object source = e.getSource();

      // Main dispatch
      if (source.equals(deleteBookmark))
      {
         // Get the selection model
         ListSelectionModel selModel = bmwBookmarkList.getSelectionModel();

         // Nothing selected means nothing to delete, and the table is not refreshed.
         if (selModel.isSelectionEmpty())
            return;

         // If the selection is not empty, then set the starting and
         // ending indices to the ... same.
         startIndex = selModel.getMinSelectionIndex();

         // Remove the bookmark from the active list.
         GBookmarkManager.removeBookmark(GBookmarkManager.getBookmark(startIndex));

         // Since we removed a bookmark, we have to refresh the table before selecting.
         refreshTable();

         // Selects the row before the deleted one, or row 0 if the first row was deleted. For
         // example, deleting row 3 selects row 2.
         if (GBookmarkManager.hasBookmarks())
            selectBookmarkAtIndex((startIndex == 0) ? 0 : (startIndex - 1));
         else
            bmwBookmarkInfo.populateForBookmark(null);
      }
      else if (source.equals(newBookmark))
      {
         // This is the Add Bookmark action. Allocate a new bookmark
         // and make it active.

         // Save the currently in-use bookmark (if any.)
         bmwBookmarkInfo.saveCurrentBookmark();

         // Create the bookmark.
         GBookmark newBM = new GBookmark("Untitled Bookmark", null, null, null, null, 0, GBookmark.G_FTP_PROTOCOL);

         // Add.
         int index = GBookmarkManager.addBookmark(newBM);

         // Since we added a bookmark, we have to refresh the table before selecting.
         refreshTable();

         // Activate and fill the panel.
         selectBookmarkAtIndex(index);
      }
   }

   // This is a set of functions required to define the behavior of the table within this window.

   // One column - the bookmark name.

   public int getColumnCount()
   {
      return 1;
   }

   public int getRowCount()
   {
      // The row count follows the manager, so each add or remove needs refreshTable to resize the
      // table.
      return GBookmarkManager.getBookmarkCount();
   }

   public String getColumnName(int column)
   {
      return GLocalized.NAME_COLUMN_TITLE;
   }

   public Class getColumnClass(int column)
   {
      return String.class;
   }

   /**
    * The cell value is the bookmark object itself. Edits come back as a String through setValueAt.
    */
   public Object getValueAt(int row, int column)
   {
      return GBookmarkManager.getBookmark(row);
   }

   public boolean isCellEditable(int row, int column)
   {
      // Every cell is editable, and an edit renames the bookmark.
      return true;
   }

   public void setValueAt(Object aValue, int row, int column)
   {
      GBookmark bm = GBookmarkManager.getBookmark(row);

      // No rename happens when the manager returns no bookmark for the row.
      if (bm != null)
         bm.setName((String) aValue);
   }

   // This is how an update is propagated to the associated listeners.

   private ArrayList<TableModelListener> tableModelListeners = new ArrayList<TableModelListener>();

   public void addTableModelListener(TableModelListener l)
   {
      // Null listeners are ignored, so the loop in refreshTable never meets one.
      if (l != null)
         tableModelListeners.add(l);
   }

   public void removeTableModelListener(TableModelListener l)
   {
      tableModelListeners.remove(l);
   }

   private void refreshTable()
   {
      // A source-only event tells listeners that all row data changed and must be re-read.
      TableModelEvent evt = new TableModelEvent(this);

      for (int i = 0; i < tableModelListeners.size(); i++)
         tableModelListeners.get(i).tableChanged(evt);

      bmwBookmarkList.tableChanged(evt);
   }

   /**
    * Panels are filled before the row is selected. The save triggered by the resulting
    * valueChanged then writes back into the same bookmark the fields came from, not into the
    * previous or deleted one.
    */
   private void selectBookmarkAtIndex(int index)
   {
      GBookmark bm = GBookmarkManager.getBookmark(index);
      bmwBookmarkInfo.populateForBookmark(bm);
      gpwFavoritesPanelController.populateForBookmark(bm);

      // Set the row in the list.
      bmwBookmarkList.getSelectionModel().setSelectionInterval(index, index);

      // Enable the delete button.
      deleteBookmark.setEnabled(true);
   }

   private GToolbar bookmarkManagerToolBar()
   {
      boolean isMacOSX = GLocalized.onMacOSX;

      GToolbar toolBar = new GToolbar("Gideon Bookmark Manager TB");

      GUIAction action = new GUIAction(GLocalized.TB_NEWBOOKMARK, GLocalized.NEWBM_ICON, GLocalized.NEWBM_TOOLTIP);
      newBookmark = new GToolbarItem(action);

      // Pressed and disabled icon variants are set only on macOS.
      if (isMacOSX == true)
      {
         newBookmark.setPressedIcon(GLocalized.NEWBM_ICON_SELECTED);
         newBookmark.setDisabledIcon(GLocalized.NEWBM_ICON_DISABLED);
      }

      newBookmark.addActionListener(this);
      toolBar.add(newBookmark);

      action = new GUIAction(GLocalized.TB_DELETEBOOKMARK, GLocalized.DELBM_ICON, GLocalized.DELBM_TOOLTIP);
      deleteBookmark = new GToolbarItem(action);

      if (isMacOSX == true)
      {
         deleteBookmark.setPressedIcon(GLocalized.DELBM_ICON_SELECTED);
         deleteBookmark.setDisabledIcon(GLocalized.DELBM_ICON_DISABLED);
      }

      deleteBookmark.addActionListener(this);
      toolBar.add(deleteBookmark);

      return toolBar;
   }

   @Override
   public boolean windowWillClose()
   {
      // Saves pending edits of the visible bookmark, which would otherwise be lost on close.
      bmwBookmarkInfo.saveCurrentBookmark();
      return true;
   }
}
