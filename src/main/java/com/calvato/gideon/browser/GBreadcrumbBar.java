package com.calvato.gideon.browser;

import com.calvato.gcore.GFileItem;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

// The path strip: a crumb per segment of the path given to setPath.
// It is its own horizontal scroll viewport pinned so the current folder
// is always visible; the mouse wheel scrolls long paths sideways.
class GBreadcrumbBar extends JPanel
{
    // FlatLaf style for a borderless pill-shaped button; width stays
    // content-sized (no minimum).
    private static final String PILL_STYLE = "arc: 999; borderWidth: 0; focusWidth: 0; " +
                                             "innerFocusWidth: 0; minimumWidth: 0";

    private final JPanel crumbs = new JPanel();
    /**
     * A null-layout panel whose doLayout positions crumbs. Clipping to its bounds makes it act as
     * a scroll viewport.
     */
    private final JPanel viewport;
    private final Consumer<GFileItem> onSelect;
    /**
     * Pixels scrolled back from the path's end. 0 shows the end, and doLayout clamps it to [0,
     * overflow].
     */
    private int scrollBack = 0;

    private static final int SCROLL_STEP = 30;

    GBreadcrumbBar(Consumer<GFileItem> onSelect)
    {
        super(new BorderLayout());
        this.onSelect = onSelect;
        setName("breadcrumbBar");

        crumbs.setLayout(new BoxLayout(crumbs, BoxLayout.X_AXIS));
        crumbs.setOpaque(false);

        // Scroll viewport: when the crumbs overflow they slide back so the
        // current folder stays at the right edge; scrollBack moves them
        // towards their start. The crumbs are centered vertically.
        viewport = new JPanel(null)
        {
            @Override
            public void doLayout()
            {
                Dimension p = crumbs.getPreferredSize();
                // Example: crumbs 500 px wide in a 300 px viewport give overflow 200. scrollBack 0
                // puts x at -200, with the right edge at 300. scrollBack 200 puts x at 0.
                int overflow = Math.max(0, p.width - getWidth());
                scrollBack = Math.max(0, Math.min(scrollBack, overflow));
                int x = scrollBack - overflow;
                int y = (getHeight() - p.height) / 2;
                crumbs.setBounds(x, y, p.width, p.height);
            }

            @Override
            public Dimension getPreferredSize()
            {   // zero width: the strip never forces its container wider
                return new Dimension(0, crumbs.getPreferredSize().height);
            }

            @Override
            public Dimension getMinimumSize()
            {
                // Minimum equals preferred, so a zero width is allowed here too.
                return getPreferredSize();
            }
        };
        viewport.setOpaque(false);
        viewport.add(crumbs);
        add(viewport, BorderLayout.CENTER);

        viewport.addMouseWheelListener(e -> {
            // Wheel up (negative rotation) raises scrollBack toward the path start at 30 px per
            // notch. Precise rotation keeps fractional trackpad deltas. Out-of-range values are
            // clamped in doLayout.
            scrollBack -= (int) Math.round(e.getPreciseWheelRotation() * SCROLL_STEP);
            // Scrolling changes no sizes, so laying out directly is enough without a revalidate.
            viewport.doLayout();
        });
    }

    /**
     * path runs from the base item to the current folder, which is the last element. An empty list
     * leaves the strip empty.
     */
    void setPath(List<GFileItem> path, boolean remote)
    {
        crumbs.removeAll();

        for (int i = 0; i < path.size(); i++)
        {
            GFileItem item = path.get(i);
            boolean current = (i == path.size() - 1);

            if (i > 0)
            {
                crumbs.add(Box.createHorizontalStrut(4));
                crumbs.add(new JLabel(new ChevronIcon()));
                crumbs.add(Box.createHorizontalStrut(4));
            }

            JButton crumb = new JButton();
            stylePill(crumb);

            if (i == 0)
            {   // base crumb: icon-only, with its name as the tooltip
                // Only the icon distinguishes a remote root from a local one.
                crumb.setIcon(remote ? new ServerIcon() : new RootIcon());
                crumb.setToolTipText(item.toString());
                crumb.setMargin(new Insets(4, 6, 4, 6));
            }
            else
            {
                crumb.setText(item.toString());
                crumb.setMargin(new Insets(3, 10, 3, 10));
            }

            // The base crumb is never bold, even when it is the current folder.
            if (current && i > 0)
                crumb.setFont(crumb.getFont().deriveFont(Font.BOLD));

            crumb.addActionListener(e -> onSelect.accept(item));

            crumbs.add(crumb);
        }

        // Reset per new path, so a scroll position never carries over between folders.
        scrollBack = 0;   // new path shows its end, with the current folder at the right edge
        // revalidate updates the crumbs' preferred size before doLayout measures it.
        crumbs.revalidate();
        viewport.doLayout();
        repaint();
    }

    private static void stylePill(JButton b)
    {
        b.setFocusable(false);
        // Only FlatLaf reads this client property.
        b.putClientProperty("FlatLaf.style", PILL_STYLE);
    }

    // Antialiased, pure-stroke Graphics2D for the icons below — pure stroke
    // control keeps thin lines crisp instead of snapping to integer pixels.
    private static Graphics2D strokeGraphics(Graphics g, Color color, float width)
    {
        // Works on a copy so hints, stroke and translate never leak into the caller's Graphics.
        // Each icon disposes it.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        return g2;
    }

    // Local root: a drive / volume — an outlined drive chip with an
    // activity LED, stroked in the button's foreground colour.
    private static class RootIcon implements Icon
    {
        public int getIconWidth() { return 16; }
        public int getIconHeight() { return 14; }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            Graphics2D g2 = strokeGraphics(g, c.getForeground(), 1.5f);
            g2.translate(x, y);
            g2.draw(new RoundRectangle2D.Float(1.5f, 3.5f, 13f, 7.5f, 3f, 3f));
            g2.fill(new Ellipse2D.Float(10.6f, 6.2f, 2f, 2f));
            g2.dispose();
        }
    }

    // Remote root: a connected server — two stacked chassis with LEDs.
    private static class ServerIcon implements Icon
    {
        public int getIconWidth() { return 16; }
        public int getIconHeight() { return 14; }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            Graphics2D g2 = strokeGraphics(g, c.getForeground(), 1.5f);
            g2.translate(x, y);

            // Two 5 px chassis at y 1.5 and 7.5. The lower one ends at 12.5, inside the 14 px
            // height.
            for (float top : new float[]{1.5f, 7.5f})
            {
                g2.draw(new RoundRectangle2D.Float(1.5f, top, 13f, 5f, 2.5f, 2.5f));
                g2.fill(new Ellipse2D.Float(10.8f, top + 1.6f, 1.8f, 1.8f));
            }

            g2.dispose();
        }
    }

    // Antialiased chevron separator in the disabled label colour.
    private static class ChevronIcon implements Icon
    {
        public int getIconWidth() { return 8; }
        public int getIconHeight() { return 12; }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            Graphics2D g2 = strokeGraphics(g, UIManager.getColor("Label.disabledForeground"), 1.3f);
            g2.translate(x, y);

            g2.draw(new Path2D.Float()
            {{
                    moveTo(2.5f, 2.5f);
                    lineTo(5.5f, 6f);
                    lineTo(2.5f, 9.5f);
            }});

            g2.dispose();
        }
    }
}
