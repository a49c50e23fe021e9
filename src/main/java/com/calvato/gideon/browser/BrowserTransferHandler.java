/*
 * Handles drag and drop for a browser table: it exports the panel's selection as a
 * GFileItemSelection with a drawn drag image, and accepts either an OS file list or a selection
 * from the other browser. The exporting flag is set in createTransferable, read by canImport and
 * cleared in exportDone, so a table rejects its own drag. importData checks canImport again,
 * resolves the target folder from the drop row or the current folder, then navigates, uploads or
 * downloads through the panel returned by buddySupplier.
 */
package com.calvato.gideon.browser;

import com.calvato.gcore.GFileItem;
import com.calvato.gideon.core.GLocalized;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

public class BrowserTransferHandler extends TransferHandler
{
    /**
     * The panel this handler serves: its selection is exported, and its location and local/remote
     * side decide what a drop means.
     */
    private final GBrowserPanelCommandInterface panel;
    /**
     * Read on each drop rather than stored, and the panel it returns performs uploadTo and
     * downloadTo.
     */
    private final Supplier<GBrowserPanelCommandInterface> buddySupplier;

    // Set for the duration of an outgoing drag so this table
    // refuses drops of its own selection.
    private boolean exporting = false;

    public BrowserTransferHandler(
            GBrowserPanelCommandInterface panel,
            Supplier<GBrowserPanelCommandInterface> buddySupplier)
    {
        this.panel = panel;
        this.buddySupplier = buddySupplier;
    }

    @Override
    public int getSourceActions(JComponent c)
    {
        // Only copy is offered, so a drag never removes the source items.
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c)
    {
        GFileItem[] selection = panel.getSelection();

        // With nothing selected no transferable is made, so no drag starts and exporting is not
        // set.
        if (selection == null || selection.length == 0)
            return null;

        exporting = true;

        setDragImage(buildDragImage(selection));
        // Pulls the image up and left by half the 64-pixel single icon, so that icon sits centered
        // under the cursor.
        setDragImageOffset(new Point(-32, -32));

        // Records whether the items came from the local side, which handleCrossPanelDrop uses to
        // pick upload or download.
        return new GFileItemSelection(selection, panel.hasLocalSelection());
    }

    private java.awt.image.BufferedImage buildDragImage(GFileItem[] items)
    {
        int iconSize = 64;

        if (items.length == 1)
        {
            javax.swing.ImageIcon icon = items[0].getIsDir() ? GLocalized.FOLDER_BIG : GLocalized.FILE_BIG;

            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
                    iconSize, iconSize, java.awt.image.BufferedImage.TYPE_INT_ARGB);

            java.awt.Graphics2D g = img.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(icon.getImage(), 0, 0, iconSize, iconSize, null);
            g.dispose();

            return img;
        }

        // At most four icons are fanned out, and startIdx centers the used angles: 2 items give
        // startIdx 1 and angles -4 and 4, 3 items give startIdx 0 and angles -12, -4, 4.
        final int count = Math.min(items.length, 4);
        final double[] angles = {-12, -4, 4, 12};
        int padding = 20;
        // 64 plus 20 on each side gives 104, leaving room for rotated corners and the count badge.
        int totalSize = iconSize + padding * 2;

        java.awt.image.BufferedImage composite = new java.awt.image.BufferedImage(
                totalSize, totalSize, java.awt.image.BufferedImage.TYPE_INT_ARGB);

        java.awt.Graphics2D g2 = composite.createGraphics();
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        int cx = totalSize / 2;
        int cy = totalSize / 2;

        int startIdx = (4 - count) / 2;

        // Drawn last to first so items[0] ends up on top of the stack.
        for (int i = count - 1; i >= 0; i--)
        {
            javax.swing.ImageIcon icon = items[i].getIsDir() ? GLocalized.FOLDER_BIG : GLocalized.FILE_BIG;

            double angle = Math.toRadians(angles[startIdx + i]);

            // A fresh copy per icon keeps each rotation from adding to the next.
            java.awt.Graphics2D gc = (java.awt.Graphics2D) g2.create();
            gc.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gc.rotate(angle, cx, cy);
            gc.drawImage(icon.getImage(), cx - iconSize / 2, cy - iconSize / 2, iconSize, iconSize, null);
            gc.dispose();
        }

        if (items.length > 1)
        {
            // The badge shows the full count, so 7 selected items show "7" even though only four
            // icons are drawn.
            String badge = String.valueOf(items.length);

            g2.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 12));

            java.awt.FontMetrics fm = g2.getFontMetrics();

            // At least 20 wide, with 8 pixels of padding around the digits, and placed 2 pixels in
            // from the top-right corner.
            int badgeW = Math.max(fm.stringWidth(badge) + 8, 20);
            int badgeH = 18;

            int bx = totalSize - badgeW - 2;
            int by = 2;

            g2.setColor(new java.awt.Color(220, 50, 50));
            g2.fillRoundRect(bx, by, badgeW, badgeH, badgeH, badgeH);

            g2.setColor(java.awt.Color.WHITE);
            // Centers the text across the pill and sets its baseline one pixel above the descent
            // from the bottom edge.
            g2.drawString(badge, bx + (badgeW - fm.stringWidth(badge)) / 2, by + badgeH - fm.getDescent() - 1);
        }

        g2.dispose();

        return composite;
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action)
    {
        // Cleared whether the drag was dropped or cancelled, so the table accepts drops again
        // afterwards.
        exporting = false;
    }

    @Override
    public boolean canImport(TransferSupport support)
    {
        // Block our own outgoing drags from being dropped back
        // into the table that originated them.
        if (exporting)
            return false;

        // Refuse drops on a disconnected browser that has no local
        // folder to navigate anyway.
        if (!panel.isConnected() && !panel.hasLocalSelection())
            return false;

        // A disconnected remote panel was already refused above; either supported flavor is then
        // enough.
        if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            return true;

        if (support.isDataFlavorSupported(GFileItemSelection.FLAVOR))
            return true;

        return false;
    }

    @Override
    public boolean importData(TransferSupport support)
    {
        // importData can also come from a paste, where isDrop is false; the same checks apply.
        if (!canImport(support))
            return false;

        // Resolved before reading any data; for a paste this is always the current folder.
        GFileItem targetFolder = resolveDropTarget(support);

        try
        {
            Transferable t = support.getTransferable();

            // External OS file drop (from Finder, Explorer, etc.)
            if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                @SuppressWarnings("unchecked")
                List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                return handleOsFileDrop(files, targetFolder);
            }

            // Cross-panel GFileItemSelection drag from the buddy browser
            if (support.isDataFlavorSupported(GFileItemSelection.FLAVOR))
            {
                GFileItemSelection sel = (GFileItemSelection) t.getTransferData(GFileItemSelection.FLAVOR);
                return handleCrossPanelDrop(sel, targetFolder);
            }
        }
        catch (Exception e)
        {
            // Any failure while reading the transfer is printed and the method returns false.
            e.printStackTrace();
        }

        return false;
    }

    private GFileItem resolveDropTarget(TransferSupport support)
    {
        if (support.isDrop())
        {
            // The cast holds only while this handler is installed on a JTable.
            JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();

            int viewRow = dl.getRow();

            // A drop between rows or below the last row has no target row and falls back to the
            // current folder.
            if (viewRow >= 0 && !dl.isInsertRow())
            {
                JTable table = (JTable) support.getComponent();

                // dl.getRow() is a view row; translate to model row
                // so sorting/filtering doesn't mis-resolve the target item.
                int modelRow = table.convertRowIndexToModel(viewRow);

                GFileItem item = panel.getItemAt(modelRow, 0);

                // Files and the ".." entry are not targets, so dropping on them also uses the
                // current folder.
                if (item != null && item.getIsDir() && !item.getIsCDUP())
                    return item;
            }
        }

        // May be null when the panel has no location set.
        return panel.getVirtualCWD();
    }

    private boolean handleOsFileDrop(List<File> files, GFileItem targetFolder)
    {
        if (files == null || files.isEmpty())
            return false;

        // Drop from the OS onto the *local* browser means "navigate
        // there" rather than "transfer into it".
        if (panel.hasLocalSelection())
        {
            File first = files.get(0);
            // A dropped file navigates to the folder containing it.
            File navTarget = first.isDirectory() ? first : first.getParentFile();

            // Climbs to the top of the current tree so the new local item is built with that root
            // as its ancestor.
            GFileItem root = panel.getVirtualCWD();
            while (root != null && root.getParentFileItem() != null)
                root = root.getParentFileItem();

            GFileItem localFolder = GBrowserPanelController.buildLocalFileItemWithParents(navTarget, root);
            panel.changeToFolder(localFolder);
            return true;
        }

        // Drop from the OS onto a *remote* browser means "upload".
        GFileItem[] items = files.stream()
                .map(GFileItem::new)
                .toArray(GFileItem[]::new);

        // Each OS File is wrapped as a GFileItem and handed to the other panel, with this handler
        // as the extra argument.
        buddySupplier.get().uploadTo(items, targetFolder, this);
        return true;
    }

    private boolean handleCrossPanelDrop(GFileItemSelection sel, GFileItem targetFolder)
    {
        GFileItem[] items = sel.getItems();

        if (items == null || items.length == 0)
            return false;

        // The other panel carries out the transfer into targetFolder on this panel's side.
        GBrowserPanelCommandInterface buddy = buddySupplier.get();

        // Source was the local browser, target is remote → upload.
        if (sel.isFromLocal() && !panel.hasLocalSelection())
        {
            buddy.uploadTo(items, targetFolder, this);
        }
        // Source was the remote browser, target is local → download.
        else if (!sel.isFromLocal() && panel.hasLocalSelection())
        {
            buddy.downloadTo(items, targetFolder, this);
        }

        // Returns true even when neither branch matched, such as a local selection dropped on
        // another local panel, and then nothing is transferred.
        return true;
    }
}
