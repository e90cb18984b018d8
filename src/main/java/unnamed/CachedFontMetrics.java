/*
 * Wraps another FontMetrics, caching its ascent, descent and max advance, and replaces the line
 * height with the one FontManager reports for the font. setMetrics must be called before any width
 * or bounds method, because those delegate to the wrapped metrics. setRenderContext lets the
 * bounds methods measure without a Graphics.
 */
package unnamed;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.CharacterIterator;

public class CachedFontMetrics extends FontMetrics {

    private FontMetrics metrics;
    private FontRenderContext renderContext;

    private int height, leading, ascent, descent, maxAdvance;

    /**
     * Passes null as the font to the superclass; getFont is overridden to return the wrapped
     * metrics' font instead.
     */
    public CachedFontMetrics() {
        super(null);
    }

    public void setMetrics(FontMetrics m) {
        metrics = m;

        height = FontManager.getInstance().getLineHeight(metrics.getFont());
        ascent = metrics.getAscent();
        descent = metrics.getDescent();
        // Leading is whatever the line height leaves beyond ascent plus descent, clamped at zero:
        // height 16, ascent 12 and descent 3 give 1, while height 14 gives 0 rather than -1.
        leading = Math.max(0, height - ascent - descent);
        maxAdvance = metrics.getMaxAdvance();
    }

    public void setRenderContext(FontRenderContext frc) {
        renderContext = frc;
    }

    /** The wrapped metrics' font; Swing measures text through it. */
    public Font getFont() { return metrics != null ? metrics.getFont() : null; }

    public int getHeight() { return height; }
    public int getAscent() { return ascent; }
    public int getDescent() { return descent; }
    public int getLeading() { return leading; }
    public int getMaxAdvance() { return maxAdvance; }

    public int charWidth(char c) {
        return metrics.charWidth(c);
    }

    public int charsWidth(char chars[], int off, int len) {
        return metrics.charsWidth(chars, off, len);
    }

    public int stringWidth(String s) {
        return metrics.stringWidth(s);
    }

    public Rectangle2D getStringBounds(String s, Graphics g) {
        // With no Graphics but a stored render context, this measures through the font directly;
        // otherwise the wrapped metrics handle it, including a null Graphics when no context is
        // set.
        if (g == null && renderContext != null) {
            return metrics.getFont().getStringBounds(s, renderContext);
        } else {
            return metrics.getStringBounds(s, g);
        }
    }

    public Rectangle2D getStringBounds(String s, int f, int l, Graphics g) {
        if (g == null && renderContext != null) {
            return metrics.getFont().getStringBounds(s, f, l, renderContext);
        } else {
            return metrics.getStringBounds(s, f, l, g);
        }
    }

    public Rectangle2D getStringBounds(char chars[], int f, int l, Graphics g) {
        if (g == null && renderContext != null) {
            return metrics.getFont().getStringBounds(chars, f, l, renderContext);
        } else {
            return metrics.getStringBounds(chars, f, l, g);
        }
    }

    public Rectangle2D getStringBounds(CharacterIterator iter,
                                       int f, int l, Graphics g) {
        if (g == null && renderContext != null) {
            return metrics.getFont().getStringBounds(
                iter, f, l, renderContext);
        } else {
            return metrics.getStringBounds(iter, f, l, g);
        }
    }
}
