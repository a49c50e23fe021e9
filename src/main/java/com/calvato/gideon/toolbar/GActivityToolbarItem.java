package com.calvato.gideon.toolbar;

import com.calvato.gideon.core.GActivityPanelController;
import com.calvato.gideon.core.GActivityToolbarItemInterface;
import com.calvato.gideon.core.GLocalized;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.Timer;

/**
 * The {@code GActivityToolbarItem} class is a customized button
 * for a transfer activity indicator in the main window's toolbar.
 *
 */
public class GActivityToolbarItem extends JButton implements GActivityToolbarItemInterface {

	/**
	 * Clicks are passed to this controller, which also receives this item during construction.
	 */
	private final GActivityPanelController controller;

	// Current state driving the badge painter.
	private int badgeCount = 0;
	private boolean hasErrors = false;
	private float pulsePhase = 0f;

	// The pulse animation is intentionally modest - a slow, gentle opacity breath,
	// not a strobe. Cycle ≈ 63 steps × 40 ms ≈ 2.5 s.
	private final Timer pulseTimer;
	private static final int PULSE_INTERVAL = 40;
	private static final float PULSE_STEP = 0.10f;

	/**
	 * Default constructor.
	 *
	 * @param controller Activity panel controller
	 */
	public GActivityToolbarItem (GActivityPanelController controller) {

		this.controller = controller;
		// The controller must not call updateBadge from inside setToolbarItem, since pulseTimer is
		// only assigned further down.
		this.controller.setToolbarItem(this);

		setIcon(GLocalized.ACTIVITY_SVG_ICON);
		setToolTipText(GLocalized.TB_ACTIVITY);
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		putClientProperty("JButton.buttonType","toolBarButton");
		setMinimumSize(new Dimension(36,36));
		setFocusable(false);

		// Drive the pulse animation while transfers are active
		pulseTimer = new Timer(PULSE_INTERVAL, _ -> {
			pulsePhase += PULSE_STEP;
			// Wrapping keeps the phase within [0, 2π), so the float never grows large. Subtracting
			// instead of zeroing keeps the sine curve continuous.
			if (pulsePhase >= 2f * (float) Math.PI) {
				pulsePhase -= 2f * (float) Math.PI;
			}
			repaint();
		});

		addActionListener(this::onClicked);
	}

	// Launch or dismiss window

	private void onClicked(ActionEvent e) {
		controller.toggle(this);
	}

	/**
	 * Updates the toolbar item badge.
	 *
	 * @param activeCount The number of active transfers
	 * @param hasErrors Whether any failures should be signaled
	 */
	@Override
	public void updateBadge(int activeCount, boolean hasErrors) {

		// Both values are stored and a repaint is requested on every call, even when nothing
		// changed.
		this.badgeCount = activeCount;
		this.hasErrors = hasErrors;

		// Only run the pulse while there is actual work in progress
		if (activeCount > 0 && !pulseTimer.isRunning()) {
			// Each new run starts at phase 0, which is mid opacity (sin 0 = 0, giving 0.725).
			pulsePhase = 0f;
			pulseTimer.start();
		} else if (activeCount <= 0 && pulseTimer.isRunning()) {
			pulseTimer.stop();
		}

		repaint();
	}

	/**
	 * Overrides the paintComponent method.
	 *
	 * @param g Graphics context
	 */
	@Override
	protected void paintComponent(Graphics g) {

		super.paintComponent(g);

		final Icon icon = getIcon();

		// Without an icon there is nothing to anchor the badge to, so only the plain button is
		// painted.
		if (icon == null) {
			return;
		}

		// Example: a 24 px icon in a 40 px wide button gives iconX = 8 and bx = 8 + 24 - 10 + 2 =
		// 24. The badge therefore overhangs the icon's right and bottom edges by 2 px.
		final int iconX = (getWidth() - icon.getIconWidth()) / 2;
		final int iconY = getInsets().top;
		final int badgeSize = 10;
		final int bx = iconX + icon.getIconWidth() - badgeSize + (badgeSize / 4);
		final int by = iconY + icon.getIconHeight() - badgeSize + (badgeSize / 4);

		// Errors take precedence over the activity orb. The alert shows even when the count is 0.
		if (hasErrors) {
			paintAlertBadge(g, bx, by, badgeSize);
		} else if (badgeCount > 0) {
			paintPulsingOrb(g, bx, by, badgeSize);
		}
	}

	// Green translucent pulsing orb

	private void paintPulsingOrb(Graphics g, int bx, int by, int size) {

		// Painting on a copy keeps the composite and hints from affecting later painting. The copy
		// is disposed at the end.
		final var g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Opacity oscillates between ~45% and 100% over the animation cycle
		final float pulse = 0.725f + (0.275f * (float) Math.sin(pulsePhase));
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pulse));

		g2.setColor(new Color(52, 179, 84));
		g2.fillOval(bx, by, size, size);
		g2.dispose();
	}

	// Warning badge: red triangle with an exclamation mark.

	private void paintAlertBadge(Graphics g, int bx, int by, int size) {

		final var g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,	RenderingHints.VALUE_ANTIALIAS_ON);
		
		
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		// Triangle: apex top, base bottom.
		final int[] xs = { bx + size / 2, bx + size, bx };
		final int[] ys = { by, by + size, by + size };

		g2.setColor(new Color(0xE0443A));
		g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The 2 px round stroke over the fill softens the corners and grows the triangle about 1
		// px past its vertices.
		g2.fillPolygon(xs, ys, 3);
		g2.drawPolygon(xs, ys, 3);

		// Classic "!" glyph: vertical bar plus dot
		g2.setColor(Color.WHITE);
		g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

		int cx = bx + size / 2;
		g2.drawLine(cx, by + size / 3, cx, by + size - (size / 3));
		// For size 10 the bar runs from by+3 to by+7, and the 2×2 dot's top-left corner is at
		// (cx-1, by+7).
		g2.fillOval(cx - 1, by + size - (size / 4) - 1, 2, 2);

		g2.dispose();
	}

}
