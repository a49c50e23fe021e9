/*
 * A JTable subclass that draws selected rows as rounded boxes and gives folder rows a rounded
 * drop-target highlight. paint lets JTable paint normally first. It then paints the table
 * background over the corners of each selected row. During a drag it repaints the folder row under
 * the drop location with its own highlight and cells. The browser panel maps a model row to a file
 * item, and while it is unset no row counts as a folder, so no drop highlight is drawn.
 * prepareRenderer and isShowingDropBorder use the same folder test to handle drops over non-folder
 * rows.
 */
package com.calvato.gideon.widgets;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.browser.GBrowserPanelCommandInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The GTable class provides a JTable sub-type that renders selected rows with a rounded-rect selection box
 * that is inset horizontally and outset vertically from the cell borders.
 */
public class GTable extends JTable
{
	/**
	 * Stays null until setBrowserPanel is called; while null, isFolder is false, paint skips the
	 * drop highlight and isShowingDropBorder returns false.
	 */
	private GBrowserPanelCommandInterface browserPanel = null;

	/**
	 * Replaces the border on every cell with the no-focus border, so the focused cell gets no
	 * outline inside the rounded selection.
	 */
	public class GTableCellRenderer extends DefaultTableCellRenderer
	{
		@Override public Component getTableCellRendererComponent(JTable jTable, Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			Component comp = super.getTableCellRendererComponent(jTable, value, isSelected, hasFocus, row, col);

			((JLabel)comp).setBorder(GTableCellRenderer.noFocusBorder);

			return comp;
		}
	}

	/**
	 * Corner arc width and height, in pixels, of the rounded boxes.
	 */
	private static final int ARC = 10;
	/**
	 * Pixels trimmed from each side of a row to form the rounded box; the selection mask also uses
	 * it to reach one pixel above and below the row.
	 */
	private static final int INSET = 2;

	public GTable()
	{
		// Disable stuff we don't need
		this.setDefaultRenderer(Object.class, new GTableCellRenderer());
		this.setDefaultRenderer(Date.class, new GTableCellRenderer());
		// With no intercell spacing, adjacent cell rectangles touch, so getFullRowRect spans the
		// row without gaps.
		this.setIntercellSpacing(new Dimension(0, 0));
		this.setShowGrid(false);
		this.setShowHorizontalLines(false);
		this.setShowVerticalLines(false);

		this.putClientProperty("Table.showDropLocation", false);
	}

	public void setBrowserPanel(final GBrowserPanelCommandInterface panel)
	{
		this.browserPanel = panel;
	}

	/** Stretch to the viewport height when the rows don't fill it */
	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		final Component parent = this.getParent();

		// When the rows are shorter than the viewport, returning true stretches the table so the
		// area below the rows is painted in the table background; once the rows overflow, it
		// returns false and the table scrolls.
		return ((parent instanceof JViewport) && (parent.getHeight() > this.getPreferredSize().height));
	}

	private boolean isFolder(int viewRow)
	{
		// A drop location with row -1 (no row under the pointer) or an out-of-range row is never a
		// folder.
		if (browserPanel == null || viewRow < 0 || viewRow >= this.getRowCount()) return false;

		// The panel is indexed by model rows, so the view row is converted first in case sorting
		// or filtering reorders them; column 0 is the lookup column.
		final int modelRow = this.convertRowIndexToModel(viewRow);
		final GFileItem item = browserPanel.getItemAt(modelRow, 0);

		// Only directories count, and items flagged by getIsCDUP are excluded.
		return item != null && item.getIsDir() && !item.getIsCDUP();
	}

	private Rectangle getFullRowRect(int row)
	{
		final Rectangle first = this.getCellRect(row, 0, true);
		final Rectangle last = this.getCellRect(row, this.getColumnCount() - 1, true);

		// Spans from the first column's left edge to the last column's right edge; for example,
		// columns 100 and 200 wide give x 0 and width 300.
		return new Rectangle(first.x, first.y, (last.x + last.width) - first.x, first.height);
	}

	@Override
	public void paint(Graphics g)
	{
		// The default painting runs first so the corner masks and drop highlight are drawn over
		// it.
		super.paint(g);

		// Works on a copy so the antialiasing hint and colors do not leak into the caller's
		// Graphics; it is disposed at the end.
		final Graphics2D g2 = (Graphics2D)g.create();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Round the corners of each selected row
		for(int row: this.getSelectedRows())
		{
			final Rectangle r = this.getFullRowRect(row);
			// Outer mask for a row at y=20, height 18, width 300: x 0, y 19, width 300, height 20,
			// one pixel beyond the row at top and bottom.
			final Area a = new Area(new Rectangle2D.Float(r.x, r.y - 1, r.width, r.height + INSET));

			// Removes the rounded box (x 2, y 20, width 296, height 18 in that example), leaving
			// only the corners and edges to paint over.
			a.subtract(new Area(new RoundRectangle2D.Float(r.x + INSET, r.y, r.width - INSET * 2, r.height, ARC, ARC)));

			g2.setColor(this.getBackground());
			g2.fill(a);
		}

		// Highlight the folder row under the drop location
		final JTable.DropLocation dl = this.getDropLocation();

		// The highlight is drawn only when a drag is in progress and a panel is set.
		if ((dl != null) && (browserPanel != null))
		{
			int viewRow = dl.getRow();

			if (this.isFolder(viewRow))
			{
				final Rectangle r = this.getFullRowRect(viewRow);

				g2.setColor(this.getBackground());
				// Clears the whole row first so no default drop coloring shows outside the rounded
				// box.
				g2.fillRect(r.x, r.y, r.width, r.height);

				final Color selColor = this.getSelectionBackground();

				g2.setColor(selColor);
				g2.fillRoundRect(r.x + INSET, r.y, r.width - INSET * 2, r.height, ARC, ARC);

				// The fills covered the text painted by super.paint, so each cell renderer is
				// painted again on top.
				for(int col = 0; col < this.getColumnCount(); col++)
				{
					final Rectangle cellRect = this.getCellRect(viewRow, col, true);
					final TableCellRenderer cellRenderer = this.getCellRenderer(viewRow, col);
					final Component c = this.prepareRenderer(cellRenderer, viewRow, col);

					// A fully transparent background together with setOpaque(false) lets the
					// rounded highlight show through the cell.
					c.setBackground(new Color(0, 0, 0, 0));
					c.setForeground(this.getSelectionForeground());

					if (c instanceof JComponent)
					{
						((JComponent)c).setOpaque(false);
					}

					SwingUtilities.paintComponent(g2, c, this, cellRect.x, cellRect.y, cellRect.width, cellRect.height);

					// The renderer is shared with normal row painting, so it is made opaque again.
					if (c instanceof JComponent)
					{
						((JComponent)c).setOpaque(true);
					}
				}
			}
		}

		g2.dispose();
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
		// The cells are first configured by the default code, and the drop-row fix below is
		// applied on top of that.
		final Component c = super.prepareRenderer(renderer, row, column);

		final JTable.DropLocation dl = this.getDropLocation();
		// A row value of -1 stands for no drop, so no row matches and no colors are changed.
		final int droppedRow = ((dl == null) ? -1 : dl.getRow());

		// No drop highlight on rows that aren't folders
		if ((dl != null) && (droppedRow == row) && !this.isFolder(row))
		{
			if (this.isRowSelected(row))
			{
				c.setBackground(this.getSelectionBackground());
				c.setForeground(this.getSelectionForeground());
			}
			else
			{
				c.setBackground(this.getBackground());
				c.setForeground(this.getForeground());
			}
		}

		return c;
	}

	public boolean isShowingDropBorder()
	{
		final JTable.DropLocation dl = this.getDropLocation();

		// True only during a drag with a panel set, when the drop row is not a folder, including
		// row -1 and out-of-range rows.
		return ((dl != null) && (browserPanel != null) && !this.isFolder(dl.getRow()));
	}
}
