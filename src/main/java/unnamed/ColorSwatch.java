/*
 * A panel that shows one color as its background inside a lowered bevel border, with a fixed 40 by
 * 40 preferred size.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.SoftBevelBorder;

public class ColorSwatch
extends JPanel {

    public ColorSwatch() {

        this.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));

    }

    public void setColor(Color c) {
        this.setBackground(c);
    }

    public Dimension getPreferredSize() { // Override
            return new Dimension(40, 40);
    }

}
