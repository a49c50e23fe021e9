package com.calvato.gideon.widgets;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A circle with a down arrow, in the component's foreground colour, or the disabled colour when
 * the component is disabled.
 */
public class GDownloadCircleIcon implements Icon {

	private final int size;

	public GDownloadCircleIcon(int size) {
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
		g2.setStroke(new BasicStroke(Math.max(1f, size / 12f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.drawOval(x + 1, y + 1, size - 3, size - 3);

		float cx = x + size / 2f;
		Path2D.Float arrow = new Path2D.Float();
		arrow.moveTo(cx, y + size * 0.27f);
		arrow.lineTo(cx, y + size * 0.70f);
		arrow.moveTo(cx - size * 0.18f, y + size * 0.52f);
		arrow.lineTo(cx, y + size * 0.70f);
		arrow.lineTo(cx + size * 0.18f, y + size * 0.52f);
		g2.draw(arrow);
		g2.dispose();
	}
}
