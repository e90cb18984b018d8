package unnamed;

import java.awt.Insets;
import java.awt.Rectangle;

/**
 * A combo box entry for one screen: shows its number and size, and keeps the index of the
 * screen.
 */
public class ScreenItem
{
    public int index;
    public Rectangle bounds;

    public ScreenItem(Rectangle bounds, Insets insets, int index) {
        this.bounds = bounds;
        this.index = index;
    }

    public String toString() {
        return (index + 1) + ": " + bounds.width + "x" + bounds.height;
    }
}
