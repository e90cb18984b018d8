/*
 * Scrolls one child view inside a null-layout viewport, with its own horizontal and vertical
 * scroll bars placed around it by a BorderLayout. The bar values are the scroll offset in pixels.
 * updateLayout compares the view's preferred size with this container's size, shows or hides each
 * bar by its policy, sets each bar's range and page size, and moves the view to the negative of
 * the two values. It runs from setSize, doLayout, the policy setters and every bar adjustment, so
 * dragging a bar moves the view directly.
 */
package unnamed;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;

import prineto.util.OS;

public class ScrollArea extends java.awt.Panel implements AdjustmentListener, MouseWheelListener, ScrollPaneConstants {

    private Dimension preferredSize;
    private Dimension minimumSize;
    private Container viewport;
    private Component view;
    private JScrollBar horizontalBar;
    private JScrollBar verticalBar;
    /**
     * Holds the vertical bar's width and the horizontal bar's height, taken once from the bars'
     * preferred sizes. updateLayout uses them to test fit and subtracts them for each bar it
     * shows.
     */
    private Dimension scrollBarSize;
    private int horizontalPolicy = HORIZONTAL_SCROLLBAR_AS_NEEDED;
    private int verticalPolicy = VERTICAL_SCROLLBAR_AS_NEEDED;

    public ScrollArea() {
        if (OS.isBrushedMetal()) {
        }

        setLayout(new BorderLayout());
        
        // Under Linux the viewport is an opaque Swing panel that also sends wheel events here; on
        // other systems it is a plain AWT panel with no wheel listener.
        if (OS.isLinux()) {
            viewport = new JPanel();
            viewport.addMouseWheelListener(this);
            ((JPanel) viewport).setOpaque(true);
        } else {
            viewport = new Panel();
        }
        
        if (JavaVersion.isJava14() && OS.isTiger()) {
            viewport.setFocusable(false);
            this.setFocusable(false);
        }
        
        viewport.setLayout(null);

        horizontalBar = UiStyles.createScrollBar(JScrollBar.HORIZONTAL);
        verticalBar = UiStyles.createScrollBar(JScrollBar.VERTICAL);
        horizontalBar.setMinimum(0);
        verticalBar.setMinimum(0);
        horizontalBar.addAdjustmentListener(this);
        verticalBar.addAdjustmentListener(this);
        
        verticalBar.setBackground(Color.white);
        verticalBar.setForeground(Color.blue);
        horizontalBar.setBackground(Color.white);
        horizontalBar.setForeground(Color.blue);

        // super.add is needed because add is overridden to put components into the viewport.
        super.add(viewport, BorderLayout.CENTER);
        super.add(horizontalBar, BorderLayout.SOUTH);
        super.add(verticalBar, BorderLayout.EAST);

        scrollBarSize = new Dimension(verticalBar.getPreferredSize().width, horizontalBar.getPreferredSize().height);

        horizontalBar.addMouseWheelListener(this);
        verticalBar.addMouseWheelListener(this);
    }

    public void setHorizontalPolicy(int p) {
        horizontalPolicy = p;
        updateLayout();
    }

    public void setVerticalPolicy(int p) {
        verticalPolicy = p;
        updateLayout();
    }

    public int getVerticalPolicy() {
        return verticalPolicy;
    }

    public int getHorizontalPolicy() {
        return horizontalPolicy;
    }

    private void updateLayout() {
        if (view != null) {
            Dimension viewportSize = getSize();
            Rectangle viewRect = new java.awt.Rectangle(view.getPreferredSize());
            // Each axis is tested twice: whether the view reaches the full extent, and whether it
            // reaches the extent left once the other bar is shown. Example with 15-pixel bars and
            // a 300x200 area: a 290x250 view needs the vertical bar at once, since 250 >= 200.
            // Because 290 >= 300 - 15, the horizontal bar is then forced on too, leaving 285x185.
            // A 290x190 view passes neither first test and shows no bar.
            boolean horizontalVisible = (horizontalPolicy == HORIZONTAL_SCROLLBAR_ALWAYS || (horizontalPolicy == HORIZONTAL_SCROLLBAR_AS_NEEDED && (viewRect.width >= viewportSize.width)));
            boolean horizontal2Visible = (horizontalPolicy == HORIZONTAL_SCROLLBAR_ALWAYS || (horizontalPolicy == HORIZONTAL_SCROLLBAR_AS_NEEDED && (viewRect.width >= viewportSize.width - scrollBarSize.width)));
            boolean verticalVisible = (verticalPolicy == VERTICAL_SCROLLBAR_ALWAYS || (verticalPolicy == VERTICAL_SCROLLBAR_AS_NEEDED && (viewRect.height >= viewportSize.height)));
            boolean vertical2Visible = (verticalPolicy == VERTICAL_SCROLLBAR_ALWAYS || (verticalPolicy == VERTICAL_SCROLLBAR_AS_NEEDED && (viewRect.height >= viewportSize.height - scrollBarSize.height)));

            if (horizontal2Visible && verticalVisible) {
                // a visible vertical bar narrows the view, which may require the horizontal bar
                horizontalVisible = true;
            }
            if (vertical2Visible && horizontalVisible) {
                // a visible horizontal bar lowers the view, which may require the vertical bar
                verticalVisible = true;
            }

            if (horizontalVisible) {
                viewportSize.height -= scrollBarSize.height;
                horizontalBar.setVisible(true);
            } else {
                horizontalBar.setVisible(false);
                // A hidden bar goes back to its minimum, so the view returns to the left edge.
                horizontalBar.setValue(horizontalBar.getMinimum());
            }
            if (verticalVisible) {
                viewportSize.width -= scrollBarSize.width;
                verticalBar.setVisible(true);
            } else {
                verticalBar.setVisible(false);
                verticalBar.setValue(verticalBar.getMinimum());
            }

            if (horizontalVisible) {
                // Pulls the offset back when the viewport would run past the view's end. With
                // value 100, a 285-pixel viewport and a 300-pixel view, the value becomes 15.
                if (horizontalBar.getValue() + viewportSize.width > viewRect.width) {
                    horizontalBar.setValue(viewRect.width - viewportSize.width);
                }
                // The maximum is the view length and the visible amount is the viewport length.
                // The value therefore runs from 0 to their difference, and one block step pages a
                // full viewport.
                horizontalBar.setMaximum(viewRect.width);
                horizontalBar.setVisibleAmount(viewportSize.width);
                horizontalBar.setBlockIncrement(viewportSize.width);
            }
            if (verticalVisible) {
                if (verticalBar.getValue() + viewportSize.height > viewRect.height) {
                    verticalBar.setValue(viewRect.height - viewportSize.height);
                }
                verticalBar.setMaximum(viewRect.height);
                verticalBar.setVisibleAmount(viewportSize.height);
                verticalBar.setBlockIncrement(viewportSize.height);
            }

            // Scrolling is done with negative offsets: a horizontal value of 40 puts the view's
            // left edge at x = -40.
            viewRect.translate(-horizontalBar.getValue(), -verticalBar.getValue());
            if (viewportSize.width > viewRect.width) {
                viewRect.width = viewportSize.width;
            }
            if (viewportSize.height > viewRect.height) {
                viewRect.height = viewportSize.height;
            }
            if (!viewRect.equals(view.getBounds())) {
                view.setBounds(viewRect);
            }
        }
    }

    /**
     * updateLayout changes which bars are visible, so BorderLayout runs again afterwards to place
     * the viewport and bars for the new visibility.
     */
    public void doLayout() {
        super.doLayout();
        updateLayout();
        super.doLayout();
    }

    /**
     * Puts the child in the viewport rather than this container, and makes it the view that
     * updateLayout sizes and moves.
     */
    public Component add(Component view) {
        this.view = view;
        viewport.add(this.view, BorderLayout.CENTER);
        return view;
    }

    public void setSize(int width, int height) {
        super.setSize(width, height);
        updateLayout();
    }

    public void setFixedPreferredSize(Dimension newPrefferedSize) {
        this.preferredSize = newPrefferedSize;
    }

    public void setFixedMinimumSize(Dimension minimumSize) {
        this.minimumSize = minimumSize;
    }

    public Dimension getPreferredSize() {
        if (preferredSize != null) {
            return preferredSize;
        } else {
            return super.getPreferredSize();
        }
    }

    public Dimension getMinimumSize() {
        if (minimumSize != null) {
            return minimumSize;
        } else {
            return new java.awt.Dimension(0, 0);
        }
    }

    public java.awt.Rectangle getViewRect() {
        return new java.awt.Rectangle(getViewPosition(), getViewportSize());
    }

    public java.awt.Point getViewPosition() {
        return new Point(horizontalBar.getValue(), verticalBar.getValue());
    }

    public java.awt.Dimension getViewportSize() {
        return viewport.getSize();
    }

    public int getScrollBarHeight() {
        return scrollBarSize.height;
    }

    public int getScrollBarWidth() {
        return scrollBarSize.width;
    }

    public Adjustable getHorizontalBar() {
        return horizontalBar;
    }

    public Adjustable getVerticalBar() {
        return verticalBar;
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        updateLayout();
    }

    // Scrolls vertically first; whatever the vertical bar could not take is passed on to the horizontal bar
    public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {
        if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            // Example: 3 units, with vertical and horizontal unit increments of 10, ask for 30
            // pixels down. If the vertical bar can only go from 480 to 500, the 10 pixels it could
            // not take become 10 / 10 = 1 unit, moved 10 pixels sideways. Integer division drops
            // any remainder smaller than one increment, and upward scrolling passes a negative
            // remainder to the left.
            int amount = e.getUnitsToScroll() * verticalBar.getUnitIncrement();
            int value = verticalBar.getValue();
            verticalBar.setValue(value + amount);
            amount = ((value + amount) - verticalBar.getValue()) / verticalBar.getUnitIncrement() * horizontalBar.getUnitIncrement();
            value = horizontalBar.getValue();
            horizontalBar.setValue(value + amount);
        } else { // must be MouseWheelEvent.WHEEL_BLOCK_SCROLL
            // Block scrolling works the same way with block increments, which updateLayout sets to
            // the viewport's size whenever a bar is shown.
            int amount = e.getWheelRotation() * verticalBar.getBlockIncrement();
            int value = verticalBar.getValue();
            verticalBar.setValue(value + amount);
            amount = ((value + amount) - verticalBar.getValue()) / verticalBar.getBlockIncrement() * horizontalBar.getBlockIncrement();
            value = horizontalBar.getValue();
            horizontalBar.setValue(value + amount);
        }
    }
}
