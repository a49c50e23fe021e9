package com.calvato.gideon.browser;

import com.calvato.gcore.GFileItem;

import javax.swing.JTable;
import javax.swing.Timer;

/**
 * Spring-loaded folders during a drag. Hovering a folder row for 800 ms opens it. Leaving the rows
 * for 1200 ms goes back up one level per tick, but only as deep as this drag drilled.
 */
public class DrillDownHandler
{
    private static final int HOVER_DELAY_MS = 800;
    private static final int BACK_UP_DELAY_MS = 1200;

    private final JTable table;
    private final GBrowserPanelCommandInterface panel;

    private Timer hoverTimer;
    private Timer backUpTimer;

    private int lastHoverRow = -1;

    // Tracks how many levels deep the current drag has navigated.
    // Incremented on drill-down, decremented on back-up.
    private int drillDownDepth = 0;

    public DrillDownHandler(JTable table, GBrowserPanelCommandInterface panel)
    {
        this.table = table;
        this.panel = panel;

        table.addPropertyChangeListener("dropLocation", evt -> {
            // The drop location is null when the drag leaves the table or ends, and that is
            // treated as row -1.
            JTable.DropLocation dl = (JTable.DropLocation) evt.getNewValue();

            if (dl == null)
            {
                onRowChanged(-1);
                return;
            }

            onRowChanged(dl.getRow());
        });
    }

    void onRowChanged(int viewRow)
    {
        // Repeated events for the same row must not restart the hover timer.
        if (viewRow == lastHoverRow)
            return;

        lastHoverRow = viewRow;

        // Any row change drops a pending drill-down, even into the same kind of row.
        cancelDrillDown();

        if (viewRow < 0)
        {
            // Drag hover left the rows.
            // Only start back-up timer if we've drilled down at least one level.
            if (drillDownDepth > 0)
                startBackUpTimer();

            return;
        }

        // Hovering a row again: cancel any pending back-up.
        cancelBackUp();

        // The drop row is a view row and must be mapped to a model row under sorting.
        int modelRow = table.convertRowIndexToModel(viewRow);

        GFileItem item = panel.getItemAt(modelRow, 0);

        // Only actual directories (excluding CDUP ..) get a hover timer.
        if (item != null && item.getIsDir() && !item.getIsCDUP())
        {
            hoverTimer = new Timer(HOVER_DELAY_MS, e -> {
                panel.changeToFolder(item);
                drillDownDepth++;
                // After navigation row is -1, but don't start back-up timer here.
                // The new listing will fire onRowChanged when the drag re-enters a row.
                lastHoverRow = -1;
            });

            hoverTimer.setRepeats(false);
            hoverTimer.start();
        }

        // Files, CDUP, and empty rows — no drill-down.
    }

    void resetDrillDown()
    {
        // Stops both timers and zeroes depth, so the next drag can never back up past its start.
        cancelDrillDown();
        cancelBackUp();
        drillDownDepth = 0;
        lastHoverRow = -1;
    }

    private void startBackUpTimer()
    {
        cancelBackUp();

        backUpTimer = new Timer(BACK_UP_DELAY_MS, e -> {
            GFileItem cwd = panel.getVirtualCWD();

            // At the tree root the chain stops and depth is left unchanged.
            if (cwd != null && cwd.getParentFileItem() != null)
            {
                panel.changeToFolder(cwd.getParentFileItem());
                drillDownDepth--;

                // Chain if we're still deeper than intended.
                // Only re-arm if we haven't re-entered a row in the meantime.
                if (drillDownDepth > 0 && lastHoverRow < 0)
                    startBackUpTimer();
            }
        });

        backUpTimer.setRepeats(false);
        backUpTimer.start();
    }

    private void cancelDrillDown()
    {
        if (hoverTimer != null)
        {
            hoverTimer.stop();
            hoverTimer = null;
        }
    }

    private void cancelBackUp()
    {
        if (backUpTimer != null)
        {
            backUpTimer.stop();
            backUpTimer = null;
        }
    }
}
