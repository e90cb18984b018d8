/*
 * Panel pinned to one width, with a fixed two-pixel inset on every side. Preferred, minimum and
 * maximum sizes all report the width given to setFixedWidth, which is zero until it is called,
 * together with the height of the normal preferred size, so layouts cannot stretch it sideways. On
 * Macintosh it paints its border and then each child that meets the clip, skipping the panel's own
 * background; elsewhere it paints as a normal panel.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

import prineto.util.OS;

public class PaddedPanel extends JPanel {

    public boolean active = false;
    public Integer badge = null;
    public String labelText = null;
    private Insets padding = new Insets(2, 2, 2, 2);
    private int fixedWidth;

    public void paint(Graphics g) {
        if (OS.isMacintosh()) {
            // On OS X, draw each child manually
            paintBorder(g);

            Rectangle rect = g.getClipBounds();
            Component[] comp = getComponents();

            for (int i = 0; i < comp.length; i++) {
                Rectangle r = comp[i].getBounds();

                // A null clip means the whole panel is being painted, so every child is drawn.
                if (rect == null || rect.intersects(r)) {
                    Graphics g2 = g.create();
                    try {
                        g2.translate(r.x, r.y);
                        g2.clipRect(0, 0, r.width, r.height);
                        g2.setFont(comp[i].getFont());
                        g2.setColor(comp[i].getForeground());
                        if (g2 instanceof Graphics2D) {
                            ((Graphics2D) g2).setBackground(comp[i].getBackground());
                        }
                        comp[i].paint(g2);
                    } finally {
                        // Disposing the copy in finally keeps one child's translation and clip
                        // from reaching the next child, even if that child's paint throws.
                        g2.dispose();
                    }
                }
            }
        } else {
            super.paint(g);
        }
    }

    public Insets getInsets() {
        return padding;
    }

    public void setLabelText(String text) {
        labelText = text;
    }

    public void setFixedWidth(int w) {
        fixedWidth = w;
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension(fixedWidth, d.height);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }
}
