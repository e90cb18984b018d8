/*
 * An AWT Panel that can carry a Swing Border: once one is set, the border supplies the insets that
 * layout reads and is painted over the full panel bounds before super.paint draws the contents,
 * while without one it acts as a plain Panel.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

import javax.swing.border.Border;

public class BorderedPanel extends Panel {

    private Border border;

    public BorderedPanel() {
    }

    public BorderedPanel(LayoutManager layout) {
        super(layout);
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    @Override
    public Insets getInsets() {
        if (border != null) {
            return border.getBorderInsets(this);
        }

        return super.getInsets();
    }

    @Override
    public void paint(Graphics g) {
        if (border != null) {
            border.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        }
        super.paint(g);
    }
}
