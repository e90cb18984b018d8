/*
 * A JTextArea drawn by WrappedTextAreaUI whose font measurements all come from one
 * CachedFontMetrics object, created on first use. setFont loads it with fresh metrics: from the
 * default Toolkit on Macintosh and from the component otherwise. paint hands it the current
 * Graphics2D render context before drawing. The component also records every bounds it is given so
 * getLocationOnScreen can answer from them, and it asks for one pixel more width than JTextArea
 * would.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JTextArea;

import prineto.util.OS;

public class MetricsTextArea extends JTextArea {

    public Rectangle bounds;
    public CachedFontMetrics metrics;

    public MetricsTextArea() {
        setUI(new WrappedTextAreaUI());
        // A blink rate of zero keeps the caret drawn steadily.
        getCaret().setBlinkRate(0);
        getCaret().setSelectionVisible(true); // keeps selection even if
                                              // focus is lost
    }

    public void paint(Graphics g) {
        // The render context is passed on only once metrics exists, which setFont normally
        // ensures.
        if (g instanceof Graphics2D && metrics != null) {
            getMetrics().setRenderContext(((Graphics2D)g)
                    .getFontRenderContext());
        }

        super.paint(g);
    }

    public void setBounds(Rectangle r) {
        if (bounds == null) {
            bounds = new Rectangle();
        }

        super.setBounds(r);
        bounds.setBounds(r);
    }

    /**
     * Widens the protected JTextArea method to public without changing its result.
     */
    public int getColumnWidth() {
        return super.getColumnWidth();
    }

    /**
     * Returns the shared cache whatever font is passed; setFont is what keeps the cache in step
     * with the current font.
     */
    public FontMetrics getFontMetrics(Font font) {
        return getMetrics();
    }

    public void setFont(Font font) {
        super.setFont(font);
        if (OS.isMacintosh()) {
            getMetrics().setMetrics(Toolkit.getDefaultToolkit().getFontMetrics(font));
        } else {
            getMetrics().setMetrics(super.getFontMetrics(font));
        }
    }

    /**
     * Created lazily so setFont works whenever it is first called.
     */
    private CachedFontMetrics getMetrics() {
        if (metrics == null) {
            metrics = new CachedFontMetrics();
        }
        return metrics;
    }
	/**
	 * Remembers the bounds so that getLocationOnScreen() can report them.
	 */
	public void setBounds(int x, int y, int w, int h) {
		if (bounds == null) {
			bounds = new Rectangle();
		}

		super.setBounds(x, y, w, h);
		bounds.setBounds(x, y, w, h);
	}

    /**
     * Returns the last position given to setBounds, with no conversion to screen coordinates.
     * bounds stays null until setBounds has run.
     */
    public Point getLocationOnScreen() {
        return new Point(bounds.x, bounds.y);
    }

    public Dimension getPreferredSize() {
        Dimension ret = new Dimension(super.getPreferredSize());
        ret.width += 1;
        return ret;
    }

    /**
     * Widens the protected method to public; events are handled as in the superclass.
     */
    public void processMouseEvent(MouseEvent evt) {
        super.processMouseEvent(evt);
    }

    public boolean isManagingFocus() {
        // Leave focus traversal keys to the focus manager.
        return false;
    }
}
