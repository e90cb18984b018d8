package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Utility class containing handy methods for interacting with the 
 * client's display hardware.
 */
public class ScreenUtils {
    /**
     * Must precede virtualBounds: static initializers run in textual order, and
     * computeVirtualBounds reads toolkit.
     */
    private static Toolkit toolkit = Toolkit.getDefaultToolkit();
    private static Point centerPoint;
    private static Rectangle[] screenBounds;
    private static Insets[] screenInsets;
    /**
     * Also fills centerPoint, screenBounds and screenInsets. It runs once at class load, so later
     * display changes are not seen.
     */
    private static Rectangle virtualBounds = ScreenUtils.computeVirtualBounds();

    /**
     * Used to query if the client has multiple screens.  This method returns
     * a <tt>Rectangle</tt> for each physically distinct rectangle on the 
     * virtual desktop.
     *
     * @return an array of <tt>Rectangle</tt> objects.
     */
    public static Rectangle[] getScreenBounds() {
        // Returns the cached array itself; changes made by callers alter every later lookup.
        return screenBounds;
    }

    /**
     * Used to query if the client has multiple screens.  This method returns
     * the <tt>Insets</tt> of each physically distinct rectangle on the 
     * virtual desktop.
     *
     * @return an array of <tt>Insets</tt> objects.
     */
    public static Insets[] getScreenInsets() {
        return screenInsets;
    }

    /**
     * Counts the number of screens on the client system.
     * 
     * @return the number of distict screens on the client.
     */
    public static int getScreenCount() {
        return screenBounds.length;
    }

    /**
     * Returns the bounds of the screen that best matches the top-level
     * ancestor of the supplied component, using the component's bounds
     * when it is showing and its graphics configuration's bounds otherwise.
     * 
     * @param c the <tt>Component</tt> to analyze.
     * @param excludeInsets if <code>true</code>, exclude the desktop's 
     *                      system insets for the corresponding screen.
     * @return the <tt>Rectangle</tt> of the matching screen.
     */
    public static Rectangle getBoundsForComponent(Component c, boolean excludeInsets) {
        Rectangle r = null;

        // Walks up to the outermost ancestor, leaving it in c. A null c skips the loop and
        // resolves to the primary screen.
        for (Component parent = c; parent != null; c = parent, parent = c.getParent()) {
            // find the top-level bounded area
        }

        if (c != null) {

            if (c.isShowing() == true) {
                // we're on a window that's currently appearing on screen

                Rectangle bounds = c.getBounds();

                r = bounds;
            } else {
                // our component is not showing on screen, so use
                // the bounds of its graphics configuration.

                GraphicsConfiguration cfg = c.getGraphicsConfiguration();

                if (cfg != null) {
                    r = cfg.getBounds();
                }
            }
        }
        return getBoundsForRectangle(r, excludeInsets);
    }

    /**
     * For the supplied <tt>Point</tt> (an X,Y location on the screen),
     * wrapped in a one-pixel rectangle, return the bounding rectangle
     * that <i>most likely</i> matches the location provided.
     * <p/>
     * Optionally returns the subsection of the screen that lies inside
     * its insets.
     *
     * @param p the <tt>Point</tt> listing a location on a physical display
     *          device.
     * @param excludeInsets if <code>true</code>, return the known-visible
     *                      desktop space (outside of task bars and other
     *                      system overhead).
     * @return the <tt>Rectangle</tt> which corresponds to the bounds of
     *         the full matching screen, or matching screen minus its
     *         insets.
     */
    public static Rectangle getBoundsForPoint(Point p, boolean excludeInsets) {
        Rectangle r = null;

        if (p != null) {
            // A 1x1 rectangle makes the overlap test pick the screen containing the point.
            r = new Rectangle(p.x, p.y, 1, 1);
        }
        return getBoundsForRectangle(r, excludeInsets);
    }

    /**
     * For the supplied example <tt>Rectangle</tt>, return the bounding 
     * rectangle that <i>most likely</i> matches the rect provided.
     * <p/>
     * Optionally returns the subsection of the screen that lies inside
     * its insets.
     *
     * @param r the rectangle being tested against the real screen bounds.
     * @param excludeInsets if <code>true</code>, return the known-visible
     *                      desktop space (outside of task bars and other
     *                      system overhead).
     * @return the <tt>Rectangle</tt> which corresponds to the full usable
     * 		   screen space, or the usable space with system insets removed.
     */
    public static Rectangle getBoundsForRectangle(Rectangle r, boolean excludeInsets) {
        // These defaults are used as is when r is null.
        Rectangle screenRect = screenBounds[0];
        Insets screenInsetRect = screenInsets[0];

        if (r != null) {
            // we have a rectangle (or virtual point/size)
            // that gives us an at least implied location.

            // default to the first display

            int physicalDeviceIx = -1;
            long bestVisibleBytes = 0L;

            for (int i = 0; i < screenBounds.length; i++) {
                Rectangle visibleViewport = r.intersection(screenBounds[i]);
                // Long arithmetic avoids int overflow of width times height.
                long totalVisibleArea = (long) visibleViewport.width * visibleViewport.height;

                // if BOTH are negative, then go ahead and invert
                // the sign.
                totalVisibleArea = ((visibleViewport.width < 0) & 
                        (visibleViewport.height < 0)) ? -totalVisibleArea : totalVisibleArea;
                // Strict comparison gives ties to the lower screen index.
                if (totalVisibleArea > bestVisibleBytes) {
                    physicalDeviceIx = i;
                    bestVisibleBytes = totalVisibleArea;
                }
            }

            if (physicalDeviceIx == -1) {
                // the window is completely off-screen, so pick
                // the screen whose edge is closest.

                int smallestDeltaDistance = Integer.MAX_VALUE;

                for (int i = 0; i < screenBounds.length; i++) {
                    // The distance is the smallest gap between facing edges on either axis. A
                    // window ending at x=-30 beside a screen starting at 0 scores 30.
                    int currentDistance = Math.min(Math.min(
                            Math.abs((r.x + r.width) - screenBounds[i].x),
                            Math.abs(r.x - (screenBounds[i].x + screenBounds[i].width))),
                            Math.min(Math.abs((r.y + r.height) - screenBounds[i].y),
                                    Math.abs(r.y - (screenBounds[i].y + screenBounds[i].height))));

                    if (currentDistance < smallestDeltaDistance) {
                        smallestDeltaDistance = currentDistance;
                        physicalDeviceIx = i;
                    }
                }
            }
            if (physicalDeviceIx != -1) {
                // the starting defaults need to be overwritten
                // with a more specific display device's info

                screenRect = screenBounds[physicalDeviceIx];
                screenInsetRect = screenInsets[physicalDeviceIx];
            }
        }
        if (excludeInsets == true) {
            // adjust the position and size of the area
            // to remove system overhead like task bars.

            screenRect = (Rectangle) screenRect.clone();

            screenRect.x += screenInsetRect.left;
            screenRect.y += screenInsetRect.top;
            // For example, a 1920x1080 screen with a 40-pixel bottom inset yields height 1040.
            screenRect.width -= (screenInsetRect.left + screenInsetRect.right);
            screenRect.height -= (screenInsetRect.top + screenInsetRect.bottom);
        }
        return screenRect;
    }

    /**
     * Returns the logical center of the full desktop.
     * 
     * @return a <tt>Point</tt> object whose X and Y coordinates represent the 
     *         center of the desktop.
     */
    public static Point getCenterPoint() {
        return centerPoint;
    }

    /** 
     * Returns the size of the virtual desktop.
     * 
     * @return a <tt>Dimension</tt> holding the virtual desktop's size.
     */
    public static Dimension getVirtualSize() {
        return virtualBounds.getSize();
    }

    /** 
     * Returns a Rectangle which matches the X-axis and Y-axis offsets of the
     * virtual desktop.
     * 
     * @return a <tt>Rectangle</tt>, or a Rectangle with 0-valued offsets.
     */
    public static Rectangle getVirtualBounds() {
        return virtualBounds;
    }

    /**
     * Returns the display bounds for the default screen.
     *
     * @return the full <tt>Rectangle</tt> associated with the primary
     *         screen.
     */
    public static Rectangle getPrimaryBounds() {
        return screenBounds[0];
    }

    private final static Rectangle computeVirtualBounds() {
        Vector screens = new Vector(),
                insets = new Vector();
        // Starts as an empty rectangle at the origin, and Rectangle.add keeps that point. One
        // screen at (1920,0,1280,1024) therefore yields (0,0,3200,1024).
        Rectangle vsize = new Rectangle();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gd = ge.getScreenDevices();
        Rectangle bounds;
        boolean isNew = true;

        for (int i = 0; i < gd.length; i++) {
            GraphicsConfiguration cfg = gd[i].getDefaultConfiguration();

            bounds = cfg.getBounds();
            vsize.add(bounds);

            isNew = true;

            for (Enumeration test = screens.elements(); test.hasMoreElements();) {
                if (bounds.equals((Rectangle) test.nextElement()) == true) {
                    isNew = false;
                    break;
                }
            }

            // Screens with identical bounds, such as mirrored devices, are listed once. Adding
            // bounds and insets together keeps the two arrays index-aligned.
            if (isNew == true) {
                screens.add(bounds);
                bounds = null;
                insets.add(toolkit.getScreenInsets(cfg));
            }
        }

        centerPoint = ge.getCenterPoint();
        screenBounds = new Rectangle[screens.size()];
        screens.toArray(screenBounds);
        screenInsets = new Insets[insets.size()];
        insets.toArray(screenInsets);

	    System.out.println("Virtual screensize: " + vsize);

        // return a rectangle which corresponds to the size
        // of the whole desktop.

        return vsize;
    }

    /**
     * Returns <code>true</code> if the supplied rectangle equals, or nearly
     * matches along its edges, the bounds of one of the physically
     * displayed rectangles of the desktop.
     * 
     * @param target the rectangle to test.
     * @return <code>true</code> if the rectangle is close to a screen's bounds.
     */
    public static boolean isNearScreen(Rectangle target) {
        // Position must match within 5 px and size within 10 px. Alternatively, with matching x
        // and width, height may differ by up to 60; with matching y and height, width may differ
        // by up to 150.
        int maxDeltaPixels = 5;

        for (int i = screenBounds.length - 1; i >= 0; i--) {
            if (screenBounds[i].equals(target) == true) {
                return true;
            }
            if ((Math.abs(target.x - screenBounds[i].x) <= maxDeltaPixels) &&
                    (Math.abs(target.y - screenBounds[i].y) <= maxDeltaPixels) &&
                    (Math.abs(target.width - screenBounds[i].width) <= maxDeltaPixels * 2) &&
                    (Math.abs(target.height - screenBounds[i].height) <= maxDeltaPixels * 2)) {
                return true;
            } else if ((Math.abs(target.x - screenBounds[i].x) <= maxDeltaPixels) &&
                    (Math.abs(target.width - screenBounds[i].width) <= maxDeltaPixels * 2) &&
                    ((Math.abs(screenBounds[i].height - target.height) <= maxDeltaPixels * 12))) {
                return true;
            } else if ((Math.abs(target.y - screenBounds[i].y) <= maxDeltaPixels) &&
                    (Math.abs(target.height - screenBounds[i].height) <= maxDeltaPixels * 2) &&
                    ((Math.abs(screenBounds[i].width - target.width) <= maxDeltaPixels * 30))) {
                return true;
            }
        }
        return false;
    }
}

// eof
