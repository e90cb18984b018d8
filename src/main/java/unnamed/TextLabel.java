/*
 * Paints one string centred in the component, whose preferred and minimum size are the given size
 * plus fixed margins. setFont measures ascent and string width for paint to use.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

public class TextLabel extends JComponent {
    public Dimension preferredSize;
    public int ascent;
    public int textWidth;
    public String text;
    public static final int HORIZONTAL_MARGIN = 5;
    public static final int VERTICAL_MARGIN = 2;

    public TextLabel(String text, Font font, Dimension size) {
        this.text = text;
        // A 100 by 20 size becomes 110 by 24.
        preferredSize = new Dimension(size.width + HORIZONTAL_MARGIN * 2, size.height + VERTICAL_MARGIN * 2);
        setFont(font);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);

        FontMetrics m = getFontMetrics(font);
        ascent = m.getAscent();
        textWidth = m.stringWidth(text);
        repaint();
    }

    @Override
    public Font getFont() {
        return super.getFont();
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(getForeground());
        g.setFont(getFont());

        int w = getSize().width;
        int h = getSize().height;

        int x = (w - textWidth) / 2;
        // Baseline puts the ascent in the vertical middle, raised two pixels.
        int y = (h + ascent) / 2 - 2;

        g.drawString(text, x, y);
    }

    @Override
    public Dimension getPreferredSize() {
        return preferredSize;
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
}
