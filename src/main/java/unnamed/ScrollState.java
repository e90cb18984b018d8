package unnamed;

import java.awt.Color;

/**
 * Wraps a possibly null Color. Two instances are equal when their colors are equal or both null,
 * and hashCode follows the same rule.
 */
public class ScrollState {
    private Color color = null;

    public ScrollState(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return (color);
    }

    @Override
    public boolean equals(Object obj) {
        if (color != null)
            return color.equals(((ScrollState)obj).getColor());
        else
            return ((ScrollState)obj).getColor() == null;
    }

    @Override
    public int hashCode() {
        return (color != null ? color.hashCode() : 0);
    }
}
