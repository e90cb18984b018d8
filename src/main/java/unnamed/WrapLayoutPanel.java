/*
 * Sizes and paints a panel of tiles laid out for a host scroll area. getPreferredSize takes the
 * first child's preferred size as the tile unit, reads the viewport size and horizontal scroll
 * policy from the host, picks a column and row count, and keeps the host's scroll increments equal
 * to the tile size. getMinimumSize reserves room for one tile, or a fixed height when there are no
 * children. paintOffscreen draws the background and the children that overlap a region into a
 * reusable ARGB image. setHost must be called before getPreferredSize, and the first child must be
 * a PaddedPanel.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import prineto.util.OS;

public class WrapLayoutPanel extends JPanel {
    private static final boolean DEBUG = false;
    
    private ScrollArea host;
    
    /**
     * False until the first getPreferredSize call, which sets both scroll increments; later calls
     * only keep the vertical increment in step with the tile height.
     */
    private boolean incrementsSet;
    
    /**
     * When the panel is empty, selects the taller of the two fixed minimum heights in
     * getMinimumSize.
     */
    private boolean largeRows;
    
    private BufferedImage buffer;
    
    public WrapLayoutPanel() {
        // Set initial background color according to current "theme"
        if (OS.isBrushedMetal()) {
            setBackground(Color.lightGray);
        } else if (OS.isWindowsXPTheme()) {
            setBackground(new Color(239, 235, 222));
        } else {
            setBackground(UiStyles.getBackgroundFor(this));
        }
    }
    
    public void setLargeRows(boolean b) {
        largeRows = b;
    }
    
    public void setHost(ScrollArea host) {
        this.host = host;
    }
    
    /**
     * A null region means the whole panel. The buffer is replaced only when the region is wider or
     * taller than it, so it can be larger than the region it holds.
     */
    private void paintOffscreen(Rectangle targetBounds) {
        if (targetBounds == null) {
            targetBounds = new Rectangle(this.getSize());
        }
        
        // Allocate buffer if needed
        if (buffer == null || 
                targetBounds.width > buffer.getWidth() ||
                targetBounds.height > buffer.getHeight()) {
            if (buffer != null) {
                buffer.flush(); // Flush old image
            }
            buffer = new BufferedImage(
                    targetBounds.width, targetBounds.height, BufferedImage.TYPE_INT_ARGB);
        }
        
        // Prepare graphics
        Graphics g = buffer.getGraphics();
        // Maps the region's corner to the buffer origin; for a region at (100, 50), panel point
        // (100, 50) is drawn at buffer pixel (0, 0).
        g.translate(-targetBounds.x, -targetBounds.y);
        g.clipRect(targetBounds.x, targetBounds.y, targetBounds.width, targetBounds.height);
        
        // Paint background
        g.setColor(getBackground());
        g.fillRect(targetBounds.x, targetBounds.y, targetBounds.width, targetBounds.height);
        
        // Paint components
        Component[] comps = this.getComponents();
        for (int i = 0; i < comps.length; i++) {
            Rectangle p = comps[i].getBounds();
            if (targetBounds.intersects(p)) {
                // Each child gets its own Graphics copy so its translation and clip do not carry
                // over to the next child; finally disposes the copy even if paint throws.
                Graphics childGfx = g.create();
                try {
                    childGfx.translate(p.x, p.y);
                    childGfx.clipRect(0, 0, p.width, p.height);
                    childGfx.setFont(comps[i].getFont());
                    childGfx.setColor(comps[i].getForeground());
                    if (childGfx instanceof Graphics2D) {
                        ((Graphics2D) childGfx).setBackground(comps[i].getBackground());
                    }

                    comps[i].paint(childGfx);
                } finally {
                    childGfx.dispose();
                }
            }
        }
        
        g.dispose();
    }
    
    @Override
    public Dimension getPreferredSize() {
        Component[] c = this.getComponents();
        int n = c.length;
        int rows;
        int columns;
        int totalRowHeight;
        int totalRowWidth;
        int notUsed;
        int unit;
        int pWidth = super.getPreferredSize().width;
        int pHeight = super.getPreferredSize().height;
        int insetsHeight = getInsets().top + getInsets().bottom;
        int insetsWidth = getInsets().left + getInsets().right;
        int viewportWidth = host.getViewportSize().width;
        int viewportHeight = host.getViewportSize().height;
        
        if (n == 0) {
            return getMinimumSize();
        }
 
        PaddedPanel lastRow =
            (PaddedPanel) c[0];
        int compHeight = c[0].getPreferredSize().height;
        int compWidth = c[0].getPreferredSize().width;
        // Scrolling by one unit moves one tile; the vertical increment is reset whenever the first
        // tile's height changes.
        unit = host.getVerticalBar().getUnitIncrement();
        if (!incrementsSet) {
            incrementsSet = true;
            ((ScrollArea)host).getHorizontalBar().
                setUnitIncrement(compWidth);
            ((ScrollArea)host).getVerticalBar().
                setUnitIncrement(compHeight);
        } else {
            if (unit != compHeight)
                ((ScrollArea)(host)).getVerticalBar().
                    setUnitIncrement(compHeight);
        }
        // Tiles that fit across the viewport, at least one. For example, a 500 pixel viewport, 10
        // pixels of insets and 120 pixel tiles give 490 / 120 = 4 columns.
        columns = Math.max((viewportWidth - insetsWidth) / compWidth, 1);
        // All tiles fit in one row; the width still covers every column, so fewer tiles than
        // columns leave empty space.
        if (n <= columns) {
            return new Dimension(columns * compWidth +
                                 insetsWidth,
                                 compHeight +
                                 insetsHeight);
        }
        rows = Math.max((viewportHeight - insetsHeight) / compHeight, 1);
        // Everything fits in the viewport. The height adds the first tile of each row, so rows of
        // different heights are measured.
        if (n <= (columns * rows)) {
            totalRowHeight = insetsHeight;
            for (int i = 0; i < n; i += columns) {
                totalRowHeight +=
                    c[i].getPreferredSize().height;
            }
            return new Dimension(columns * compWidth +
                                 insetsWidth, totalRowHeight);
        }
        // Last tile matches the first in height, so the grid is treated as uniform. With no
        // horizontal scrolling, or more rows than columns, rows grow: 10 tiles in 4 columns need 3
        // rows; otherwise columns grow: 10 tiles in 3 rows need 4 columns.
        if (c[n - 1].getPreferredSize().height == compHeight) {
            if ((((ScrollArea)(host)).getHorizontalPolicy() ==
                 ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) ||
                (rows > columns)) {
                rows = n / columns;
                if ((n % columns) != 0) {
                    rows++;
                }
            } else {
                columns = n / rows;
                if ((n % rows) != 0) {
                    columns++;
                }
            }
            return new Dimension(columns * compWidth +
                                 insetsWidth, rows * compHeight +
                                 insetsHeight);
        }
        totalRowHeight = insetsHeight;
        for (int i = 0; i < n; i += columns) {
            totalRowHeight +=
                c[i].getPreferredSize().height;
        }
        if (totalRowHeight <= viewportHeight) {
            return new Dimension(columns * compWidth +
                                 insetsWidth, totalRowHeight);
        }
        // Horizontal scrolling is possible, so columns are added one at a time until the summed
        // row height fits the viewport or there are as many columns as tiles.
        if ((((ScrollArea)(host)).getHorizontalPolicy() !=
             ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) &&
            (rows <= columns)) {
            while (totalRowHeight > viewportHeight) {
                totalRowHeight = insetsHeight;
                columns++;
                for (int i = 0; i < n; i += columns) {
                    totalRowHeight +=
                        c[i].getPreferredSize().height;
                }
                if (columns >= n) {
                    break;
                }
            }
            return new Dimension(columns * compWidth +
                                 insetsWidth, totalRowHeight);
        } else {
            // Rows are added until the width of the first row fits the viewport or there are as
            // many rows as tiles. pWidth starts as the superclass preferred width, so if that
            // already fits, the loop is skipped and columns keeps its earlier value.
            while (pWidth > viewportWidth) {
                pWidth = insetsWidth;
                rows++;
                columns = n / rows;
                if (n % rows != 0) {
                    columns++;
                }
                for (int i = 0; i < columns; i++) {
                    pWidth +=
                        c[i].getPreferredSize().width;
                }
                if (rows >= n) {
                    break;
                }
            }
            totalRowHeight = insetsHeight;
            for (int i = 0; i < n; i += columns) {
                totalRowHeight +=
                    c[i].getPreferredSize().height;
            }
            return new Dimension(pWidth, totalRowHeight);
        }
    }
    
    private static void noOp(Object dummy) {
    }
    
    @Override
    public Dimension getMinimumSize() {
        int insetsWidth = 0;
        int insetsHeight = 0;
        Component[] c = this.getComponents();
        
        PaddedPanel pad;
        int compWidth;
        int rowHeight;
        
        // No tiles: keeps the superclass preferred width with a fixed height.
        if (c.length == 0) {
            if (largeRows)
                return new Dimension(super.getPreferredSize().width, 99);
            else
                return new Dimension(super.getPreferredSize().width, 94);
        }
        pad =
            (PaddedPanel) c[0];
        // Height counts the first tile's own top and bottom insets as well as this panel's.
        insetsHeight = pad.getInsets().top +
            pad.getInsets().bottom + getInsets().top +
            getInsets().bottom;
        insetsWidth = getInsets().left + getInsets().right;
        compWidth = c[0].getPreferredSize().width;
        rowHeight = c[0].getPreferredSize().height;
        return new Dimension(compWidth + insetsWidth,
                             rowHeight + insetsHeight);
    }
}
