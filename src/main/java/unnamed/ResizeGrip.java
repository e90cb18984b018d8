package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * A component that displays a resize grip in its lower right corner.
 *
 * This grip indicates that a container can be resized by dragging it.
 */
public class ResizeGrip extends JComponent {
    private static final Rectangle gripBounds = new Rectangle(0, 0, 15, 15);

    private static final Color darkLine = new Color(48, 48, 48);
    private static final Color lightLine = new Color(236, 236, 236);
    private static final Color shadowLine = new Color(211, 211, 211);

    /**
     * All instances share one image, built once when the class loads.
     */
    private static final BufferedImage gripImage =
        new BufferedImage(
            gripBounds.width,
            gripBounds.height,
            BufferedImage.TYPE_INT_ARGB);

    private static final boolean debugMode = false;

    /**
     * Constructs the static image of the resize grip.
     */
    static {
        //we only need one image
        Graphics g = gripImage.getGraphics();
        // Pixels not covered by stripes stay fully transparent, so whatever is underneath shows
        // through.
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0,0, gripBounds.width, gripBounds.height);

        //draw diagonal stripes, skipping every fourth one
        for(int i = 0; i < gripBounds.width; i ++) {
            // Stripes cycle dark, light, shadow, and every i%4==3 is skipped, leaving gaps at i =
            // 3, 7 and 11.
            switch(i % 4) {
                case 0:
                    //dark line
                    g.setColor(darkLine);
                    break;
                case 1:
                    //light line
                    g.setColor(lightLine);
                    break;
                case 2:
                    //shadow line
                    g.setColor(shadowLine);
                    break;
                default:
                    //skip this line
                    continue;
            }
            // Each line runs from (i, 14) to (14, i). The line at i=0 is the full corner-to-corner
            // diagonal, and later lines get shorter toward the lower right.
            g.drawLine(i, gripBounds.height -1, gripBounds.width - 1, i);
        }
        g.dispose();
    }

    public void paint(Graphics g) {
        // A larger component leaves empty space above and to the left of the grip. A smaller one
        // cuts off its top-left part.
        Dimension size = getSize();

        //all positioning is in terms of the lower right hand corner
        g.drawImage(gripImage, size.width - gripBounds.width,
          size.height - gripBounds.height, this);
    }

    /**
     * Returns an absolute Dimension for the preferred size.
     * This component, once constructed, should never be resized.
     */
    public Dimension getPreferredSize() {
        // Preferred, minimum and maximum sizes are all 15x15, so layouts cannot stretch the grip.
        return new Dimension(gripBounds.width, gripBounds.height);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    public static void main(String[] args) {
    }

}
