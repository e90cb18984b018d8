/*
 * Draws and drives a thin split pane divider that can show a centred arrow button, an optional
 * zipper image that toggles a collapsed state, and a blinking activity highlight. Mouse handlers
 * hit-test the rectangles from getButtonBounds and getZipperBounds and set the hover flags that
 * paint reads. A left click either flips collapsed through setCollapsed or sends a direction
 * event, and both kinds reach CollapseListener objects through handleCollapse. Clicks, hover
 * tracking and hover painting stay off until setEnabled(true) is called. The zipper responds only
 * after setCollapsibleStyle is given LEFT or RIGHT.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

import prineto.util.OS;

public class ZipperSplitPaneDivider extends JComponent
        implements MouseListener, MouseMotionListener, Combiner, DividerToolTips {

    /**
     * Default thickness in pixels used by the one-argument constructor.
     */
    private static final int DEFAULT_THICKNESS = 7;

    /**
     * Length of the arrow button along the divider; getButtonBounds centres a box of this length.
     */
    private static final int BUTTON_SIZE = 40;

    /**
     * Direction codes are distinct bits, so several can be combined in arrowFlags. UP also serves
     * as the orientation value for a bar whose thickness is its height; any other orientation
     * value is laid out with thickness as width.
     */
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;

    /**
     * Thickness in pixels across the divider, returned by getDividerSize and used as one side of
     * the preferred size.
     */
    private int size;

    /**
     * Starts false, so mouse handling and hover or activity painting stay off until
     * setEnabled(true).
     */
    private boolean enabled;

    private int orientation;
    /**
     * Bit set of UP, DOWN, LEFT and RIGHT that chooses which arrow glyphs are drawn, which tool
     * tip is shown and which direction a button click sends.
     */
    private int arrowFlags = 0;

    /**
     * CollapseListener objects, kept without duplicates and notified by both fire methods.
     */
    private Vector listeners;
    private Color defaultBackground;
    private Color hoverColor;
    private Color activityColor;
    /**
     * Hover flags set by the mouse handlers and read by paint to tint the button or the zipper
     * area.
     */
    private boolean overArrow = false;
    private boolean overZipper = false;

    /**
     * indicatorActive says the blinking is scheduled; indicatorOn is the current blink phase,
     * flipped by combine.
     */
    private boolean indicatorActive = false;
    private boolean indicatorOn = false;
    /**
     * Handle returned by TimerService.schedule, kept so that setIndicatorActive(false) can cancel
     * it.
     */
    private Object timerHandle;

    /**
     * currentImage is the image drawn and the one getZipperBounds sizes from; it is switched
     * between the open and closed images as collapsed changes.
     */
    private Image openImage;
    private Image closedImage;
    private Image currentImage;
    /**
     * collapseStyle holds the side given to setCollapsibleStyle and picks the show or hide tool
     * tip.
     */
    private boolean collapsible;
    private boolean collapsed;
    private int collapseStyle;

    public ZipperSplitPaneDivider(int orientation) {
        this(orientation, DEFAULT_THICKNESS);
    }

    public ZipperSplitPaneDivider(int orientation, int size) {
        this.size = size;
        this.orientation = orientation;

        // The background comes from UiStyles, then is replaced by a fixed grey when
        // OS.isBrushedMetal() is true; defaultBackground records whichever one results.
        setBackground(UiStyles.getBackgroundFor((Component) this));

        if (OS.isBrushedMetal()) {
            setBackground(new Color(160, 160, 160));
        }

        hoverColor = new Color(120, 180, 240, 127);
        activityColor = new Color(120, 180, 240, 127);
        defaultBackground = getBackground();
        listeners = new Vector();

        // The divider listens to its own mouse events to drive hover and click handling.
        addMouseListener(this);
        addMouseMotionListener(this);

        // A failed image load is only printed, leaving the image fields null.
        try {
            openImage = ImageLoader.getResourceImage("prineto/img/zipper_vertical_open.jbm");
            closedImage = ImageLoader.getResourceImage("prineto/img/zipper_vertical_closed.jbm");
        } catch (Exception e) {
            e.printStackTrace();
        }

        collapsed = false;
        collapsible = false;

        // Registering with the shared ToolTipManager is what makes Swing ask getToolTipText and
        // getToolTipLocation for this component.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    /**
     * Applies only when orientation is not UP; for an UP divider the call changes nothing. LEFT or
     * RIGHT makes the zipper active and shows the open image. Any other style prints a message and
     * turns collapsing off.
     */
    public void setCollapsibleStyle(int style) {
        if (orientation != UP) {
            if (style == LEFT || style == RIGHT) {
                collapseStyle = style;
                this.collapsible = true;
                this.currentImage = openImage;
            } else {
                System.err.println("PrinetoSplitPaneDivider, bad combination of style and collapsable.");
                this.collapsible = false;
            }
        }
    }

    /**
     * Adding the same listener twice keeps one entry, so it is notified once per event.
     */
    public void addDividerListener(CollapseListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDividerListener(CollapseListener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds a fresh DividerEvent for each listener and calls handleCollapse in registration
     * order.
     */
    public void fireCollapseEvent(boolean collapsed) {
        Enumeration e = listeners.elements();

        while (e.hasMoreElements()) {
            CollapseListener listener = (CollapseListener) e.nextElement();
            listener.handleCollapse(new DividerEvent(this, collapsed));
        }
    }

    /**
     * Direction events go through the same handleCollapse method; listeners tell the two kinds
     * apart with isDirectionEvent.
     */
    public void fireDirectionEvent(int direction) {
        Enumeration e = listeners.elements();

        while (e.hasMoreElements()) {
            CollapseListener listener = (CollapseListener) e.nextElement();
            listener.handleCollapse(new DividerEvent(this, direction));
        }
    }

    public int getDividerSize() {
        return size;
    }

    /**
     * For an UP divider the height is fixed at size and the width comes from the superclass; for
     * other orientations the width is fixed instead. Minimum and maximum return this same value,
     * so a layout that honours them cannot stretch the divider.
     */
    public Dimension getPreferredSize() {
        if (orientation == UP) {
            return new Dimension(super.getPreferredSize().width, size);
        } else {
            return new Dimension(size, super.getPreferredSize().height);
        }
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /**
     * Places the zipper image at the far end of the bar. With an image 20 wide on a 200 wide UP
     * divider, the rectangle starts at x 180 and is 20 wide. On a divider narrower than the image,
     * it starts at 0 and spans the whole width. The other orientation does the same with heights.
     */
    private Rectangle getZipperBounds() {
        Dimension size = getSize();

        // When no image has been chosen yet, a divider that is not UP falls back to the open
        // image.
        if (currentImage == null) {
            if (orientation != UP) {
                currentImage = openImage;
            }
        }

        int height = currentImage.getHeight(this);
        int width = currentImage.getWidth(this);

        if (orientation == UP) {
            int pos = 0;

            if (size.width > width) {
                pos = size.width - width;
            }

            return new Rectangle(pos, 0, size.width > width ? width : size.width, size.height);
        } else {
            int pos = 0;

            if (size.height > height) {
                pos = size.height - height;
            }

            return new Rectangle(0, pos, size.width, size.height > height ? height : size.height);
        }
    }

    /**
     * Centres a BUTTON_SIZE box along the bar, always spanning the full thickness. A 200 wide UP
     * divider gives x = 100 - 20 = 80 and width 40, while one only 30 wide gives x 0 and width 30.
     */
    private Rectangle getButtonBounds() {
        Dimension size = getSize();

        if (orientation == UP) {
            int pos = 0;

            if (size.width > BUTTON_SIZE) {
                pos = (size.width / 2) - (BUTTON_SIZE / 2);
            }

            return new Rectangle(pos, 0, size.width > BUTTON_SIZE ? BUTTON_SIZE : size.width, size.height);
        } else {
            int pos = 0;

            if (size.height > BUTTON_SIZE) {
                pos = (size.height / 2) - (BUTTON_SIZE / 2);
            }

            return new Rectangle(0, pos, size.width, size.height > BUTTON_SIZE ? BUTTON_SIZE : size.height);
        }
    }

    /**
     * Sets the flags for directional buttons. Possible flags are
     * UP, DOWN, LEFT and RIGHT.
     */
    public void setArrowFlag(int flag, boolean set) {
        // Sets or clears only the given bits: with UP|DOWN (3) set, clearing UP leaves 2. It does
        // not repaint, so new glyphs appear at the next paint.
        if (set) {
            arrowFlags |= flag;
        } else {
            arrowFlags &= ~flag;
        }
    }

    public void setIndicatorActive(boolean active) {
        // Turning on schedules the blink only on a change from off, so repeated true calls do not
        // create a second schedule. indicatorOn starts true so the highlight shows at once.
        if (active) {
            if (indicatorActive != active) {
                indicatorActive = active;
                timerHandle = TimerService.getInstance().schedule(this, "activity_indicator", 1000);
                indicatorOn = true;
                repaint();
            }
        } else {
            // Turning off always cancels the stored handle, hides the highlight and repaints, even
            // if the indicator was already off.
            TimerService.getInstance().cancel(timerHandle);
            indicatorOn = false;
            repaint();
            indicatorActive = active;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Timer callback: when the third argument equals the key passed to schedule, the blink phase
     * flips and the divider repaints. Any other input is ignored, and the result is always null.
     */
    public Object combine(Object second, Object third) {
        if (third instanceof String) {
            if ("activity_indicator".equals((String) third)) {
                indicatorOn = !indicatorOn;
                repaint();
            }
        }

        return null;
    }

    /**
     * Tracks hover separately for the button and, when collapsible, for the zipper. A repaint on
     * leaving an area happens only if its flag was set, which avoids repainting on every move.
     */
    public void mouseMoved(MouseEvent event) {
        if (enabled) {
            Rectangle r = getButtonBounds();

            if (r.contains(event.getX(), event.getY())) {
                overArrow = true;
                repaint();
            } else {
                if (overArrow) {
                    overArrow = false;
                    repaint();
                }
            }

            if (collapsible) {
                r = getZipperBounds();

                if (r.contains(event.getX(), event.getY())) {
                    overZipper = true;
                    repaint();
                } else {
                    if (overZipper) {
                        overZipper = false;
                        repaint();
                    }
                }
            }
        }
    }

    /**
     * Same hover tracking as mouseMoved, so highlights follow the pointer while a mouse button is
     * held.
     */
    public void mouseDragged(MouseEvent event) {
        if (enabled) {
            Rectangle r = getButtonBounds();

            if (r.contains(event.getX(), event.getY())) {
                overArrow = true;
                repaint();
            } else {
                if (overArrow) {
                    overArrow = false;
                    repaint();
                }
            }

            if (collapsible) {
                r = getZipperBounds();

                if (r.contains(event.getX(), event.getY())) {
                    overZipper = true;
                    repaint();
                } else {
                    if (overZipper) {
                        overZipper = false;
                        repaint();
                    }
                }
            }
        }
    }

    /**
     * Only sets hover flags; clearing them is left to mouseMoved and mouseExited.
     */
    public void mouseEntered(MouseEvent event) {
        if (enabled) {
            Rectangle r = getButtonBounds();

            if (r.contains(event.getX(), event.getY())) {
                overArrow = true;
                repaint();
            }

            if (collapsible) {
                r = getZipperBounds();

                if (r.contains(event.getX(), event.getY())) {
                    overZipper = true;
                    repaint();
                }
            }
        }
    }

    /**
     * Clears both flags whether or not the divider is enabled, so no highlight is left behind
     * after the pointer leaves.
     */
    public void mouseExited(MouseEvent event) {
        if (overArrow || overZipper) {
            overArrow = false;
            overZipper = false;
            repaint();
        }
    }

    public void mousePressed(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    /**
     * Only left clicks count. When collapsible, the zipper is tested first and wins where it
     * overlaps the button. A button click sends one direction, UP before DOWN for an UP divider
     * and LEFT before RIGHT otherwise. So with UP|DOWN set only UP is sent, and nothing is sent
     * when the matching bits are clear.
     */
    public void mouseClicked(MouseEvent event) {
        if (enabled) {
            if (event.getButton() == MouseEvent.BUTTON1) {
                if (collapsible) {
                    Rectangle r = getZipperBounds();
                    if (r.contains(event.getX(), event.getY())) {
                        setCollapsed(!collapsed);
                    } else {
                        r = getButtonBounds();

                        if (r.contains(event.getX(), event.getY())) {
                            if (orientation == UP) {
                                if ((arrowFlags & UP) != 0) {
                                    fireDirectionEvent(UP);
                                } else if ((arrowFlags & DOWN) != 0) {
                                    fireDirectionEvent(DOWN);
                                }
                            } else {
                                if ((arrowFlags & LEFT) != 0) {
                                    fireDirectionEvent(LEFT);
                                } else if ((arrowFlags & RIGHT) != 0) {
                                    fireDirectionEvent(RIGHT);
                                }
                            }
                        }
                    }
                } else {
                    Rectangle r = getButtonBounds();

                    if (r.contains(event.getX(), event.getY())) {
                        if (orientation == UP) {
                            if ((arrowFlags & UP) != 0) {
                                fireDirectionEvent(UP);
                            } else if ((arrowFlags & DOWN) != 0) {
                                fireDirectionEvent(DOWN);
                            }
                        } else {
                            if ((arrowFlags & LEFT) != 0) {
                                fireDirectionEvent(LEFT);
                            } else if ((arrowFlags & RIGHT) != 0) {
                                fireDirectionEvent(RIGHT);
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        // Returns early when the state is unchanged, so listeners hear only real changes.
        if (this.collapsed == collapsed) {
            return;
        }

        this.collapsed = collapsed;

        // Only dividers that are not UP swap the zipper image; the method does not repaint by
        // itself.
        if (orientation != UP) {
            if (collapsed) {
                currentImage = closedImage;
            } else {
                currentImage = openImage;
            }
        }

        fireCollapseEvent(collapsed);
    }

    /**
     * Draws in layers, with later ones on top: background and edge lines, button hover tint,
     * zipper hover tint, a full activity tint when expanded, the zipper image with an activity
     * tint over it only when collapsed, the arrow glyphs, and the grip dots.
     */
    public void paint(Graphics g) {
        Color darker = getBackground().darker();
        Color darkerer = darker.darker();
        Color lighter = getBackground().brighter();
        Color lighterer = lighter.brighter();

        Dimension d = getSize();
        Rectangle r = getButtonBounds();

        // When OS.isMacintosh() is true, the background fill and edge lines are not drawn.
        if (!OS.isMacintosh()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, d.width, d.height);

            // A light line along the leading edge and a dark line along the trailing edge give a
            // raised look.
            if (orientation == UP) {
                g.setColor(lighter);
                g.drawLine(0, 0, d.width - 1, 0);
                g.setColor(darker);
                g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
            } else {
                g.setColor(lighter);
                g.drawLine(0, 0, 0, d.height - 1);
                g.setColor(darker);
                g.drawLine(d.width - 1, 0, d.width - 1, d.height - 1);
            }
        }

        if (enabled && overArrow) {
            g.setColor(hoverColor);
            g.fillRect(r.x, r.y, r.width, r.height);
        }

        if (enabled && collapsible && overZipper) {
            Rectangle bounds = getZipperBounds();
            g.setColor(hoverColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        // When expanded the whole divider blinks; when collapsed, the blink is limited to the
        // zipper image drawn below.
        if (!collapsed) {
            if (enabled && indicatorActive && indicatorOn) {
                g.setColor(activityColor);
                g.fillRect(0, 0, d.width, d.height);
            }
        }

        if (orientation == UP) {
            if (collapsible) {
                Rectangle bounds = getZipperBounds();
                g.drawImage(currentImage, bounds.x, bounds.y, bounds.width, bounds.height, this);

                if (enabled && collapsed) {
                    if (indicatorActive && indicatorOn) {
                        g.setColor(activityColor);
                        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    }
                }
            }

            // Each case draws two small three-row triangles, one near each end of the button, from
            // lines at y 3 to 5. With both flags the first points up and the second down; with one
            // flag both point the same way.
            if ((arrowFlags & UP) != 0 && (arrowFlags & DOWN) != 0) {
                g.setColor(darkerer);

                g.drawLine(r.x + 2, 5, r.x + 6, 5);
                g.drawLine(r.x + 3, 4, r.x + 5, 4);
                g.drawLine(r.x + 4, 3, r.x + 4, 3);
                g.drawLine(r.x + r.width - 7, 3, r.x + r.width - 3, 3);
                g.drawLine(r.x + r.width - 6, 4, r.x + r.width - 4, 4);
                g.drawLine(r.x + r.width - 5, 5, r.x + r.width - 5, 5);
            } else if ((arrowFlags & UP) != 0) {
                g.setColor(darkerer);

                g.drawLine(r.x + 2, 5, r.x + 6, 5);
                g.drawLine(r.x + 3, 4, r.x + 5, 4);
                g.drawLine(r.x + 4, 3, r.x + 4, 3);
                g.drawLine(r.x + r.width - 7, 5, r.x + r.width - 3, 5);
                g.drawLine(r.x + r.width - 6, 4, r.x + r.width - 4, 4);
                g.drawLine(r.x + r.width - 5, 3, r.x + r.width - 5, 3);
            } else if ((arrowFlags & DOWN) != 0) {
                int[] x;
                int[] y;

                x = new int[]{r.x + 2, r.x + 4, r.x + 6};
                y = new int[]{3, 5, 5};

                g.setColor(darkerer);

                g.drawLine(r.x + 2, 3, r.x + 6, 3);
                g.drawLine(r.x + 3, 4, r.x + 5, 4);
                g.drawLine(r.x + 4, 5, r.x + 4, 5);
                g.drawLine(r.x + r.width - 7, 3, r.x + r.width - 3, 3);
                g.drawLine(r.x + r.width - 6, 4, r.x + r.width - 4, 4);
                g.drawLine(r.x + r.width - 5, 5, r.x + r.width - 5, 5);
            }

            // Grip dots fill the button between the glyphs. Each pass draws a light and dark pixel
            // pair and steps 3 pixels, so a 40 wide button gives (40 - 17) / 3 = 7 columns
            // starting at r.x + 10.
            int sx = r.x + 10;
            int sy = 2;

            for (int i = 0; i < (r.width - 17) / 3; i++) {
                g.setColor(lighterer);
                g.drawLine(sx, sy, sx, sy);
                g.drawLine(sx, sy + 2, sx, sy + 2);

                g.setColor(darkerer);
                g.drawLine(sx + 1, sy + 1, sx + 1, sy + 1);
                g.drawLine(sx + 1, sy + 3, sx + 1, sy + 3);

                sx += 3;
            }
        } else {
            if (collapsible) {
                Rectangle bounds = getZipperBounds();
                g.drawImage(currentImage, bounds.x, bounds.y, bounds.width, bounds.height, this);

                if (enabled && collapsed) {
                    if (indicatorActive && indicatorOn) {
                        g.setColor(activityColor);
                        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    }
                }
            }

            // Same glyphs turned sideways in columns x 3 to 5: with both flags the first points
            // left and the second right.
            if ((arrowFlags & LEFT) != 0 && (arrowFlags & RIGHT) != 0) {
                g.setColor(darkerer);

                g.drawLine(5, r.y + 2, 5, r.y + 6);
                g.drawLine(4, r.y + 3, 4, r.y + 5);
                g.drawLine(3, r.y + 4, 3, r.y + 4);
                g.drawLine(3, r.y + r.height - 7, 3, r.y + r.height - 3);
                g.drawLine(4, r.y + r.height - 6, 4, r.y + r.height - 4);
                g.drawLine(5, r.y + r.height - 5, 5, r.y + r.height - 5);
            } else if ((arrowFlags & LEFT) != 0) {
                g.setColor(darkerer);

                g.drawLine(5, r.y + 2, 5, r.y + 6);
                g.drawLine(4, r.y + 3, 4, r.y + 5);
                g.drawLine(3, r.y + 4, 3, r.y + 4);
                g.drawLine(5, r.y + r.height - 7, 5, r.y + r.height - 3);
                g.drawLine(4, r.y + r.height - 6, 4, r.y + r.height - 4);
                g.drawLine(3, r.y + r.height - 5, 3, r.y + r.height - 5);
            } else if ((arrowFlags & RIGHT) != 0) {
                g.setColor(darkerer);

                g.drawLine(3, r.y + 2, 3, r.y + 6);
                g.drawLine(4, r.y + 3, 4, r.y + 5);
                g.drawLine(5, r.y + 4, 5, r.y + 4);
                g.drawLine(3, r.y + r.height - 7, 3, r.y + r.height - 3);
                g.drawLine(4, r.y + r.height - 6, 4, r.y + r.height - 4);
                g.drawLine(5, r.y + r.height - 5, 5, r.y + r.height - 5);
            }

            // Grip dots stepping 3 pixels down from r.y + 10; a 40 high button again gives 7 rows.
            int sx = 2;
            int sy = r.y + 10;

            for (int i = 0; i < (r.height - 17) / 3; i++) {
                g.setColor(lighterer);
                g.drawLine(sx + 2, sy, sx + 2, sy);
                g.drawLine(sx, sy, sx, sy);

                g.setColor(darkerer);
                g.drawLine(sx + 3, sy + 1, sx + 3, sy + 1);
                g.drawLine(sx + 1, sy + 1, sx + 1, sy + 1);

                sy += 3;
            }
        }
    }

    /**
     * Over the button, the text follows the first set flag in the order UP, DOWN, LEFT, RIGHT,
     * whatever the orientation. Over the zipper of a collapsible divider, collapseStyle picks a
     * show text when collapsed and a hide text when expanded. Elsewhere the result is null, so no
     * tool tip is shown.
     */
    public String getToolTipText(MouseEvent event) {
        Rectangle r = getButtonBounds();

        if (r.contains(event.getX(), event.getY())) {
            if ((arrowFlags & UP) == UP) {
                return moveUpTip;
            }

            if ((arrowFlags & DOWN) == DOWN) {
                return moveDownTip;
            }

            if ((arrowFlags & LEFT) == LEFT) {
                return moveLeftTip;
            }

            if ((arrowFlags & RIGHT) == RIGHT) {
                return moveRightTip;
            }
        } else if (collapsible) {
            Rectangle bounds = getZipperBounds();
            if (bounds.contains(event.getX(), event.getY())) {
                if (collapsed) {
                    if (collapseStyle == UP) {
                        return showUpperTip;
                    }

                    if (collapseStyle == DOWN) {
                        return showLowerTip;
                    }

                    if (collapseStyle == LEFT) {
                        return showLeftTip;
                    }

                    if (collapseStyle == RIGHT) {
                        return showRightTip;
                    }
                } else {
                    if (collapseStyle == UP) {
                        return hideUpperTip;
                    }

                    if (collapseStyle == DOWN) {
                        return hideLowerTip;
                    }

                    if (collapseStyle == LEFT) {
                        return hideLeftTip;
                    }

                    if (collapseStyle == RIGHT) {
                        return hideRightTip;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Puts the tip 2 pixels past the right edge and at the bottom of the rectangle under the
     * pointer; null leaves placement to the tool tip manager.
     */
    public Point getToolTipLocation(MouseEvent e) {
        Rectangle r = getButtonBounds();

        if (r.contains(e.getX(), e.getY())) {
            return new Point(r.x + r.width + 2, r.y + r.height);
        } else {
            if (collapsible) {
                r = getZipperBounds();

                if (r.contains(e.getX(), e.getY())) {
                    return new Point(r.x + r.width + 2, r.y + r.height);
                }
            }
        }

        return null;
    }
}
