/*
 * Keeps a floating activity popover that lists queued, running and finished jobs from the job
 * manager and the transfer queue. Queue and job-manager callbacks add entries with the newest
 * first and move them through five states. The rows are rebuilt only while the popover is visible;
 * otherwise show() rebuilds them. While any entry is queued or active, a one-second Swing timer
 * refreshes the progress widgets of active entries in place through widget references stored on
 * each entry. After most list changes the toolbar badge is recounted from queued, active and
 * failed entries. The popover hides when it loses focus, and a short guard stops toggle() from
 * reopening it at once.
 */
package com.calvato.gideon.core;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GLog;
import com.calvato.gideon.logviewer.GLogPanelController;
import com.calvato.gideon.logviewer.GLogWindow;
import com.calvato.gideon.mirroring.GMirrorAction;
import com.calvato.gideon.mirroring.GMirrorResult;
import com.calvato.gideon.mirroring.GMirrorRunState;
import com.calvato.gja.GAbstractJobManagerListener;
import com.calvato.gja.GJobDescription;
import com.calvato.gja.GJobManager;
import com.calvato.gja.GJobManagerEvent;
import com.calvato.gja.GJobPlugin;
import com.calvato.gja.GJobStatus;
import com.calvato.gja.GQueueEvent;
import com.calvato.gja.GQueueEventListenerInterface;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Listens to two sources, the job manager through the inherited listener and the transfer queue
 * through the queue interface. It also serves as the ActionListener of its own progress timer.
 */
public class GActivityPanelController extends GAbstractJobManagerListener
        implements ActionListener, GQueueEventListenerInterface {

    private final GJobManager jobManager;
    private final JFrame parentFrame;
    /**
     * Created once in buildPopover and then reused; show() and hide() only change its visibility
     * and position.
     */
    private JDialog popover;
    /**
     * A vertical box of entry rows and separators that rebuildContent empties and refills.
     */
    private JPanel contentPanel;
    private Timer progressTimer;
    /**
     * Stays null until setToolbarItem is called; updateToolbarBadge does nothing while it is null.
     */
    private GActivityToolbarItemInterface toolbarItem;
    /**
     * Kept so that a repack after an expand, dismiss or list change can place the popover against
     * the same anchor again.
     */
    private Component lastAnchor;
    /**
     * Ordered newest first, because new entries go in at index 0. Lookups in findEntry compare job
     * descriptions by identity.
     */
    private final List<ActivityEntry> entries = new ArrayList<>();

    /**
     * One row per job. It holds model fields that live across rebuilds, plus widget references
     * that buildEntryPanel overwrites every time the row is rebuilt.
     */
    static class ActivityEntry {
        GJobDescription jobDescription;
        /**
         * Holds one of the STATE_ constants. Code tests "finished" with >= STATE_COMPLETED, so the
         * order of those constants matters.
         */
        int state;
        String displayName;
        String completionSubtitle;
        String localPath;
        GLog transferLog;
        /**
         * Kept on the entry rather than on the button, so a row stays expanded or collapsed across
         * rebuilds.
         */
        boolean expanded = false;
        /**
         * Bytes from files already finished inside a multi-file transfer. It grows each time the
         * per-file counter drops, which marks the start of a new file.
         */
        long cumulativeBytes = 0;
        /**
         * The last per-file byte count that was seen; updateTransferProgress compares it with the
         * next reading to detect a file boundary.
         */
        long lastPerFileBytes = 0;
        JPanel panel;
        JProgressBar progressBar;
        JLabel statusLabel;
        JLabel headerLabel;
        JButton cancelBtn;
        JButton expandBtn;
        JPanel detailPanel;
        JLabel detailFileLabel;
        JProgressBar detailProgressBar;
        JLabel detailStatusLabel;
    }

    /**
     * Base width for the popover and its rows. The scroll pane's preferred width is this minus 24,
     * which matches the 12-pixel left and right borders of the main panel.
     */
    private static final int PANEL_WIDTH = 400;
    /**
     * Height of the band at the top where the pointer arrow is drawn. The rounded body starts
     * below it, and the main border adds it to the top inset.
     */
    private static final int ARROW_HEIGHT = 10;
    private static final int ARROW_HALF_WIDTH = 10;
    private static final int CORNER_RADIUS = 12;
    /**
     * X position of the arrow tip in popover coordinates. repositionPopover sets it and the main
     * panel's paintComponent reads it, so a change only shows after a repaint.
     */
    private int arrowOffsetX = PANEL_WIDTH / 2;

    /**
     * Queued and active come before the three finished states. buildEntryPanel and clearFinished
     * treat any value of 2 or more as finished.
     */
    static final int STATE_QUEUED = 0;
    static final int STATE_ACTIVE = 1;
    static final int STATE_COMPLETED = 2;
    static final int STATE_FAILED = 3;
    static final int STATE_CANCELLED = 4;

    /**
     * Registers with both event sources and builds the dialog. The timer is created here but not
     * started; jm_jobStarted or jm_keyJobChanged start it.
     */
    public GActivityPanelController(GJobManager jobManager, JFrame parentFrame) {
        this.jobManager = jobManager;
        this.parentFrame = parentFrame;
        jobManager.addStatusListener(this);
        jobManager.getTransferQueue().addStatusListener(this);
        buildPopover();
        // A javax.swing.Timer calls actionPerformed on the event dispatch thread once per second
        // after it has been started.
        progressTimer = new Timer(1000, this);
        progressTimer.setRepeats(true);
    }

    public void setToolbarItem(GActivityToolbarItemInterface item) {
        this.toolbarItem = item;
    }

    /** Time of the most recent hide(), so a toggle() that races the popover's focus-loss auto-hide does not reopen it. */
    private long lastHiddenAtMillis = 0L;
    private static final long REOPEN_GUARD_MILLIS = 250L;

    public void toggle(Component anchor) {
        if (popover.isVisible()) {
            hide();
        } else {
            // Example: the user clicks the toolbar button while the popover is open. The focus
            // loss hides it at time t, and the click reaches toggle at t+40 ms. It sees the
            // popover hidden, and because 40 < 250 it returns, so the popover stays closed instead
            // of flashing back.
            if (System.currentTimeMillis() - lastHiddenAtMillis < REOPEN_GUARD_MILLIS) {
                return;
            }
            show(anchor);
        }
    }

    /**
     * The content is rebuilt before pack so the size fits the current rows. The popover is
     * repositioned after pack because its position depends on the width it has been packed to.
     */
    public void show(Component anchor) {
        lastAnchor = anchor;
        rebuildContent();
        popover.pack();
        repositionPopover();
        popover.setVisible(true);
    }

    /**
     * Used after content changes while the popover is open. It resizes and re-anchors without
     * rebuilding rows.
     */
    private void packPopover() {
        popover.pack();
        repositionPopover();
    }

    /**
     * Centres the popover horizontally under the anchor two pixels below it, keeps it inside the
     * bounds of the anchor's screen, then points the arrow at the anchor's centre. Example: anchor
     * centre 1900, width 400, screen 0 to 1920 gives x = 1700. Since 2100 > 1920, x becomes 1520,
     * and the arrow offset is 380, clamped to 378.
     */
    private void repositionPopover() {
        Component anchor = lastAnchor;
        if (anchor != null && anchor.isShowing()) {
            try {
                Point anchorPoint = anchor.getLocationOnScreen();
                int anchorCenterX = anchorPoint.x + anchor.getWidth() / 2;
                int x = anchorCenterX - popover.getWidth() / 2;
                int y = anchorPoint.y + anchor.getHeight() + 2;

                // Bounds come from the anchor's own graphics configuration, so on a multi-monitor
                // setup the clamp keeps the popover on the screen that shows the anchor.
                Rectangle screen = anchor.getGraphicsConfiguration().getBounds();
                if (x + popover.getWidth() > screen.x + screen.width) {
                    x = screen.x + screen.width - popover.getWidth();
                }
                // The left clamp runs after the right one, so if the popover is wider than the
                // screen, its left edge lines up with the screen's left edge.
                if (x < screen.x) {
                    x = screen.x;
                }

                this.arrowOffsetX = anchorCenterX - x;
                // Keeps the tip between CORNER_RADIUS + 10 = 22 and width - 12 - 10, so the arrow
                // never sits on a rounded corner. With width 400 the upper limit is 378.
                this.arrowOffsetX = Math.max(
                        CORNER_RADIUS + 10,
                        Math.min(arrowOffsetX, popover.getWidth() - CORNER_RADIUS - ARROW_HALF_WIDTH)
                );

                popover.setLocation(x, y);
            } catch (IllegalComponentStateException e) {
                popover.setLocationRelativeTo(parentFrame);
            }
            // Repaints so the arrow is drawn at the new arrowOffsetX even when the window size did
            // not change.
            popover.getContentPane().repaint();
        }
        // When the anchor is no longer showing, keep the popover where it is.
    }

    public void hide() {
        // The timestamp is taken before hiding so the reopen guard in toggle also covers hides
        // caused by the focus listener.
        lastHiddenAtMillis = System.currentTimeMillis();
        popover.setVisible(false);
    }

    /**
     * Builds an undecorated, non-modal, always-on-top dialog owned by the parent frame, with a
     * custom-painted speech-bubble panel that holds a header and a scrollable list of rows.
     */
    private void buildPopover() {
        popover = new JDialog(parentFrame, false);
        popover.setUndecorated(true);
        popover.setFocusableWindowState(true);
        popover.setAlwaysOnTop(true);
        // An alpha-zero background, together with the non-opaque main panel, leaves only the
        // painted bubble shape visible.
        popover.setBackground(new Color(0, 0, 0, 0));

        JPanel main = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                int w = getWidth();
                int h = getHeight();

                // The body starts at ARROW_HEIGHT and takes the rest of the height, so the top
                // band is free for the arrow.
                RoundRectangle2D body = new RoundRectangle2D.Float(0, ARROW_HEIGHT, w, h - ARROW_HEIGHT, CORNER_RADIUS, CORNER_RADIUS);

                Path2D arrow = new Path2D.Float();
                // The triangle's base lies on the body's top edge and its tip reaches y = 0 at
                // arrowOffsetX.
                arrow.moveTo(arrowOffsetX - ARROW_HALF_WIDTH, ARROW_HEIGHT);
                arrow.lineTo(arrowOffsetX, 0);
                arrow.lineTo(arrowOffsetX + ARROW_HALF_WIDTH, ARROW_HEIGHT);
                arrow.closePath();

                // The body and the arrow are merged into one Area, so the one-pixel outline runs
                // around both with no line across the base of the arrow.
                Area shape = new Area(body);
                shape.add(new Area(arrow));

                // Uses look-and-feel colours when they are defined, otherwise the panel's own
                // background and gray for the border.
                Color bg = UIManager.getColor("Panel.background");
                if (bg == null) {
                    bg = getBackground();
                }
                g2.setColor(bg);
                g2.fill(shape);

                Color border = UIManager.getColor("Component.borderColor");
                if (border == null) {
                    border = Color.GRAY;
                }
                g2.setColor(border);
                g2.setStroke(new BasicStroke(1.0f));
                g2.draw(shape);

                // Only the copy made by g.create() is disposed; the Graphics passed in stays
                // usable for Swing.
                g2.dispose();
            }
        };

        main.setOpaque(false);
        // The top inset of ARROW_HEIGHT + 10 keeps the header clear of the arrow band. The side
        // insets of 12 each add up to the 24 subtracted for the scroll width.
        main.setBorder(new EmptyBorder(ARROW_HEIGHT + 10, 12, 10, 12));
        main.setMinimumSize(new Dimension(PANEL_WIDTH, 70));
        main.setPreferredSize(null);

        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setBorder(new EmptyBorder(0, 0, 6, 0));
        JLabel titleLabel = new JLabel("Activity");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 13f));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        header.add(titleLabel, BorderLayout.CENTER);
        // Removes every finished row (completed, failed or cancelled) through clearFinished.
        JButton clearButton = new JButton(GLocalized.AP_CLEAR);
        // A button-type client property that some look-and-feels read to draw a rounded button;
        // the others ignore it.
        clearButton.putClientProperty("JButton.buttonType", "roundRect");
        clearButton.setFont(clearButton.getFont().deriveFont(11f));
        clearButton.setMargin(new Insets(2, 8, 2, 8));
        clearButton.setFocusable(false);
        clearButton.addActionListener(e -> clearFinished());
        header.add(clearButton, BorderLayout.EAST);
        main.add(header, BorderLayout.NORTH);

        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setOpaque(false);
        contentPanel.setPreferredSize(null);

        // The preferred width is fixed while the preferred height follows the rows, so each pack
        // resizes the popover to fit the list height.
        JScrollPane scroll = new JScrollPane(contentPanel) {
            @Override
            public Dimension getPreferredSize() {
                Dimension pref = contentPanel.getPreferredSize();
                // Keep the content column slightly narrower than the popover so the
                // viewport never sees content wider than itself and never shows a
                // horizontal scrollbar.
                pref.width = PANEL_WIDTH - 24;
                return pref;
            }
        };
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        main.add(scroll, BorderLayout.CENTER);

        popover.setContentPane(main);

        // Clicking outside the popover takes focus away and hides it. This is also what sets the
        // timestamp that guards toggle.
        popover.addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) { }
            public void windowLostFocus(WindowEvent e) {
                hide();
            }
        });
    }

    /**
     * Throws away every row widget and builds new ones from the entries, so each entry's widget
     * references point at the new components afterwards.
     */
    private void rebuildContent() {
        contentPanel.removeAll();

        // When the list is empty, a single centred placeholder label is shown.
        if (entries.isEmpty()) {
            JLabel empty = new JLabel("No activity");
            empty.setForeground(UIManager.getColor("Label.disabledForeground") != null
                    ? UIManager.getColor("Label.disabledForeground") : Color.GRAY);
            empty.setFont(empty.getFont().deriveFont(12f));
            empty.setHorizontalAlignment(SwingConstants.CENTER);
            empty.setAlignmentX(Component.CENTER_ALIGNMENT);
            empty.setBorder(new EmptyBorder(20, 4, 20, 4));
            // Constrain to the panel width so centering is against the viewport, not a wide content column.
            empty.setMaximumSize(new Dimension(PANEL_WIDTH, 60));
            contentPanel.add(empty);
        }

        for (int i = 0; i < entries.size(); i++) {
            ActivityEntry entry = entries.get(i);
            JPanel panel = buildEntryPanel(entry);
            entry.panel = panel;
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            contentPanel.add(panel);

            // Separators are placed only between rows, so n entries get n - 1 separators.
            if (i < entries.size() - 1) {
                contentPanel.add(createSeparator());
            }
        }

        // Populate active entries immediately so they're visible
        for (ActivityEntry entry : entries) {
            // Without this, a rebuilt active row would show "Preparing..." and an indeterminate
            // bar for up to a second, until the next timer tick.
            if (entry.state == STATE_ACTIVE) {
                updateActiveEntryUI(entry);
            }
        }

        // Children were removed and added, so layout must be recomputed before the caller packs.
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    /**
     * Builds one row in a three-column GridBag: an optional 32-pixel icon, a text column, and a
     * column of fixed-size round buttons. As a side effect it stores the new header, status,
     * progress, expand, cancel and detail widgets on the entry.
     */
    private JPanel buildEntryPanel(ActivityEntry entry) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(6, 0, 6, 0));
        panel.setMaximumSize(new Dimension(PANEL_WIDTH, Integer.MAX_VALUE));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        boolean isFinished = entry.state >= STATE_COMPLETED;
        // Here "transfer" also covers mirror jobs. This decides whether a row gets the expand
        // button, the detail panel and the transfer-log behaviour.
        boolean isTransfer = entry.jobDescription.isTransferJob() || entry.jobDescription.getJobType() == GJobDescription.MIRROR_JOB_TYPE;
        Color dimColor = UIManager.getColor("Label.disabledForeground") != null
                ? UIManager.getColor("Label.disabledForeground") : Color.GRAY;

        // GridBagLayout with a 32px icon column, a text column whose width is capped,
        // and a column of natural-width buttons.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        int row = 0;

        // Column 0 — file type icon, aligned to the top-left of the row.
        GFileItem targetItem = entry.jobDescription.getTargetFile();
        // The icon appears only when the job has a target item; folders and files use different
        // images, scaled to 32 by 32.
        if (targetItem != null) {
            ImageIcon srcIcon = targetItem.getIsDir() ? GLocalized.FOLDER_BIG : GLocalized.FILE_BIG;
            if (srcIcon != null) {
                JLabel iconLabel = new JLabel(new ImageIcon(srcIcon.getImage().getScaledInstance(32, 32, Image.SCALE_SMOOTH)));
                gbc.gridx = 0; gbc.gridy = row;
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.insets = new Insets(0, 0, 0, 6);
                panel.add(iconLabel, gbc);
            }
        }

        // Column 1 — content column: header, secondary line or progress, optional detail.
        gbc.anchor = GridBagConstraints.WEST;
        // Width cap shared by the header label, the subtitle and the content column, leaving room
        // for the icon and button columns.
        int contentWidth = 300;

        JPanel contentCol = new JPanel();
        contentCol.setLayout(new BoxLayout(contentCol, BoxLayout.Y_AXIS));
        contentCol.setOpaque(false);
        contentCol.setMaximumSize(new Dimension(contentWidth, Integer.MAX_VALUE));

        // Header: filename
        entry.headerLabel = new JLabel(entry.displayName != null ? entry.displayName : getInitialFileName(entry.jobDescription));
        entry.headerLabel.setName("activityHeaderLabel"); entry.headerLabel.setFont(entry.headerLabel.getFont().deriveFont(Font.BOLD, 12f));
        entry.headerLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Cap to the content width so long names truncate (with "...") rather than
        // forcing the column to pack them.
        entry.headerLabel.setMaximumSize(new Dimension(contentWidth, 20));
        contentCol.add(entry.headerLabel);

        // Finished rows show a wrapped, dimmed subtitle in place of the progress bar and status
        // line.
        if (isFinished) {
            contentCol.add(Box.createVerticalStrut(2));
            String subtitle = entry.completionSubtitle != null ? entry.completionSubtitle : "";
            JTextArea subtitleArea = new JTextArea(subtitle);
            subtitleArea.setFont(UIManager.getFont("Label.font").deriveFont(11f));
            subtitleArea.setForeground(dimColor);
            subtitleArea.setBackground(null);
            subtitleArea.setEditable(false);
            subtitleArea.setFocusable(false);
            subtitleArea.setLineWrap(true);
            subtitleArea.setWrapStyleWord(true);
            subtitleArea.setOpaque(false);
            subtitleArea.setBorder(null);
            subtitleArea.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Wrap long messages onto multiple lines within the content width instead of
            // forcing the panel wide; cap the height so an unbroken token cannot run away.
            subtitleArea.setMaximumSize(new Dimension(contentWidth, 60));
            // Finished rows still get a new status label that is not added to the panel, so code
            // that later writes to entry.statusLabel finds a non-null label.
            entry.statusLabel = new JLabel();
            contentCol.add(subtitleArea);
        } else {
            contentCol.add(Box.createVerticalStrut(3));
            entry.progressBar = new JProgressBar();
            entry.progressBar.setPreferredSize(new Dimension(200, 5));
            entry.progressBar.setMaximumSize(new Dimension(200, 5));
            entry.progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
            // Active rows start with an indeterminate bar until the first tick; queued rows show
            // an empty determinate bar.
            entry.progressBar.setIndeterminate(entry.state == STATE_ACTIVE);
            contentCol.add(entry.progressBar);
            contentCol.add(Box.createVerticalStrut(2));
            JPanel statusRow = new JPanel(new BorderLayout(2, 0));
            statusRow.setOpaque(false);
            statusRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            statusRow.setMaximumSize(new Dimension(PANEL_WIDTH, 16));

            if (isTransfer) {
                // A down-pointing triangle when expanded and a right-pointing one when collapsed.
                entry.expandBtn = new JButton(entry.expanded ? "\u25bc" : "\u25b6");
                entry.expandBtn.setFont(entry.expandBtn.getFont().deriveFont(9f));
                entry.expandBtn.setFocusable(false);
                entry.expandBtn.setBorderPainted(false); entry.expandBtn.setContentAreaFilled(false);
                entry.expandBtn.setMargin(new Insets(0, 0, 0, 0));
                entry.expandBtn.setPreferredSize(new Dimension(14, 14));
                // Starts hidden; updateActiveEntryUI shows it once bytes are being reported.
                entry.expandBtn.setVisible(false);
                entry.expandBtn.addActionListener(e -> {
                    // The flag flips on the entry so the choice survives rebuilds, then the
                    // popover is repacked to grow or shrink around the detail panel.
                    entry.expanded = !entry.expanded;
                    entry.expandBtn.setText(entry.expanded ? "\u25bc" : "\u25b6");
                    if (entry.detailPanel != null) {
                        entry.detailPanel.setVisible(entry.expanded);
                    }
                    packPopover();
                });
                statusRow.add(entry.expandBtn, BorderLayout.WEST);
            }

            // Placeholder text until the first progress update replaces it.
            entry.statusLabel = new JLabel(entry.state == STATE_ACTIVE ? "Preparing..." : "Waiting...");
            entry.statusLabel.setName("activityStatusLabel"); entry.statusLabel.setFont(entry.statusLabel.getFont().deriveFont(11f));
            entry.statusLabel.setForeground(dimColor);
            statusRow.add(entry.statusLabel, BorderLayout.CENTER);
            contentCol.add(statusRow);

            // Detail panel for file-level progress (only for transfer jobs)
            if (isTransfer) {
                entry.detailPanel = new JPanel();
                entry.detailPanel.setLayout(new BoxLayout(entry.detailPanel, BoxLayout.Y_AXIS));
                entry.detailPanel.setBorder(new EmptyBorder(4, 16, 0, 0));
                entry.detailPanel.setOpaque(false);
                entry.detailPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                entry.detailPanel.setVisible(entry.expanded);

                // A single space gives the label its normal height before a file name arrives, so
                // the layout does not jump.
                entry.detailFileLabel = new JLabel(" ");
                entry.detailFileLabel.setFont(entry.detailFileLabel.getFont().deriveFont(11f));
                entry.detailFileLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
                entry.detailPanel.add(entry.detailFileLabel);
                entry.detailPanel.add(Box.createVerticalStrut(2));

                entry.detailProgressBar = new JProgressBar();
                entry.detailProgressBar.setPreferredSize(new Dimension(100, 4));
                entry.detailProgressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 4));
                entry.detailProgressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
                entry.detailProgressBar.setIndeterminate(true);
                entry.detailPanel.add(entry.detailProgressBar);
                entry.detailPanel.add(Box.createVerticalStrut(2));

                entry.detailStatusLabel = new JLabel(" ");
                entry.detailStatusLabel.setFont(entry.detailStatusLabel.getFont().deriveFont(10f));
                entry.detailStatusLabel.setForeground(dimColor);
                entry.detailStatusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
                entry.detailPanel.add(entry.detailStatusLabel);

                contentCol.add(entry.detailPanel);
            }
        }

        // The content column takes all the extra horizontal space (weightx 1), which pushes the
        // buttons to the right.
        gbc.gridx = 1; gbc.gridy = row; gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 0, 0);
        panel.add(contentCol, gbc);

        // Column 2 — button area: right-aligned FlowLayout with no insets.
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0)) {
            // Insets are forced to zero so the button column lines up tightly with the row edge.
            @Override public Insets getInsets() { return new Insets(0, 0, 0, 0); }
        };
        btnPanel.setOpaque(false);

        // Transfer and mirror rows get a log button while unfinished or once a transfer log has
        // been captured; other rows get one when the job has a connection. Example: a finished
        // download whose log was never captured gets no log button.
        boolean showLog = isTransfer
                ? (entry.transferLog != null || !isFinished)
                : (entry.jobDescription.getConnectionToUse() != null);
        if (showLog) {
            JButton logBtn = createCircleButton(GLocalized.ACTIVITY_LOG_ICON);
            logBtn.setToolTipText("Show log");
            if (isTransfer) {
                logBtn.addActionListener(e -> openTransferLog(entry));
            } else {
                logBtn.addActionListener(e -> openConnectionLog(entry));
            }
            btnPanel.add(logBtn);
        }

        // A finished row gets either a reveal button, when a local path was captured, or a dismiss
        // button that removes just this entry and refreshes the list, popover and badge.
        if (isFinished) {
            if (entry.localPath != null) {
                JButton revealBtn = createCircleButton(GLocalized.ACTIVITY_FIND_ICON);
                revealBtn.setToolTipText("Show in file manager");
                revealBtn.addActionListener(e -> revealInFileManager(entry.localPath));
                btnPanel.add(revealBtn);
            } else {
                JButton dismissBtn = createCircleButton(GLocalized.ACTIVITY_CANCEL_ICON);
                dismissBtn.setToolTipText("Dismiss");
                dismissBtn.addActionListener(e -> {
                    entries.remove(entry);
                    rebuildContent();
                    packPopover();
                    updateToolbarBadge();
                });
                btnPanel.add(dismissBtn);
            }
        } else {
            entry.cancelBtn = createCircleButton(GLocalized.ACTIVITY_CANCEL_ICON);
            entry.cancelBtn.setToolTipText("Cancel");
            // Only asks the job manager to stop. The row changes later through jm_jobCancelling
            // and jm_jobStopped.
            entry.cancelBtn.addActionListener(e -> jobManager.stopJob(entry.jobDescription));
            btnPanel.add(entry.cancelBtn);
        }

        gbc.gridx = 2; gbc.gridy = row; gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        // The fixed-size buttons are centred vertically against the text column, whatever height
        // it has.
        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(btnPanel, gbc);

        return panel;
    }

    /**
     * Only jobs with these type codes get rows; jobCountChanged and jm_jobStarted ignore all
     * others.
     */
    private boolean isTrackedJobType(int jobType) {
        return jobType == 0
                || jobType == 1
                || jobType == 2
                || jobType == 3
                || jobType == 12;
    }

    /**
     * Entries of these types are removed as soon as they complete, so they appear only while
     * queued or running. If they fail or are cancelled, they stay in the list.
     */
    private boolean isAutoRemoveJobType(int jobType) {
        return jobType == 2
                || jobType == 3;
    }

    /**
     * Compares with == rather than equals, so it finds an entry only for the same GJobDescription
     * instance that created it.
     */
    private ActivityEntry findEntry(GJobDescription job) {
        for (ActivityEntry e : entries) {
            if (e.jobDescription == job) return e;
        }
        return null;
    }

    /**
     * True while any entry is queued or active; used to decide whether the progress timer should
     * keep running.
     */
    private boolean hasActiveEntries() {
        for (ActivityEntry e : entries) {
            if (e.state == STATE_QUEUED || e.state == STATE_ACTIVE) return true;
        }
        return false;
    }

    @Override
    public void jobCountChanged(GQueueEvent e) {
        GJobDescription job = e.getJobDescription();
        if (job == null) return;
        if (!isTrackedJobType(job.getJobType())) return;
        // Bail when the job is already tracked to avoid a duplicate entry.
        if (findEntry(job) != null) return;

        ActivityEntry entry = new ActivityEntry();
        entry.jobDescription = job;
        entry.state = STATE_QUEUED;
        entry.displayName = getInitialFileName(job);
        // Inserting at index 0 keeps the newest job at the top of the popover.
        entries.add(0, entry);

        // When the popover is hidden, the rows are left alone because show() rebuilds them anyway.
        if (popover.isVisible()) {
            rebuildContent();
            packPopover();
        }
        updateToolbarBadge();
    }

    @Override
    public void jm_jobStarted(GJobManagerEvent e) {
        GJobDescription job = e.getJobDescription();
        if (job == null) return;
        if (!isTrackedJobType(job.getJobType())) return;

        ActivityEntry entry = findEntry(job);
        if (entry == null) {
            // Defensive: jobCountChanged normally adds one on enqueue, but if it did not,
            // still surface the job.
            entry = new ActivityEntry();
            entry.jobDescription = job;
            entry.displayName = getInitialFileName(job);
            entries.add(0, entry);
        }

        // Set from whatever state the entry had, including a finished state, if the same job
        // instance starts again.
        entry.state = STATE_ACTIVE;

        if (!progressTimer.isRunning()) {
            progressTimer.start();
        }

        if (popover.isVisible()) {
            rebuildContent();
            packPopover();
        }
        updateToolbarBadge();
    }

    @Override
    public void jm_keyJobChanged(GJobManagerEvent e) {
        // Restart progress tick if active entries still exist but timer stopped
        if (hasActiveEntries() && !progressTimer.isRunning()) {
            progressTimer.start();
        }
    }

    @Override
    public void jm_jobCompleted(GJobManagerEvent e) {
        GJobDescription job = e.getJobDescription();
        if (job == null) return;

        ActivityEntry entry = findEntry(job);
        if (entry == null) return;

        entry.state = STATE_COMPLETED;
        entry.completionSubtitle = buildCompletionSubtitle(job, STATE_COMPLETED);
        captureLocalPath(entry, job);

        stopTimerIfIdle();

        // The subtitle has already been computed, but for auto-remove job types the whole entry is
        // dropped from the list.
        if (isAutoRemoveJobType(job.getJobType())) {
            entries.remove(entry);
        }

        if (popover.isVisible()) {
            rebuildContent();
            packPopover();
        }
        updateToolbarBadge();
    }

    @Override
    public void jm_jobFailed(GJobManagerEvent e) {
        GJobDescription job = e.getJobDescription();
        if (job == null) return;

        ActivityEntry entry = findEntry(job);
        GJobDescription statusJob = job;
        // Example: a prerequisite job fails inside a queue whose key job has a row. The key job's
        // row is marked failed, and its status supplies the message.
        if (entry == null) {
            // A failing job that is not tracked itself may belong to a queue whose key job
            // is tracked; fall back to that entry and read the failure status from the key job.
            GJobDescription keyJob = job.getParentQueue() != null ? job.getParentQueue().getKeyJob() : null;
            if (keyJob != null) {
                entry = findEntry(keyJob);
                statusJob = keyJob;
            }
        }
        if (entry == null) return;

        entry.state = STATE_FAILED;

        String errorMsg = "";
        GJobStatus jobStatus = statusJob.getJobStatus();
        if (jobStatus != null && jobStatus.getException() != null) {
            // Example: "java.io.IOException: java.net.SocketException: Connection reset" becomes
            // "Connection reset" after two passes of the strip loop.
            errorMsg = stripExceptionClassName(jobStatus.getException().getMessage());
        }
        entry.completionSubtitle = (errorMsg != null && !errorMsg.isEmpty()) ? errorMsg : "Failed";

        stopTimerIfIdle();

        if (popover.isVisible()) {
            rebuildContent();
            packPopover();
        }
        updateToolbarBadge();
    }

    @Override
    public void jm_jobCancelling(GJobManagerEvent e) {
        GJobDescription job = e.getJobDescription();
        if (job == null) return;

        ActivityEntry entry = findEntry(job);
        if (entry == null) return;

        // Update the existing panel in-place rather than rebuilding
        if (entry.headerLabel != null) entry.headerLabel.setText("Cancelling...");
        if (entry.progressBar != null) entry.progressBar.setIndeterminate(true);
        if (entry.statusLabel != null) entry.statusLabel.setText("");
    }

    @Override
    public void jm_jobStopped(GJobManagerEvent e) {
        GJobDescription job = e.getJobDescription();
        if (job == null) return;

        ActivityEntry entry = findEntry(job);
        if (entry == null) return;

        entry.state = STATE_CANCELLED;
        entry.completionSubtitle = "Cancelled";

        stopTimerIfIdle();

        if (popover.isVisible()) {
            rebuildContent();
            packPopover();
        }
        updateToolbarBadge();
    }

    @Override
    public void jm_shuttingDown(GJobManagerEvent e) {
        if (progressTimer.isRunning()) {
            progressTimer.stop();
        }
        entries.clear();
        hide();
    }

    // ActionListener -- progress timer

    @Override
    public void actionPerformed(ActionEvent e) {
        for (ActivityEntry entry : entries) {
            if (entry.state == STATE_ACTIVE) {
                updateActiveEntryUI(entry);
            }
        }
    }

    /**
     * Reads the job's live status and sends the row to the byte-based path (type codes 0 and 1) or
     * the item-count path. It captures the transfer log first, and shows a "preparing" look while
     * the status reports state 1 with no bytes yet.
     */
    private void updateActiveEntryUI(ActivityEntry entry) {
        GJobStatus jobStatus = entry.jobDescription.getJobStatus();
        if (jobStatus == null) return;

        // Capture the transfer log from the executing plugin's connection if available
        if (entry.transferLog == null && jobStatus.getJobExecuter() != null) {
            GJobPlugin plugin = jobStatus.getJobExecuter().getJobPlugin();
            if (plugin != null && plugin.getJobConnection() != null) {
                entry.transferLog = plugin.getJobConnection().getLog();
            }
        }

        int state = jobStatus.getState();
        int jobType = entry.jobDescription.getJobType();

        // A row in this state has its expand button and detail panel hidden even if the user had
        // expanded it earlier; the expanded flag itself is unchanged.
        if (state == 1 && jobStatus.getBytesTransferred() == 0) {
            if (entry.progressBar != null) entry.progressBar.setIndeterminate(true);
            if (entry.statusLabel != null) entry.statusLabel.setText("Preparing to transfer...");
            if (entry.expandBtn != null) entry.expandBtn.setVisible(false);
            if (entry.detailPanel != null) entry.detailPanel.setVisible(false);
            return;
        }

        if (entry.expandBtn != null && !entry.expandBtn.isVisible()) {
            entry.expandBtn.setVisible(true);
        }

        // Only type codes 0 and 1 use byte progress here. Every other tracked type, mirror jobs
        // included, goes through updateItemCountProgress.
        boolean isTransfer = jobType == 0 || jobType == 1;

        if (isTransfer) {
            updateTransferProgress(entry, jobStatus);
        } else {
            updateItemCountProgress(entry, jobStatus);
        }
    }

    /**
     * Updates the bar, the status line and, for multi-file jobs, the current-file detail. A drop
     * in the per-file byte counter is treated as a new file. Example: readings of 500 then 900 for
     * one file, then 200, add 900 to cumulativeBytes, so the total becomes 1100.
     */
    private void updateTransferProgress(ActivityEntry entry, GJobStatus jobStatus) {
        long perFileBytes = jobStatus.getBytesTransferred();
        long totalSize = jobStatus.getTotalSize();
        long seconds = jobStatus.getSecondsSinceStart();
        long totalFiles = jobStatus.getTotalFileCount();
        long processedFiles = jobStatus.getProcessedFilesCount();
        GJobDescription active = jobStatus.getActivePrerequisite();

        // Track bytes across file boundaries
        if (perFileBytes < entry.lastPerFileBytes) {
            entry.cumulativeBytes += entry.lastPerFileBytes;
        }
        entry.lastPerFileBytes = perFileBytes;
        long totalBytesTransferred = entry.cumulativeBytes + perFileBytes;

        // A total file count of zero also counts as a single file, so the byte-based display is
        // used.
        boolean isSingleFile = totalFiles <= 1;

        if (isSingleFile) {
            // Single file — use bytes
            if (entry.detailPanel != null) entry.detailPanel.setVisible(false);
            if (entry.expandBtn != null) entry.expandBtn.setVisible(false);

            // Uses the size of the file currently being processed when it is known, otherwise the
            // job's total size.
            long fileSize = (active != null && active.getTargetFile() != null)
                    ? active.getTargetFile().getRawSize() : totalSize;

            // Progress bar
            if (entry.progressBar != null) {
                if (fileSize > 0) {
                    entry.progressBar.setIndeterminate(false);
                    // Values are scaled to KB so large sizes fit in an int, and the +1 keeps the
                    // maximum above zero for files under 1 KB. Example: 5,000,000 bytes gives a
                    // maximum of 4883, and 2,500,000 transferred gives a value of 2441, about
                    // half.
                    entry.progressBar.setMaximum((int) (fileSize / 1024 + 1));
                    entry.progressBar.setValue((int) (perFileBytes / 1024));
                } else {
                    entry.progressBar.setIndeterminate(true);
                }
            }

            // Average throughput since the job started
            double bytesPerSec = seconds > 0 ? (double) perFileBytes / seconds : 0;
            StringBuilder statusText = new StringBuilder();
            statusText.append(formatSize(perFileBytes));
            if (fileSize > 0) {
                statusText.append(" of ").append(formatSize(fileSize));
            }
            if (bytesPerSec > 0) {
                statusText.append(" (").append(formatSize((long) bytesPerSec)).append("/sec)");
            }
            if (entry.statusLabel != null) entry.statusLabel.setText(statusText.toString());

        } else {
            // Multi-file — use file count
            // Progress bar
            if (entry.progressBar != null) {
                if (totalFiles > 0) {
                    entry.progressBar.setIndeterminate(false);
                    entry.progressBar.setMaximum((int) totalFiles);
                    entry.progressBar.setValue((int) processedFiles);
                } else {
                    entry.progressBar.setIndeterminate(true);
                }
            }

            // File count line
            StringBuilder statusText = new StringBuilder();
            if (totalFiles > 0) {
                statusText.append(processedFiles).append(" of ").append(totalFiles).append(" transferred");
                // Integer percentage. Example: 7 of 9 gives 700 / 9 = 77, so the line reads "7 of
                // 9 transferred — 77% complete".
                int pct = (int) ((processedFiles * 100) / totalFiles);
                statusText.append(" \u2014 ").append(pct).append("% complete");
            }
            if (entry.statusLabel != null) entry.statusLabel.setText(statusText.toString());

            // Detail panel for current file — only meaningful when there's a file being tracked
            if (active != null && entry.detailFileLabel != null) {
                String currentFileName = null;
                long currentFileSize = 0;
                // For downloads the remote source name is preferred; otherwise, or when it is
                // missing, the target name is used.
                if (entry.jobDescription.isDownloadJob()) {
                    GFileItem sourceFile = active.getSourceFile();
                    if (sourceFile != null) currentFileName = sourceFile.getName();
                }
                if (currentFileName == null && active.getTargetFile() != null) {
                    currentFileName = active.getTargetFile().getName();
                }
                if (active.getTargetFile() != null) {
                    currentFileSize = active.getTargetFile().getRawSize();
                }

                if (currentFileName != null) {
                    entry.detailFileLabel.setText(currentFileName);
                }

                if (entry.detailProgressBar != null) {
                    if (currentFileSize > 0) {
                        entry.detailProgressBar.setIndeterminate(false);
                        entry.detailProgressBar.setMaximum((int) (currentFileSize / 1024 + 1));
                        entry.detailProgressBar.setValue((int) (perFileBytes / 1024));
                    } else {
                        entry.detailProgressBar.setIndeterminate(true);
                    }
                }

                if (entry.detailStatusLabel != null) {
                    // Unlike the single-file line, this rate uses bytes summed across files, so it
                    // does not fall back each time a new file starts.
                    double bytesPerSec = seconds > 0 ? (double) totalBytesTransferred / seconds : 0;
                    StringBuilder detailText = new StringBuilder();
                    detailText.append(formatSize(perFileBytes));
                    if (currentFileSize > 0) detailText.append(" of ").append(formatSize(currentFileSize));
                    if (bytesPerSec > 0) detailText.append(" (").append(formatSize((long) bytesPerSec)).append("/sec)");
                    entry.detailStatusLabel.setText(detailText.toString());
                }
            }
        }
    }

    /**
     * When the job carries a mirror run state, the mirror display takes over. Otherwise the header
     * shows the current item's name and the bar follows processed / total. The status line is
     * written even when the total is zero, as "Processing 0 of 0 items".
     */
    private void updateItemCountProgress(ActivityEntry entry, GJobStatus jobStatus) {
        long processed = jobStatus.getTotalProcessedCount();
        long total = jobStatus.getTotalCount();

        Object runState = entry.jobDescription.getProperty("MIRROR_RUN_STATE_PROP");
        if (runState instanceof GMirrorRunState) {
            updateMirrorProgress(entry, (GMirrorRunState) runState);
            return;
        }

        GJobDescription active = jobStatus.getActivePrerequisite();

        if (entry.headerLabel != null && active != null && active.getTargetFile() != null) {
            entry.headerLabel.setText(active.getTargetFile().getName());
        }

        if (entry.progressBar != null) {
            if (total > 0) {
                entry.progressBar.setIndeterminate(false);
                entry.progressBar.setMaximum((int) total);
                entry.progressBar.setValue((int) processed);
            }
        }

        if (entry.statusLabel != null) entry.statusLabel.setText("Processing " + processed + " of " + total + " items");
    }

    /** Drives the activity row from the mirror run's live run state: count, bytes,
     *  throughput and the currently running action in the detail line. */
    private void updateMirrorProgress(ActivityEntry entry, GMirrorRunState state) {
        int total = state.size();
        int done = state.doneCount() + state.skippedCount();
        long bytes = state.bytesSoFar();
        long elapsedMs = Math.max(1, System.currentTimeMillis() - state.startMillis());
        int current = state.firstRunning();

        if (entry.headerLabel != null && current >= 0) {
            entry.headerLabel.setText(state.action(current).relPath);
        }

        if (entry.progressBar != null && total > 0) {
            entry.progressBar.setIndeterminate(false);
            entry.progressBar.setMaximum(total);
            entry.progressBar.setValue(done);
        }

        if (entry.statusLabel != null) {
            // Example: 3,145,728 bytes after 1500 ms gives 3,145,728 × 1000 / 1500 = 2,097,152
            // bytes per second, shown as "2.0 MB/sec".
            long bytesPerSec = bytes * 1000 / elapsedMs;
            StringBuilder line = new StringBuilder()
                    .append(done).append(" of ").append(total).append(" items")
                    .append(" \u00b7 ").append(formatSize(bytes)).append(" of ").append(formatSize(state.totalBytes()))
                    .append(" \u00b7 ").append(formatSize(bytesPerSec)).append("/sec");
            entry.statusLabel.setText(line.toString());
        }

        if (entry.detailPanel != null && current >= 0) {
            GMirrorAction action = state.action(current);

            if (entry.detailFileLabel != null) {
                entry.detailFileLabel.setText(action.relPath);
            }
            if (entry.detailProgressBar != null) {
                // A percentage is shown only for copy actions with a known size; other actions get
                // an indeterminate bar. Example: 1000 of 4000 bytes gives 25, and the value is
                // capped at 100.
                boolean sized = action.type == GMirrorAction.Type.COPY && action.bytes > 0;
                entry.detailProgressBar.setIndeterminate(!sized);

                if (sized) {
                    entry.detailProgressBar.setMaximum(100);
                    entry.detailProgressBar.setValue((int) Math.min(100, state.bytesDone(current) * 100 / action.bytes));
                }
            }
            if (entry.detailStatusLabel != null) {
                // Copy actions show bytes done of the action's size; other actions show their type
                // name in lower case.
                entry.detailStatusLabel.setText(action.type == GMirrorAction.Type.COPY
                        ? formatSize(state.bytesDone(current)) + " of " + formatSize(action.bytes)
                        : action.type.name().toLowerCase());
            }
        }
    }

    /** Builds the final result line for a finished entry. Mirror completions read the
     *  structured result stored in the job's MIRROR_RESULT_PROP property. */
    private String buildCompletionSubtitle(GJobDescription job, int outcome) {
        if (job.getJobType() == GJobDescription.MIRROR_JOB_TYPE) {
            if (outcome == STATE_COMPLETED) {
                GMirrorResult result = (GMirrorResult) job.getProperty("MIRROR_RESULT_PROP");
                if (result != null) {
                    String summary = result.copies + " copied, " + result.deletes + " deleted";
                    if (result.skipped > 0) summary += ", " + result.skipped + " skipped";
                    return summary;
                }
                return "Mirror complete";
            }
            return outcome == STATE_CANCELLED ? "Mirror cancelled" : "Mirror failed";
        }

        long totalCount = job.getJobStatus() != null ? job.getJobStatus().getTotalCount() : 0;
        if (outcome == STATE_COMPLETED) {
            String verb = job.isTransferJob() ? (job.isDownloadJob() ? "Downloaded" : "Uploaded")
                    : job.isDeleteJob() ? "Deleted" : "Changed permissions on";
            return verb + (totalCount > 0 ? " " + totalCount + " items" : "");
        }
        return outcome == STATE_CANCELLED ? "Cancelled" : "Failed";
    }

    /**
     * Stores a path only for transfers whose local-side item reports itself as local: the source
     * for downloads, the target otherwise. Having a path is what gives the finished row a reveal
     * button instead of a dismiss button.
     */
    private void captureLocalPath(ActivityEntry entry, GJobDescription job) {
        if (job.isTransferJob()) {
            GFileItem localFile = job.isDownloadJob() ? job.getSourceFile() : job.getTargetFile();
            if (localFile != null && localFile.getIsFileLocal() && localFile.getCompletePath() != null) {
                entry.localPath = localFile.getCompletePath();
            }
        }
    }

    private void clearFinished() {
        // Keeps only queued and active entries, using the same >= STATE_COMPLETED test as the row
        // builder.
        entries.removeIf(e -> e.state >= STATE_COMPLETED);
        if (popover.isVisible()) {
            rebuildContent();
            packPopover();
        }
        updateToolbarBadge();
    }

    /**
     * Queued and active entries make up the count; a single failed entry is enough to set the
     * error flag. Completed and cancelled entries add nothing.
     */
    private void updateToolbarBadge() {
        if (toolbarItem == null) return;
        int activeCount = 0;
        boolean hasErrors = false;
        for (ActivityEntry e : entries) {
            if (e.state == STATE_QUEUED || e.state == STATE_ACTIVE) activeCount++;
            if (e.state == STATE_FAILED) hasErrors = true;
        }
        toolbarItem.updateBadge(activeCount, hasErrors);
    }

    // Helpers

    private static final Pattern LEADING_EXCEPTION_CLASS = Pattern.compile(
            "^(?:[a-zA-Z_$][a-zA-Z0-9_$]*\\.)+[a-zA-Z_$][a-zA-Z0-9_$]*(?:Exception|Error|Throwable):\\s*");

    /** Throwable.getMessage() on a wrapped exception looks like
     *  "com.jcraft.jsch.SftpException: 2: ..." — strip leading "<classname>:" segments
     *  one at a time until none match, so wrapped chains read as a clean reason. */
    private static String stripExceptionClassName(String msg) {
        if (msg == null) return null;
        String remaining = msg;
        Matcher m;
        // A new matcher is needed on each pass because the text changes. The ^ anchor means only a
        // prefix at the very start is removed.
        while ((m = LEADING_EXCEPTION_CLASS.matcher(remaining)).find()) {
            remaining = remaining.substring(m.end());
        }
        return remaining.trim();
    }

    /**
     * A flat button that paints a filled circle behind its content while the mouse is over it,
     * using the look-and-feel hover colour or a faint black.
     */
    private JButton createHoverButton(String text) {
        JButton btn = new JButton(text) {
            private boolean hovered = false;
            {
                addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                    public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
                });
            }
            @Override
            protected void paintComponent(Graphics g) {
                if (hovered) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    int size = Math.min(getWidth(), getHeight());
                    int x = (getWidth() - size) / 2;
                    int y = (getHeight() - size) / 2;
                    Color hoverColor = UIManager.getColor("Button.hoverBackground");
                    if (hoverColor == null) hoverColor = new Color(0, 0, 0, 30);
                    g2.setColor(hoverColor);
                    g2.fillOval(x, y, size, size);
                    g2.dispose();
                }
                super.paintComponent(g);
            }
        };
        btn.setFocusable(false);
        btn.setBorderPainted(false);
        btn.setContentAreaFilled(false);
        btn.setOpaque(false);
        return btn;
    }

    /**
     * The text is cleared after the icon is set, so the button shows only the icon.
     */
    private JButton createHoverButton(Icon icon) {
        JButton btn = createHoverButton("");
        btn.setIcon(icon);
        btn.setText(null);
        return btn;
    }

    // Fixed button diameter for the circular row buttons.
    private static final int CIRCLE_BTN_SIZE = 36;

    /**
     * A flat round button with a fixed 36 by 36 size. A faint disc is drawn behind it while the
     * mouse is over it.
     */
    private JButton createCircleButton(String text) {
        JButton btn = new JButton(text) {
            private boolean hovered = false;
            {
                addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                    public void mouseExited(MouseEvent e) { hovered = false; repaint(); }
                });
            }
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The disc is two pixels smaller than the shorter side. At 36 by 36 this gives d =
                // 34 at offset 1, so the edge is not clipped.
                int d = Math.min(getWidth(), getHeight()) - 2;
                int x = (getWidth() - d) / 2;
                int y = (getHeight() - d) / 2;
                if (hovered) {
                    Color bg = new Color(0, 0, 0, 25);
                    g2.setColor(bg);
                    g2.fillOval(x, y, d, d);
                    g2.dispose();
                    super.paintComponent(g);
                } else {
                    g2.dispose();
                    super.paintComponent(g);
                }
            }
            // Reserve a constant slot regardless of whether text or an icon is present so
            // the button column's width stays the same across rows.
            @Override public Dimension getPreferredSize() { return new Dimension(CIRCLE_BTN_SIZE, CIRCLE_BTN_SIZE); }
            // Minimum and maximum match the preferred size, so layouts can neither stretch nor
            // shrink the button.
            @Override public Dimension getMinimumSize() { return getPreferredSize(); }
            @Override public Dimension getMaximumSize() { return getPreferredSize(); }
        };
        btn.setFont(btn.getFont().deriveFont(20f));
        btn.setFocusable(false);
        btn.setBorderPainted(false);
        btn.setContentAreaFilled(false);
        btn.setOpaque(false);
        btn.setMargin(new Insets(0, 0, 0, 0));
        return btn;
    }

    private JButton createCircleButton(Icon icon) {
        JButton btn = createCircleButton("");
        btn.setIcon(icon);
        btn.setText(null);
        return btn;
    }

    /**
     * Mirror jobs use the job name. Other jobs use the target item's name, then the source item's
     * name, then the job name.
     */
    private String getInitialFileName(GJobDescription job) {
        if (job.getJobType() == GJobDescription.MIRROR_JOB_TYPE) {
            return job.getName();
        }
        if (job.getTargetFile() != null && job.getTargetFile().getName() != null) {
            return job.getTargetFile().getName();
        }
        if (job.getSourceFile() != null && job.getSourceFile().getName() != null) {
            return job.getSourceFile().getName();
        }
        return job.getName();
    }

    private JSeparator createSeparator() {
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        // Capped to one pixel high and the panel width so the BoxLayout does not stretch it
        // vertically.
        sep.setMaximumSize(new Dimension(PANEL_WIDTH, 1));
        sep.setAlignmentX(Component.LEFT_ALIGNMENT);
        return sep;
    }

    private void stopTimerIfIdle() {
        // Stops the timer only when no entry is queued or active, so one finished job does not
        // pause updates for others still running.
        if (!hasActiveEntries() && progressTimer.isRunning()) {
            progressTimer.stop();
        }
    }

    /**
     * Uses 1024-based steps with fewer decimals at smaller units. Examples: 1023 gives "1023
     * bytes", 1536 gives "2 KB" after rounding, 1,048,576 gives "1.0 MB". String.format uses the
     * default locale, so the decimal separator can vary.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format("%.0f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format("%.1f MB", mb);
        }
        double gb = mb / 1024.0;
        return String.format("%.2f GB", gb);
    }

    // Log viewing

    private void openConnectionLog(ActivityEntry entry) {
        // Opens the shared log window by the connection log's name; nothing happens when the job
        // has no connection or log.
        GConnection conn = entry.jobDescription.getConnectionToUse();
        if (conn != null && conn.getLog() != null) {
            GLogWindow.showForLog(conn.getLog().getName());
        }
    }

    /**
     * Opens a transfer-job log in its own standalone window, using the GLog captured from the
     * transfer's connection while it was active (entry.transferLog). Distinct from the connection
     * log (openConnectionLog), which tracks the host connection rather than an individual transfer.
     */
    private void openTransferLog(ActivityEntry entry) {
        GLog log = entry.transferLog;
        if (log == null) return;

        // A new window opens on every click, titled with the row's display name.
        String title = "Log \u2014 " + (entry.displayName != null ? entry.displayName : "Transfer");
        JFrame logFrame = new JFrame(title);
        logFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        logFrame.setSize(500, 300);

        GLogPanelController logPanel = new GLogPanelController(log);
        // Monitoring starts before the window is shown. Closing it disposes the window, which
        // fires windowClosed and stops monitoring for that window's panel.
        logPanel.startMonitoring();
        logFrame.getContentPane().add(logPanel.getPanel());
        logFrame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) { logPanel.stopMonitoring(); }
        });

        logFrame.setLocationRelativeTo(parentFrame);
        logFrame.setVisible(true);
    }

    private void revealInFileManager(String path) {
        try {
            File file = new File(path);
            // A directory is opened itself; for a file, its parent folder is opened, since
            // Desktop.open opens the target with the system's default handler.
            File target = file.isDirectory() ? file : file.getParentFile();
            if (target != null && target.exists()) {
                Desktop.getDesktop().open(target);
            }
        } catch (Exception ignored) {
        }
    }
}
