package com.calvato.gideon.mirroring;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;
import com.calvato.gideon.browser.GBrowserPanelController;
import com.calvato.gideon.browser.GBrowserWindow;
import com.calvato.gideon.core.GCommonEvents;
import com.calvato.gideon.core.GLocalized;
import com.calvato.gideon.mirroring.detectors.GMirrorChangeDetector;
import com.calvato.gideon.mirroring.detectors.GMirrorDetectorSelector;
import com.calvato.gideon.mirroring.detectors.S3EtagChangeDetector;
import com.calvato.gideon.mirroring.detectors.SizeMtimeChangeDetector;
import com.calvato.gideon.mirroring.detectors.SizeOnlyChangeDetector;
import com.calvato.gja.GAbstractJobManagerListener;
import com.calvato.gja.GJobDescription;
import com.calvato.gja.GJobManager;
import com.calvato.gja.GJobManagerEvent;
import com.calvato.gja.GQueue;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * The four-card Mirror wizard shown in the browser window. Local is always
 * the left side of the header, Remote the right. Cards:
 * <ol>
 *   <li><b>Configure</b> — direction arrows + detector + options, a live
 *       plan sentence, Cancel / Preflight footer.</li>
 *   <li><b>Preflight</b> — indeterminate progress while the diff runs off
 *       the EDT; Back cancels back to Configure.</li>
 *   <li><b>Review</b> — tabs (All / New / Changed / Unchanged / Delete), a
 *       checked action table, summary totals; Mirror runs the checked
 *       actions as a {@link GQueue} job.</li>
 *   <li><b>Running</b> — per-file progress with totals; Cancel stops the
 *       job, Save Report writes a text outcome summary, Close returns home.</li>
 * </ol>
 */
public class GMirrorPanel extends JPanel {
	private final GBrowserWindow browser;
	private final GMirrorEngine engine = new GMirrorEngine();
	private final CardLayout cards = new CardLayout();
	private final JPanel cardRoot = new JPanel(cards);

	// Mirror direction, chosen by the header arrows. Default = upload (local
	// to remote).
	private GMirrorSpec.Direction direction = GMirrorSpec.Direction.UPLOAD;
	private JToggleButton upArrowBtn;
	private JToggleButton downArrowBtn;

	// --- Configure card controls ---
	private JComboBox<String> detectorCombo;
	private JCheckBox deleteExtrasBox;
	private JCheckBox skipFiltersBox;
	private JLabel planSentence;
	private JCheckBox onlyRecentBox;
	private JSpinner recentAmount;
	private JComboBox<String> recentUnits;
	private JLabel clockOffsetLabel;
	private JLabel offsetTitle;
	private JButton timeOffsetBtn;
	// Server clock offset (millis, server minus local): determined
	// automatically, or set manually.
	private boolean clockOffsetAuto = true;
	private long manualOffsetMillis = 0;
	// Borderless popup showing the change-detector descriptions.
	private JDialog detectorPopup;
	// Which way the popup's pointing arrow points, and where it sits (popup
	// coordinates) — the popup is pinned on the info button and attaches to
	// it in whichever direction it opens (right, or left at a screen edge).
	private boolean detectorArrowLeft = true;
	private int detectorArrowY = 24;
	// When the popup last self-hid (focus loss). Clicking the info button
	// transfers focus away from the popup first, which hides it just before
	// the button's action runs — without this the button would see it
	// already hidden and immediately reopen the popup.
	private long detectorHiddenAt = 0;
	// --- Preflight card ---
	private JLabel preflightLabel;
	private SwingWorker<?, ?> preflightWorker;
	// --- Review card ---
	private MirrorTableModel tableModel;
	private JTable reviewTable;
	private TableRowSorter<MirrorTableModel> sorter;
	private JLabel reviewSummary;
	private final ButtonGroup filterGroup = new ButtonGroup();
	private JButton preflightButton;
	private JButton mirrorButton;
	// The card the user has navigated to — drives the Enter (default) button.
	private String currentCard = "configure";
	private GMirrorSpec activeSpec;
	private GMirrorPlan plan;

	// --- Running card ---
	private JLabel runTitle;
	private JLabel runDetail;
	private JLabel runStats;
	private JLabel runFooter;
	private JProgressBar runBar;
	private JButton runCancelBtn;
	private JButton runCloseBtn;
	private JButton runSaveBtn;
	private JTable runTable;
	private MirrorRunTableModel runModel;
	private GMirrorRunState runState;
	private GJobDescription mirrorJob;
	private javax.swing.Timer pollTimer;
	private GAbstractJobManagerListener jobListener;

	/**
	 * Builds the wizard for the given browser window.
	 *
	 * @param browser the browser window hosting this mirror view
	 */
	public GMirrorPanel(GBrowserWindow browser) {
		super(new BorderLayout());
		this.browser = browser;

		// The header is built first because showCard touches the arrow buttons. The cards must
		// exist before refreshConfigure and applyProtocolCapabilities read their controls.
		add(buildHeader(), BorderLayout.NORTH);
		cardRoot.add(buildConfigureMain(), "configure");
		cardRoot.add(buildPreflightMain(), "preflight");
		cardRoot.add(buildReviewMain(), "review");
		cardRoot.add(buildRunningMain(), "running");
		add(cardRoot, BorderLayout.CENTER);

		showCard("configure");
		refreshConfigure();
		applyProtocolCapabilities(); // S3 constraints if the remote is an S3 bucket
	}

	/**
	 * Shows one card and tracks which one is active. Centralised so the
	 * cards can never drift out of sync with what holds the Enter-key
	 * default button.
	 */
	private void showCard(String name) {
		currentCard = name;

		// The direction can only be changed on the configure card.
		boolean configuring = "configure".equals(name);
		// The arrows stay visible on the other cards but cannot be clicked. Their disabled icons
		// keep showing the chosen direction.
		upArrowBtn.setEnabled(configuring);
		downArrowBtn.setEnabled(configuring);
		applyDefaultButton();
		cards.show(cardRoot, name);
	}

	/**
	 * Points Enter at the active card's primary action: Preflight on the
	 * configure card, Mirror on the review card. Cleared elsewhere so Enter
	 * can never fire a half-built action. Does nothing until this panel has
	 * a root pane.
	 */
	private void applyDefaultButton() {
		JRootPane rp = getRootPane();
		// During construction the panel has no root pane yet. addNotify applies the default button
		// once it is added to a window.
		if (rp == null) return;
		if ("configure".equals(currentCard)) {
			rp.setDefaultButton(preflightButton);
		} else if ("review".equals(currentCard)) {
			rp.setDefaultButton(mirrorButton);
		} else {
			rp.setDefaultButton(null);
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		applyDefaultButton();
	}

	@Override
	public void removeNotify() {
		// Quiesce background work before the panel goes away: no listener,
		// timer, or pending preflight may outlive the panel, and the default
		// button must stop pointing at a removed button.
		stopTracking();
		if (detectorPopup != null) {
			detectorPopup.dispose();
			detectorPopup = null;
		}

		JRootPane rp = getRootPane();
		// Clear the default button only if it is one of ours, so a default set elsewhere in the
		// window is left alone.
		if (rp != null && (rp.getDefaultButton() == preflightButton || rp.getDefaultButton() == mirrorButton)) {
			rp.setDefaultButton(null);
		}

		super.removeNotify();
	}

	private void close() {
		browser.exitMirrorView();
	}

	// ---------------------------------------------------------------------
	// Sides — connections and folders come from the browser's local and
	// remote panes (their current working directories).
	// ---------------------------------------------------------------------

	private GConnection localConn() {
		return browser.getLocalBrowser() != null ? browser.getLocalBrowser().getConnection() : null;
	}

	private GConnection remoteConn() {
		return browser.getRemoteBrowser() != null ? browser.getRemoteBrowser().getConnection() : null;
	}

	private GFileItem localCwd() {
		return browser.getLocalBrowser() != null ? browser.getLocalBrowser().getVirtualCWD() : null;
	}

	private GFileItem remoteCwd() {
		return browser.getRemoteBrowser() != null ? browser.getRemoteBrowser().getVirtualCWD() : null;
	}

	// ---------------------------------------------------------------------
	// Header: [local icon + host/path] [arrows] [remote icon + host/path].
	// The header arrows are the only direction control.
	// ---------------------------------------------------------------------

	private JComponent buildHeader() {
		JPanel localCell = sideCell(GLocalized.FOLDER_BIG, GLocalized.LOCALFILESLABEL, pathOf(localCwd()));
		JPanel remoteCell = sideCell(remoteFolderIcon(), remoteHost(), pathOf(remoteCwd()));

		// Arrow icons: muted when unselected, accent-tinted when selected.
		FlatSVGIcon arrowDim = new FlatSVGIcon("I8LN/images/svg/arrow.svg", 30, 30);
		arrowDim.setColorFilter(new FlatSVGIcon.ColorFilter(c -> dimColor()));
		FlatSVGIcon arrowSel = new FlatSVGIcon("I8LN/images/svg/arrow.svg", 30, 30);
		arrowSel.setColorFilter(new FlatSVGIcon.ColorFilter(c -> accentColor()));
		downArrowBtn = arrowToggle(arrowDim, arrowSel, "Download — remote to local");
		upArrowBtn = arrowToggle(hflip(arrowDim), hflip(arrowSel), "Upload — local to remote");
		downArrowBtn.setName("mirrorDownArrow");
		upArrowBtn.setName("mirrorUpArrow");
		ButtonGroup grp = new ButtonGroup();
		grp.add(downArrowBtn);
		grp.add(upArrowBtn);
		upArrowBtn.setSelected(direction == GMirrorSpec.Direction.UPLOAD);
		downArrowBtn.setSelected(direction == GMirrorSpec.Direction.DOWNLOAD);
		upArrowBtn.addActionListener(e -> {
			direction = GMirrorSpec.Direction.UPLOAD;
			refreshConfigure();
		});
		downArrowBtn.addActionListener(e -> {
			direction = GMirrorSpec.Direction.DOWNLOAD;
			refreshConfigure();
		});

		JPanel arrows = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
		arrows.add(downArrowBtn);
		arrows.add(upArrowBtn);

		JPanel header = new JPanel(new FlowLayout(FlowLayout.CENTER, 18, 10));
		header.add(localCell);
		header.add(arrows);
		header.add(remoteCell);

		JPanel wrap = new JPanel(new BorderLayout());
		wrap.add(header, BorderLayout.CENTER);
		wrap.add(new JSeparator(), BorderLayout.SOUTH);
		return wrap;
	}

	private JComponent buildConfigureMain() {
		JPanel p = new JPanel(new BorderLayout());

		final int W = 540;

		JPanel column = new JPanel();
		column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));

		JLabel detLabel = new JLabel("Detect changes by:");
		detectorCombo = new JComboBox<>(new String[] {
				"Automatic (recommended)",
				"Size + modification date",
				"Size only",
				"S3 ETag"});
		detectorCombo.setName("mirrorDetectorCombo");

		// Centre the label and combo vertically within their row.
		detLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		detectorCombo.setAlignmentY(Component.CENTER_ALIGNMENT);

		// Label + combo + info button side by side on one horizontal row.
		JPanel detRow = new JPanel();
		detRow.setLayout(new BoxLayout(detRow, BoxLayout.X_AXIS));
		detRow.add(detLabel);
		detRow.add(Box.createHorizontalStrut(6));
		detRow.add(detectorCombo);
		detRow.add(Box.createHorizontalStrut(4));
		detRow.add(buildDetectorInfoButton());
		column.add(leftRow(detRow));
		column.add(Box.createVerticalStrut(6));

		deleteExtrasBox = new JCheckBox("Delete files on the destination that aren't on the source");
		deleteExtrasBox.setName("mirrorDeleteExtras");
		deleteExtrasBox.addActionListener(e -> refreshConfigure());
		column.add(leftRow(deleteExtrasBox));

		skipFiltersBox = new JCheckBox("Skip items matching the transfer-filter rules");
		skipFiltersBox.setName("mirrorSkipFilters");
		skipFiltersBox.setSelected(true);
		skipFiltersBox.addActionListener(e -> refreshConfigure());
		JButton editRules = new JButton("Edit Rules…");
		editRules.addActionListener(e -> GCommonEvents.doTransferFilter());
		// Checkbox + Edit Rules on one center-aligned row so they read as a
		// single unit.
		JPanel filterRow = new JPanel();
		filterRow.setLayout(new BoxLayout(filterRow, BoxLayout.X_AXIS));
		skipFiltersBox.setAlignmentY(Component.CENTER_ALIGNMENT);
		editRules.setAlignmentY(Component.CENTER_ALIGNMENT);
		filterRow.add(skipFiltersBox);
		filterRow.add(Box.createHorizontalStrut(10));
		filterRow.add(editRules);
		column.add(leftRow(filterRow));

		onlyRecentBox = new JCheckBox("Only mirror files modified in the last");
		onlyRecentBox.setName("mirrorOnlyRecent");
		recentAmount = new JSpinner(new SpinnerNumberModel(7, 0, 9999, 1));
		recentAmount.setName("mirrorRecentAmount");
		recentAmount.setPreferredSize(new Dimension(64, recentAmount.getPreferredSize().height));
		recentUnits = new JComboBox<>(new String[] { "Hours", "Days", "Weeks" });
		recentUnits.setName("mirrorRecentUnits");
		recentUnits.setSelectedItem("Days");
		recentAmount.setEnabled(false);
		recentUnits.setEnabled(false);
		onlyRecentBox.addActionListener(e -> {
			recentAmount.setEnabled(onlyRecentBox.isSelected());
			recentUnits.setEnabled(onlyRecentBox.isSelected());
		});
		// Checkbox + spinner + units on ONE centered x-axis row, so every
		// control sits at the same midline.
		onlyRecentBox.setAlignmentY(Component.CENTER_ALIGNMENT);
		recentAmount.setAlignmentY(Component.CENTER_ALIGNMENT);
		recentUnits.setAlignmentY(Component.CENTER_ALIGNMENT);
		// Fix each control at its preferred width — a BoxLayout x-axis row
		// may otherwise stretch neighbours unevenly.
		recentAmount.setMaximumSize(recentAmount.getPreferredSize());
		recentUnits.setMaximumSize(recentUnits.getPreferredSize());
		JPanel recentRow = new JPanel();
		recentRow.setLayout(new BoxLayout(recentRow, BoxLayout.X_AXIS));
		recentRow.add(onlyRecentBox);
		recentRow.add(Box.createHorizontalStrut(6));
		recentRow.add(recentAmount);
		recentRow.add(Box.createHorizontalStrut(6));
		recentRow.add(recentUnits);
		column.add(leftRow(recentRow));

		// Modification-date section: a left column (title over a grey
		// description that updates with the mode) and the action button on
		// the right.
		clockOffsetLabel = new JLabel();
		clockOffsetLabel.setForeground(java.awt.Color.GRAY);
		clockOffsetLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		offsetTitle = new JLabel("Modification Date Offset");
		offsetTitle.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		JPanel offsetLeft = new JPanel();
		offsetLeft.setLayout(new BoxLayout(offsetLeft, BoxLayout.Y_AXIS));
		offsetLeft.add(offsetTitle);
		offsetLeft.add(clockOffsetLabel);
		timeOffsetBtn = new JButton("Time Offset…");
		timeOffsetBtn.addActionListener(e -> onTimeOffset());
		// Border layout centers the button against the left column's full
		// height.
		JPanel offsetRow = new JPanel(new BorderLayout());
		offsetRow.add(offsetLeft, BorderLayout.WEST);
		offsetRow.add(timeOffsetBtn, BorderLayout.EAST);
		offsetRow.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		offsetRow.setMaximumSize(new Dimension(540, offsetRow.getPreferredSize().height));
		column.add(Box.createVerticalStrut(10));
		column.add(offsetRow);
		updateClockOffsetLabel();

		column.add(Box.createVerticalStrut(18));

		// A tinted callout carrying the live summary: accent-tinted fill, a
		// solid accent stripe on the leading edge (clipped into the rounded
		// shape), and a matching outline.
		java.awt.Color tint = blend(accentColor(), javax.swing.UIManager.getColor("Panel.background"), .10);
		java.awt.Color stripe = accentColor();
		java.awt.Color edge = blend(accentColor(), javax.swing.UIManager.getColor("Panel.background"), .35);
		planSentence = new JLabel();
		planSentence.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		JLabel eyebrow = new JLabel("PLAN");
		eyebrow.setFont(eyebrow.getFont().deriveFont(Font.BOLD, 10.5f));
		eyebrow.setForeground(stripe);
		eyebrow.setAlignmentX(JComponent.LEFT_ALIGNMENT);

		JPanel planText = new JPanel();
		planText.setOpaque(false);
		planText.setLayout(new BoxLayout(planText, BoxLayout.Y_AXIS));
		planText.add(eyebrow);
		planText.add(Box.createVerticalStrut(5));
		planText.add(planSentence);

		JPanel planBox = new JPanel(new java.awt.BorderLayout()) {
			@Override
			protected void paintComponent(java.awt.Graphics g) {
				java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
				g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
						java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
				int arc = 14;
				java.awt.geom.RoundRectangle2D r = new java.awt.geom.RoundRectangle2D.Float(
						.5f, .5f, getWidth() - 1.5f, getHeight() - 1.5f, arc, arc);
				// Tinted body, clipped to the rounded shell so the stripe is
				// clean, then a crisp accent outline.
				g2.setColor(tint);
				g2.fill(r);
				java.awt.Shape oldClip = g2.getClip();
				g2.clip(r);
				g2.setColor(stripe);
				g2.fillRect(0, 0, 4, getHeight());
				g2.setClip(oldClip);
				g2.setColor(edge);
				g2.draw(r);
				g2.dispose();
			}
		};
		planBox.setOpaque(false);
		planBox.setBorder(BorderFactory.createEmptyBorder(12, 18, 12, 14));
		planBox.add(planText, BorderLayout.CENTER);
		planBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		// Width confined to the column; the HEIGHT is left unbounded so the
		// preferred size wins and the text is never cut off.
		planBox.setMaximumSize(new Dimension(540, Integer.MAX_VALUE));
		column.add(planBox);

		// Keep the column at its full width so its left edge sits at the same x
		// regardless of the (variable, multi-line HTML) size of the sentence.
		JComponent widthStrut = (JComponent) Box.createRigidArea(new Dimension(W, 0));
		widthStrut.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		column.add(widthStrut);

		JPanel centre = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.PAGE_START;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(28, 0, 0, 0);
		centre.add(column, c);
		p.add(centre, BorderLayout.CENTER);

		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> close());
		preflightButton = new JButton("Preflight");
		preflightButton.setName("mirrorPreflightButton");
		preflightButton.addActionListener(e -> onPreflight());

		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
		left.add(cancel);
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
		right.add(preflightButton);

		JPanel buttonBar = new JPanel(new BorderLayout());
		buttonBar.add(new JSeparator(), BorderLayout.NORTH);
		buttonBar.add(left, BorderLayout.WEST);
		buttonBar.add(right, BorderLayout.EAST);

		p.add(buttonBar, BorderLayout.SOUTH);
		return p;
	}

	/**
	 * A full-width row that left-aligns a component — used so every configure
	 * control begins at the same x.
	 */
	private static JComponent leftRow(JComponent c) {
		JPanel row = new JPanel(new BorderLayout());
		row.add(c, BorderLayout.WEST);
		row.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		// Six pixels taller than the content leaves breathing room between stacked rows, and the
		// unbounded width lets the row span the column.
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height + 6));
		return row;
	}

	/**
	 * Refreshes the plan sentence from the direction and the checkbox
	 * states.
	 */
	private void refreshConfigure() {
		String masterSide = direction == GMirrorSpec.Direction.UPLOAD ? "local" : "remote";
		String replicaSide = direction == GMirrorSpec.Direction.UPLOAD ? "remote" : "local";

		String tail = deleteExtrasBox.isSelected()
				? " New/changed files are copied; <b>extras on the destination are deleted.</b>"
				: " New/changed files are copied; nothing is deleted.";
		String filterClause = skipFiltersBox.isSelected()
				? " Files matching your transfer-filter rules are ignored." : "";

		// The fixed 480 px HTML table wraps the sentence inside the 540 px column. Without a
		// width, the label would lay it out on one line.
		planSentence.setText("<html><table width='480' cellpadding='0' cellspacing='0'><tr><td>"
				+ "Mirror the <b>" + masterSide + "</b> folder to the <b>" + replicaSide + "</b> folder."
				+ tail
				+ filterClause
				+ "</td></tr></table></html>");
	}

	/**
	 * The remote root's folder icon with the Mars image centered INSIDE
	 * it — composited at runtime so the remote root reads as distinct,
	 * without touching the shipped asset.
	 */
	private static Icon remoteFolderIcon() {
		ImageIcon folder = GLocalized.FOLDER_BIG;
		java.net.URL url = GMirrorPanel.class.getResource("/I8LN/images/generic/mars.png");
		// With no folder image or no overlay resource, the plain folder icon is returned, which
		// may be null.
		if (folder == null || url == null) return folder;

		int w = folder.getIconWidth();
		int h = folder.getIconHeight();
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(folder.getImage(), 0, 0, null);

		// Mars in the lower half of the folder body, over the page front.
		int ow = Math.round(w * 0.42f);
		int oh = Math.round(h * 0.42f);
		int ox = (w - ow) / 2;
		// The overlay is 42 % of the folder's size, centred horizontally, with its centre at 60 %
		// of the height. For a 64×64 folder: ow = oh = 27, ox = 18, oy = 38 − 13 = 25.
		int oy = Math.round(h * 0.60f) - oh / 2;
		g.drawImage(new ImageIcon(url).getImage(), ox, oy, ow, oh, null);
		g.dispose();
		return new ImageIcon(bi);
	}

	private static final int MIRROR_CELL_W = 210;

	/**
	 * One side of the mirror: a fixed-width, center-justified cell holding
	 * the root's icon, the host, and the path. Long text is ellipsized to the
	 * cell width (the full value stays in the tooltip).
	 */
	private JPanel sideCell(Icon icon, String host, String path) {
		JPanel cell = new JPanel();
		cell.setLayout(new BoxLayout(cell, BoxLayout.Y_AXIS));

		JLabel ic = new JLabel(icon);
		JLabel h = new JLabel();
		h.setFont(h.getFont().deriveFont(Font.BOLD, 12f));
		// 8 px less than the cell width leaves a margin so ellipsized text does not touch the cell
		// edges.
		h.setText(ellipsize(h, host != null ? host : "", MIRROR_CELL_W - 8, false));
		if (host != null) h.setToolTipText(host);
		JLabel p = new JLabel();
		p.setFont(p.getFont().deriveFont(Font.PLAIN, 11f));
		p.setForeground(Color.GRAY);
		p.setText(ellipsize(p, path != null ? path : "", MIRROR_CELL_W - 8, true));
		if (path != null) p.setToolTipText(path);

		for (JComponent c : new JComponent[] { ic, h, p }) c.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		cell.add(ic);
		cell.add(Box.createVerticalStrut(3));
		cell.add(h);
		cell.add(p);

		// Lock the cell to its natural height and the fixed width.
		int hgt = cell.getPreferredSize().height;
		Dimension fixed = new Dimension(MIRROR_CELL_W, hgt);
		cell.setPreferredSize(fixed);
		cell.setMinimumSize(fixed);
		cell.setMaximumSize(fixed);
		return cell;
	}

	/**
	 * Ellipsizes {@code s} to fit {@code maxPx} in the given component's font:
	 * a leading "…" (keeping the tail visible, for paths) when
	 * {@code keepTail}, otherwise a trailing "…".
	 */
	private static String ellipsize(JComponent c, String s, int maxPx, boolean keepTail) {
		java.awt.FontMetrics fm = c.getFontMetrics(c.getFont());
		// When the text already fits it is returned unchanged; otherwise characters are dropped
		// one at a time until "…" plus the rest fits.
		if (fm.stringWidth(s) <= maxPx) return s;
		String ell = "…";
		if (keepTail) {
			int i = 0;
			while (i < s.length() && fm.stringWidth(ell + s.substring(i)) > maxPx) i++;
			// If even "…" alone is wider than maxPx, the loop runs to the end and only "…" is
			// returned.
			return ell + s.substring(i);
		}
		int end = s.length();
		while (end > 0 && fm.stringWidth(s.substring(0, end) + ell) > maxPx) end--;
		return s.substring(0, end) + ell;
	}

	/** A borderless, selectable arrow toggle (selectable-label idiom). */
	private JToggleButton arrowToggle(Icon normal, Icon selected, String tip) {
		JToggleButton b = new JToggleButton(normal);
		b.setSelectedIcon(selected);
		// Disabled icons mirror the normal and selected icons, so a disabled arrow still shows
		// whether it is the selected direction.
		b.setDisabledIcon(normal);
		b.setDisabledSelectedIcon(selected);
		b.setToolTipText(tip);
		b.setFocusable(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
		b.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		b.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
		return b;
	}

	/** The active accent colour (FlatLaf), for tinting the selected arrow. */
	private static Color accentColor() {
		Color c = UIManager.getColor("Component.accentColor");
		if (c == null) c = UIManager.getColor("Component.focusColor");
		if (c == null) c = UIManager.getColor("Button.foreground");
		// Tries the FlatLaf accent key first, then focus and button colours, then a fixed blue
		// when the look and feel supplies none.
		return c != null ? c : new Color(60, 120, 220);
	}

	/** A muted colour for the unselected arrow, matching disabled controls. */
	private static Color dimColor() {
		Color c = UIManager.getColor("Label.disabledForeground");
		return c != null ? c : Color.GRAY;
	}

	/** Linear blend of two colours at {@code ratio} (1.0 = pure a). */
	private static Color blend(Color a, Color b, double ratio) {
		if (a == null) a = Color.GRAY;
		if (b == null) b = Color.WHITE;
		// ratio is the weight of a. For example, 0.10 gives a background with a tenth of the
		// accent mixed in. Null colours fall back to grey and white.
		return new Color(
				(int) (a.getRed() * ratio + b.getRed() * (1 - ratio)),
				(int) (a.getGreen() * ratio + b.getGreen() * (1 - ratio)),
				(int) (a.getBlue() * ratio + b.getBlue() * (1 - ratio)));
	}

	/** Horizontally flips an icon, giving the arrow for the opposite direction. */
	private static Icon hflip(Icon base) {
		return new Icon() {
			@Override
			public int getIconWidth() { return base.getIconWidth(); }
			@Override
			public int getIconHeight() { return base.getIconHeight(); }
			@Override
			public void paintIcon(Component c, java.awt.Graphics g, int x, int y) {
				java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
				// Shift the origin right by the icon width, then mirror the x axis, so the flipped
				// icon paints inside the same bounds.
				g2.translate(x + base.getIconWidth(), y);
				g2.scale(-1, 1);
				base.paintIcon(c, g2, 0, 0);
				g2.dispose();
			}
		};
	}

	private static String pathOf(GFileItem f) {
		return f != null && f.getCompletePath() != null ? f.getCompletePath() : "(none)";
	}

	// ---------------------------------------------------------------------
	// Preflight card — an indeterminate progress bar while the engine scans
	// both trees on a worker thread.
	// ---------------------------------------------------------------------

	private JComponent buildPreflightMain() {
		JPanel p = new JPanel(new BorderLayout());

		JPanel col = new JPanel();
		col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
		preflightLabel = new JLabel("Comparing…");
		preflightLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		bar.setMaximumSize(new Dimension(320, 10));
		bar.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		col.add(preflightLabel);
		col.add(Box.createVerticalStrut(12));
		col.add(bar);

		JPanel centre = new JPanel(new GridBagLayout());
		centre.add(col);
		p.add(centre, BorderLayout.CENTER);

		JButton back = new JButton("Back");
		back.addActionListener(e -> cancelPreflight());
		JPanel backLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
		backLeft.add(back);
		JPanel backBar = new JPanel(new BorderLayout());
		backBar.add(new JSeparator(), BorderLayout.NORTH);
		backBar.add(backLeft, BorderLayout.WEST);
		p.add(backBar, BorderLayout.SOUTH);
		return p;
	}

	private void cancelPreflight() {
		// cancel(true) also interrupts the worker thread. done() still runs but returns early
		// because the worker is cancelled.
		if (preflightWorker != null) preflightWorker.cancel(true);
		showCard("configure");
	}

	private void onPreflight() {
		if (localConn() == null || remoteConn() == null) {
			JOptionPane.showMessageDialog(this,
					"Both a local folder and a connected remote folder are required.",
					"Mirror", JOptionPane.WARNING_MESSAGE);
			return;
		}
		final GMirrorSpec spec = buildSpec();
		preflightLabel.setText("Comparing “" + shortName(spec.masterRoot) + "”…");
		showCard("preflight");

		preflightWorker = new SwingWorker<GMirrorPlan, Void>() {
			@Override
			protected GMirrorPlan doInBackground() throws Exception {
				return engine.scan(spec);
			}

			@Override
			protected void done() {
				// A cancelled worker (Back or panel removal) must not apply its result or switch
				// cards.
				if (isCancelled()) return;
				try {
					// get() wraps any failure from the scan in an ExecutionException, and that is
					// the message showError displays.
					plan = get();
					activeSpec = spec;
					populateReview(plan);
					showCard("review");
				} catch (Exception e) {
					showError("Preflight failed", e);
					showCard("configure");
				}
			}
		};
		preflightWorker.execute();
	}

	/** "host" for the remote root's caption, or a fallback when offline. */
	private String remoteHost() {
		return remoteConn() != null && remoteConn().getBookmark() != null
				? remoteConn().getBookmark().getHostname() : "(not connected)";
	}

	// ---------------------------------------------------------------------
	// Review card — tabs, checked action table, summary, Mirror button.
	// ---------------------------------------------------------------------

	private JComponent buildReviewMain() {
		JPanel p = new JPanel(new BorderLayout(0, 8));
		p.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

		JPanel tabs = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		JToggleButton allTab = filterButton("All", null);
		allTab.setSelected(true);
		tabs.add(allTab);
		tabs.add(filterButton("New", GMirrorAction.Reason.NEW));
		tabs.add(filterButton("Changed", GMirrorAction.Reason.CHANGED));
		tabs.add(filterButton("Unchanged", GMirrorAction.Reason.EQUAL));
		tabs.add(filterButton("Delete", GMirrorAction.Reason.EXTRA));

		tableModel = new MirrorTableModel();
		reviewTable = new JTable(tableModel);
		reviewTable.setName("mirrorReviewTable");
		sorter = new TableRowSorter<>(tableModel);
		reviewTable.setRowSorter(sorter);
		// The checkbox and size columns are capped. fitColumn then sizes Operation from the plan's
		// labels.
		reviewTable.getColumnModel().getColumn(0).setMaxWidth(34);
		reviewTable.getColumnModel().getColumn(3).setMaxWidth(90);

		reviewSummary = new JLabel("", SwingConstants.CENTER);
		reviewSummary.setName("mirrorReviewSummary");

		JButton back = new JButton("Back");
		back.addActionListener(e -> showCard("configure"));
		JPanel footL = new JPanel(new FlowLayout(FlowLayout.LEFT));
		footL.add(back);

		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> close());
		JButton save = new JButton("Save Report…");
		save.addActionListener(e -> onSaveReport());
		mirrorButton = new JButton("Mirror");
		mirrorButton.setName("mirrorButton");
		mirrorButton.addActionListener(e -> onMirror());
		JPanel footR = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		footR.add(cancel);
		footR.add(save);
		footR.add(mirrorButton);

		JPanel foot = new JPanel(new BorderLayout());
		foot.add(footL, BorderLayout.WEST);
		foot.add(reviewSummary, BorderLayout.CENTER);
		foot.add(footR, BorderLayout.EAST);

		p.add(tabs, BorderLayout.NORTH);
		p.add(new JScrollPane(reviewTable), BorderLayout.CENTER);
		p.add(foot, BorderLayout.SOUTH);
		return p;
	}

	private JToggleButton filterButton(String label, final GMirrorAction.Reason reason) {
		JToggleButton b = new JToggleButton(label);
		b.setName("mirrorTab" + label);
		b.putClientProperty("JButton.buttonType", "tab");
		b.setFocusable(false);
		filterGroup.add(b);
		b.addActionListener(e -> sorter.setRowFilter(reason == null ? null
				: new RowFilter<MirrorTableModel, Integer>() {
			@Override
			public boolean include(Entry<? extends MirrorTableModel, ? extends Integer> entry) {
				// The identifier is the model row index, so it indexes tableModel.rows directly
				// whatever the current sort.
				return tableModel.rows.get(entry.getIdentifier()).action.reason == reason;
			}
		}));
		return b;
	}

	private void populateReview(GMirrorPlan plan) {
		List<MirrorRow> rows = new ArrayList<>();
		for (GMirrorAction a : plan.actions()) {
			// SKIP actions start unchecked, and isCellEditable keeps them that way.
			rows.add(new MirrorRow(a, a.type != GMirrorAction.Type.SKIP));
		}
		tableModel.setRows(rows);
		fitColumn(reviewTable, 1); // Operation — width is the widest label
		// Clear any filter left from a previous review and reselect the All tab (added first).
		sorter.setRowFilter(null);
		filterGroup.getElements().nextElement().setSelected(true);
		updateSummary();
	}

	private void updateSummary() {
		int copy = 0, del = 0;
		long bytes = 0;
		for (MirrorRow r : tableModel.rows) {
			if (!r.selected) continue;
			// Bytes are summed only for copies. MKDIR actions count as neither copies nor deletes.
			if (r.action.type == GMirrorAction.Type.COPY) { copy++; bytes += r.action.bytes; }
			else if (r.action.type == GMirrorAction.Type.DELETE
					|| r.action.type == GMirrorAction.Type.RMDIR) del++;
		}
		String text = copy + " copy · " + del + " delete · " + formatBytes(bytes) + " to transfer";

		// The filtered-out count comes from the plan, so it does not change when rows are checked
		// or unchecked.
		if (plan != null && plan.filteredCount() > 0) {
			text += "  ·  " + plan.filteredCount() + " filtered out";
		}
		reviewSummary.setText(text);
	}

	private void onMirror() {
		// Run only the checked operations.
		List<GMirrorAction> selected = new ArrayList<>();
		for (MirrorRow r : tableModel.rows) {
			// SKIP actions are never run, even if checked.
			if (r.selected && r.action.type != GMirrorAction.Type.SKIP) {
				selected.add(r.action);
			}
		}
		// Nothing checked means nothing to run. The wizard closes without submitting a job.
		if (selected.isEmpty()) { close(); return; }

		// The replica entry count comes from the full preflight plan, not from the checked subset.
		GMirrorPlan toRun = new GMirrorPlan(selected, plan.replicaEntryCount());
		// The review IS the confirmation for a (possibly) large delete set.
		activeSpec.confirmedLargeDelete = true;
		submitMirrorJob(toRun);
	}

	// ---------------------------------------------------------------------
	// The mirror run itself — a GQueue job (queued, cancellable, and not
	// undoable), tracked through a status listener and a poll timer.
	// ---------------------------------------------------------------------

	private void submitMirrorJob(GMirrorPlan toRun) {
		final boolean upload = activeSpec.direction == GMirrorSpec.Direction.UPLOAD;
		// The job's connection is always the remote side: the replica on upload, the master on
		// download.
		GConnection remote = upload ? activeSpec.replicaConn : activeSpec.masterConn;

		GJobDescription job = new GJobDescription(GJobDescription.MIRROR_JOB_TYPE, remote, mirrorTitle());
		job.setOriginator(this);
		job.setTargetFile(upload ? activeSpec.replicaRoot : activeSpec.masterRoot);
		job.setSourceFile(upload ? activeSpec.masterRoot : activeSpec.replicaRoot);
		job.addProperty("MIRROR_SPEC_PROP", activeSpec);
		job.addProperty("MIRROR_PLAN_PROP", toRun);

		// The same GMirrorRunState instance goes into the job properties and drives the running
		// table and poll timer. The UI only reads it.
		runState = new GMirrorRunState(toRun, maxInFlight(remote.getBookmark()));
		job.addProperty("MIRROR_RUN_STATE_PROP", runState);
		mirrorJob = job;

		GJobManager jm = browser.getJobManager();
		// Register the listener and start the timer before the job is queued, so a job that ends
		// at once cannot finish before anyone is listening.
		startTracking(jm);
		runTitle.setText(mirrorTitle());
		runBar.setIndeterminate(true);
		runDetail.setText("Starting…");
		runModel.setState(runState);
		fitColumn(runTable, 0); // Operation — from the run list's labels
		fitColumn(runTable, 3); // Status — from its widest cell
		updateRunningProgress();
		setRunButtons(true);
		showCard("running");

		GQueue q = jm.getTransferQueue();
		q.addJobToQueue(job);
		jm.startNextJobForQueue(q);
	}

	/**
	 * The transfer concurrency a run should use against a remote host: the
	 * bookmark's maximum concurrent transfers, clamped to 1–3. A
	 * {@code null} bookmark yields 3.
	 *
	 * @param remote the remote-side bookmark whose per-host limit applies
	 * @return the worker count for the mirror run, between 1 and 3
	 */
	static int maxInFlight(GBookmark remote) {
		// For example, a limit of 0 gives 1, a limit of 2 gives 2, and a limit of 5 gives 3.
		return Math.max(1, Math.min(3, remote != null ? remote.getMaxConcurrentTransfers() : 3));
	}

	private String mirrorTitle() {
		return activeSpec.direction == GMirrorSpec.Direction.UPLOAD
				? "Mirroring local → remote" : "Mirroring remote → local";
	}

	// ---------------------------------------------------------------------
	// Running card — per-file progress, totals, plain-language summary.
	// ---------------------------------------------------------------------

	private JComponent buildRunningMain() {
		JPanel p = new JPanel(new BorderLayout(0, 8));
		p.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

		// Header: a centered column of title, stats, progress bar and the
		// detail line beneath the bar.
		JPanel head = new JPanel();
		head.setLayout(new BoxLayout(head, BoxLayout.Y_AXIS));
		runTitle = new JLabel("Mirroring…");
		runTitle.setName("mirrorRunTitle");
		runTitle.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		runTitle.setFont(runTitle.getFont().deriveFont(Font.BOLD, 14f));
		runStats = new JLabel(" ");
		runStats.setName("mirrorRunStats");
		runStats.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		runBar = new JProgressBar();
		runBar.setName("mirrorRunBar");
		runBar.setIndeterminate(true);
		runBar.setMaximumSize(new Dimension(360, 12));
		runBar.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		runDetail = new JLabel(" ");
		runDetail.setName("mirrorRunDetail");
		runDetail.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		runDetail.setForeground(Color.GRAY);

		head.add(runTitle);
		head.add(Box.createVerticalStrut(4));
		head.add(runStats);
		head.add(Box.createVerticalStrut(6));
		head.add(runBar);
		head.add(Box.createVerticalStrut(4));
		head.add(runDetail);

		runModel = new MirrorRunTableModel();
		runTable = new JTable(runModel);
		runTable.setName("mirrorRunTable");
		// Display-only live dashboard: no selection, and breathing air
		// between rows. Status renders through the dedicated composite
		// renderer (%-bars / ✓ / ⚠ / dim text).
		runTable.setRowSelectionAllowed(false);
		runTable.setCellSelectionEnabled(false);
		runTable.setFocusable(false);
		runTable.setShowGrid(false);
		runTable.setRowHeight(runTable.getRowHeight() + 6);
		// Size column capped at 80 px.
		runTable.getColumnModel().getColumn(2).setMaxWidth(80);
		RunTextRenderer text = new RunTextRenderer(runModel);
		for (int c = 0; c < 3; c++) {
			runTable.getColumnModel().getColumn(c).setCellRenderer(text);
		}
		runTable.getColumnModel().getColumn(2).setCellRenderer(
				new RunTextRenderer(runModel) {{ setHorizontalAlignment(SwingConstants.RIGHT); }});
		runTable.getColumnModel().getColumn(3).setCellRenderer(new RunStatusRenderer());

		runFooter = new JLabel(" ");
		runFooter.setName("mirrorRunFooter");
		runFooter.setForeground(Color.GRAY);

		runCancelBtn = new JButton("Cancel");
		runCancelBtn.setName("mirrorRunCancel");
		runCancelBtn.addActionListener(e -> onCancelMirror());
		runSaveBtn = new JButton("Save Report…");
		runSaveBtn.setName("mirrorRunSaveReport");
		runSaveBtn.addActionListener(e -> onSaveReport());
		runCloseBtn = new JButton("Close");
		runCloseBtn.setName("mirrorRunClose");
		runCloseBtn.addActionListener(e -> close());

		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		right.add(runCancelBtn);
		right.add(runSaveBtn);
		right.add(runCloseBtn);

		JPanel foot = new JPanel(new BorderLayout());
		foot.add(runFooter, BorderLayout.WEST);
		foot.add(right, BorderLayout.EAST);

		p.add(head, BorderLayout.NORTH);
		p.add(new JScrollPane(runTable), BorderLayout.CENTER);
		p.add(foot, BorderLayout.SOUTH);
		return p;
	}

	private void startTracking(GJobManager jm) {
		jobListener = new GAbstractJobManagerListener() {
			@Override
			public void jm_jobCompleted(GJobManagerEvent e) {
				if (isOurs(e)) onMirrorFinished(true);
			}
			@Override
			public void jm_jobFailed(GJobManagerEvent e) {
				if (isOurs(e)) onMirrorFinished(false);
			}
			@Override
			public void jm_jobStopped(GJobManagerEvent e) {
				if (isOurs(e)) onMirrorCancelled();
			}
		};
		jm.addStatusListener(jobListener);
		// Polls every 400 ms on the EDT; refresh() repaints only rows whose status snapshot
		// changed.
		pollTimer = new javax.swing.Timer(400, e -> updateRunningProgress());
		pollTimer.start();
	}

	private void stopTracking() {
		if (pollTimer != null) { pollTimer.stop(); pollTimer = null; }

		// Drop any in-flight preflight too — its result would resurrect a
		// plan after the wizard is gone.
		if (preflightWorker != null) {
			preflightWorker.cancel(true);
			preflightWorker = null;
		}

		if (jobListener != null) {
			// Removing the listener means job events after this point never reach this panel.
			browser.getJobManager().removeStatusListener(jobListener);
			jobListener = null;
		}
	}

	private boolean isOurs(GJobManagerEvent e) {
		// Match by identity with the submitted description. Events for other jobs on the same
		// manager are ignored.
		return mirrorJob != null && e.getJobDescription() == mirrorJob;
	}

	private void updateRunningProgress() {
		if (mirrorJob == null || runState == null) return;
		int total = runState.size();
		// Skipped items count toward progress, so the bar reaches the total even when some actions
		// fail.
		int done = runState.doneCount() + runState.skippedCount();
		long bytes = runState.bytesSoFar();
		// At least 1 ms, to avoid dividing by zero below. For example, 5 MB after 2,500 ms shows
		// as 2.0 MB/s.
		long elapsedMs = Math.max(1, System.currentTimeMillis() - runState.startMillis());

		runBar.setIndeterminate(false);
		// A zero-action run would otherwise leave the bar with a maximum of 0.
		runBar.setMaximum(Math.max(1, total));
		runBar.setValue(done);
		runStats.setText(done + " of " + total + " items · "
				+ formatBytes(bytes) + " of " + formatBytes(runState.totalBytes())
				+ " · " + formatBytes(bytes * 1000 / elapsedMs) + "/s");
		runFooter.setText(runState.skippedCount() + " skipped so far · a mirror run is "
				+ "not undoable; re-run to converge");
		runDetail.setText((elapsedMs / 1000) + " s elapsed");

		runModel.refresh();
		// Follow the work, like following a log's tail — but not while the
		// user is dragging the scroll bar.
		int first = runState.firstRunning();
		if (first >= 0 && !userScrolledRunTable()) {
			runTable.scrollRectToVisible(runTable.getCellRect(first, 0, true));
		}
	}

	/** True while the user is dragging the status table's scroll bar. */
	private boolean userScrolledRunTable() {
		// This assumes the table sits directly in a JScrollPane: table, then viewport, then scroll
		// pane.
		JScrollBar sb = ((JScrollPane) runTable.getParent().getParent()).getVerticalScrollBar();
		return sb.getValueIsAdjusting();
	}

	private void onMirrorFinished(boolean success) {
		// Stop the timer and listener first, so no further poll tick or job event can change the
		// final display.
		stopTracking();
		updateRunningProgress();
		runBar.setIndeterminate(false);

		if (success) {
			// The result property may be absent, in which case summaryText shows "Done.".
			GMirrorResult r = (GMirrorResult) mirrorJob.getProperty("MIRROR_RESULT_PROP");
			// Force a full bar on success; the item count may not equal the size when some actions
			// were skipped.
			runBar.setMaximum(1);
			runBar.setValue(1);
			runTitle.setText("Mirror complete");
			runDetail.setText(summaryText(r));
		} else {
			runTitle.setText("Mirror failed");
			GConnectionException ex = mirrorJob.getJobStatus().getException();
			// Falls back to a generic line when the job status has no exception or the exception
			// has no message.
			runDetail.setText(ex != null && ex.getMessage() != null ? ex.getMessage() : "The mirror did not finish.");
		}

		setRunButtons(false);
		refreshBrowserPanes();
	}

	private void onMirrorCancelled() {
		stopTracking();
		// Mark unfinished rows as cancelled before the final refresh, so the table shows them as
		// cancelled, not queued.
		if (runState != null) runState.markRemainingCancelled();
		updateRunningProgress(); // fills runStats/runFooter — never blank the cancel state
		runBar.setIndeterminate(false);
		// Set after updateRunningProgress, which sets the bar to the done count, so a cancelled
		// run always shows an empty bar.
		runBar.setValue(0);
		runTitle.setText("Mirror cancelled");
		runDetail.setText("Stopped before completion.");
		setRunButtons(false);
		refreshBrowserPanes();
	}

	/** Re-browses both panes so the mirror's results show immediately. */
	private void refreshBrowserPanes() {
		refreshPane(browser.getLocalBrowser());
		refreshPane(browser.getRemoteBrowser());
	}

	private void refreshPane(Object pane) {
		// instanceof also rejects a null pane, so a missing side is skipped.
		if (pane instanceof GBrowserPanelController) {
			try {
				((GBrowserPanelController) pane).refresh(null);
			} catch (Exception e) {
				// Best effort; a failed refresh is ignored.
			}
		}
	}

	private String summaryText(GMirrorResult r) {
		// A missing result from the job shows a plain "Done.".
		if (r == null) return "Done.";
		String s = r.copies + " copied · " + r.deletes + " deleted · " + formatBytes(r.bytesCopied);
		if (r.skipped > 0) s += " · " + r.skipped + " skipped";
		return s;
	}

	private void onCancelMirror() {
		// Disable at once so repeated clicks cannot issue more stop requests. The card changes
		// only when jm_jobStopped arrives.
		runCancelBtn.setEnabled(false);
		// The job manager finishes the stop. The final UI comes from jm_jobStopped through
		// onMirrorCancelled.
		if (mirrorJob != null) browser.getJobManager().stopJob(mirrorJob);
	}

	/**
	 * Toggles the run footer's two mutually exclusive states: mid-run only
	 * Cancel is offered; once the run has ended (any outcome) Save Report
	 * and Close take its place — one button set at a time, never both.
	 */
	private void setRunButtons(boolean running) {
		// Cancel is re-enabled when a new run starts, after onCancelMirror disabled it.
		runCancelBtn.setVisible(running);
		runCancelBtn.setEnabled(running);
		runSaveBtn.setVisible(!running);
		runCloseBtn.setVisible(!running);
	}

	/**
	 * Writes a plain-text mirror report. From the Running card it includes
	 * the live outcome; from Review the plan alone.
	 */
	private void onSaveReport() {
		JFileChooser fc = new JFileChooser();
		// Only a suggested file name; the user picks the folder.
		fc.setSelectedFile(new File("mirror-report.txt"));
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
		// The live outcome is included only from the Running card. From Review a previous run's
		// state could still be held, so null is passed and the report covers the plan alone.
		GMirrorRunState outcome = "running".equals(currentCard) ? runState : null;
		try {
			Files.writeString(fc.getSelectedFile().toPath(),
					GMirrorReport.build(activeSpec, plan, outcome));
		} catch (Exception e) {
			showError("Could not save report", e);
		}
	}

	// ---------------------------------------------------------------------

	/**
	 * Rebuilds the spec from the current controls (direction + the two
	 * sides + checkbox states + detector) for an on-demand preflight.
	 */
	private GMirrorSpec buildSpec() {
		GMirrorSpec s = new GMirrorSpec();
		s.direction = direction;

		GConnection lc = localConn();
		GConnection rc = remoteConn();

		// The local root is rebuilt from the working directory's path as a plain File-backed item
		// bound to the local connection.
		GFileItem localRoot = new GFileItem(new File(localCwd().getCompletePath()));
		localRoot.setConnection(lc);
		GFileItem remoteRoot = new GFileItem(remoteCwd().getName(), remoteCwd().getCompletePath(), rc);
		remoteRoot.setFileType(GFileItem.G_FOLDER);

		if (direction == GMirrorSpec.Direction.UPLOAD) {
			s.masterConn = lc; s.masterRoot = localRoot;
			s.replicaConn = rc; s.replicaRoot = remoteRoot;
		} else {
			s.masterConn = rc; s.masterRoot = remoteRoot;
			s.replicaConn = lc; s.replicaRoot = localRoot;
		}
		s.deleteExtras = deleteExtrasBox.isSelected();
		s.applyTransferFilters = skipFiltersBox.isSelected();
		s.detector = chosenDetector(s);
		s.modifiedWithin = onlyRecentBox.isSelected() ? recentWindow() : null;
		s.clockOffsetAuto = clockOffsetAuto;
		// In automatic mode the spec carries 0 and the automatic flag. The manual value (server
		// minus local) is passed only when manual mode is chosen, turned into the spec's master
		// minus replica: negated for an upload, where the local side is the master.
		s.clockOffsetMillis = clockOffsetAuto ? 0
				: (direction == GMirrorSpec.Direction.UPLOAD ? -manualOffsetMillis : manualOffsetMillis);
		return s;
	}

	/** The spinner amount × unit combo as the only-recent filter window. */
	private java.time.Duration recentWindow() {
		// The spinner minimum is 0, so a zero-length window is possible.
		int n = (Integer) recentAmount.getValue();
		return switch ((String) recentUnits.getSelectedItem()) {
			case "Hours" -> java.time.Duration.ofHours(n);
			// 7L keeps the product in long arithmetic. Any unit other than Hours or Weeks is
			// treated as Days.
			case "Weeks" -> java.time.Duration.ofDays(7L * n);
			default -> java.time.Duration.ofDays(n);
		};
	}

	/** Shows the current offset value, in plain regular-weight text. */
	private void updateClockOffsetLabel() {
		if (clockOffsetAuto) {
			clockOffsetLabel.setText("Offset is determined automatically");
		} else {
			// Integer division truncates toward zero and always yields whole hours here. For
			// example, -7,200,000 ms shows "-2h", and 0 shows "+0h".
			long h = manualOffsetMillis / 3_600_000L;
			clockOffsetLabel.setText("Manual offset: " + (h >= 0 ? "+" : "") + h + "h (server vs local)");
		}
	}

	/**
	 * Opens the server-clock-offset dialog: "Determined automatically" (the
	 * default) or "Manual" with an hours spinner.
	 */
	private void onTimeOffset() {
		JComboBox<String> mode = new JComboBox<>(new String[] {
				"Determined automatically", "Manual"});
		mode.setSelectedIndex(clockOffsetAuto ? 0 : 1);
		JSpinner hours = new JSpinner(new SpinnerNumberModel(
				(int) (manualOffsetMillis / 3_600_000L), -24, 24, 1));
		hours.setEnabled(!clockOffsetAuto);
		mode.addActionListener(e -> hours.setEnabled(mode.getSelectedIndex() == 1));

		JPanel body = new JPanel();
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		body.add(new JLabel("Server clock vs your local clock — corrects timezone-skewed mtimes:"));
		body.add(Box.createVerticalStrut(8));
		body.add(mode);
		body.add(Box.createVerticalStrut(8));
		JPanel hrow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		hrow.add(new JLabel("Server is ahead by (hours):"));
		hrow.add(hours);
		body.add(hrow);

		if (JOptionPane.showConfirmDialog(this, body, "Time Offset",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;

		clockOffsetAuto = mode.getSelectedIndex() == 0;
		// Integer times long is computed in long, so a full 24 h (86,400,000 ms) cannot overflow.
		manualOffsetMillis = clockOffsetAuto ? 0L : ((Integer) hours.getValue()) * 3_600_000L;
		updateClockOffsetLabel();
	}

	/** Maps the combo choice to a concrete detector for the engine. */
	private GMirrorChangeDetector chosenDetector(GMirrorSpec s) {
		// Index 3 exists only in the S3 list. Any other index, including -1 for no selection,
		// falls through to automatic selection.
		switch (detectorCombo.getSelectedIndex()) {
			case 1:
				return new SizeMtimeChangeDetector();
			case 2:
				return new SizeOnlyChangeDetector();
			case 3:
				return new S3EtagChangeDetector();
			default:
				return GMirrorDetectorSelector.selectFor(s);
		}
	}

	/**
	 * Adapts the wizard to the remote endpoint: for S3 the detector combo
	 * gains "S3 ETag" and the time-offset controls are disabled (S3 compares
	 * by ETag, not time); all other protocols keep the offset controls.
	 */
	private void applyProtocolCapabilities() {
		GConnection rc = remoteConn();
		int proto = rc != null && rc.getBookmark() != null ? rc.getBookmark().getProtocol() : -1;
		// The protocol code is compared as-is. With no connection or bookmark, -1 is used, so the
		// non-S3 layout applies.
		boolean isS3 = proto == 4;

		rebuildDetectorCombo(isS3);

		timeOffsetBtn.setEnabled(!isS3);
		offsetTitle.setEnabled(!isS3);
		if (isS3) {
			// For S3 the offset is forced to manual with zero millis, so buildSpec sends no skew
			// correction. The controls are disabled, so the user cannot change it back.
			clockOffsetAuto = false;
			manualOffsetMillis = 0L;
			clockOffsetLabel.setText("Not used for S3 (compares by ETag, not time)");
		} else {
			updateClockOffsetLabel();
		}
	}

	/**
	 * The detector row's help button: a borderless information icon that
	 * toggles the detector popup.
	 */
	private JButton buildDetectorInfoButton() {
		JButton info = new JButton(new InfoOutlineIcon(15));
		info.setName("mirrorDetectorInfo");
		info.setToolTipText("Compare the change-detection options");
		info.setFocusable(false);
		info.setBorderPainted(false);
		info.setContentAreaFilled(false);
		info.setMargin(new Insets(0, 0, 0, 0));
		info.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// This button shares the detector row with the label and combo — pin
		// it to the row's vertical centre and stop it from stretching.
		info.setAlignmentY(Component.CENTER_ALIGNMENT);
		info.setMaximumSize(info.getPreferredSize());
		info.addActionListener(e -> showDetectorInfo(info));
		return info;
	}

	/**
	 * A flat, antialiased information glyph (ring + dot + stem) painted in
	 * the component's foreground, or the disabled colour when disabled.
	 */
	private static final class InfoOutlineIcon implements Icon {
		private final int size;

		InfoOutlineIcon(int size) {
			this.size = size;
		}

		@Override
		public int getIconWidth() {
			return size;
		}

		@Override
		public int getIconHeight() {
			return size;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(c.isEnabled() ? c.getForeground() : UIManager.getColor("Label.disabledForeground"));

			// The stroke scales with size but is never under 1 px. For example, size 15 gives 1.25
			// and size 14 gives about 1.17.
			g2.setStroke(new BasicStroke(Math.max(1f, size / 12f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.drawOval(x + 1, y + 1, size - 3, size - 3);

			float cx = x + size / 2f;
			float dot = Math.max(1.4f, size / 7f);
			g2.fill(new Ellipse2D.Float(cx - dot / 2f, y + size * 0.26f, dot, dot));
			g2.draw(new Line2D.Float(cx, y + size * 0.44f, cx, y + size * 0.72f));
			g2.dispose();
		}
	}

	/**
	 * Toggles the speech-bubble popup listing the change-detector options,
	 * attached beside the info button with its arrow pointing at it.
	 */
	private void showDetectorInfo(JComponent anchor) {
		if (detectorPopup != null && detectorPopup.isVisible()) {
			detectorPopup.setVisible(false);

			return;
		}

		// This click just hid the popup by taking focus (window auto-hide) —
		// treat it as a close, not a request to reopen.
		if (System.currentTimeMillis() - detectorHiddenAt < 250) return;

		// The popup is built once and reused. removeNotify disposes it and nulls this field, so
		// the next open builds a fresh one against the current owner window.
		if (detectorPopup == null) {
			detectorPopup = buildDetectorPopover(anchor);
		}

		// Open to the right of the button; flip to the left only when there
		// is no screen room on the right.
		JPanel main = (JPanel) detectorPopup.getContentPane();
		detectorArrowLeft = true;
		// Reserve INFO_ARROW_W on the side the arrow is drawn, before pack(), so the packed width
		// includes the arrow. The painter offsets the body by the same constant, so the two must
		// stay equal.
		main.setBorder(BorderFactory.createEmptyBorder(0, GMirrorPanel.INFO_ARROW_W, 0, 0));
		detectorPopup.pack();
		int w = detectorPopup.getWidth();
		int h = detectorPopup.getHeight();

		java.awt.Point p = anchor.getLocationOnScreen();
		java.awt.Rectangle screen = anchor.getGraphicsConfiguration().getBounds();
		int anchorCenterY = p.y + anchor.getHeight() / 2;

		int x = p.x + anchor.getWidth() + 1;

		// If there is no room on the right, move the arrow margin to the right edge and pack
		// again, then re-read the width so x is computed from the final size.
		if (x + w > screen.x + screen.width) {
			detectorArrowLeft = false;
			main.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, GMirrorPanel.INFO_ARROW_W));
			detectorPopup.pack();
			w = detectorPopup.getWidth();
			x = p.x - w - 1;
		}

		// Place the popup beside the button, clamped to the screen...
		if (x < screen.x) x = screen.x;

		// This 24 matches the initial detectorArrowY. An unclamped popup's arrow therefore sits
		// exactly on the button centre, and the clamp below only moves it when the popup was
		// pushed off-screen.
		int y = anchorCenterY - 24;

		if (y + h > screen.y + screen.height) y = screen.y + screen.height - h;
		if (y < screen.y) y = screen.y;

		// ...then aim the arrow at the actual button row (keeping it off the
		// rounded corners), so a popup clamped away from the button still
		// points at it.
		detectorArrowY = anchorCenterY - y;
		// Keep the arrow's centre between INFO_ARC + 10 and h minus (INFO_ARC + INFO_ARROW_HH) so
		// it never lands on a rounded corner. For a 300 px tall popup the arrow y stays within 22
		// to 278.
		detectorArrowY = Math.max(GMirrorPanel.INFO_ARC + 10, Math.min(detectorArrowY,
				h - (GMirrorPanel.INFO_ARC + GMirrorPanel.INFO_ARROW_HH)));

		detectorPopup.setLocation(x, y);
		// The arrow side and arrow y live in fields read by paintComponent, so a repaint is needed
		// after they change even if the size did not.
		main.repaint(); // pack() does not re-run the painters on a resize
		detectorPopup.setVisible(true);
	}

	private static final int INFO_ARROW_W = 10;

	private static final int INFO_ARROW_HH = 10;

	private static final int INFO_ARC = 12;

	/**
	 * Builds the undecorated popup window (hidden until first shown): a
	 * rounded body plus attachment arrow painted in theme colours on a
	 * transparent window. Hides itself on focus loss.
	 */
	private JDialog buildDetectorPopover(JComponent anchor) {
		java.awt.Window owner = SwingUtilities.getWindowAncestor(anchor);
		JDialog dlg = new JDialog(owner);
		dlg.setUndecorated(true);
		dlg.setFocusableWindowState(true);
		dlg.setAlwaysOnTop(true);
		// Keep this after setUndecorated(true). A decorated dialog rejects a translucent
		// background, and the fully transparent window is what lets the rounded body and arrow
		// show without a rectangular frame.
		dlg.setBackground(new Color(0, 0, 0, 0));

		JPanel main = new JPanel(new BorderLayout()) {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int w = getWidth();
				int h = getHeight();
				float ay = detectorArrowY;

				java.awt.geom.Path2D arrow = new java.awt.geom.Path2D.Float();
				java.awt.geom.RoundRectangle2D body;

				if (detectorArrowLeft) {
					body = new java.awt.geom.RoundRectangle2D.Float(INFO_ARROW_W, .5f,
							w - INFO_ARROW_W - .5f, h - 1, INFO_ARC, INFO_ARC);

					arrow.moveTo(INFO_ARROW_W, ay - INFO_ARROW_HH);
					arrow.lineTo(.5f, ay);
					arrow.lineTo(INFO_ARROW_W, ay + INFO_ARROW_HH);
				} else {
					body = new java.awt.geom.RoundRectangle2D.Float(.5f, .5f,
							w - INFO_ARROW_W - .5f, h - 1, INFO_ARC, INFO_ARC);

					arrow.moveTo(w - INFO_ARROW_W, ay - INFO_ARROW_HH);
					arrow.lineTo(w - .5f, ay);
					arrow.lineTo(w - INFO_ARROW_W, ay + INFO_ARROW_HH);
				}

				arrow.closePath();

				java.awt.geom.Area shape = new java.awt.geom.Area(body);
				shape.add(new java.awt.geom.Area(arrow));

				g2.setColor(infoBg());
				g2.fill(shape);
				g2.setColor(infoBorder());
				g2.setStroke(new BasicStroke(1f));
				g2.draw(shape);
				g2.dispose();
			}
		};
		main.setName("mirrorDetectorInfoPopup");
		main.setOpaque(false);

		JComponent content = buildDetectorInfoContent();
		content.setOpaque(false);
		main.add(content, BorderLayout.CENTER);
		dlg.setContentPane(main);

		dlg.addWindowFocusListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowLostFocus(java.awt.event.WindowEvent e) {
				// Record the hide time before hiding. showDetectorInfo ignores an info-button
				// click within 250 ms of this stamp, so the click that took focus away closes the
				// popup instead of reopening it.
				detectorHiddenAt = System.currentTimeMillis();
				dlg.setVisible(false);
			}
		});

		return dlg;
	}

	/**
	 * The shipped detector set as {name, recommended, description, works-
	 * with} — name + recommended marker are styled as a headline; the
	 * description carries the method detail; the works-with line rides below
	 * as quiet text.
	 */
	private static final String[][] DETECTOR_INFO = {
			{ "Automatic", "1",
			  "Picks the best method for the server and transfer direction, so you never have to weigh the trade-offs yourself.",
			  "All protocols" },
			{ "Size + mod date", "0",
			  "Changed if the size <b>or</b> modification time differs (after correcting clock skew). Catches almost every edit, and both signals are free in the directory listing.",
			  "SFTP · FTP download · S3 multipart fallback" },
			{ "Size only", "0",
			  "Changed only if the byte size differs. Stable when modification times can't be trusted or set — but misses edits that keep the same size.",
			  "All · required for FTP upload" },
			{ "S3 ETag", "0",
			  "Compares the object's ETag (a content hash) with the local file — a true content check. Large multipart objects fall back to size + mod date.",
			  "S3 only" }
	};

	private static java.awt.Color uiColor(String key, int fallback) {
		java.awt.Color c = UIManager.getColor(key);
		return c != null ? c : new java.awt.Color(fallback);
	}

	private static java.awt.Color infoBg() { return uiColor("PopupMenu.background", 0xFFFFFF); }

	private static java.awt.Color infoBorder() { return uiColor("Component.borderColor", 0xD0D0D0); }

	private static java.awt.Color infoInk() { return uiColor("Label.foreground", 0x1A1A1A); }

	private static java.awt.Color infoMuted() { return uiColor("Label.disabledForeground", 0x8A8A8A); }

	private static java.awt.Color infoBody() { return blend(infoInk(), infoBg(), .78); }

	private static java.awt.Color infoLine() { return blend(infoBorder(), infoBg(), .55); }

	/**
	 * The change-detector guide: an outline-"i" title with a one-line
	 * subtitle, then one block per detector — a bold method name with a soft
	 * accent "Recommended" chip on the default, a wrapping description, and a
	 * muted works-with line — separated by faint hairlines.
	 */
	private JComponent buildDetectorInfoContent() {
		JPanel card = new JPanel();
		card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
		card.setBackground(infoBg());
		card.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));

		// Title: outline-"i" glyph + title, then a one-line subtitle.
		JPanel titleRow = new JPanel();
		titleRow.setLayout(new BoxLayout(titleRow, BoxLayout.X_AXIS));
		titleRow.setOpaque(false);
		titleRow.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		JLabel icon = new JLabel(new InfoOutlineIcon(14));
		icon.setAlignmentY(Component.CENTER_ALIGNMENT);
		JLabel title = new JLabel("How changes are detected");
		title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
		title.setForeground(infoInk());
		title.setAlignmentY(Component.CENTER_ALIGNMENT);
		titleRow.add(icon);
		titleRow.add(Box.createHorizontalStrut(7));
		titleRow.add(title);
		titleRow.setMaximumSize(titleRow.getPreferredSize());
		card.add(titleRow);
		JLabel sub = new JLabel("A file is copied only when its destination copy is out of date.");
		sub.setForeground(infoMuted());
		sub.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		sub.setBorder(BorderFactory.createEmptyBorder(4, 1, 0, 0));
		card.add(sub);

		card.add(Box.createVerticalStrut(13));
		card.add(infoSeparator());

		for (int i = 0; i < DETECTOR_INFO.length; i++) {
			card.add(Box.createVerticalStrut(12));
			card.add(buildDetectorRow(DETECTOR_INFO[i]));

			if (i < DETECTOR_INFO.length - 1) {
				card.add(Box.createVerticalStrut(12));
				card.add(infoSeparator());
			}
		}

		return card;
	}

	/** One detector block: bold name (+ soft accent chip when default). */
	private JComponent buildDetectorRow(String[] opt) {
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.Y_AXIS));
		row.setOpaque(false);
		row.setAlignmentX(JComponent.LEFT_ALIGNMENT);

		JPanel nameRow = new JPanel();
		nameRow.setLayout(new BoxLayout(nameRow, BoxLayout.X_AXIS));
		nameRow.setOpaque(false);
		nameRow.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		JLabel name = new JLabel(opt[0]);
		name.setFont(name.getFont().deriveFont(Font.BOLD, 12.5f));
		name.setForeground(infoInk());
		name.setAlignmentY(Component.CENTER_ALIGNMENT);
		nameRow.add(name);
		// The second field is "1" only for the entry that gets the Recommended chip.
		if ("1".equals(opt[1])) {
			JLabel chip = recommendedChip();
			chip.setAlignmentY(Component.CENTER_ALIGNMENT);
			nameRow.add(Box.createHorizontalStrut(8));
			nameRow.add(chip);
		}
		nameRow.setMaximumSize(nameRow.getPreferredSize());
		row.add(nameRow);

		// The 330 px body width makes the description wrap inside the popup.
		JLabel desc = new JLabel("<html><body style='width:330px;'>" + opt[2] + "</body></html>");
		desc.setForeground(infoBody());
		desc.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		desc.setBorder(BorderFactory.createEmptyBorder(3, 1, 4, 0));
		row.add(desc);

		JLabel protos = new JLabel("Works with   " + opt[3]);
		protos.setForeground(infoMuted());
		protos.setFont(protos.getFont().deriveFont(10.5f));
		protos.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		row.add(protos);

		// Block as tall as its content, full width.
		row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
		return row;
	}

	/** A faint full-width hairline divider between blocks. */
	private static JComponent infoSeparator() {
		JPanel line = new JPanel();
		line.setBackground(infoLine());
		line.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		line.setPreferredSize(new Dimension(10, 1));
		line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
		return line;
	}

	/** The soft accent "Recommended" tag attached to the default method. Light or dark. */
	private static JLabel recommendedChip() {
		JLabel chip = new JLabel("Recommended");
		chip.setOpaque(true);
		chip.setBackground(blend(accentColor(), infoBg(), .16));
		chip.setForeground(accentColor());
		chip.setFont(chip.getFont().deriveFont(Font.PLAIN, 10f));
		chip.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(blend(accentColor(), infoBg(), .40)),
				BorderFactory.createEmptyBorder(0, 6, 0, 6)));
		return chip;
	}

	/**
	 * Rebuilds the detector combo for the endpoint: the three-option list,
	 * plus "S3 ETag" for S3, preserving the user's selection by name where it
	 * still exists and falling back to Automatic otherwise.
	 */
	private void rebuildDetectorCombo(boolean includeS3Etag) {
		Object sel = detectorCombo.getSelectedItem();
		String[] items = includeS3Etag
				? new String[] { "Automatic (recommended)", "Size + modification date", "Size only", "S3 ETag" }
				: new String[] { "Automatic (recommended)", "Size + modification date", "Size only" };
		
		detectorCombo.setModel(new DefaultComboBoxModel<>(items));
		// The selection is kept by its text. chosenDetector maps by index, so the first three
		// entries must stay in the same order in both lists and in the constructor's initial list.
		// "S3 ETag" must stay last.
		detectorCombo.setSelectedItem(java.util.Arrays.asList(items).contains(sel) ? sel : items[0]);
	}

	private void showError(String title, Throwable t) {
		JOptionPane.showMessageDialog(this,
				t.getMessage() != null ? t.getMessage() : t.toString(),
				"Mirror — " + title, JOptionPane.ERROR_MESSAGE);
	}

	private static String shortName(GFileItem f) {
		return f != null && f.getName() != null ? f.getName() : "folder";
	}

	private static String formatBytes(long b) {
		// One decimal place above 1,024 bytes. For example, 1,536 shows as "1.5 KB". String.format
		// uses the default locale, so the decimal separator can be a comma.
		if (b < 1024) return b + " B";
		if (b < 1024 * 1024) return String.format("%.1f KB", b / 1024.0);
		// 1024 * 1024 * 1024 is 1,073,741,824, still within int range. Larger values fall through
		// to GB.
		if (b < 1024 * 1024 * 1024) return String.format("%.1f MB", b / (1024.0 * 1024));
		return String.format("%.1f GB", b / (1024.0 * 1024 * 1024));
	}

	// ---------------------------------------------------------------------

	/** Review-table row: the action plus its run-toggle state. */
	private static final class MirrorRow {
		final GMirrorAction action;
		boolean selected;

		MirrorRow(GMirrorAction action, boolean selected) {
			this.action = action;
			this.selected = selected;
		}
	}

	private final class MirrorTableModel extends AbstractTableModel {
		private final String[] cols = { "", "Operation", "Path", "Size" };
		final List<MirrorRow> rows = new ArrayList<>();

		void setRows(List<MirrorRow> r) {
			rows.clear();
			rows.addAll(r);
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return cols.length;
		}

		@Override
		public String getColumnName(int c) {
			return cols[c];
		}

		@Override
		public Class<?> getColumnClass(int c) {
			return c == 0 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int r, int c) {
			// Only the checkbox column is editable, and never for SKIP rows, so those can never be
			// selected for a run.
			return c == 0 && rows.get(r).action.type != GMirrorAction.Type.SKIP;
		}

		@Override
		public Object getValueAt(int r, int c) {
			MirrorRow row = rows.get(r);
			GMirrorAction a = row.action;
			switch (c) {
				case 0:
					return row.selected;
				case 1:
					return opLabel(a);
				case 2:
					return a.relPath;
				default:
					return a.type == GMirrorAction.Type.COPY ? formatBytes(a.bytes) : "";
			}
		}

		@Override
		public void setValueAt(Object v, int r, int c) {
			if (c == 0) {
				rows.get(r).selected = (Boolean) v;
				// Re-total the footer on every toggle so the copy, delete and byte counts always
				// match the checked rows.
				updateSummary();
			}
		}
	}

	/** The operation label for an action row; the arrow follows the current direction. */
	private String opLabel(GMirrorAction a) {
		// The arrow follows the header's current direction, not the direction of the spec that was
		// run.
		String to = direction == GMirrorSpec.Direction.UPLOAD ? "↑" : "↓";
		switch (a.type) {
			case COPY:
				return to + " copy (" + a.reason.name().toLowerCase() + ")";
			case MKDIR:
				return to + " mkdir";
			case DELETE:
				return "✕ delete";
			case RMDIR:
				return "✕ rmdir";
			default:
				return "= unchanged";
		}
	}

	// ---------------------------------------------------------------------
	// Running-card table: composite status cells, dimmed queued rows,
	// en-dash sizes.
	// ---------------------------------------------------------------------

	/**
	 * Fits a column to its widest value across ALL rows plus the header —
	 * labels are constants, so every Operation is sized before the first
	 * row runs.
	 */
	private static void fitColumn(JTable t, int col) {
		TableColumn c = t.getColumnModel().getColumn(col);
		TableCellRenderer hr = t.getTableHeader().getDefaultRenderer();
		// Row -1 renders the header value, so the column is never narrower than its title.
		int w = hr.getTableCellRendererComponent(t, c.getHeaderValue(), false, false, -1, col)
				.getPreferredSize().width;

		for (int r = 0; r < t.getRowCount(); r++) {
			w = Math.max(w, cellWidth(t, r, col));
		}
		setColumnWidth(c, w);
	}

	/** Widens a column to fit a changed row — widening only. */
	private static void growColumn(JTable t, int col, int modelRow) {
		TableColumn c = t.getColumnModel().getColumn(col);
		// Converts the model row to a view row before asking for a cell renderer.
		int w = cellWidth(t, t.convertRowIndexToView(modelRow), col);

		if (w > c.getWidth()) setColumnWidth(c, w);
	}

	private static int cellWidth(JTable t, int row, int col) {
		Component r = t.prepareRenderer(t.getCellRenderer(row, col), row, col);
		// Eight extra pixels of padding on top of the renderer's preferred width and the intercell
		// spacing.
		return r.getPreferredSize().width + t.getIntercellSpacing().width + 8;
	}

	private static void setColumnWidth(TableColumn c, int w) {
		// Reset the minimum first so a narrower maximum can be applied, then
		// pin the column to the width.
		c.setMinWidth(0);
		c.setMaxWidth(w);
		c.setMinWidth(w);
		c.setPreferredWidth(w);
	}

	/**
	 * Immutable render snapshot of one action's run status — equal snapshots
	 * mean "no pixels to push", which is what stops the polling from
	 * repainting unchanged cells.
	 */
	static final class RunStatus {
		final GMirrorRunState.Status status;
		final int percent;
		final String reason;

		RunStatus(GMirrorRunState.Status status, int percent, String reason) {
			this.status = status;
			this.percent = percent;
			this.reason = reason;
		}

		static RunStatus of(GMirrorRunState st, int i) {
			GMirrorRunState.Status s = st.status(i);
			GMirrorAction a = st.action(i);
			// -1 means no percentage: not running, not a copy, or a zero-byte file. The renderer
			// shows an indeterminate bar for it.
			int pct = -1;

			if (s == GMirrorRunState.Status.RUNNING
					&& a.type == GMirrorAction.Type.COPY && a.bytes > 0) {
				// Long arithmetic, capped at 100. For example, 300 of 1,200 bytes done gives 25.
				pct = (int) Math.min(100, st.bytesDone(i) * 100 / a.bytes);
			}

			return new RunStatus(s, pct, s == GMirrorRunState.Status.SKIPPED ? st.reason(i) : null);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof RunStatus r
					&& r.status == status && r.percent == percent
					&& (reason == null ? r.reason == null : reason.equals(r.reason));
		}

		@Override
		public int hashCode() {
			// reason is left out of the hash. Equal snapshots still hash equally, so this stays
			// consistent with equals.
			return status.hashCode() * 31 + percent;
		}

		@Override
		public String toString() {
			switch (status) {
				case DONE:
					return "done";
				case SKIPPED:
					return "skipped · " + (reason != null ? reason : "failed");
				case RUNNING:
					return percent >= 0 ? "running · " + percent + "%" : "running";
				case CANCELLED:
					return "cancelled";
				default:
					return "queued";
			}
		}
	}

	private final class MirrorRunTableModel extends AbstractTableModel {
		private final String[] cols = { "Operation", "Path", "Size", "Status" };
		private GMirrorRunState state;
		private RunStatus[] shown;

		void setState(GMirrorRunState s) {
			state = s;
			// One snapshot per action, taken now, so the first refresh() compares against the
			// current state.
			shown = new RunStatus[s.size()];

			for (int i = 0; i < shown.length; i++) shown[i] = RunStatus.of(s, i);

			fireTableDataChanged();
		}

		/** Polls state; repaints ONLY rows whose snapshot changed. */
		void refresh() {
			if (state == null) return;

			for (int i = 0; i < shown.length; i++) {
				RunStatus now = RunStatus.of(state, i);

				// Fire an update only when the snapshot differs, so unchanged rows are not
				// repainted on every poll.
				if (!now.equals(shown[i])) {
					shown[i] = now;
					fireTableRowsUpdated(i, i);
					// Only widens. A longer status such as "skipped · reason" grows the column,
					// and it never shrinks back during the run.
					growColumn(runTable, 3, i); // a new status can widen the column
				}
			}
		}

		@Override
		public int getRowCount() {
			// Zero rows until setState is called, so the table can be built before any run exists.
			return shown == null ? 0 : shown.length;
		}

		@Override
		public int getColumnCount() {
			return cols.length;
		}

		@Override
		public String getColumnName(int c) {
			return cols[c];
		}

		@Override
		public Class<?> getColumnClass(int c) {
			return c == 3 ? RunStatus.class : String.class;
		}

		@Override
		public boolean isCellEditable(int r, int c) {
			return false;
		}

		@Override
		public Object getValueAt(int r, int c) {
			GMirrorAction a = state.action(r);
			switch (c) {
				case 0:
					return opLabel(a);
				case 1:
					return a.relPath;
				case 2:
					return a.type == GMirrorAction.Type.COPY ? formatBytes(a.bytes) : "—";
				default:
					return shown[r];
			}
		}

		boolean isQueued(int r) {
			// Out-of-range or pre-state rows count as not queued, so they render undimmed.
			return shown != null && r < shown.length
					&& shown[r].status == GMirrorRunState.Status.QUEUED;
		}
	}

	// Status emphasis, pinned regardless of the L&F: ✓ green, ⚠ amber,
	// cancelled red.
	static final java.awt.Color RUN_GREEN = new Color(0x2E9E4F);
	static final java.awt.Color RUN_AMBER = new Color(0xC9871B);
	static final java.awt.Color RUN_RED = new Color(0xC62828);

	/**
	 * A color halfway to the table's background — for de-emphasizing queued
	 * rows without discarding any text.
	 */
	private static java.awt.Color dimmed(java.awt.Color fg, java.awt.Color bg) {
		// A plain average of the two colours. For example, black text on a white background gives
		// (127, 127, 127).
		return new java.awt.Color(
				(fg.getRed() + bg.getRed()) / 2,
				(fg.getGreen() + bg.getGreen()) / 2,
				(fg.getBlue() + bg.getBlue()) / 2);
	}

	/** Plain text cell renderer: QUEUED rows dim; text follows the theme. */
	private static class RunTextRenderer extends DefaultTableCellRenderer {
		private final MirrorRunTableModel model;

		RunTextRenderer(MirrorRunTableModel model) {
			this.model = model;
		}

		@Override
		public Component getTableCellRendererComponent(JTable t, Object v,
				boolean sel, boolean focus, int row, int col) {
			// Selection and focus are always passed as false, so run rows never show a highlight.
			super.getTableCellRendererComponent(t, v, false, false, row, col);

			// Queued state is looked up by model row, while the renderer receives a view row.
			setForeground(model.isQueued(t.convertRowIndexToModel(row))
					? dimmed(t.getForeground(), t.getBackground())
					: t.getForeground());

			return this;
		}
	}

	/**
	 * Flat stroke-drawn status glyphs: ✓ for done, ⚠ for skipped, each in a
	 * theme-stable semantic color. Crisp at small sizes where font glyphs
	 * blur.
	 */
	private static final class GlyphIcon implements Icon {
		private final boolean check;
		private final java.awt.Color color;

		GlyphIcon(boolean check, java.awt.Color color) {
			this.check = check;
			this.color = color;
		}

		@Override
		public int getIconWidth() {
			return 14;
		}

		@Override
		public int getIconHeight() {
			return 14;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
			g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
					java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(color);
			g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

			if (check) {
				g2.drawLine(x + 2, y + 8, x + 6, y + 12);
				g2.drawLine(x + 6, y + 12, x + 12, y + 3);
			} else {
				java.awt.geom.Path2D tri = new java.awt.geom.Path2D.Float();
				tri.moveTo(x + 7, y + 1);
				tri.lineTo(x + 13, y + 12);
				tri.lineTo(x + 1, y + 12);
				tri.closePath();
				g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				g2.draw(tri);
				g2.drawLine(x + 7, y + 5, x + 7, y + 8); // exclamation mark
				g2.fillOval(x + 6, y + 9, 2, 2);
			}
			g2.dispose();
		}
	}

	/**
	 * Status cell: live rows render a thin progress bar + percent
	 * (determinate with percentage, or indeterminate when there is no
	 * percentage); done shows a green ✓ + "done"; skipped an amber ⚠ + its
	 * reason; cancelled red text; queued dimmed "queued".
	 */
	private static final class RunStatusRenderer implements TableCellRenderer {

		private final DefaultTableCellRenderer label = new DefaultTableCellRenderer();
		private final JPanel running = new JPanel(new BorderLayout(8, 0));
		private final JProgressBar bar = new JProgressBar(0, 100);
		private final JLabel percent = new JLabel("", SwingConstants.RIGHT);
		private final Icon check = new GlyphIcon(true, RUN_GREEN);
		private final Icon warn = new GlyphIcon(false, RUN_AMBER);

		RunStatusRenderer() {
			bar.setBorderPainted(false);
			bar.setStringPainted(false);
			// Thin bar, vertically centered, so the row reads air - bar - value.
			bar.setPreferredSize(new Dimension(120, 6));
			JPanel barBox = new JPanel(new GridBagLayout());
			barBox.setOpaque(false);
			barBox.add(bar, new GridBagConstraints(0, 0, 1, 1, 1, 0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));

			percent.setPreferredSize(new Dimension(36, 14));
			running.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 6));
			running.add(barBox, BorderLayout.CENTER);
			running.add(percent, BorderLayout.EAST);
			label.setIconTextGap(6);
		}

		@Override
		public Component getTableCellRendererComponent(JTable t, Object v,
				boolean sel, boolean focus, int row, int col) {
			RunStatus rs = (RunStatus) v;

			// Running rows return the shared bar panel. All other statuses reuse the single label,
			// as table renderers do.
			if (rs != null && rs.status == GMirrorRunState.Status.RUNNING) {
				bar.setIndeterminate(rs.percent < 0);
				// -1 maps to 0 for the bar value. The bar is indeterminate in that case anyway,
				// and the percent text is blank.
				bar.setValue(Math.max(0, rs.percent));
				percent.setText(rs.percent >= 0 ? rs.percent + "%" : "");
				percent.setForeground(t.getForeground());
				running.setBackground(t.getBackground());

				return running;
			}

			label.getTableCellRendererComponent(t, rs == null ? "" : rs.toString(), false, false, row, col);

			java.awt.Color c = t.getForeground();
			Icon icon = null;

			if (rs != null) {
				switch (rs.status) {
					case DONE:
						c = RUN_GREEN;
						icon = check;
						break;
					case SKIPPED:
						c = RUN_AMBER;
						icon = warn;
						break;
					case CANCELLED:
						c = RUN_RED;
						break;
					// QUEUED, and any status not listed, render in the dimmed table colour with no
					// icon.
					default: // QUEUED
						c = dimmed(t.getForeground(), t.getBackground());
						break;
				}
			}

			label.setIcon(icon);
			label.setForeground(c);

			return label;
		}
	}
}
