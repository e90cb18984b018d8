/*
 * Swing component that draws a grid of color cells, lets a plain left click choose one, and tells
 * registered ActionListeners about it. It keeps a working array, colors, beside initialColors, the
 * copy that resetColors restores. Every change to the number of colors goes through updateLayout
 * to layoutGrid, which works out rows and columns again. Cells are stored column by column, so the
 * cell in column c and row r holds index c*rows + r, in both paint and processMouseEvent. The
 * selected index and selected color are kept in separate fields and some methods update only one
 * of them.
 */
package unnamed;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class ColorTable
extends JComponent
implements ActionListener {

    private static final String closeButtonName;
    private static final String colorSelectorTitle;
    private static final String colorSelectorTooltip;

    static {
        ResourceBundle bundle = Messages.getBundle();
        closeButtonName = bundle.getString("closeButtonName");
        colorSelectorTitle = bundle.getString("colorSelectorTitle");
        colorSelectorTooltip = bundle.getString("colorSelectorTooltip");
    }


    public boolean enabled;

    /**
     * Used whenever a null array is given; the constructor and setColors copy it rather than keep
     * it.
     */
    public static Color[] defaultPalette = {
        Color.black, Color.darkGray, Color.gray, Color.lightGray,
        Color.blue,
        new Color(0x89, 0x7a, 0xd8),
        Color.cyan,
        new Color(0x93, 0xe0, 0xa7),
        Color.green,
        new Color(0x00, 0x7a, 0x00),
        Color.pink,
        new Color(0x9d, 0x70, 0x93),
        new Color(0xaf, 0x00, 0xaf),
        new Color(0xc4, 0x8f, 0x3b),
        new Color(0x9d, 0x70, 0x3b),
        Color.red,
        new Color(0xeb, 0xa3, 0x27),
        Color.orange, Color.yellow, Color.white
    };

    public ActionListener actionListener;
    public JButton closeButton;

    public Color selectedColor;
    public Color[] colors;
    public Color[] initialColors;

    public int cellSize;
    public int margin;

    public int selectedIndex;
    public int columns;
    public int rows;

    public Rectangle bounds;


    public ColorTable(Color[] colors) {
        this(colors, 0, 0);
    }

    public ColorTable(Color[] colors, int rows, int columns) {
        // Default cell size 18 and margin 3; the fifth argument is not used by the constructor.
        this(colors, rows, columns, 18, 31, 3);
    }

    public ColorTable(Color[] colors, int rows, int columns,
                      int cellSize, int ignored, int margin) {
        super();
        this.enabled = true;
        this.selectedIndex = 0;
        // layoutGrid stores the rows and columns it is given, or the counts it works out itself
        // when given none.
        this.columns = 0;
        this.rows = 0;
        this.cellSize = cellSize;
        this.margin = margin;
        // Both arrays are copies, so later changes to the caller's array do not reach the table,
        // and initialColors stays as given for resetColors.
        if (colors != null) {
            this.initialColors = new Color[colors.length];
            System.arraycopy(colors, 0, this.initialColors, 0, colors.length);
        } else {
            this.initialColors = new Color[defaultPalette.length];
            System.arraycopy(defaultPalette, 0, this.initialColors, 0,
                             defaultPalette.length);
        }
        this.colors = new Color[this.initialColors.length];
        System.arraycopy(this.initialColors, 0, this.colors, 0,
                         this.initialColors.length);

        this.setToolTipText(colorSelectorTooltip);

        // Lets processMouseEvent receive mouse events without any listener being added.
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);

        // A new component has zero size, so layoutGrid falls back to getMinimumSize, which uses
        // the still-zero counts and gives a width of 2*margin = 6; with 20 colors and no counts
        // given, columns = (6-5)/25 = 0, raised to 1, and rows = 20, giving a single column.
        this.layoutGrid(rows, columns, this.getLocation().x, this.getLocation().y, 0, 0);

        this.selectedColor = this.colors[0];
    }

    public Dimension getMinimumSize() { // Override
        return this.getPreferredSize();
    }

    public Dimension getPreferredSize() { // Override
        // With cell size 18 and margin 3, a 3 by 7 grid prefers 18*3+6 = 60 by 18*7+9 = 135; the
        // extra margin at the bottom matches the frame drawn in paint.
        return new Dimension(this.cellSize * this.columns + 2*this.margin,
                             this.cellSize * this.rows    + 3*this.margin);
    }

    // public methods

    public void addColorIfAbsent(Color color) {
        // Compares with equals across the whole array and appends only when no equal color is
        // present.
        boolean addtopalette = true;
        for (int i = 0; i < this.colors.length; i++) {
            if (this.colors[i].equals(color)) {
                addtopalette = false;
            }
        }
        if (addtopalette) {
            this.appendColor(color);
        }
    }

    public void replaceSelectedColor(Color color) {
        // Changes the working array only; selectedColor keeps the old value.
        this.colors[this.selectedIndex] = color;
        this.repaint();
    }

    public void setSelectedColor(Color color) {
        this.selectedColor = color;
        this.repaint();
    }

    /**
     * Also makes the new color the selected color, but leaves selectedIndex as it is and does not
     * repaint.
     */
    public void setColorAt(int i, Color color) {
        if (i>=0 && i<this.colors.length) {
            this.colors[i] = color;
            this.selectedColor = this.colors[i];
        }
    }

    public Color getSelectedColor() {
        return this.selectedColor;
    }

    public Color getColorAt(int i) {
        if (i>=0 && i<this.colors.length) {
            return this.colors[i];
        } else {
            return null;
        }
    }

    /**
     * Replaces both arrays, so resetColors returns to this new set, then lays the grid out again
     * without repainting.
     */
    public void setColors(Color[] colors) {
        if (colors != null) {
            this.initialColors = new Color[colors.length];
            System.arraycopy(colors, 0, this.initialColors, 0, colors.length);
        } else {
            this.initialColors = new Color[defaultPalette.length];
            System.arraycopy(defaultPalette, 0, this.initialColors, 0,
                             defaultPalette.length);
        }
        this.colors = new Color[this.initialColors.length];
        System.arraycopy(this.initialColors, 0, this.colors, 0,
                         this.initialColors.length);
        this.updateLayout();
    }

    public Color[] getColors() {
        // Returns the working array itself, so writes into it change the table directly.
        return this.colors;
    }

    public void duplicateSelectedColor() {
        this.appendColor(this.colors[this.selectedIndex]);
    }

    // private methods

    private void updateLayout() {
        // Always passes zero row and column counts, so after any change the grid size is computed
        // again and counts given to the constructor no longer apply.
        this.layoutAt(this.getLocation().x, this.getLocation().y, 0, 0);
    }

    /**
     * Size is taken from the arguments, then the current size, then the minimum size. Nine or
     * fewer colors go in one row with one column each; more colors get (width-5)/25 columns, at
     * least 1. Rows round up: 20 colors in 3 columns gives 6.67 plus 0.99999999, truncated to 7,
     * while 18 colors gives exactly 6.
     */
    private void layoutGrid(int rowsparam, int columnsparam, int x, int y, int width, int height) {

        if ((width == 0) || (height == 0)) {
            width = this.getSize().width;
            height = this.getSize().height;
            if ((width == 0) || (height == 0)) {
                width = this.getMinimumSize().width;
                height = this.getMinimumSize().height;
            }
        }
        int columns;
        int rows;
        if (columnsparam > 0) {
            this.columns = columnsparam;
            columns = columnsparam;
        } else {
            columns = ((this.colors.length > 9) ? ((width-5)/25)  : (this.colors.length));
            columns = Math.max(columns, 1);
            this.columns = columns;
        }
        if (rowsparam > 0) {
            this.rows = rowsparam;
            rows = rowsparam;
        } else {
            rows = (int)( ((float)(this.colors.length))/((float)columns) + 0.99999999);
            rows = ((rows == 0) ? 1 : rows);
            this.rows = rows;
        }

        // Bounds use a fixed 20-pixel pitch, so 3 columns and 7 rows give 65 by 144.
        super.setBounds(x, y, 20*columns + 5, 20*rows + 4);
        // Marks the layout invalid so the enclosing container lays itself out again with the new
        // bounds.
        this.invalidate();
    }

    private void layoutAt(int x, int y, int width, int height) {
        this.layoutGrid(0, 0, x, y, width, height);
    }

    // public methods

    public void appendColor(Color color) {
        // A null argument appends the selected color again.
        if (color == null) color = this.colors[this.selectedIndex];
        Color[] newcolors = new Color[this.colors.length+1];
        System.arraycopy(this.colors, 0, newcolors, 0, this.colors.length);
        newcolors[newcolors.length-1] = color;
        this.colors = newcolors;
        this.updateLayout();
        this.repaint();
    }

    public void removeSelectedColor() {
        // At least one color is always kept, so removing the only color does nothing.
        if (this.colors.length == 1) return;
        Color[] newcolors = new Color[this.colors.length-1];
        System.arraycopy(this.colors, 0, newcolors, 0, this.selectedIndex);
        // With 5 colors and index 2 selected, elements 0 and 1 are copied, then elements 3 and 4
        // move down to 2 and 3.
        System.arraycopy(this.colors, this.selectedIndex+1, newcolors, this.selectedIndex, this.colors.length - this.selectedIndex - 1);
        this.colors = newcolors;
        // When the last cell was removed, the selection moves back one place; selectedColor is not
        // updated here.
        if (this.selectedIndex >= this.colors.length) {
            this.selectedIndex--;
        }
        this.updateLayout();
        this.repaint();
    }

    public void resetColors() {
        // Restores the colors as last given to the constructor or setColors; the selected index is
        // left as it was.
        this.colors = new Color[this.initialColors.length];
        System.arraycopy(this.initialColors, 0, this.colors, 0,
                         this.initialColors.length);
        this.updateLayout();
        this.repaint();
    }

    public void setSelectedIndex(int i) {
        if (i>=0 && i<this.colors.length) {
            // An out-of-range index is ignored, but selectedColor is still read again from the
            // current index.
            this.selectedIndex = i;
        }
        this.selectedColor = this.colors[this.selectedIndex];
        this.repaint();
    }

    /**
     * The argument is not used.
     */
    public int getSelectedIndex(int i) {
        return this.selectedIndex;
    }

    public int getColorCount() {
        return this.colors.length;
    }

    public void addActionListener(ActionListener l) {
        // AWTEventMulticaster chains listeners and accepts a null chain, so any number can be
        // added.
        this.actionListener = AWTEventMulticaster.add(this.actionListener, l);
    }

    /**
     * Repaints and passes any event it receives on to its own listeners unchanged.
     */
    public void actionPerformed(ActionEvent e) {
        this.repaint();
        this.fireActionEvent(e);
    }

    public void removeActionListener(ActionListener l) {
        this.actionListener = AWTEventMulticaster.remove(this.actionListener, l);
    }

    public void fireActionEvent(ActionEvent e) {
        if (this.actionListener != null) {
            this.actionListener.actionPerformed(e);
        }
    }


    public void processMouseEvent(MouseEvent e) { // override
        // Only a plain left-button press with no modifier keys selects a cell.
        if (this.enabled &&
            e.getID() == MouseEvent.MOUSE_PRESSED &&
            e.getModifiers() == MouseEvent.BUTTON1_MASK) {

            // Converts pixels to a cell: with cell size 18 and margin 3, a click at (40, 60) gives
            // column 37/18 = 2 and row 57/18 = 3, which is index 2*7+3 = 17 in a 7-row grid.
            int n = (e.getX() - this.margin) / this.cellSize;
            int m = (e.getY() - this.margin) / this.cellSize;
            if (n < this.columns && m < this.rows) {
                int x = n*this.rows + m;
                // The last column may be only partly filled, so clicks on its empty cells are
                // ignored.
                if (x < this.colors.length) {
                    this.selectedIndex = x;
                    this.selectedColor = this.colors[this.selectedIndex];
                    this.fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ColorSelected"));
                    this.repaint();
                }
            }
        }
    }

    public void setEnabled(boolean flag) { // override
        // Only this class's own flag is changed, which paint and processMouseEvent read; the
        // superclass method is not called.
        this.enabled = flag;
        this.repaint();
    }

    public void paint(Graphics g) { // override
        // Same size formula as getPreferredSize, so the frame fills exactly the preferred area.
        int h = this.rows * this.cellSize + 3 * this.margin;
        int w = this.columns * this.cellSize + 2 * this.margin;

        g.setColor(this.getBackground());
        g.fill3DRect(0, 0, w, h, true);
        g.draw3DRect(this.margin, this.margin,
                         w - 1 - 2 * this.margin, h - 1 - 3 * this.margin, false);

        // Walks the grid column by column to match the index order; when disabled every cell is
        // painted gray, and cells past the end of the array are left empty.
        for (int i = 0; i < this.columns; i++) {
            int x = i * this.cellSize + this.margin;
            for (int j = 0; j < this.rows; j++) {
                int y = j * this.cellSize + this.margin;
                if (j + i * this.rows < this.colors.length) {
                    if (this.enabled) {
                        g.setColor(this.colors[j + i * this.rows]);
                    } else {
                        g.setColor(Color.gray);
                    }
                    g.fillRect(x, y, this.cellSize-1, this.cellSize-1);
                    g.setColor(this.getBackground());
                    g.draw3DRect(x, y, this.cellSize-1, this.cellSize-1, false);
                }
            }
        }
    }

    public static void main(String[] args) {
        JFrame jcs = new JFrame("JColorTable");
        // Shows the default palette of 20 colors in 3 columns, which gives 7 rows.
        jcs.getContentPane().add(new ColorTable(null, 0, 3));
        jcs.pack();
        jcs.setVisible(true);
    }

}
