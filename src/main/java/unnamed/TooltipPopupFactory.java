package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * <p>Title: TooltipPopupFactory</p>
 * <p>Description: Pops up ToolTips centered on their owner component.</p>
 */
public class TooltipPopupFactory extends PopupFactory {

    /**
     * Intercepts the getPopup method to center the created tooltip Popup on
     * the owner component.
     * @param owner Component
     * @param contents Component
     * @param x int
     * @param y int
     * @return Popup
     */
    public Popup getPopup(Component owner, Component contents, int x, int y) {
        // Only tooltips with an owner are moved. JTextPane and ZipperSplitPaneDivider owners keep
        // the position Swing gave.
        if (owner != null && contents instanceof JToolTip
                && !(owner instanceof JTextPane)
                && !(owner instanceof ZipperSplitPaneDivider)) {
            Dimension size = owner.getSize();
            Point point = new Point();
            // Converts the owner's top-left corner to screen coordinates. Adding half the size
            // gives the center: owner at (200, 100) sized 80x20 gives (240, 110), with offsets 41
            // and 11 passed on.
            SwingUtilities.convertPointToScreen(point, owner);

            int widthOffset = size.width / 2;
            int heightOffset = size.height / 2;

            point.x += widthOffset;
            point.y += heightOffset;
            Point placement = DialogPositioner.placeAtAnchor(contents.getPreferredSize(),
                            point.x, point.y, DialogPositioner.POSITION_BELOW, widthOffset + 1,
                                                            heightOffset + 1);
            x = placement.x;
            y = placement.y;
        }

        return super.getPopup(owner, contents, x, y);
    }

}
